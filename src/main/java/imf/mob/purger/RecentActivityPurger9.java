/*
 * Chain step 9: the base onCreate opens SecureBrowser when numberOfRecentTasks equals 9, otherwise
 * RecentActivityPurger10, in a new task.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger9 extends RecentActivityPurgerBase {

	public RecentActivityPurger9() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 9)
		{
			mNext = RecentActivityPurger10.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
