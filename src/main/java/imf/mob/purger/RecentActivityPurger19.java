/*
 * Chain step 19: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 19,
 * otherwise RecentActivityPurger20, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger19 extends RecentActivityPurgerBase {

	public RecentActivityPurger19() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 19)
		{
			mNext = RecentActivityPurger20.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
