/*
 * Opens audio or video in another app through an ACTION_VIEW intent, building the intent from the
 * URL passed by JavaScript. YouTube links become a vnd.youtube URI carrying the "v" query
 * parameter. Bundled asset URLs are copied once into the app's files directory and opened from
 * there, and any other URL is opened as given. playAudio and playVideo differ only in MIME type
 * and logging; both reply "Success", "Failure" when no app handles the intent, or "File not
 * found", while I/O and missing-activity exceptions go to error. The filelocation field is shared
 * by both and set on each call.
 */
package excel.plugins;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MediaPlayer extends CordovaPlugin {

	/**
	 * Path checked for existence before launching; it holds the raw argument until an asset is
	 * copied, then the path of the copy.
	 */
	private String filelocation = null;
	private static final String YOU_TUBE = "youtube.com";
	/**
	 * Prefix of URLs that point into the APK's assets folder.
	 */
	private static final String ASSETS = "file:///android_asset/";


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		System.out.println("In excute of media player");
		try {
			if (action.equals("playVideo")) {
				playVideo(args, callbackContext);
			} else if (action.equals("playAudio")) {
				playAudio(args, callbackContext);
			} else {
				// Unknown actions are logged and return true without any reply to the callback.
				Log.i("did nothing", "action is : null from exec");
			}
		} catch (IOException | ActivityNotFoundException e) {
			callbackContext.error(e.toString());
		}
		return true;
		}

	private void playAudio(JSONArray args, CallbackContext callbackContext) throws IOException {

		Intent intent = null;

		String url = null;

		try {
			filelocation = args.getString(0);
			url = args.getString(0);
			Log.d("VideoPlayer", "start 2 ");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri path = Uri.parse(url);
		if (url.contains(YOU_TUBE)) {
			url = "vnd.youtube:" + path.getQueryParameter("v");
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (url.contains(ASSETS)) {
			// bundled assets are copied to internal storage so an external player can open them
			Log.d("VideoPlayer", "coming inside alert");
			url = url.replace(ASSETS, "");
			// Only the last path segment names the copy, so "media/a.mp3" becomes "a.mp3"; assets
			// with the same name in different folders share one copy.
			String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
			Log.d("VideoPlayer", "File Path=" + cordova.getActivity().getFilesDir() + "/" + fileName);
			File fp = new File(cordova.getActivity().getFilesDir() + "/" + fileName);
			// An existing copy is reused as it is and not refreshed from the asset.
			if (!fp.exists()) {
				Log.d("VideoPlayer", "coming !fp.exists()");
				copy(url, fileName);
			}
			filelocation = fp.getPath();
			path = Uri.parse("file://" + cordova.getActivity().getFilesDir() + "/" + fileName);
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "audio/*");
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "audio/*");
		}
		if (url.startsWith("vnd.youtube:") || url.startsWith("http://") || url.startsWith("https://") || new File(filelocation.replaceFirst("file://", "")).exists()) {
			// resolveActivity returns null when no installed app can handle the intent, so
			// startActivity is only called when a handler exists.
			if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
				cordova.getActivity().startActivity(intent);
				callbackContext.success("Success");
			} else {
				callbackContext.success("Failure");
			}
		} else {
			callbackContext.success("File not found");
		}

	}

	private void playVideo(JSONArray args, CallbackContext callbackContext) throws IOException {

		Intent intent = null;
		String url = null;

		try {
			filelocation = args.getString(0);
			url = args.getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri path = Uri.parse(url);
		if (url.contains(YOU_TUBE)) {
			url = "vnd.youtube:" + path.getQueryParameter("v");
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (url.contains(ASSETS)) {
			Log.d("VideoPlayer", "coming inside alert");
			url = url.replace(ASSETS, "");
			String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
			File fp = new File(cordova.getActivity().getFilesDir() + "/" + fileName);
			if (!fp.exists()) {
				Log.d("VideoPlayer", "coming !fp.exists()");
				copy(url, fileName);
			}
			filelocation = fp.getPath();
			path = Uri.parse("file://" + cordova.getActivity().getFilesDir() + "/" + fileName);
			intent = new Intent(Intent.ACTION_VIEW);
			// Same asset handling as playAudio, with a video MIME type.
			intent.setDataAndType(path, "video/*");
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "video/*");
		}
		if (url.startsWith("vnd.youtube:") || url.startsWith("http://") || url.startsWith("https://") || new File(filelocation.replaceFirst("file://", "")).exists()) {
			if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
				cordova.getActivity().startActivity(intent);
				callbackContext.success("Success");
			} else {
				callbackContext.success("Failure");
			}
		} else {
			callbackContext.success("File not found");
		}
	}

	/**
	 * Streams the asset at assetPath, relative to the assets root, into a private file named
	 * fileName in the app's files directory, 1 KB at a time.
	 */
	private void copy(String assetPath, String fileName) throws IOException {
		InputStream in = null;
		FileOutputStream out = null;

		in = cordova.getActivity().getApplicationContext().getAssets().open(assetPath);
		out = cordova.getActivity().getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);

		byte[] buffer = new byte[1024];
		int read;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}

		in.close();

		out.close();
	}
}
