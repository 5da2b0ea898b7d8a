/*
 * A Cordova plugin that starts MyClassService from the application context when JavaScript sends
 * "StartMyClassService". A static running flag on the service stops a repeated call from issuing a
 * second startService.
 */
package excel.plugins;

import android.content.Context;
import android.content.Intent;

import excel.k12teacherapp.MyClassService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class StartMyClassService extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			if (action.equals("StartMyClassService")) {
				try {
					if (MyClassService.isMyClassServiceRunning == false) {
						Context con = this.cordova.getActivity()
								.getApplicationContext();
						Intent i = new Intent(con, MyClassService.class);
						con.startService(i);
					}
					// Success is reported both when the service was just started and when it was
					// already running, so the caller cannot tell the two cases apart.
					callbackContext.success("Success");
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error("Exception " + e.toString());
				}
			} else {
				callbackContext.error("invalid Request for StartMyClassService");
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("Exception " + e.toString());
		}
		return true;
	}
}
