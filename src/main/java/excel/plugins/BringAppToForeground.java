package excel.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import excel.k12teacherapp.SarasMobileApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Brings the app's main activity back to the front.
 */
public class BringAppToForeground extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		try {
			if (action.equals("BringAppToForeground")) {
				try {
					Context context = cordova.getActivity()
							.getApplicationContext();

					Intent i = new Intent(context, SarasMobileApp.class);
					// Brings an existing instance of the activity to the front instead of stacking
					// a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
					callbackContext.success("Success");
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error("Exception " + e.toString());
				}
			} else {
				callbackContext.error("invalid Request for BringAppToForeground");
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("Exception " + e.toString());
		}

		return true;
	}

	/**
	 * Copies the file at originalDatabasePath into a folder named dbName under external storage.
	 * Errors propagate to the caller.
	 */
	public static void copyDatabase(String originalDatabasePath, String dbName)
			throws Exception {
		File dbfile = new File(originalDatabasePath);
		Log.d("testing", " testing db path " + originalDatabasePath);
		Log.d("testing", " testing db exist " + dbfile.exists());
		// A missing source file is skipped without an exception.
		if (dbfile.exists()) {
			InputStream myInput = null;
			OutputStream myOutput = null;
			try {
				String externalSD = Environment.getExternalStorageDirectory().toString()
						+ "/" + dbName;
				Log.i("copyDatabase", "db externalSD path= " + externalSD);
				File directory = new File(externalSD);
				String basePath = Environment.getExternalStorageDirectory()
						.getCanonicalPath();
				String directoryPath = directory.getCanonicalPath();
				// Rejects a name that resolves outside external storage after canonicalisation,
				// such as "../x". The name may resolve to the directory itself or to anything
				// below it.
				if (!directoryPath.equals(basePath)
						&& !directoryPath.startsWith(basePath + File.separator)) {
					throw new IllegalArgumentException("Invalid db name: "
							+ dbName);
				}
				Log.i("copyDatabase",
						"directory.exists()= " + directory.exists());
				if (!directory.exists()) {
					// mkdir creates only the last path level. For a nested name whose parent is
					// missing, no directory is made and opening the output below throws.
					boolean mkdrs = directory.mkdir();
					Log.i("copyDatabase", "directory.mkdir= " + mkdrs);

				}

				// Always writes to 001.db, replacing any earlier copy in that folder.
				myOutput = new FileOutputStream(externalSD + "/001.db");

				// Open your local db as the input stream
				myInput = new FileInputStream(dbfile);

				// transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					Log.i("copyDatabase", "myInput length= " + length);
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
			} catch (Exception e) {
				throw e;

			} finally {
				// Close the streams
				try {
					try {
						if (myOutput != null) {
							myOutput.close();
						}
					} finally {
						if (myInput != null) {
							myInput.close();
						}
					}
				} catch (Exception e) {
					throw e;

				}

			}
		}
	}
}
