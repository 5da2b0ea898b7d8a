/*
 * Chain step 7: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 7, otherwise
 * RecentActivityPurger8, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger7 extends RecentActivityPurgerBase {

	public RecentActivityPurger7() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 7)
		{
			mNext = RecentActivityPurger8.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
