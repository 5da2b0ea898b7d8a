/*
 * A Cordova plugin that passes three ID strings from JavaScript to the ReviewUploader service.
 * Arguments 0, 1 and 2 are copied into a Bundle as AssignScIds, LabActScIds and TestScIds,
 * attached to an Intent, and the service is started from the application context. The numbered Log
 * calls only trace progress.
 */
package excel.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import excel.k12teacherapp.ReviewUploader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class StartReviewUploader extends CordovaPlugin {
	String TAG = "com.excel.k12teacherapp.StartReviewUploader";

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			if (action.equals("StartReviewUploader")) {
				try {

					Log.i(TAG, "StartReviewUploader1= ");

					Log.i(TAG, "StartReviewUploader2= ");

					Context con = this.cordova.getActivity()
							.getApplicationContext();
					Log.i(TAG, "StartReviewUploader3= ");

					Intent it = new Intent(con, ReviewUploader.class);
					Log.i(TAG, "StartReviewUploader4= ");

					Bundle b = new Bundle();
					Log.i(TAG, "StartReviewUploader5= ");

					// Each getString throws JSONException if its index is missing. The inner catch
					// then sends the exception text, and the service is not started, because
					// startService comes after all three reads.
					b.putString("AssignScIds", data.getString(0));

					Log.i(TAG, "StartReviewUploader6 ass= " + data.getString(0));

					b.putString("LabActScIds", data.getString(1));

					Log.i(TAG, "StartReviewUploader7 Lab= " + data.getString(1));

					b.putString("TestScIds", data.getString(2));

					Log.i(TAG,
							"StartReviewUploader8 Test= " + data.getString(2));
					it.putExtras(b);
					Log.i(TAG, "StartReviewUploader9= ");
					con.startService(it);
					Log.i(TAG, "StartReviewUploader10= ");

					// Success means only that the start request was issued, not that any upload
					// has finished.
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
