/*
 * Chain step 2: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 2, otherwise
 * RecentActivityPurger3, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger2 extends RecentActivityPurgerBase {

	public RecentActivityPurger2() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 2)
		{
			mNext = RecentActivityPurger3.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
