/*
 * Chain step 10: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 10,
 * otherwise RecentActivityPurger11, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger10 extends RecentActivityPurgerBase {

	public RecentActivityPurger10() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 10)
		{
			mNext = RecentActivityPurger11.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
