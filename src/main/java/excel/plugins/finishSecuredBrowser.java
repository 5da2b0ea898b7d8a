/*
 * Lets the web page close the secure browser. The exit action calls actionOnExit on the
 * SecureBrowser held in a static field, then reports success; any other action gets an error.
 */
package excel.plugins;

import android.util.Log;

import excel.k12teacherapp.SecureBrowser;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class finishSecuredBrowser extends CordovaPlugin{

    /**
     * Static, so every instance shares the last SecureBrowser set by the one-argument constructor
     * or by pluginInitialize.
     */
    public static SecureBrowser mctx;

    finishSecuredBrowser(SecureBrowser ctx)
    {
        mctx = ctx;
    }

    /** Cordova creates the plugin inside SecureBrowser's page; that browser is the one to exit. */
    public finishSecuredBrowser() {
    }

    @Override
    protected void pluginInitialize() {
        // Overwritten only when the host activity is a SecureBrowser; otherwise any earlier value
        // stays.
        if (cordova.getActivity() instanceof SecureBrowser) {
            mctx = (SecureBrowser) cordova.getActivity();
        }
    }
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackcntx) {
        try {
            if (action.equals("exit")) {

                Log.i("finishSecuredBrowser", "exit");
                mctx.actionOnExit();
                callbackcntx.success("Success");

            } else {
                Log.i("did nothing", "action is : null from exec");
                callbackcntx.error("invalid action");
            }

        } catch (Exception e) {

            // Any exception, including one from actionOnExit, is sent as text to the error
            // callback.
            callbackcntx.error("Exception e= "+e.toString());
        }
        return true;
    }
}
