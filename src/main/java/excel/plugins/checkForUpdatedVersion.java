/*
 * Handles app-maintenance requests from the web layer. It compares the installed version code with
 * one from the caller, reports the installed version code, clears saved preferences, and deletes
 * caller-named files or old syllabus data in the preloaded content area. Known actions return true
 * and unknown ones return false, so Cordova reports an unknown action as invalid. Each
 * caller-supplied path for deleteContentsAtPath is checked by requireInsideFolder before it is
 * deleted.
 */
package excel.plugins;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import excel.k12teacherapp.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class checkForUpdatedVersion extends CordovaPlugin {
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (action.equals("checkForUpdatedVersion")) {
            JSONObject obj = new JSONObject();
            try {
                int versionCode = args.getInt(0);
                Activity activity = (Activity) this.cordova.getActivity();
                final PackageManager pm = activity.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
                int appVersionCode = pi.versionCode;
                // An update is reported only when the caller's code is strictly greater. For
                // example, installed 12 with argument 13 gives true, while 12 with 12 gives false.
                if(appVersionCode<versionCode) {
                    obj.put("isUpdateAvailable",true);
                } else {
                    obj.put("isUpdateAvailable",false);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Success is sent even after a caught exception, with an empty object if the failure
            // happened before the put.
            callbackContext.success(obj);
        } else if(action.equals("getAppVersionCode")) {
            try {
                Activity activity = (Activity) this.cordova.getActivity();
                final PackageManager pm = activity.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
                int appVersionCode = pi.versionCode;
                callbackContext.success(appVersionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                callbackContext.error("Failed");
            }
        } else if(action.equals("ClearApplicationData")) {
            Activity activity = (Activity) this.cordova.getActivity();
            try {
                // Removes the shared_prefs directory under the app's data path. This action sends
                // no callback, and any exception ends the process through System.exit(0).
                Constants.deleteFiles("/data/data/" + activity.getPackageName() + "/shared_prefs/");
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(0);
            }
        } else if(action.equals("deleteContentsAtPath")) {
            try {
                // Paths are checked and deleted one at a time, so a path that fails the check
                // stops the loop and leaves earlier paths already deleted.
                for(int i=0; i<args.length(); i++) {
                    String path = args.getString(i);
                    String contentFolder = Constants.getInternalPreLoadedContentFolderPath(cordova.getContext())+File.separator;
                    String target = contentFolder+path;
                    requireInsideFolder(contentFolder, target);
                    Constants.deleteFiles(target);
                }
                // Both success and error return only the first argument, not the path that was
                // being handled.
                callbackContext.success(args.optString(0));
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(args.optString(0));
            }
        }
        else if(action.equals("deleteOldSyllabusFiles")) {
            try {
                ArrayList<String> sylIdList = new ArrayList<>();
                // All arguments are collected as IDs before Constants.deleteOldSyllabusFiles runs
                // once with the whole list.
                for(int i=0; i<args.length(); i++) {
                    String path = args.getString(i);
                    sylIdList.add(path);
                }
                Constants.deleteOldSyllabusFiles(sylIdList,cordova.getContext());
                callbackContext.success(args.optString(0));
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(args.optString(0));
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so the check looks at where the target
     * really ends up. The added separator stops a sibling such as /a/content2 from passing as
     * inside /a/content; the folder itself is allowed. Example: folder /a/content/ and target
     * /a/content/../b resolve to /a/content and /a/b, and /a/b does not start with /a/content/, so
     * it throws.
     */
    private static void requireInsideFolder(String folder, String target) throws IOException {
        String basePath = new File(folder).getCanonicalPath();
        String targetPath = new File(target).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Path is outside the content folder: " + target);
        }
    }
}
