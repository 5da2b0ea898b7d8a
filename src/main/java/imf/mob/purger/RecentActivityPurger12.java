/*
 * Chain step 12: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 12,
 * otherwise RecentActivityPurger13, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger12 extends RecentActivityPurgerBase {

	public RecentActivityPurger12() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 12)
		{
			mNext = RecentActivityPurger13.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
