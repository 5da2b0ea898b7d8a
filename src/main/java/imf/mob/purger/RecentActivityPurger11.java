/*
 * Chain step 11: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 11,
 * otherwise RecentActivityPurger12, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger11 extends RecentActivityPurgerBase {

	public RecentActivityPurger11() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 11)
		{
			mNext = RecentActivityPurger12.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
