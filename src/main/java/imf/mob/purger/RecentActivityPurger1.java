/*
 * Chain step 1: the constructor sets mNext before the base onCreate reads it, to SecureBrowser
 * when numberOfRecentTasks is 1, otherwise to RecentActivityPurger2.
 */
package imf.mob.purger;

import android.util.Log;

import excel.k12teacherapp.SecureBrowser;

public class RecentActivityPurger1 extends RecentActivityPurgerBase {

	public RecentActivityPurger1() {
		super();
		if(SecureBrowser.numberOfRecentTasks != 1)
		{
			Log.i("DisableKeyguard", "In if, RecentActivityPurger1");
			mNext = RecentActivityPurger2.class;
		}
		else
		{
			Log.i("DisableKeyguard", "In else, RecentActivityPurger1");
			mNext=SecureBrowser.class;
		}
	}
}
