/*
 * Parses each message's obj text as JSON and routes it to a WebServiceDelegate by message code,
 * data success or error.
 */
package com.norratec;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceHandler extends Handler {
	private WebServiceDelegate activity;

	public Context getContext(){
		if (activity instanceof Fragment)
			return ((Fragment) activity).getActivity();
		else if (activity instanceof  Context)
			return  (Context) activity;
		return null;
	}


	public WebServiceHandler(WebServiceDelegate f) {
		activity = f;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages without obj are dropped; invalid JSON is still delivered, as null. Other what
		// codes are ignored.
		if ((msg.obj != null)) {
			String strMsg = msg.obj.toString();
			System.out.println("JSON Response == " + strMsg);


			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(strMsg);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			if (activity != null) {


				if (msg.what == WebConstants.SERVICE_DATA_SUCCESS_HANDLER_CODE)
					activity.onDataReceived(jsonObject);
				else if (msg.what == WebConstants.SERVICE_ERROR_HANDLER_CODE) {
					Log.d("Notification", "onDataError");
					activity.onDataError(jsonObject);
				}
			}
		}
	}

	public void forceClose(){
		// Signals an error with null data; needs a non-null delegate.
		activity.onDataError(null);
	}

}
