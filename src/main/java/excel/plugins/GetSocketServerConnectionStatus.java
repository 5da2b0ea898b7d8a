/*
 * Reports the socket server connection status string saved under SOCKET_SERVER_CONNECTION_STATUS
 * in the "TeacherConnectPreference" preferences. It only reads the value, and it returns an empty
 * string when the key was never written or the action is not recognized.
 */
package excel.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class GetSocketServerConnectionStatus extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		String statusOfConnection = "";
		try {
			if(action.equals("GetSocketServerConnectionStatus")) {
				Context mContext=this.cordova.getActivity();
				SharedPreferences pikaPref = mContext.getSharedPreferences("TeacherConnectPreference", Context.MODE_PRIVATE);

				// The stored value is passed through as it is, with no parsing or check.
				String socketConnectionStatus = pikaPref.getString("SOCKET_SERVER_CONNECTION_STATUS","");

				statusOfConnection = socketConnectionStatus;

				System.out.println("Socket connection status>>>>>"+socketConnectionStatus);
			} else {
				callbackContext.error("fail");
			}
		} catch(Exception e){
			callbackContext.error("fail");
		}
		callbackContext.success(statusOfConnection);
		return true;
	}
}
