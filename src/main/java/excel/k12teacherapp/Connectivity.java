package excel.k12teacherapp;

import android.content.Context;

import com.norratec.WebServiceWrapper;

/**
 * Network check used by the sync tasks, the SCO uploader and the plugins.
 */
public class Connectivity {

	public static boolean isConnected(Context context) {
		return WebServiceWrapper.isNetworkAvailable(context);
	}
}
