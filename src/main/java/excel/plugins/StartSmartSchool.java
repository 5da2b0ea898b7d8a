/*
 * A Cordova plugin that launches another installed app. Argument 0 is appended to a fixed package
 * prefix to form the package name. The target activity is that package plus a fixed class suffix,
 * and argument 1 is passed as the server-name extra. The package is checked first, so a missing
 * app gives the "Application does not exists" error instead of a failed launch.
 */
package excel.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class StartSmartSchool extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			if (action.equals("StartSmartSchool")) {
				try {
					if (isPackageExisted("com.excelreprotab"+data.getString(0)) == true) {
						Intent i = new Intent();
						i.putExtra("com.excelk122.StartSmartSchool.ServerName",
								data.getString(1));
						i.setComponent(new ComponentName("com.excelreprotab"+data.getString(0),
								"com.excelreprotab"+data.getString(0)+".SarasMobileApp"));
						this.cordova.getActivity().startActivity(i);
						callbackContext.success("success");
					} else {
						callbackContext.error("Application does not exists");
					}
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error("Exception " + e.toString());
				}
			} else {
				callbackContext.error("invalid Request for StartSmartSchool");
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("Exception " + e.toString());
		}
		return true;
	}

	/**
	 * Asks PackageManager for the package's info and treats NameNotFoundException as "not
	 * installed"; the returned info itself is not used.
	 */
	public boolean isPackageExisted(String targetPackage) {
		PackageManager pm = this.cordova.getActivity().getPackageManager();
		try {
			pm.getPackageInfo(targetPackage,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
}
