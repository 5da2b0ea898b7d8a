/*
 * Chain step 6: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 6, otherwise
 * RecentActivityPurger7, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger6 extends RecentActivityPurgerBase {

	public RecentActivityPurger6() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 6)
		{
			mNext = RecentActivityPurger7.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
