/*
 * Turns a "title#start#end" string from the web layer into a device calendar event with a
 * reminder. execute splits the string and rebuilds each "day/month/year time AM/PM" value as a
 * 24-hour "yyyy-MM-dd HH:mm" string. It then parses that string into epoch milliseconds kept in
 * instance fields and passes them to addToCalendar. addToCalendar takes the first calendar the
 * provider lists, inserts the event, then inserts a reminder tied to the new event id. No callback
 * is sent on any path, and execute always returns true.
 */
package excel.plugins;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adds an event with a reminder to the device calendar.
 */

public class CalenderPlugin extends CordovaPlugin {
	
	/**
	 * Action name this plugin answers to; any other action does nothing and still returns true.
	 */
	private static final String TASKTODOEVENT = "calenderPlugin";
	public static final String SUCCESS_PARAMETER = "success";
	long lastDateMillis;
	Context context;
	long halfAnHourLater;
	long lastMillis;
	
	/**
	 * Parsed start and end, as Date and as epoch milliseconds; each execute call overwrites them
	 * before addToCalendar reads the millisecond values.
	 */
	Date startDate;
	Date endDate;
	long startMillis;
	long endMillis;
	long fifteenminLater;
	Context context2;
	long lastMillisTwo;
	long lastMillisThree;
	long objectMillisTwo;
	long objectMillisThree;
	

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {

		if (action.equals(TASKTODOEVENT)) {
			
			try {
				Log.i("Calendar", "Calendar Plugin Called" + action + "data :: " + args.getString(0).toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Calendar currentDate = Calendar.getInstance();
			// This formatter later parses the rebuilt start and end strings, so they must take the
			// shape yyyy-MM-dd HH:mm; Locale.US keeps parsing independent of the device locale.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm", Locale.US);
			Log.i("Calendar", "currentDate.getTime() ::" + currentDate.getTime());
			
			String dateNow = formatter.format(currentDate.getTime());
			System.out.println("Now the date is :=>  " + dateNow);


			try {
				String resultType = args.getString(0);
				
				Log.i("Calendar", "resultType ::" + resultType);
				// Expects title#start#end. With fewer than three parts an index exception is
				// thrown, which the outer catch only logs, so no event is added.
				String[] newString = resultType.split("#"); 

				String startDate = newString[1];
				String endDate = newString[2];
				System.out.println("event start date ::" + startDate);
				System.out.println("event endd date ::" + endDate);
				// Index 0 is the day and index 1 the month, as the reassembly below shows. Index 2
				// still holds the year, the time and the AM/PM marker, separated by spaces.
				String[] final_date = startDate.split("/");
				

				
				String eventNAME = newString[0];
				System.out.println("event title  :::" + eventNAME);	
				
				
				String[] endFinaldate = endDate.split("/");

				try {

					Log.i("Calendar", "event_date : " + startDate);
					Log.i("Calendar", "final_date[2] : " + final_date[2]);
					String[] year_timearrays = final_date[2].split(" ");
					Log.i("Calendar", "year_timearrays[0] : "
							+ year_timearrays[0] + "year_timearrays[1] :: "
							+ year_timearrays[1]);

					String years = year_timearrays[0];
					String times = year_timearrays[1];
					// Only hours and minutes are kept, so 02:30:45 becomes 02:30.
					String[] hhmm1 = times.split(":");
					String str23 = hhmm1[0] + ":" + hhmm1[1];
					Log.i("Calendar", "hhmms : " + str23);

					String ampm = year_timearrays[2];
					Log.i("Calendar", "years :: " + years + " times ::" + times
							+ " AMPM :: " + ampm);
					String timeswithAMPM = str23.concat(" " + ampm);
					Log.i("Calendar", "timeswithAMPM : " + timeswithAMPM);

					SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm",
							Locale.US);
					SimpleDateFormat displayFormat = new SimpleDateFormat(
							"hh:mm a", Locale.US);
					// Parsing with "hh:mm a" and formatting with "HH:mm" converts to 24-hour time:
					// 02:30 PM becomes 14:30 and 12:15 AM becomes 00:15.
					Date date = displayFormat.parse(timeswithAMPM);  

					Log.i("Calendar", displayFormat.format(date) + " = "
							+ parseFormat.format(date));

					String dateInFormatString = parseFormat.format(date)
							.toString();
					Log.i("Calendar", "startTime24 ::" + dateInFormatString);

					// Parts are joined as given, without padding, into year-month-day. An input of
					// day 7 and month 3 at 02:30 PM gives "<year>-3-7 14:30", which the lenient
					// default formatter still accepts.
					String finalTime = years + "-" + final_date[1] + "-"
							+ final_date[0] + " " + dateInFormatString;
					Log.i("Calendar", "StartDateinFormat :: " + finalTime);
					
					/*****************************Parsing End TIme ***************************************/
					
					String[] endyear_timearrays = endFinaldate[2].split(" ");										
					// The end value goes through the same steps as the start, so it needs the same
					// shape.
					String endyears = endyear_timearrays[0];
					String endtimes = endyear_timearrays[1];
					String[] endhhmm1 = endtimes.split(":");
					String endstr23 = endhhmm1[0] + ":" + endhhmm1[1];
					Log.i("Calendar", "hhmm : " + endstr23);

					String endampm = endyear_timearrays[2];
					Log.i("Calendar", "year :: " + endyears + " time ::" + endtimes
							+ " AMPM :: " + endampm);
					String endtimeswithAMPM = endstr23.concat(" " + endampm);
					Log.i("Calendar", "timeswithAMPM : " + endtimeswithAMPM);

					SimpleDateFormat endparseFormat = new SimpleDateFormat("HH:mm",
							Locale.US);
					SimpleDateFormat enddisplayFormat = new SimpleDateFormat(
							"hh:mm a", Locale.US);
					Date enddate = enddisplayFormat.parse(endtimeswithAMPM);

					Log.i("Calendar", enddisplayFormat.format(enddate) + " = "
							+ endparseFormat.format(enddate));

					String dateInFormatStringEndDate = endparseFormat.format(enddate)
							.toString();
					Log.i("Calendar", "EndTime24 :: " + dateInFormatStringEndDate);

					String EndfinalTime = endyears + "-" + endFinaldate[1] + "-"
							+ endFinaldate[0] + " " + dateInFormatStringEndDate;
					Log.i("Calendar", "EndDateinFormat :: " + EndfinalTime);
				
				// The "this." prefix is needed because local strings named startDate and endDate
				// shadow these Date fields.
				this.startDate = formatter.parse(finalTime);
				this.endDate = formatter.parse(EndfinalTime);
				startMillis = this.startDate.getTime();
				Log.i("Calendar", "cl :: "
						+ startMillis);
				
				 // The start handed to the calendar is 9000 milliseconds before the parsed start;
				 // the end is used unchanged.
				 fifteenminLater = startMillis - 9000;
				 
				 endMillis = this.endDate.getTime();
				 Log.i("Calendar", "cld :: "
							+ endMillis); 

				} catch (ParseException e) {
					// A malformed time ends execute early, with no event added.
					e.printStackTrace();
					return true;
				}
				
				// The application context is enough here because addToCalendar only uses its
				// content resolver.
				addToCalendar(cordova.getActivity().getApplicationContext(), eventNAME,fifteenminLater,endMillis);

			} catch (Exception e) {
				Log.i("In Exception of Plugin ::: ", e.toString());
			}
				
			

		}

		return true;

	}
	
	/**
	 * Begin and end are epoch milliseconds. The provider authority depends on SDK level:
	 * com.android.calendar from level 8 up, the older calendar authority below that. The same
	 * choice is repeated for the event and reminder inserts.
	 */
	private static void addToCalendar(Context c, String Eventtitle, long beginTimee,long enddate) {
		
		System.out.println("inside addto calender.............................");
		Log.i("Calendar", "inside addto calender method");
		        // query for available calendars
		   
		ContentResolver cr = c.getContentResolver();
		        Cursor cursor = null;
		       
		        // Build.VERSION.SDK holds the API level as a string, hence the parse.
		        if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
					try {
						cursor =  cr.query(Uri.parse("content://com.android.calendar/calendars"),
								new String[] { "_id", "displayname" },
								null, null, null);
						System.out.println("inside if of android -calender... cursor ::"+cursor);
						Log.i("Calendar", "inside addto calender method2");
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				} else {
					 cursor = cr.query(Uri.parse("content://calendar/calendars"),
								new String[] { "_id", "displayname" },
								null, null, null);
					 System.out.println("inside else of calender...");
					 Log.i("Calendar", "inside elseeeee addto calender method");
				}
        
         try {
         // An empty calendar list skips every insert.
         if (cursor.moveToFirst()) {   
        	 System.out.println("cursor in cursor.movefirst :::"+cursor);
        	 Log.i("Calendar", "inside addto calender method3");
            int j = 0;
            String[] calNames = new String[cursor.getCount()];
            int[] calIds = new int[cursor.getCount()];
            // j stays 0, so each row reads column 0 (_id) and column 1 (displayname) from the
            // projection.
            for (int i = 0; i < calNames.length; i++) {
            	System.out.println("inside for of cursor.movetofirst........"+cursor);
                calIds[i] = cursor.getInt(j);
                System.out.println("Calender id ::"+calIds[0]+calNames[0]);
                calNames[i] = cursor.getString(j + 1);                
                cursor.moveToNext();
            }
            ContentValues values = new ContentValues();
              // Only the first calendar row is used.
              values.put("calendar_id", calIds[0]);
              
              values.put("title", Eventtitle); 
              values.put("dtstart", beginTimee); 
              values.put("hasAlarm", 1);
              values.put("eventTimezone", TimeZone.getDefault().getID());
              values.put("dtend", enddate);              
            
            Uri event=null;
          if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				event = cr.insert(Uri.parse("content://com.android.calendar/events"), values);
				       System.out.println("inside if of android -calender URI EVENTTTTTTTTTTTTT...");    
			       Log.i("Calendar", "inside addto calender method 4");
			} else {
				  event = cr.insert(Uri.parse("content://calendar/events"), values);
				   System.out.println("inside else of calender...URI EVENTTTT");      
				       Log.i("Calendar", "inside addto calender method 5");
			}
           
           if (event != null) {  
        	   
    			// The returned event URI ends in the new event's numeric id, so ".../events/42"
    			// gives 42; the reminder is linked through that id.
    			long eventID = Long.parseLong(event.getLastPathSegment());   
    	
	    		ContentValues reminders = new ContentValues();
	    		reminders.put("event_id", eventID);
	    		// Method 1 with minutes set to 5 requests an alert reminder five minutes before
	    		// dtstart.
	    		reminders.put("method", 1);
				reminders.put("minutes", 5);
				if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
					cr.insert(Uri.parse("content://com.android.calendar/reminders"),reminders);
	    			System.out.println("inside if :event added succsufully");
	    			Log.i("Calendar", "inside addto calender method 6");
				} else {
					cr.insert(Uri.parse("content://calendar/reminders"),reminders);
				}
    			System.out.println("inside else : event added succsufully ");
    			Log.i("Calendar", "inside addto calender method 7");
           }   
         }    
         } finally {
         cursor.close();
         }
  }
	
}
