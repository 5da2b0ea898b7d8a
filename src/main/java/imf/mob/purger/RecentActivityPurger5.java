/*
 * Chain step 5: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 5, otherwise
 * RecentActivityPurger6, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger5 extends RecentActivityPurgerBase {

	public RecentActivityPurger5() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 5)
		{
			mNext = RecentActivityPurger6.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
