/*
 * Chain step 14: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 14,
 * otherwise RecentActivityPurger15, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger14 extends RecentActivityPurgerBase {

	public RecentActivityPurger14() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 14)
		{
			mNext = RecentActivityPurger15.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
