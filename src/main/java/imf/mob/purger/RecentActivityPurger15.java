/*
 * Chain step 15: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 15,
 * otherwise RecentActivityPurger16, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger15 extends RecentActivityPurgerBase {

	public RecentActivityPurger15() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 15)
		{
			mNext = RecentActivityPurger16.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
