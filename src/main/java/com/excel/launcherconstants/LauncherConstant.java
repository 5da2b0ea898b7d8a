/*
 * Holds the content-type labels that LauncherActivity matches, plus static helpers. These helpers
 * read and write one named SharedPreferences file (the full-screen flag, int values) or a
 * caller-supplied one (strings). They also hold a wake lock and keep-screen-on flag for media, and
 * format the current time. PowerManager and the wake lock are static fields, so every activity
 * calling acquire and release shares a single lock.
 */
package com.excel.launcherconstants;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LauncherConstant {
	
	public static final String AUDIO_CONTENT_TYPE = "audio";
	public static final String VIDEO_CONTENT_TYPE = "video";

	public static final String CONTENT_RESOURCE_ID = "ResourceID";

	/* Shared Prefs keys */
	public static final String CURRENT_FULL_SCREEN_STATE_PREFERENCE_KEY = "currentFullScreenState";
	
	public static void setFullScreenStatus(Activity mActivity, boolean isFullScreen) {

		// Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, and its boolean result is
		// not checked.
		SharedPreferences sharedPreferences = mActivity.getSharedPreferences("Telenor", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(LauncherConstant.CURRENT_FULL_SCREEN_STATE_PREFERENCE_KEY, isFullScreen);
		editor.commit();
	}

	public static boolean getFullScreenStatus(Activity mActivity) {

		SharedPreferences sharedPreferences = mActivity.getSharedPreferences("Telenor", 0);
		// Returns false when the flag has never been stored.
		boolean value = sharedPreferences.getBoolean(LauncherConstant.CURRENT_FULL_SCREEN_STATE_PREFERENCE_KEY, false);
		return value;
	}

	/* Screen On/Off while playing audio/video */
	private static PowerManager powerManager;
	private static PowerManager.WakeLock wakeLock;

	/**
	 * The partial lock keeps the CPU running while the window flag keeps the screen on. The lock
	 * is created on the first call and reused afterwards. Wake locks are reference counted by
	 * default, so two acquire calls need two releaseWakeLock calls before the lock is freed.
	 */
	public static void aquireWakeLock(Activity mActivity) {
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (powerManager == null) {
			powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaWakeLock");
		}
		wakeLock.acquire();
	}

	public static void releaseWakeLock(Activity mActivity) {
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public static void setSharedPrefValue(Context context, String key, int value)
	{
		SharedPreferences preferences = (SharedPreferences)context.getSharedPreferences("Telenor", 0);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Writes into whatever SharedPreferences the caller passes, which need not be the file the
	 * other helpers open.
	 */
	public static void setSharedPrefValue(Context context, SharedPreferences preferences,
										  String key, String value)
	{

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static int getSharedPrefValue(Context context, String key)
	{
		SharedPreferences preferences = (SharedPreferences)context.getSharedPreferences("Telenor", 0);
		// A missing key also returns -1, so a stored -1 cannot be told apart from an absent key.
		if(preferences.contains(key)){
			int value = preferences.getInt(key, -1);
			return value;
		}else{
			return  -1;
		}

	}



	/**
	 * Both formatters use the device's default time zone, a 24-hour clock and Locale.US digits.
	 * They differ only in the date separator, dashes here and slashes below.
	 */
	public static String getCurrentTime(){
		Calendar cal = Calendar.getInstance();
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US).format(cal.getTime());
	}
	public static String getDbFormatedCurrentTime(){
		Calendar cal = Calendar.getInstance();
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.US).format(cal.getTime());
	}
}
