/*
 * Prints a fixed line to standard output for the action "example" and does nothing for any other
 * action. No success callback is ever sent, and execute always returns true.
 */
package excel.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class example  extends CordovaPlugin {
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            if (action.equals("example")) {
                System.out.println("--------Example----");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("fail");
        }
        return true;
    }

}
