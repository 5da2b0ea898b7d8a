/*
 * Cordova plugin that, whatever the action, opens the system file picker limited to image, audio,
 * text, PDF, Office and MP4 MIME types and reports the chosen file back to JavaScript. execute
 * saves the callback context in a field and calls Start, which launches the picker through cordova
 * so the result comes back to onActivityResult on this plugin. onActivityResult turns the returned
 * Uri into a path via Constants.getPathFromDrive and answers the saved callback with the path and
 * byte size, or with an error string.
 */
package excel.k12teacherapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Test2 extends CordovaPlugin {
    private static final int REQUEST_CODE = 1;
    String resultFunction;
    public static String finalstr;
    /**
     * Set by each execute and read later by onActivityResult; if execute runs again before a
     * result arrives, only the newest callback gets the answer.
     */
    CallbackContext globcallbackContext;
    static int Flagset = 0;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        globcallbackContext = callbackContext;
        Start("", callbackContext);

        Log.i("Test2", "in execute  resultFunction  >>>>>>>>>>" + resultFunction);

        // Returns at once. The callback succeeds for a picked file that exists and fails on cancel
        // or an exception; a null or missing file only logs.
        return true;
    }

    private void Start(String iRecogType, CallbackContext callbackContext) {
        try {
            Context ctx = cordova.getActivity();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg",
                    "image/jpg", "image/png", "image/bmp","image/x-ms-bmp","audio/*","audio/mpeg", "text/plain", "application/x-excel","text/html",
                    "application/pdf","application/x-mspowerpoint","application/msword","video/mp4","application/vnd.ms-excel","application/vnd.ms-powerpoint","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","application/vnd.openxmlformats-officedocument.presentationml.presentation"});

            ctx.getPackageManager();
            // Passing this plugin routes the picker's result to its own onActivityResult, where it
            // is matched by REQUEST_CODE.
            cordova.startActivityForResult(this, intent, REQUEST_CODE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedData) {
        Log.i("Test2", "IN onActivityResult ");

        // Results for other request codes are ignored and leave the callback unanswered.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    returnedData.getExtras();

                    Activity activity = cordova.getActivity();

                    Uri returnUri = returnedData.getData();
                    Log.i("path1", String.valueOf(returnUri));
                    if (returnUri == null) {
                        Log.i("File", "Something went wrong! Please try after some times.");
                    } else {
                        // A null path from Constants.getPathFromDrive makes new File throw
                        // NullPointerException, which the catch below reports as "file type not
                        // supported".
                        String path = Constants.getPathFromDrive(activity, returnUri);
                        File file = new File(path);
                        if (!file.exists()) {
                            Log.i("File", "File type not supported.");
                        } else {
                            Log.i("path3", path);
                            // For example a 2048-byte file at /sdcard/a.pdf yields the success
                            // string "/sdcard/a.pdf,2048".
                            long fSize = file.length();
                            Log.i("Test2", "IN onActivityResult  returnedData " + fSize);
                            // Result is sent back as "<path>,<size>"
                            resultFunction = path + "," + fSize;
                            this.globcallbackContext.success(resultFunction);

                        }
                    }
                } catch (Exception e) {
                    Log.i("file type not supported", "file type not supported");
                    e.printStackTrace();
                    this.globcallbackContext.error("file type not supported");
                }
            } else {
                Log.i("file type not supported", "file type not supported");
                this.globcallbackContext.error("cancelled");
            }
        }
    }

    /**
     * Stores the given string in the static finalstr, shared across all instances, and returns it
     * unchanged.
     */
    public String gettingPath(String finalstr) {
        Log.i("Test2", "gettingPath =====???????  " + finalstr);
        Test2.finalstr = finalstr;
        return finalstr;
    }
}
