package excel.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Hands a refreshed push token to the page: "onTokenRefresh" registers the page's callback, which
 * then gets every token that MyFirebaseInstanceIDService passes to sendTokenRefresh (one that
 * came earlier is delivered on registration).
 */
public class FCMPlugin extends CordovaPlugin {

	private static CallbackContext tokenRefreshCallback;
	private static String pendingToken;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		if (!action.equals("onTokenRefresh")) {
			return false;
		}
		synchronized (FCMPlugin.class) {
			tokenRefreshCallback = callbackContext;
			if (pendingToken != null) {
				sendTokenRefresh(pendingToken);
			} else {
				PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);
			}
		}
		return true;
	}

	public static synchronized void sendTokenRefresh(String token) {
		if (tokenRefreshCallback == null) {
			pendingToken = token;
			return;
		}
		pendingToken = null;
		PluginResult result = new PluginResult(PluginResult.Status.OK, token);
		result.setKeepCallback(true);
		tokenRefreshCallback.sendPluginResult(result);
	}
}
