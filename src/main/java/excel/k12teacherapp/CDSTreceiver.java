/*
 * Each broadcast tags a bundle with From=CDST and Action=InformFrontEnd and passes it to the
 * SarasMobileApp instance held in the static mThis, when that instance exists.
 */
package excel.k12teacherapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CDSTreceiver extends BroadcastReceiver{
	public String tag = "com.excel.k12teacherapp.CDSTreceiver";
	@Override public void onReceive(Context context, Intent intent) 
	{
		Log.i(tag,"CDSTreceiver");
		final Intent intObj = new Intent(context, SarasMobileApp.class);
		Bundle bundle = new Bundle();
		bundle.putString("From", "CDST");
		bundle.putString("Action", "InformFrontEnd");		
		if(SarasMobileApp.mThis != null)
			SarasMobileApp.mThis.PeriodTimeReached(bundle);
	    System.out.println("Starting the AlarmReceiver");
	} 
}
