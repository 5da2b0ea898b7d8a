/*
 * Launches a fixed external app's entry activity from a Cordova call, passing a constant JSON
 * payload of user, book and page identifiers as the intent's data URI. Every outcome goes through
 * callbackContext.success, with failure text prefixed by "fail", and execute returns true whatever
 * the action name.
 */
package excel.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class RedirectToOpenPage extends CordovaPlugin{

	public static final String NATIVE_ACTION_STRING = "nativeAction";
	public static final String SUCCESS_PARAMETER = "success";
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
       try {
		    JSONObject object=	new JSONObject();
    	    object.put("userId", "demo_user");
    	    object.put("bookId", "30");
    	    object.put("pageId", "1");
    	    Intent intent = new Intent();
    	    intent.setAction(Intent.ACTION_VIEW);
    	    intent.addCategory(Intent.CATEGORY_DEFAULT);
    	    // NEW_TASK is needed because the activity is started from the application context
    	    // rather than from an Activity.
    	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    intent.setComponent(new ComponentName("air.com.imfinity.openpage","air.com.imfinity.openpage.AppEntry"));
			Context context = this.cordova.getActivity().getApplicationContext();
    	    // The JSON text is parsed as a URI, so the receiving app must read the payload back
    	    // from getData().
    	    intent.setData(Uri.parse(object.toString()));
    	    context.startActivity(intent);
       } catch(Exception ex) {
    	  Log.d("JSLogs","Error:"+ ex.getMessage());
          callbackContext.success("fail"+ex.getMessage()); 
          return true;
       }
       callbackContext.success("Success");
       return true;
	}	

}
