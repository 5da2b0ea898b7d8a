/*
 * Each broadcast cancels and then re-sets a wake-up alarm that targets this same receiver, so once
 * it is triggered it keeps firing about every three seconds.
 */
package excel.k12teacherapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CDETreceiver extends BroadcastReceiver
{ 
    public String tag = "com.excel.k12teacherapp.CDETreceiver";
    SarasMobileApp main = null;
    
    void setMainActivityHandler(SarasMobileApp parent)
    {
        main = parent;
    }
    @Override public void onReceive(Context context, Intent intent) 
    { 
    	Log.i(tag,"CDETreceiver");
        System.out.println("Starting the AlarmReceiver");
		Intent in = new Intent(context,CDETreceiver.class);
		in.setAction("packagename.ACTION");
		// FLAG_CANCEL_CURRENT replaces any matching PendingIntent, and the cancel below removes
		// any pending alarm so that only one stays scheduled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,in,PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		// 3*1000 ms is three seconds, added to the current wall-clock time for RTC_WAKEUP.
		long period = 3*1000;
		// Re-arm this receiver to fire again after the period
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+period, pendingIntent);
		
    } 
}
