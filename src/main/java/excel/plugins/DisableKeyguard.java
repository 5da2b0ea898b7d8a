/*
 * Maps four Cordova action strings to launching the UADP activity or exiting the process, passing
 * state through static fields of Constants.
 */
package excel.plugins;

import android.content.Intent;
import android.util.Log;

import excel.k12teacherapp.Constants;
import excel.k12teacherapp.UADP;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DisableKeyguard extends CordovaPlugin
{
	CordovaActivity droidGap;
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException 
	{
		Log.i("DisableKeyguard","In Execute :: "+args);			
		// SET launches UADP without changing any flags.
		if(action.equals("SET")){
			Log.i("DisableKeyguard","In Execute -SET");
      Intent intent = new Intent();
      intent.setClass(cordova.getActivity(), UADP.class);
      cordova.getActivity().startActivity(intent);
		}else if(action.equals("RESET")){
			Log.i("DisableKeyguard","In Execute -RESET");
			// RESET sets FLAG to 1 and copies arguments 0 and 1 before launching; a missing
			// argument throws JSONException out of execute.
			Constants.FLAG = 1;
			Constants.REPORT_FLAG = args.getString(0).toString();
			Log.i("DisableKeyguard","Constants.REPORT_FLAG= "+ Constants.REPORT_FLAG);
			Constants.REVIEW_FLAG = args.getString(1).toString();
			Log.i("DisableKeyguard","Constants.REVIEW_FLAG= "+ Constants.REVIEW_FLAG);
			Intent intent = new Intent();
			intent.setClass(cordova.getActivity(), UADP.class);
			cordova.getActivity().startActivity(intent);
		}else if(action.equals("EXIT")){
			Log.i("DisableKeyguard","In Execute -RESET");
			// EXIT sets FLAG to 2 before launching.
			Constants.FLAG = 2;
			Intent intent = new Intent();
			intent.setClass(cordova.getActivity(), UADP.class);
			cordova.getActivity().startActivity(intent);
		}else if(action.equals("EXIT2")){
			Log.i("DisableKeyguard","In Execute -EXIT2");
			// The process ends here, so EXIT2 never reaches the success call.
			System.exit(0);
		}
		// Unrecognised actions also receive success.
		callbackContext.success("Success");
		return true;
	}

}
