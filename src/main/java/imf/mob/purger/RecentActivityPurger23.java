package imf.mob.purger;

import excel.k12teacherapp.SecureBrowser;

// Just a check so we don't go forever!
public class RecentActivityPurger23 extends RecentActivityPurgerBase {

	/**
	 * Values of 23 or more, or zero, still stop here after 23 steps.
	 */
	public RecentActivityPurger23() {
		super();
		mNext=SecureBrowser.class;
	}
}
