package excel.plugins;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Copies a database file into a folder under external storage.
 */
public class DBLogger extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		try {
			if (action.equals("DBLogger")) {
				try {

					String originalDatabasePath = args.getString(0);
					String dbName = args.getString(1);

					copyDatabase(originalDatabasePath, dbName);

					callbackContext.success("Success");
				} catch (JSONException je) {
					je.printStackTrace();
					callbackContext.error("Exception " + je.toString());
				}
			} else {
				callbackContext.error("invalid Request for DbLogger");
			}
		} catch (Exception e) {
			e.printStackTrace();

			callbackContext.error("Exception " + e.toString());
		}

		return true;
	}

	/**
	 * Copies originalDatabasePath to <external storage>/dbName/001.db. Does nothing when the source
	 * is absent; any I/O failure propagates to execute, which turns it into an error callback.
	 */
	public static void copyDatabase(String originalDatabasePath, String dbName)
			throws Exception {
		File dbfile = new File(originalDatabasePath);
		Log.d("testing", " testing db path " + originalDatabasePath);
		Log.d("testing", " testing db exist " + dbfile.exists());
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
				// Comparing canonical paths keeps dbName from escaping external storage through
				// ".." segments or symbolic links.
				if (!directoryPath.equals(basePath)
						&& !directoryPath.startsWith(basePath + File.separator)) {
					throw new IllegalArgumentException("Invalid db name: "
							+ dbName);
				}
				Log.i("copyDatabase",
						"directory.exists()= " + directory.exists());
				if (!directory.exists()) {
					// Only one level is created; if that fails, opening 001.db below throws.
					boolean mkdrs = directory.mkdir();
					Log.i("copyDatabase", "directory.mkdir= " + mkdrs);

				}

				myOutput = new FileOutputStream(externalSD + "/001.db");

				// Open your local db as the input stream
				myInput = new FileInputStream(dbfile);

				// transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at end of file, which ends the loop.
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
					if (myOutput != null) {
						myOutput.close();
					}
					if (myInput != null) {
						myInput.close();
					}
				} catch (Exception e) {
					throw e;

				}

			}
		}
	}
}
