/*
 * Chain step 18: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 18,
 * otherwise RecentActivityPurger19, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger18 extends RecentActivityPurgerBase {

	public RecentActivityPurger18() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 18)
		{
			mNext = RecentActivityPurger19.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
