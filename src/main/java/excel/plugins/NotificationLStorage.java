/*
 * Cordova plugin that, for any action, opens a DatabaseHandler and passes
 * selectFromAlertNotificationTable's result straight to the success callback. Because execute
 * declares JSONException, any such exception goes to Cordova rather than to the callback.
 */
package excel.plugins;

import android.content.Context;
import android.util.Log;

import excel.k12teacherapp.DatabaseHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NotificationLStorage extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		Context context = cordova.getActivity().getApplicationContext();

		Log.i("NotificationLStorage", "1");
		DatabaseHandler db = new DatabaseHandler(context);
		Log.i("NotificationLStorage", "2");
		
		callbackContext.success(db.selectFromAlertNotificationTable());
		Log.i("NotificationLStorage", "3");
		return true;

	}
}
