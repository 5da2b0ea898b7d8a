/*
 * A Cordova plugin that saves five server settings from JavaScript into the private
 * "com.excel.k12teacherapp" SharedPreferences file, where native code can read them without the
 * web layer. Arguments map by index: 0 is the service URL, 1 the repository path, 2 the download
 * path, 3 the repository VD and 4 the prepackage repository VD.
 */
package excel.plugins;

import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class StoreServerConfigDetailsForService extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			if (action.equals("StoreServerConfigDetailsForService")) {
				try {
					SharedPreferences prefs = cordova.getActivity()
							.getApplicationContext()
							.getSharedPreferences("com.excel.k12teacherapp",
									android.content.Context.MODE_PRIVATE);
					// Each key is written with its own edit().apply(). If a later getString fails
					// on a short argument array, the keys already applied stay written, yet the
					// call still ends in an error callback.
					prefs.edit().putString("com.excel.k12teacherapp.SERVICE_URL", data.getString(0))
							.apply();
					prefs.edit()
							.putString("com.excel.k12teacherapp.REPOSITORY_PATH", data.getString(1))
							.apply();
					prefs.edit()
							.putString("com.excel.k12teacherapp.DOWNLOAD_PATH", data.getString(2))
							.apply();

					prefs.edit()
							.putString("com.excel.k12teacherapp.localStorage.REPOSITORY_VD",
									data.getString(3)).apply();
					prefs.edit()
							.putString("com.excel.k12teacherapp.PREPACKAGE_REPOSITORY_VD",
									data.getString(4)).apply();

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
