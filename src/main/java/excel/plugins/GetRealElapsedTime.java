/*
 * Keeps an estimate of server time based on a server timestamp and the SystemClock.elapsedRealtime
 * counter, which wall-clock changes do not affect. SetServerTime stores the server string with the
 * current elapsed time as a baseline, zeroes the shutdown and previous-elapsed counters in the
 * "Timer" preferences, and starts MyClassService. GetCurrentServerTime parses the stored string
 * and adds the JavaScript and time-zone offsets. It then adds the elapsed time since the baseline,
 * plus the stored shutdown and previous periods. GetCurrentDevicerTime returns the device wall
 * clock in milliseconds.
 */
package excel.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.SystemClock;

import excel.k12teacherapp.MyClassService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetRealElapsedTime extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		Context MyInstance = this.cordova.getActivity();
		SharedPreferences ShowTimerPrefs = MyInstance.getSharedPreferences("Timer", Context.MODE_PRIVATE);
		Editor AddShowTimerEditor = ShowTimerPrefs.edit();
		JSONObject finaljsn = new JSONObject();

		try {
			if (action.equals("SetServerTime")) {
				String ServerTime = args.getString(0);
				AddShowTimerEditor.putLong("LastShutDownTime", 0);
				AddShowTimerEditor.putLong("PreviousElapsedTime", 0);
				AddShowTimerEditor.putLong("ShutdownPeriod", 0);
				// elapsedRealtime counts milliseconds since boot; later reads subtract this
				// baseline from the current value.
				AddShowTimerEditor.putLong("InitialElapsedTime", SystemClock.elapsedRealtime());
				AddShowTimerEditor.putString("ServerTime", ServerTime);
				// commit writes synchronously, so the values are stored before the service is
				// started below.
				AddShowTimerEditor.commit();
				Intent shultDwnIntent = new Intent(MyInstance, MyClassService.class);
				MyInstance.startService(shultDwnIntent);

			} else if (action.equals("GetCurrentServerTime")) {
				String ServerTime = ShowTimerPrefs.getString("ServerTime", "");
				long InitialElapsedTime = ShowTimerPrefs.getLong("InitialElapsedTime", 0);
				long PreviousElapsedTime = ShowTimerPrefs.getLong("PreviousElapsedTime", 0);
				long totalShutDownTime = ShowTimerPrefs.getLong("ShutdownPeriod", 0);
				long currentElapsedTime = SystemClock.elapsedRealtime();
				long AbsoluteOffSet = 0;
				Date date = new Date();

				try {
					String locale = args.getString(0);
					// The second argument is in minutes; multiplying by 60000 gives milliseconds,
					// so -330 becomes -19,800,000.
					long offset = args.getLong(1) * 60000L;
					// The stored server string must match this pattern with English day and month
					// names; otherwise parse throws and the error branch below replies.
					SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone(locale));
					Date newDate = sdf.parse(ServerTime);
					// Zone offset from UTC at the current instant, so the daylight-saving state
					// now in force is used even if the server time fell in another period.
					long offsetDate = TimeZone.getTimeZone(locale).getOffset(date.getTime());
					System.out.println("locale=" + locale);
					System.out.println("offset of javascript = " + offset);
					// Example: parsed time T, a JavaScript offset of -330 minutes and a zone
					// offset of +19,800,000 ms give T - 19,800,000 + 19,800,000 = T.
					AbsoluteOffSet = newDate.getTime() + offset + offsetDate;
					// Only the zone offset is returned under this key, not the summed
					// AbsoluteOffSet.
					finaljsn.put("absoluteOffSet", offsetDate);
				} catch (Exception e) {
					System.out.println("getStringexception=" + e.toString());
					callbackContext.error(e.toString());
					// Returning here skips the success call at the end, so only the error reaches
					// the caller.
					return true;
				}
				// Example: a baseline of 1,000,000 ms, a current reading of 1,060,000 ms and zero
				// stored periods give AbsoluteOffSet plus 60,000 ms.
				long currentServerTime = AbsoluteOffSet + (currentElapsedTime - InitialElapsedTime) + totalShutDownTime + PreviousElapsedTime;
				System.out.println("Android ServerTime =" + ServerTime);
				System.out.println("Android InitialElapsedTime =" + InitialElapsedTime);
				System.out.println("Android PreviousElapsedTime =" + PreviousElapsedTime);
				System.out.println("Android totalShutDownTime =" + totalShutDownTime);
				System.out.println("Android currentElapsedTime =" + currentElapsedTime);
				finaljsn.put("currentServerTime", currentServerTime);
			} else if(action.equals("GetCurrentDevicerTime")) {   		
	        	 Calendar calender = Calendar.getInstance();
	        	 // Wall-clock milliseconds since the epoch, so unlike the server time this follows
	        	 // any change to the device clock.
	        	 long milliSeconds= calender.getTimeInMillis(); 
	        	 finaljsn.put("currentDeviceTime", milliSeconds);
	         } 

		} catch (Exception r) {

		}
		// Errors are caught above, and success is sent unless the stored server time could not be
		// read; an unknown action sends an empty object.
		callbackContext.success(finaljsn);
		return true;
	}
}
