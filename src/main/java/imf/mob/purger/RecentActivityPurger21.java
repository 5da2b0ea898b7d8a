/*
 * Chain step 21: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 21,
 * otherwise RecentActivityPurger22, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger21 extends RecentActivityPurgerBase {

	public RecentActivityPurger21() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 21)
		{
			mNext = RecentActivityPurger22.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
