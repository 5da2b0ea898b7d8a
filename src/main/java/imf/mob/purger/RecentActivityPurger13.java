/*
 * Chain step 13: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 13,
 * otherwise RecentActivityPurger14, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger13 extends RecentActivityPurgerBase {

	public RecentActivityPurger13() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 13)
		{
			mNext = RecentActivityPurger14.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
