/*
 * Receiver that reschedules itself. Each delivery cancels and re-arms a wake-up alarm for this
 * class, so the broadcast repeats roughly every three seconds.
 */
package excel.k12teacherapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CDTreceiver extends BroadcastReceiver
{ 
    public String tag = "com.excel.k12teacherapp.CDTreceiver";
    SarasMobileApp main = null;
    
    void setMainActivityHandler(SarasMobileApp parent)
    {
        main = parent;
    }
    @Override public void onReceive(Context context, Intent intent) 
    { 
    	Log.i(tag,"CDTreceiver");
        System.out.println("Starting the AlarmReceiver");
		Intent in = new Intent(context,CDTreceiver.class);
		in.setAction("packagename.ACTION");
		// Request code 0 and the same action give the same PendingIntent each time, so cancel and
		// set always act on one alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,in,PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		// Period in milliseconds: 3 × 1000 = 3000, a three-second delay from now.
		long period = 3*1000;
		// Re-arm this receiver to fire again after the period
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+period, pendingIntent);
    } 
}
