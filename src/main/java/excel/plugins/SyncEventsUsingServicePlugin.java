/*
 * A Cordova plugin that turns an event string from JavaScript into a row of the local event table.
 * Arguments 1 to 4 are read into fields first. For "syncEventsUsingService" it starts
 * NotifyService and parses argument 0 as "title#start#end". It rewrites the start from a
 * day/month/year, 12-hour form into "yyyy-MM-dd HH:mm", then stores the title, that text and the
 * IDs through DatabaseHandler. Any split or parse failure ends the call with an error callback
 * before the row is written.
 */
package excel.plugins;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import excel.k12teacherapp.DatabaseHandler;
import excel.k12teacherapp.NotifyService;
import excel.k12teacherapp.TableData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SyncEventsUsingServicePlugin extends CordovaPlugin {

	private static final String LISTTESTEVENT = "syncEventsUsingService";
	/**
	 * These are filled from arguments 1 to 4 on every call, before the action is checked, and all
	 * of them go into the same TableData row.
	 */
	Date cdt;String SUID,ASSETID,SCID,assettypename;
	String StartDateinFormat;
	SimpleDateFormat formatter;
	long startMillis,eventMillisA,eventMillisB,eventMillisC,fifteenminLater,halfAnHourLater,dayMillis,boxedMillisB,boxedMillisC,calendarMillis;
	String event_title,dateNow;
	DatabaseHandler databaseHandler;
	@Override
	public boolean execute(String arg0, JSONArray data,CallbackContext callbackContext) {

		Log.d("SyncEventsUsingServicePlugin", "SyncEventsUsingServicePlugin ");
		// A JSONException from a short argument array is only printed. Fields not yet assigned
		// keep their previous values, and execution continues to the action check.
		try{
			Log.d("SyncEventsUsingServicePlugin", "SyncEventsUsingServicePlugin data :: "+data.getString(0).toString() );
			Log.d("EVENTSYNC", "SyncEventsUsingServicePlugin data :: "+data.getString(0).toString() );
			Log.d("EVENTSYNC", "SyncEventsUsingServicePlugin suid :: "+data.getString(1).toString() );
			SUID=data.getString(1).toString();
			ASSETID=data.getString(2).toString();
			assettypename =data.getString(3).toString();
			SCID=data.getString(4).toString();
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
		System.out.println("SyncEventsUsingServicePlugin Called" + arg0);
		if (arg0.equals(LISTTESTEVENT)) 
		{
			Log.d("SyncEventsUsingServicePlugin", "arg0.equals(LISTTESTEVENT) ");
			System.out.println("Start to write Logic here");
			
			Intent serviceIntent  = new Intent(this.cordova.getActivity().getApplicationContext(),NotifyService.class);
			// NotifyService is started before the event text is parsed, so it starts even when
			// parsing later fails.
			this.cordova.getActivity().getApplicationContext().startService(serviceIntent);
			databaseHandler= new DatabaseHandler(this.cordova.getActivity().getApplicationContext());
			Calendar cal = Calendar.getInstance();
			// The same formatter later parses StartDateinFormat, so its pattern must match the
			// string assembled below.
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
			dateNow=formatter.format(cal.getTime());
			System.out.println("Now the date is in SyncEventsServicepLUGIN EXECUTE METHOD :=>  "+ dateNow);
	 		
			try {
				Log.i("SyncEventsUsingServicePlugin", "a0");
				String event_time = data.getString(0);
				// Splitting on '#' gives the title at 0, the start at 1 and the end at 2. Fewer
				// than three parts throws ArrayIndexOutOfBoundsException, which the outer catch
				// reports as "Invalid event data".
				String dates[] = event_time.split("#");
				String final_date = dates[1];
				String final_enddate = dates[2];
				System.out.println("event start date ::"+final_date);
				System.out.println("event endd date ::"+final_enddate);
				final String[] final_dates = final_date.split("/");
				final String[] startdates = final_enddate.split("/");
				event_title = dates[0];
				System.out.println("event title  :::" + event_title);
				try {
					Log.i("SyncEventsUsingServicePlugin", "a1");
					
					Log.i("SyncEventsUsingServicePlugin", "event_date : " + final_date);
					Log.i("SyncEventsUsingServicePlugin", "final_date[2] : " + final_dates[2]);
					Log.i("SyncEventsUsingServicePlugin", "a11");
					String year_times = final_dates[2];
					// The text after the second '/' splits on single spaces into year, "hh:mm:ss"
					// time and the AM/PM marker. Seconds are dropped by keeping only the first two
					// time fields.
					String[] year_timearrays = year_times.split(" ");
					Log.i("SyncEventsUsingServicePlugin",
							"year_timearrays[0] : " + year_timearrays[0]
									+ "year_timearrays[1] :: "
									+ year_timearrays[1]);
					String years = year_timearrays[0];
					String times = year_timearrays[1];
					String hhmmss[] = times.split(":");
					String hhmms = hhmmss[0] + ":" + hhmmss[1];
					Log.i("SyncEventsUsingServicePlugin", "hhmms : " + hhmms);
					String AMPM = year_timearrays[2];
					Log.i("SyncEventsUsingServicePlugin", "years :: " + years
							+ " times ::" + times + " AMPM :: " + AMPM);
					String timeswithAMPM = hhmms.concat(" "+AMPM);
					Log.i("SyncEventsUsingServicePlugin", "timeswithAMPM : "
							+ timeswithAMPM);
					SimpleDateFormat displayFormat = new SimpleDateFormat(
							"HH:mm",Locale.US);
					// Worked example: "02:30:00" with "PM" becomes "02:30 PM", which parseFormat
					// reads and displayFormat writes as "14:30". "12:05 AM" becomes "00:05".
					SimpleDateFormat parseFormat = new SimpleDateFormat(
							"hh:mm a",Locale.US);
					

					Date date = parseFormat.parse(timeswithAMPM);
					Log.i("SyncEventsUsingServicePlugin",
							parseFormat.format(date) + " = "
									+ displayFormat.format(date));
					String startTime24 = displayFormat.format(date).toString();
					
					Log.i("SyncEventsUsingServicePlugin", "startTime24 ::" + startTime24);
					// The fields are reordered from DD/MM/YYYY into YYYY-MM-DD, followed by the
					// 24-hour time; the formatter.parse below rejects any text not matching its
					// pattern.
					StartDateinFormat = years + "-" + final_dates[1] + "-"+ final_dates[0] + " " + startTime24;
					
					cdt = formatter.parse(StartDateinFormat);
					startMillis= cdt.getTime();
					Log.i("SyncEventsUsingServicePlugin", "a2");
					Log.i("SyncEventsUsingServicePlugin", "StartDateinFormat :: " + StartDateinFormat+" Cl :: "+startMillis);
					
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
					callbackContext.error("Invalid event date");
					return true;
				}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			callbackContext.error("Invalid event data");
			return true;}
		
		Log.i("SyncEventsUsingServicePlugin", "formatter.format(new Date(cl)  ::" + formatter.format(new Date(startMillis))+ "StartDateinFormat :: "+StartDateinFormat);
		
		// This is reached only when every split and parse above succeeded. The row stores the
		// StartDateinFormat text; startMillis is only logged.
		databaseHandler.addTestColumnToTable(new TableData(1, event_title,StartDateinFormat,0,SUID,ASSETID,assettypename,SCID));
		callbackContext.success("Success");
		}
		return true;
	}

}
