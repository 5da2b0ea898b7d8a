/*
 * Chain step 22: opens SecureBrowser when numberOfRecentTasks equals 22, otherwise
 * RecentActivityPurger23, which always opens SecureBrowser.
 */
package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger22 extends RecentActivityPurgerBase {

	public RecentActivityPurger22() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 22)
		{
			mNext = RecentActivityPurger23.class;
		}
		else
		{
			mNext=SecureBrowser.class;
		}
	}
}
