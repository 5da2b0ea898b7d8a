/*
 * Runs a full-screen Cordova web page as a locked-down test screen that works only while this app
 * is the default home launcher. onCreate disables the keyguard and title bar, then checks the
 * default HOME activity: if another package owns it, UADP is started and this activity finishes;
 * otherwise the current task id is saved and clearDeck runs. clearDeck either loads the test page
 * or, on a first launch, enables purger components, starts the first one and finishes. While the
 * test runs, onPause pulls the task back to the front and losing window focus closes system
 * dialogs. Leaving happens through the exit button or a Constants.FLAG value seen in onResume;
 * both reset component states and disable every purger before starting the next screen.
 */
package excel.k12teacherapp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import excel.myClass.R;

import imf.mob.purger.RecentActivityPurger1;
import imf.mob.purger.RecentActivityPurger10;
import imf.mob.purger.RecentActivityPurger11;
import imf.mob.purger.RecentActivityPurger12;
import imf.mob.purger.RecentActivityPurger13;
import imf.mob.purger.RecentActivityPurger14;
import imf.mob.purger.RecentActivityPurger15;
import imf.mob.purger.RecentActivityPurger16;
import imf.mob.purger.RecentActivityPurger17;
import imf.mob.purger.RecentActivityPurger18;
import imf.mob.purger.RecentActivityPurger19;
import imf.mob.purger.RecentActivityPurger2;
import imf.mob.purger.RecentActivityPurger20;
import imf.mob.purger.RecentActivityPurger21;
import imf.mob.purger.RecentActivityPurger22;
import imf.mob.purger.RecentActivityPurger23;
import imf.mob.purger.RecentActivityPurger3;
import imf.mob.purger.RecentActivityPurger4;
import imf.mob.purger.RecentActivityPurger5;
import imf.mob.purger.RecentActivityPurger6;
import imf.mob.purger.RecentActivityPurger7;
import imf.mob.purger.RecentActivityPurger8;
import imf.mob.purger.RecentActivityPurger9;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.cordova.CordovaActivity;

public class SecureBrowser extends CordovaActivity implements
		View.OnClickListener {
	/**
	 * Dismissed in onPause and onDestroy when showing, so it does not outlive the window.
	 */
	private ProgressDialog progDialog;
	WebView mWebView;
	ImageView exitButton;
	ExitAppPlugin exitAppPluginObj;
	ConnectivityManager connManager = null;
	NetworkInfo mWifiCheck = null;
	/**
	 * Set to true before every intentional exit so the onPause that follows does not pull the task
	 * back to the front.
	 */
	private boolean shouldExit = false;
	int count = 0;

	/******************************* KEYGUARD AND NOTIFICATION BAR *************************/

	KeyguardManager keyguardManager;
	/**
	 * Obtained in initialSettings and re-enabled in onDestroy, so initialSettings must have run
	 * before the activity is destroyed.
	 */
	KeyguardManager.KeyguardLock lock;

	/*****************************************************************************************/

	/******************************** ReLaunching Activity ******************************/

	private int taskID;
	/**
	 * Static, so it lives for the whole process rather than one instance: the first onPause after
	 * the class loads is ignored and clears it, and every later pause triggers the bring-to-front
	 * logic.
	 */
	public static boolean isFirstTime = true;

	/******************************** Purging the Deck **********************************/

	public static int numberOfRecentTasks;
	/**
	 * Ordered list of 23 purger activities; enablePurgers enables the first numberOfRecentTasks of
	 * them, e.g. 5 recent tasks enables purgers 1 to 5, while 40 tasks stops at all 23.
	 */
	private Class[] purgers = { RecentActivityPurger1.class,
			RecentActivityPurger2.class, RecentActivityPurger3.class,
			RecentActivityPurger4.class, RecentActivityPurger5.class,
			RecentActivityPurger6.class, RecentActivityPurger7.class,
			RecentActivityPurger8.class, RecentActivityPurger9.class,
			RecentActivityPurger10.class, RecentActivityPurger11.class,
			RecentActivityPurger12.class, RecentActivityPurger13.class,
			RecentActivityPurger14.class, RecentActivityPurger15.class,
			RecentActivityPurger16.class, RecentActivityPurger17.class,
			RecentActivityPurger18.class, RecentActivityPurger19.class,
			RecentActivityPurger20.class, RecentActivityPurger21.class,
			RecentActivityPurger22.class, RecentActivityPurger23.class };

	/************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("........................ON CREATE..................");
		// Runs before showOrNotShow so the keyguard lock exists on every path, since onDestroy
		// calls lock.reenableKeyguard unconditionally.
		initialSettings();
		showOrNotShow();
	}

	private void menubar() {

		// Hooks the exit image to onClick in this class.
		exitButton = (ImageView) findViewById(R.id.exitButton);
		exitButton.setOnClickListener(this);
	}

	public void onClick(View v) {

		// Only the exit button is handled; the dialog asks for confirmation and CANCEL just closes
		// it.
		if (v == exitButton) {
			LayoutInflater factory = LayoutInflater.from(SecureBrowser.this);
			final View textEntryView = factory.inflate(R.layout.exitdialog,
					null);

			new AlertDialog.Builder(SecureBrowser.this)
					.setView(textEntryView)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Exit")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Set before actionOnExit so the pause caused by starting the
									// next activity is not treated as an escape attempt.
									shouldExit = true;
									actionOnExit();
								}
							})
					.setNegativeButton("CANCEL", null).show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		System.out
				.println("..............ON WINDOW FOCUS CHANGE..........");

		// On focus loss, for example when the notification shade opens, the CLOSE_SYSTEM_DIALOGS
		// broadcast asks the system to close its dialogs.
		if (!hasFocus) {
			Log.d("Focus debug", "Lost focus !");
			Log.i("fromSecureBrowser", "Lost focus !");
			Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");

			sendBroadcast(closeDialog);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		System.out.println(".............IN RESUME............");
		System.out
				.println(".............Finishing the activity............");

		// FLAG 1 returns to SarasMobileApp on a page chosen from the report and review flags; FLAG
		// 2 always returns to CourseBrowsing.html. Any other value leaves the activity running.
		if (Constants.FLAG == 1)
		{
			// Reset first so a later resume does not repeat this exit.
			Constants.FLAG = 0; // reset the flag to normal

			Intent homeIntent = new Intent(SecureBrowser.this,
					SarasMobileApp.class);
			homeIntent.putExtra("fromSecureBrowser", "1");
			// REPORT_FLAG is checked before REVIEW_FLAG, so when both are "1" the report page
			// wins; trim lets values such as " 1" match too.
			if (Constants.REPORT_FLAG.trim().equals("1")) {
				Log.i("fromSecureBrowser", "1 TestReport.html");
				homeIntent.putExtra("page", "TestReport.html");
			} else if (Constants.REVIEW_FLAG.trim().equals("1")) {
				Log.i("fromSecureBrowser", "1 testreviewpage.html");
				homeIntent.putExtra("page", "testreviewpage.html");
			} else {
				Log.i("fromSecureBrowser", "1 CourseBrowsing.html");
				homeIntent.putExtra("page", "CourseBrowsing.html");
			}
			// CLEAR_TOP means that if SarasMobileApp already exists in the task, the activities
			// above it are removed instead of a new copy being stacked.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			System.out
					.println("..................Finished...............");
			// shouldExit and the cleanup come before startActivity and finish, so the pause that
			// follows skips the bring-to-front logic and the purgers are already off.
			shouldExit = true;
			actionOnExit1();
			startActivity(homeIntent);
			finish();

		} else if (Constants.FLAG == 2)
		{
			Constants.FLAG = 0; // reset the flag to normal

			System.out
					.println("..................Finished...............");
			Intent homeIntent = new Intent(SecureBrowser.this,
					SarasMobileApp.class);
			homeIntent.putExtra("fromSecureBrowser", "1");
			homeIntent.putExtra("page", "CourseBrowsing.html");
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shouldExit = true;
			actionOnExit1();
			startActivity(homeIntent);
			finish();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}

		System.out.println("........ON PAUSE................" + isFirstTime);
		// Deliberate exits and the very first pause do nothing; any other pause, such as pressing
		// Home or switching apps, brings the saved task back.
		if (shouldExit | isFirstTime) {

			isFirstTime = false;
			System.out.println(".......NOTHING TO DO....." + isFirstTime);
		} else {
			ActivityManager am = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);

			try {
				System.out.println(".....TRYING REFLECTION......");
				// moveTaskToFront(int, int) is looked up by reflection and invoked with the saved
				// taskID and flags 0. If the lookup or the call throws for any reason, the catch
				// starts a fresh SecureBrowser instead.
				Method method = ActivityManager.class.getMethod(
						"moveTaskToFront", int.class, int.class);
				System.out.println(".....ACCQUIRED METHOD....");
				method.invoke(am, taskID, 0);
				System.out.println(".....MOVED TO FRONT....");
			} catch (Exception e) {

				System.out.println("Exception..." + e.toString());

				Intent i = new Intent();
				i.setClass(this, SecureBrowser.class);
				startActivity(i);
			}

			System.out.println("..........RESTARTED......");

		}
	}

	/**
	 * Decides whether the test may run by checking whether this package owns the default HOME
	 * activity.
	 */
	private void showOrNotShow() {
		// Get the pakage manager
		PackageManager localPackageManager = getPackageManager();
		// Get the intent for launcher intent filer
		Intent localIntent = new Intent("android.intent.action.MAIN");
		localIntent.addCategory("android.intent.category.HOME");

		// Extras play no part in intent resolution, so this does not change which activity is
		// resolved.
		localIntent.putExtra("saythanks", true);

		// Resolve activity based on the intent filter. This will resolve the
		// default launcher
		// set by the user
		ResolveInfo localResolveInfo = localPackageManager.resolveActivity(
				localIntent, PackageManager.MATCH_DEFAULT_ONLY);
		System.out.println("1 localResolveInfo.activityInfo.packageName = "
				+ localResolveInfo.activityInfo.packageName);
		System.out.println("1 getPackageName() = " + getPackageName());

		// Compares package names, so any activity in this package that handles HOME counts as the
		// default launcher.
		if (!localResolveInfo.activityInfo.packageName
				.equals(getPackageName())) {
			System.out.println("In If ......................");

			// If this app is not the default launcher, start UADP and leave
			Intent i = new Intent();
			i.setClass(this, UADP.class);
			startActivity(i);
			Toast.makeText(
					getApplicationContext(),
					"To launch the test, use 'Saras Lockdown Browser' always. Please set it as default application.",
					Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			System.out.println("In else ......................");
			// If this app is the default launcher, remember the current task id
			ActivityManager m = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// The first running task is the most recent one, which here is this activity's task;
			// onPause later brings it to the front by this id.
			List<ActivityManager.RunningTaskInfo> taskList = m.getRunningTasks(10);
			taskID = taskList.get(0).id;
			System.out.println("....TASK ID IS: " + taskID);
			clearDeck();
		}

	}

	/*******************************************************************************************************************
	 * DESTROYED
	 *******************************************************************************************************************/

	public void onDestroy() {
		super.onDestroy();
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
		// Undoes the disableKeyguard from initialSettings so the lock screen works again after the
		// activity is gone.
		lock.reenableKeyguard();
		System.out.println("...DESTROYED...");

	}

	/************************************** CLEAR DECK ***************************************/

	private void clearDeck() {

		System.out.println("....CLEARING DECK....");
		PackageManager localPackageManager = getPackageManager();

		// The enabled state of RecentActivityPurger1 acts as a marker: a default or disabled state
		// means a first launch, so purgers are enabled and started and this activity finishes; on
		// the next launch the marker is enabled and the test page loads. disablePurgers at exit
		// resets the marker.
		if (localPackageManager.getComponentEnabledSetting(new ComponentName(this, 
				RecentActivityPurger1.class)) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			// Enable the purgers
			
			showToast("Launching secure browser");
			Thread t = new Thread(new Runnable() {
				public void run() {
					// The 200 ms delay runs on a background thread, so the UI thread stays free to
					// show the toast before the work is posted back to it.
					SystemClock.sleep(200);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							enablePurgers();
						   purgeRecentTasks();
							// This sleep runs on the UI thread and blocks it for 400 ms after the
							// purger has been started and before finish.
							SystemClock.sleep(400);
							SecureBrowser.this.finish();
						}
					});
				}
			});
			t.start();
		} else {
			// Purgers already enabled: load the test page
			super.loadUrl(Constants.TESTPAGE_URL);
		}
		System.out.println("....DONE...");
	}

	/******************************** PURGING RECENT TASKS **************************/

	private void enablePurgers() {
		// Refreshes numberOfRecentTasks first, so the loop bound reflects the current recent-task
		// count capped at the array length.
		runningTasks();
		PackageManager localPackageManager = getPackageManager();

		System.out.println("enable purgers..");
		for (int i = 0; i < numberOfRecentTasks && i < purgers.length; i++) {
			System.out.println("...." + purgers[i]);
			enableComponent(getApplicationContext(), localPackageManager,
					purgers[i], true);

		}
	}

	private void disablePurgers() {
	    Log.i("DisableKeyguard","Inside disablePurgers");
		showToast("Closing secure browser");
		PackageManager localPackageManager = getPackageManager();

		// Disables every purger, since the count from the last runningTasks call may not have
		// survived.
		for (int i = 0; i < purgers.length; i++) {
			enableComponent(getApplicationContext(), localPackageManager,
					purgers[i], false);
		}
	}

	private void enableComponent(Context context,
			PackageManager localPackageManager, Class clazz, boolean enable) {
		System.out.println("in enable/disable  component.....");
		// DONT_KILL_APP keeps the app process, which is running this code, alive while the
		// component state changes.
		int setVal = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		localPackageManager.setComponentEnabledSetting(new ComponentName(
				context, clazz), setVal, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Starts only the first purger, in a new task; the rest are enabled but not started here.
	 */
	private void purgeRecentTasks() {
		Intent intent = new Intent();
		intent.setClass(this, RecentActivityPurger1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

/*************************************************************************************************************************************************
 * This method will Disable the keyguard internally via newKeyguardLock and also will disable the notification bar
 **************************************************************************************************************************************************/	
	
	public void initialSettings() {

		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// The lock holds the keyguard disabled until reenableKeyguard in onDestroy.
		lock = keyguardManager.newKeyguardLock("keyguard");
		lock.disableKeyguard();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hides the status bar along with the title for a full-screen page.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	
	/**************************************************************************************************************
	 *  Shows a long toast on the UI thread and logs the message
	 ******************************************************************************************************/
	private void showToast(final String msg){
	    // Posts to the UI thread, so showToast can be called from any thread; when the caller is
	    // already on the UI thread the runnable runs at once.
	    runOnUiThread(new Runnable() {
	        public void run(){
	        		Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
	    			Log.i("DisableKeyguard","toast msg :: "+msg);
	        }
	      });
	}
	
	/************************************************************************************************
	 * This is the method, which takes care of the Perform Cleanup while leaving the secure browser
	 **************************************************************************************************/
	
	public void actionOnExit1(){
		
		// Returns SecureBrowser and PhoneCall to their manifest default enabled state and disables
		// all purgers; any exception is printed and swallowed, so callers go on to navigate.
		// Unlike actionOnExit, it starts no activity itself.
		try{
			
			showToast("Performing cleanup");
			PackageManager localPackageManager = getPackageManager();
			localPackageManager.setComponentEnabledSetting(new ComponentName(this, 
					SecureBrowser.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
					PackageManager.DONT_KILL_APP);
			localPackageManager.setComponentEnabledSetting(new ComponentName(this, 
					PhoneCall.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
					PackageManager.DONT_KILL_APP);
			disablePurgers();
		}catch (Exception e) {
			
			System.out.println("In Normal Exit............... Exception."+e.toString());
		}
		
		
		
	}
	
	/**************************************************************************************************************************************************************************************
	 * This is user defined method, which takes care of the situation, when user clicks exit button from the viewing page
	 ***************************************************************************************************************************************************************************************/
	
	public void actionOnExit() {

		
		// Same cleanup as actionOnExit1, so a failure there still lets the navigation below run.
		try{
			showToast("Performing cleanup");
			PackageManager localPackageManager = getPackageManager();
			localPackageManager.setComponentEnabledSetting(new ComponentName(this, 
					SecureBrowser.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
					PackageManager.DONT_KILL_APP);
			localPackageManager.setComponentEnabledSetting(new ComponentName(this, 
					PhoneCall.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
					PackageManager.DONT_KILL_APP);
			disablePurgers();
			
		}catch (Exception e) {
			
			System.out.println("In Normal Exit............... Exception."+e.toString());
		}
		
		
		System.out.println("Finishing SecureBrowser");

		// FLAG 0 starts NewSecureBrowser, 1 starts Test, and any other value starts
		// ExitFromSecureBrowser; the last two reset FLAG to 0 first.
		if (Constants.FLAG == 0) {
			startActivity(new Intent(SecureBrowser.this, NewSecureBrowser.class));
			finish();
		} else if (Constants.FLAG == 1) {
			Constants.FLAG = 0;
			startActivity(new Intent(SecureBrowser.this, Test.class));
			finish();
		} else {
			Constants.FLAG = 0;
			startActivity(new Intent(SecureBrowser.this,
					ExitFromSecureBrowser.class));
			finish();
		}

	}

	/********************* GETTING RUNNING RECENT TASKS ********************************/

	void runningTasks() {

		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Up to 100 recent tasks, including ones excluded from the recents list, so the count can
		// exceed what the user sees; enablePurgers caps it at the array length.
		List<ActivityManager.RecentTaskInfo> taskList = am.getRecentTasks(100,
				ActivityManager.RECENT_WITH_EXCLUDED);
		System.out.println(".........RECENT TASKS..." + taskList.size());
		numberOfRecentTasks = taskList.size();
		System.out.println("taskList size:" + taskList.size());
		Log.i("DisableKeyguard","taskList size:" + taskList.size());

	}

	/**
	 * Only MENU reaches the default handling; every other key is consumed by returning true, so
	 * Back and the volume keys do nothing here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("button ", new Integer(keyCode).toString());
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			return super.onKeyDown(keyCode, event);

		} else
			return true;
	}

}
