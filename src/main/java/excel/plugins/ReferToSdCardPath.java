/*
 * Lets JavaScript pick a file in a separate picker activity and get the chosen path back
 * asynchronously. execute stores the callback in a static field and starts FilePicker. When a
 * message is posted to FILE_SELECTION_HANDLER with a JSON string under the bundle key "message",
 * the handler answers that stored callback.
 */
package excel.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import excel.filebrowser.FilePicker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This plugin is used to share data between the phonegap-android bridge
 */
public class ReferToSdCardPath extends CordovaPlugin {

    /**
     * Static so the handler can reach it; each call replaces it, so only the latest request gets a
     * result.
     */
    static CallbackContext callbackContext = null;
    public static Handler FILE_SELECTION_HANDLER = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle dataBundle = msg.getData();
            String data = dataBundle.getString("message");
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);
                // Success only when selectionStatus is true and filePath is non-empty, e.g.
                // {"selectionStatus":true,"filePath":"/sdcard/a.txt"} returns /sdcard/a.txt; a
                // false status or an empty path gives an empty error.
                if (jsonObject.getBoolean("selectionStatus")) {
                    // Success Return data
                    if (jsonObject.getString("filePath").length() > 0) {
                        callbackContext.success(jsonObject.getString("filePath"));
                    } else {
                        callbackContext.error("");
                    }
                } else {
                    callbackContext.error("");
                }
            } catch (JSONException e) {
                // Malformed JSON leaves the stored callback unanswered.
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("ReferToSdCardPath")) {
            ReferToSdCardPath.callbackContext = callbackContext;
            Intent pickerActivity = new Intent(cordova.getActivity(),
                    FilePicker.class);
            cordova.getActivity().startActivity(pickerActivity);

        }

        // Other action names also return true but start nothing and never answer the callback.
        return true;
    }

}
