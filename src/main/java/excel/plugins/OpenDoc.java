/*
 * Cordova plugin that opens a local document in another app through an ACTION_VIEW intent. For the
 * openDoc action, args[0] is the path and args[1] the MIME type. Files under the packaged assets
 * are first copied into internal storage, and the intent points at that copy. Outcomes "Success",
 * "Failure" and "File not found" all arrive through the success callback; only JSON, IO and
 * activity-not-found exceptions use error.
 */
package excel.plugins;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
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

public class OpenDoc extends CordovaPlugin {


	public enum OpenDocExp {

		ActivityNotFoundException
	}

	/**
	 * This field is static and therefore shared across instances. OpenDocFile sets it on each call
	 * before the existence check that reads it.
	 */
	private static String filelocation = null;
	public static final String ACTIONWORD = "openDoc";
	public static final String ACTIONEXCEL = "excel";
	public PluginResult.Status status;
	public String log_display = "OpenDoc";
	private static final String ASSETS = "file:///android_asset/";


	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {

		Log.i("Calendar", "execute method of OpenDoc");
		try {

			if (action.equals(OpenDoc.ACTIONWORD)) {
				Log.v(log_display, OpenDoc.ACTIONWORD);

				// Invoke openDocFile method
				OpenDocFile(data, callbackContext);
				Log.i("Calendar", "path :: " + data.getString(0) + "mimetype :: " + data.getString(1));
			} else {
				Log.i("did nothing", "action is : " + null + " from exec");
			}
		} catch (JSONException e) {
			callbackContext.error(e.getMessage());
		} catch (IOException e) {
			callbackContext.error(e.getMessage());
		} catch (ActivityNotFoundException e) {
			callbackContext.error(e.getMessage());
		}

		return true;

	}

	private void OpenDocFile(JSONArray args, CallbackContext callbackContext)
			throws IOException, ActivityNotFoundException {

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		Log.v(log_display, "In OpenDocFile");
		String url = null;
		String mime = null;

		try {
			filelocation = args.getString(0);
			if (filelocation.indexOf("file://") == -1) {

				url = "file://" + args.getString(0);
				Log.i("OpenDocFile", "url1= " + url + "filelocation index= " + filelocation.indexOf("file://"));

			} else {
				url = args.getString(0);
				Log.i("OpenDocFile", "url2= " + url + "filelocation index= " + filelocation.indexOf("file://"));

			}
			Log.i("OpenDocFile", "filelocation = " + filelocation);
			mime = args.getString(1);
		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		System.out.println("URL at the start ================ " + url);
		Intent intent;
		Uri resourceURI;
		resourceURI = Uri.parse(url);

		if (url.contains(ASSETS)) {
			Log.d("VideoPlayer", "coming inside alert");

			// Asset files are copied to internal storage before being opened
			String pathInArrays = null;
			pathInArrays = url.replace(ASSETS, "");
			String filename = pathInArrays.substring(pathInArrays.lastIndexOf("/") + 1, pathInArrays.length());
			Log.d("VideoPlayer", "File Path=" + this.cordova.getActivity().getFilesDir() + "/" + filename);
			File fp = new File(this.cordova.getActivity().getFilesDir() + "/" + filename);
			if (!fp.exists()) {
				Log.d("VideoPlayer", "coming !fp.exists()");
				this.copy(pathInArrays, filename);
			}
			filelocation = fp.getPath();

			Uri uri = Uri.parse("file://" + this.cordova.getActivity().getFilesDir() + "/" + filename);
			intent = new Intent(Intent.ACTION_VIEW);
			Log.d("OpenDoc", "Plugin Called5");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Log.d("OpenDoc", "Plugin Called6");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Log.d("OpenDoc", "Plugin Called7");

			Log.d("OpenDoc", "Plugin Called8");
			intent.setDataAndType(uri, mime);
			Log.d("OpenDoc", "Plugin Called9");

			Log.d("OpenDoc", "Plugin Called10");

		} else {

			System.out.println("URI =========================== " + resourceURI);
			System.out.println("URL =========================== " + url);

			Log.v(log_display, "Not a Mp3 player");
			Log.v("MIME Type", mime);
			Log.v(log_display, resourceURI.toString());

			intent = new Intent(Intent.ACTION_VIEW);

			Log.d(log_display, "Plugin Called1");

			intent.addCategory(Intent.CATEGORY_DEFAULT);

			Log.d(log_display, "Plugin Called2");

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Log.d(log_display, "Plugin Called3");

			intent.setDataAndType(resourceURI, mime);

			Log.d(log_display, "Plugin Called4");

		}

		File docFile = new File(filelocation.replaceFirst("file://", ""));

		Log.i("OpenDocFile", "docFile exists= " + docFile.exists() + " filelocation= " + filelocation);
		if (docFile.exists()) {
			// A null result means no installed app handles this data and type, which is reported
			// as "Failure" instead of throwing.
			if (intent.resolveActivity(this.cordova.getActivity().getPackageManager()) != null) {
				this.cordova.getActivity().startActivity(intent);
				callbackContext.success("Success");
			} else {
				callbackContext.success("Failure");

			}
		} else {
			callbackContext.success("File not found");

		}

	}

	/**
	 * Streams an asset into a private file in 1 KB chunks. dst must be a bare name, since
	 * openFileOutput rejects path separators. The nested finally blocks close the output and then
	 * the input, even when reading fails.
	 */
	private void copy(String filename, String dst) throws IOException {

		InputStream inS = this.cordova.getActivity().getAssets().open(filename);
		try {
			FileOutputStream outS = this.cordova.getActivity().openFileOutput(dst, Context.MODE_PRIVATE);
			try {
				byte[] buffer = new byte[1024];
				int byteSeg;
				while ((byteSeg = inS.read(buffer)) > 0) {
					outS.write(buffer, 0, byteSeg);
				}
			} finally {
				outS.close();
			}
		} finally {
			inS.close();
		}
	}

}
