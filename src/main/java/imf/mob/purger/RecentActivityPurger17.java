/*
 * Chain step 17: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 17,
 * otherwise RecentActivityPurger18, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger17 extends RecentActivityPurgerBase {

	public RecentActivityPurger17() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 17)
		{
			mNext = RecentActivityPurger18.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
