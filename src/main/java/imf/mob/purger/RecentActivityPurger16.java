/*
 * Chain step 16: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 16,
 * otherwise RecentActivityPurger17, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger16 extends RecentActivityPurgerBase {

	public RecentActivityPurger16() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 16)
		{
			mNext = RecentActivityPurger17.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
