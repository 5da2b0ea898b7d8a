/*
 * A Cordova plugin that shows a centred custom toast. It reads the text and duration from
 * arguments 0 and 1, then, on the UI thread, inflates R.layout.toast, puts the text into its
 * textView1 and shows it.
 */
package excel.plugins;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import excel.myClass.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ToastPlugin extends CordovaPlugin {
	final String LOG_TAG = "ToastLog";

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callback) throws JSONException {
		Log.d(LOG_TAG,"Start Toast");
		final String toastText = args.getString(0);
		// The int is passed unchanged to Toast.setDuration, which expects Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		final int toastDuration = args.getInt(1);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Context context = cordova.getActivity().getApplicationContext();
				View layout = cordova.getActivity().getLayoutInflater()
						.inflate(R.layout.toast, null);
				Toast toast = new Toast(context);

				TextView text = (TextView) layout.findViewById(R.id.textView1);
				text.setText(toastText);

				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(toastDuration);
				toast.setView(layout);
				toast.show();
				callback.success();
			}
		};
		// Views and toasts are built on the main thread, so the work is posted there. execute
		// returns true at once, and success is sent later from the runnable.
		cordova.getActivity().runOnUiThread(runnable);
		return true;
	}
}
