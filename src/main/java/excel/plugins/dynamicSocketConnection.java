/*
 * Points live-class syncing at a server address from the web layer. The address goes into a static
 * field on AutoSyncSingleton, the live-class flag is set, and a worker thread from the hosting
 * activity is started with the application context.
 */
package excel.plugins;

import excel.k12teacherapp.AutoSyncSingleton;
import excel.k12teacherapp.SarasMobileApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class dynamicSocketConnection extends CordovaPlugin {

    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            // Argument 0 is read before the action is checked, so a call with no arguments goes to
            // the outer error path. For any other action nothing is done and no callback is sent.
            String socketServerIP = args.getString(0);
            System.out.println("socketServerIP_+_+_+_+_+_+_+_+_+_+_+_" + socketServerIP);
            if (action.equals("dynamicSocketConnection")) {
                try {
                    AutoSyncSingleton.IPADDRESS = socketServerIP;
                    SarasMobileApp.setLiveClassRequired(true);
                    // The host activity is cast to SarasMobileApp. Any exception inside this block
                    // is only logged and no callback is sent.
                    SarasMobileApp app = (SarasMobileApp) cordova.getActivity();
                    new Thread(app.new WorkerThread(app.getApplicationContext())).start();
                    callbackContext.success();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("Exception " + e.toString());
        }

        return true;
    }
}
