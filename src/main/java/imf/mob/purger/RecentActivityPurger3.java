/*
 * Chain step 3: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 3, otherwise
 * RecentActivityPurger4, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger3 extends RecentActivityPurgerBase {

	public RecentActivityPurger3() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 3)
		{
			mNext = RecentActivityPurger4.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
