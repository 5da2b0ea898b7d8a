/*
 * Chain step 20: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 20,
 * otherwise RecentActivityPurger21, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger20 extends RecentActivityPurgerBase {

	public RecentActivityPurger20() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 20)
		{
			mNext = RecentActivityPurger21.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
