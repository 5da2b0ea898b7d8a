/*
 * Cordova plugin that reports, for any action, whether a usable network exists. It sends "true"
 * only when an active network exists and WebServiceWrapper.isNetworkAvailable agrees. Every other
 * case also reports success but with "No WIFI", so callers must check the string. Only exceptions
 * reach the error callback.
 */
package excel.plugins;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norratec.WebServiceWrapper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class NetworkStatusPlugin extends CordovaPlugin {


	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {

		try {
			
			
			
			Context context = this.cordova.getActivity().getApplicationContext();
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if (null != networkInfo) {
				if (WebServiceWrapper.isNetworkAvailable(context)) {
					callbackContext.success("true");
				}else {
					callbackContext.success("No WIFI");

				}
			} else {
				callbackContext.success("No WIFI");

		}
		}catch (Exception ex) {
			callbackContext.error(ex.toString());
		}
		
		return true;

	}

}
