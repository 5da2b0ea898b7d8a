/*
 * Forwards a string from JavaScript to the app's shared AutoSyncSingleton for sending, then
 * acknowledges the call.
 */
package excel.plugins;

import android.util.Log;

import excel.k12teacherapp.AutoSyncSingleton;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This plugin is used to share data between the phonegap-android bridge
 */
public class SendSocketMessage extends CordovaPlugin {

	private CallbackContext mcurrcallbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		 if (action.equals("SendMessage")) {
		  System.out.println("SendSocketMessage");
          Log.i("SendSocketMessage","SendMessage");
		  // args index 0 holds the message text; if it is missing, JSONException leaves execute
		  // before success is sent.
		  AutoSyncSingleton.getInstance(cordova.getActivity(),null).sendMessage(args.getString(0));
		}
		// Success is sent for every action name, including ones that send nothing.
		callbackContext.success();
		return true;
	}

}
