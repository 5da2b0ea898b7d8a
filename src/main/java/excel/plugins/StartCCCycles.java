/*
 * A Cordova plugin that only acknowledges the "StartCCCycles" action. A matching call gets
 * "Success" and does no other work, and any other action name gets an error string.
 */
package excel.plugins;

import excel.k12teacherapp.sqliteHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class StartCCCycles extends CordovaPlugin {

	sqliteHelper dbHelper;
	String TAG = "com.excel.k12teacherapp.StartCCCycles";
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {

		try {
			// If action is null, equals throws; the outer catch turns that into an error callback,
			// and execute still returns true.
			if (action.equals("StartCCCycles")) {
				try {
					callbackContext.success("Success");
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error("Exception " + e.toString());
				}
			} else {
				callbackContext.error("invalid Request for DbLogger");
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("Exception " + e.toString());
		}

		return true;
	}
}
