/*
 * Chain step 4: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 4, otherwise
 * RecentActivityPurger5, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger4 extends RecentActivityPurgerBase {

	public RecentActivityPurger4() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 4)
		{
			mNext = RecentActivityPurger5.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
