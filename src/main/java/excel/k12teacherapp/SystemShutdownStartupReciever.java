/*
 * Keeps running totals in the "Timer" preferences across reboots. On shutdown, uptime since
 * InitialElapsedTime is added to PreviousElapsedTime and the wall-clock shutdown time is saved; on
 * boot completion, the powered-off span is added to ShutdownPeriod and MyClassService is started.
 * All writes are committed together at the end.
 */
package excel.k12teacherapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class SystemShutdownStartupReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		System.out.println("Time Changes = "+intent);
		String action = intent.getAction();
		
		SharedPreferences shutdownandstartup = context.getSharedPreferences("Timer", 0);
		SharedPreferences.Editor edit = shutdownandstartup.edit();
		
		// elapsedRealtime counts from the last boot, which is why totals must be folded into
		// preferences before shutdown.
		long currentTime = SystemClock.elapsedRealtime();
		if(action.equals("android.intent.action.ACTION_SHUTDOWN"))
		{
			System.out.println("Device is shutting down");
			System.out.println("Current time in millis="+currentTime);
			
			// Example: InitialElapsedTime 5,000, current 65,000 and PreviousElapsedTime 100,000
			// store 160,000; InitialElapsedTime then becomes 0 because the clock restarts on boot.
			edit.putLong("PreviousElapsedTime",((currentTime - shutdownandstartup.getLong("InitialElapsedTime",0))) +
					shutdownandstartup.getLong("PreviousElapsedTime",0));
			edit.putLong("InitialElapsedTime", 0);
			edit.putLong("LastShutDownTime", System.currentTimeMillis());
		}
		if(action.equals("android.intent.action.BOOT_COMPLETED"))
		{
			System.out.println("Device boot completed");
			long lastShutDownTime = shutdownandstartup.getLong("LastShutDownTime", 0);
			// Skipped when no shutdown was recorded, for example on a first boot or when the
			// shutdown broadcast was missed.
			if(lastShutDownTime != 0)
				edit.putLong("ShutdownPeriod", (shutdownandstartup.getLong("ShutdownPeriod", 0) + 
						(System.currentTimeMillis() - lastShutDownTime) - SystemClock.elapsedRealtime()));
			// Cleared so a later boot without a recorded shutdown does not count the same span
			// again.
			edit.putLong("LastShutDownTime", 0);
			context.startService(new Intent(context,MyClassService.class));
		}
		// commit writes the batch synchronously before onReceive returns.
		edit.commit();
	}
}
