/*
 * Exposes a Cordova action that takes a document path from JavaScript and, when that path points
 * into the app's bundled assets, copies the asset out to a hidden repository folder on the device
 * as a real file. execute sends the openDoc action to OpenDocFile. OpenDocFile picks external or
 * internal storage for the destination and calls copy only when no file is there yet. The callback
 * then receives the destination path. JSON, IO and activity-lookup failures reach JavaScript as
 * callback errors instead of escaping as exceptions.
 */
package excel.plugins;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenHelpSWF extends CordovaPlugin {
    public static final String ACTIONWORD = "openDoc";
    public static final String ACTIONEXCEL = "excel";
    private static final String ASSETS = "file:///android_asset/";
    /**
     * The external storage root is read once, when the class loads.
     */
    private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
    public PluginResult.Status status;
    
    /**
     * Always returns true, so Cordova never treats an action as unknown. On a JSON, IO or activity
     * failure the callback receives an error.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Log.i("Calendar", "execute method of OpenDoc");
        try {
            // Any other action only logs, and the JavaScript side receives neither success nor
            // error.
            if (action.equals(ACTIONWORD)){
                OpenDocFile(args,callbackContext);

                // args is read as a path at index 0 and a MIME type at index 1.
                Log.i("Calendar", "path :: " +args.getString(0)  +"mimetype :: " + args.getString(1));
            }
            else { // The user did not make the right Java-Script call
                Log.i("did nothing", "action is : " + null + " from exec");
            }
        } catch (JSONException | IOException | ActivityNotFoundException incorrectJavaScriptCall) {
            // Failures are reported to the callback; the action is still reported as handled
            callbackContext.error(String.valueOf(incorrectJavaScriptCall.getMessage()));
        }
        
        return true;
    }
   
    private void OpenDocFile(JSONArray inputs,CallbackContext callbackContext)
    throws IOException, ActivityNotFoundException {
        String saveDocToPath = null;
        String filePath = null;
        try {
            filePath = inputs.getString(0);
            // Index 1 must be readable, but its value is discarded.
            inputs.getString(1);

        } catch (JSONException e) {

            e.printStackTrace();
        }
        Uri documentFile = Uri.parse(filePath);
        if (filePath.contains("file:///android_asset/")) {
            Log.d("VideoPlayer", "coming inside alert");
            String fileSearchPath = filePath.replace("file:///android_asset/",
                    "");
            Boolean isSDPresent = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            Log.d("OpenDoc","isSDPresent= "+isSDPresent);
            // Asset is copied into the repository folder on external storage if present, else internal
          if (isSDPresent) {
              // Only the last path segment is kept, so docs/help.pdf is saved as help.pdf in the
              // repository folder, and same-named assets from different folders map to one
              // destination.
              saveDocToPath = SDCARD_PATH + "/.SarasRepository"
                      + File.separator + fileSearchPath.substring(fileSearchPath.lastIndexOf("/") + 1,
                      fileSearchPath.length());

          } else {
                saveDocToPath = cordova.getActivity().getFilesDir().toString() + "/.SarasRepository"
                        + File.separator + fileSearchPath.substring(fileSearchPath.lastIndexOf("/") + 1,
                        fileSearchPath.length());
                // The parent folder must exist before copying because FileOutputStream does not
                // create missing directories.
                new File(saveDocToPath).getParentFile().mkdirs();
           }
            Log.d("VideoPlayer", "File Path=" + saveDocToPath);
            File fp1 = new File(saveDocToPath);
            // An existing file is reused as it is, so each destination is copied at most once and
            // a changed asset never overwrites it.
            if (!fp1.exists()) {
                Log.d("VideoPlayer", "coming !fp.exists()");
                    copy(fileSearchPath,saveDocToPath);

                }
          documentFile= Uri.parse("file://" + cordova.getActivity().getFilesDir() + "/"
                    + saveDocToPath);
            Log.d("OpenDoc","Plugin Called9");
            Log.d("OpenDoc","Plugin Called10");
            }
        Log.d("OpenDoc",documentFile.toString());
        // For a path outside the assets, saveDocToPath is still null when it is sent here.
        callbackContext.success(saveDocToPath);
    }

    /**
     * Streams the asset at relative path src into dst in 1 KB chunks; try-with-resources closes
     * both streams even when a read or write fails, and the IOException propagates up to execute.
     */
    private void copy(String src, String dst) throws IOException {
        try (InputStream in = cordova.getActivity().getAssets()
                .open(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buff = new byte[1024];
            int read = 0;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        }
    }

    public enum OpenDocExp {
        ActivityNotFoundException
    }
}
