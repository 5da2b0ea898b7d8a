/*
 * Chain step 8: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 8, otherwise
 * RecentActivityPurger9, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger8 extends RecentActivityPurgerBase {

	public RecentActivityPurger8() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 8)
		{
			mNext = RecentActivityPurger9.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
