/*
 * Replies to any call with the SSID of the Wi-Fi network the device is connected to, as reported
 * by WifiManager.
 */
package excel.plugins;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class WifiIdentity extends CordovaPlugin {

    public WifiIdentity() {
        super();
    }

    /**
     * Neither the action nor the arguments are checked; every call gets the same answer.
     */
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        String result = new String();
        WifiManager wifiMgr;
        WifiInfo wifiInfo;
        try {
            wifiMgr = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiMgr.getConnectionInfo();
            // getSSID returns the name wrapped in double quotes when it decodes as UTF-8, or a
            // placeholder when no network name is available. The text is sent on unchanged.
            result = wifiInfo.getSSID().toString();
        }
        catch (Exception ex){
            ex.printStackTrace();
            callbackContext.error("Error");
        }

        callbackContext.success(result);
        return true;
    }

}
