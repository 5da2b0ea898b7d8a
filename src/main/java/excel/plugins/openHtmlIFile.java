/*
 * Opens content for the web layer in two ways. openHtmlIFile stores a file path and identifying
 * values in static fields, then starts LauncherActivity for a result on the UI thread. OpenARFile
 * launches a fixed external package with parameters; if it is missing, it opens a store page, or
 * shows a toast when offline. The callback of the latest call is kept in a static field, and
 * trackingHandler later answers it with time-tracking history from a message, so a newer call
 * changes who gets that answer.
 */
package excel.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.widget.Toast;

import excel.k12teacherapp.Connectivity;
import excel.k12teacherapp.LauncherActivity;
import excel.k12teacherapp.NetworkConnectivityListener;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class openHtmlIFile extends CordovaPlugin {

    public final static int CONNECTIVITY_MSG = 0;
    /**
     * Shared by every call and overwritten on each execute, so trackingHandler replies only to the
     * most recent caller.
     */
    static CallbackContext callbackContext;
    /**
     * Used as the startActivityForResult request code and also sent to LauncherActivity as the
     * returnCode extra.
     */
    public static int RETURN_CODE = 1;
    public static String path;
    public static String fileExtension;
    public static String userID;
    public static String scheduleUserID;
    public static String assetID;
    public static String resName;
    NetworkConnectivityListener connectivityListener;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * first loads this class.
     */
    public static Handler trackingHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Expects JSON object text under the key "TimeTrakerHistory". It is parsed and turned
            // back into text, so text that is not valid JSON goes to error instead of success.
            String res = msg.getData().getString("TimeTrakerHistory");
            try
            {
                JSONObject timerObj = new JSONObject(res);
                System.out.println("trackedHistory<><>"+timerObj.toString());
                callbackContext.success(timerObj.toString());
            }catch (JSONException ex)
            {
                ex.printStackTrace();
                callbackContext.error("error");
            }
        }
    };

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        openHtmlIFile.callbackContext = callbackContext;
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

        StrictMode.setVmPolicy(builder.build());

        builder.detectFileUriExposure();
        if (action.equals("openHtmlIFile")){

            try {
                // Arguments 0 to 5 are the path, extension, user ID, schedule-user ID, asset ID
                // and resource name, and all are required. A missing one throws JSONException,
                // which is only logged, so no callback is sent.
                System.out.println("data===)"+args.getString(0).toString());
                File file = new File(args.getString(0).toString());
                path = args.getString(0).toString();
                fileExtension = args.getString(1).toString();
                userID = args.getString(2).toString();
                scheduleUserID = args.getString(3).toString();
                assetID = args.getString(4).toString();
                resName = args.getString(5).toString();
                final Context context = this.cordova.getActivity().getApplicationContext();

                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The values travel as extras named path, extension, userID, suID,
                        // assetID, returnCode and resName, and LauncherActivity must read them
                        // under these names.
                        Intent intent = new Intent(context,LauncherActivity.class);
                        intent.putExtra("path",path);
                        intent.putExtra("extension",fileExtension);
                        intent.putExtra("userID", userID);
                        intent.putExtra("suID",scheduleUserID);
                        intent.putExtra("assetID", assetID);
                        intent.putExtra("returnCode", RETURN_CODE);
                        intent.putExtra("resName", resName);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        System.out.println("Contant play ------ start time");
                        cordova.getActivity().startActivityForResult(intent,RETURN_CODE);
                    }
                });
            }
            catch (org.json.JSONException e)
            {
                e.printStackTrace();
            }
        } else if(action.equals("OpenARFile")) {
            String ARSHAPackageName = "com.wizar.preprimaryoup";
            final Context context = this.cordova.getActivity();
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity; that case selects the store-page branch.
            final Intent intent = context.getPackageManager().getLaunchIntentForPackage(ARSHAPackageName);
            final JSONObject parametersJSONObject = args.optJSONObject(0);
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (intent == null) {
                            // No branch sends success. Only an exception in this Runnable sends a
                            // callback, and that callback is an error.
                            if (Connectivity.isConnected(context)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.wizar.preprimaryoup&hl=en")));
                            } else {
                                Toast.makeText(context, "No network connection please try again later", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // CLEAR_TASK together with NEW_TASK clears any existing task of that
                            // app before it starts, so it always opens fresh.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // Argument 0 is expected to be a JSON object; its text is forwarded
                            // under ResourceParameters.
                            intent.putExtra("ResourceParameters", parametersJSONObject.toString());
                            context.startActivity(intent);

                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        callbackContext.error("Failed");
                    }

                }
            });
        }
        // Unknown actions are ignored, send no callback and still return true.
        return true;
    }
}
