/*
 * Finds a preloaded "Repository" folder on device storage and returns its absolute path to the
 * JavaScript side, or an empty string when none is found. The GetPreLoadedDirectoryPath action
 * scans each entry directly under /storage, appends "/0" for emulated volumes, and takes the first
 * volume whose Repository subfolder is a directory. The result is kept in a public field that this
 * action clears at the start of each lookup, so the lookup does not report a path from an earlier
 * call.
 */
package excel.plugins;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class GetPreLoadedDirectoryPath extends CordovaPlugin {
	/**
	 * Folder name searched for under each storage volume; it is public, so it can be changed
	 * before execute runs.
	 */
	public String PreLoadedDirectoryName = "Repository";
	public String PreLoadedDirectoryPath = "";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		try {
			if (action.equals("GetPreLoadedDirectoryPath")) {
				// Cleared so that a lookup which finds nothing returns an empty string instead of
				// an earlier result.
				PreLoadedDirectoryPath = "";
				File externalFile = new File("/storage");

				System.out.println("file---" + externalFile.toString());
				File[] externalFiles = null;
				if (externalFile.exists()) {
					externalFiles = externalFile.listFiles();
				}
				// listFiles returns null when /storage cannot be listed, so nothing is searched
				// and an empty path is reported.
				if (externalFiles != null) {
					System.out.println("files---");
					for (int i = 0; i < externalFiles.length; i++) {
						String direcoryPath;
						// emulated storage keeps the primary user's files under "/0"
						if (externalFiles[i].toString().toLowerCase().contains("emulated")) {
							// Example: "/storage/emulated" becomes "/storage/emulated/0", so the
							// candidate checked is "/storage/emulated/0/Repository/".
							direcoryPath = externalFiles[i].toString() + "/0";
						} else {
							direcoryPath = externalFiles[i].toString();
						}
						System.out.println("direcory---" + direcoryPath);
						File direcoryFiles = new File(direcoryPath + "/" + PreLoadedDirectoryName + "/");
						System.out.println("direcory---" + direcoryFiles);
						if (direcoryFiles.isDirectory()) {
							PreLoadedDirectoryPath = direcoryFiles.getAbsolutePath();
							// Volumes are checked in the order listFiles returns them, and the
							// first match wins.
							break;
						}
					}
				}

			} else if (action.equals("getRepositoryPath")) {
				AssetManager assetManager;
				Context mContext = cordova.getActivity().getApplicationContext();
				assetManager = mContext.getAssets();

			} else {
				callbackContext.error("fail");
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("fail");
		}
		// Every path through execute ends here, sends the field's current value and returns true.
		callbackContext.success(PreLoadedDirectoryPath);
		return true;
	}
}
