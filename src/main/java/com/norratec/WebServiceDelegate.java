/*
 * Callbacks WebServiceHandler invokes with parsed JSON for success or error.
 */
package com.norratec;

import org.json.JSONObject;

public interface WebServiceDelegate {
    void onDataReceived(JSONObject dataObj);
    void onDataError(JSONObject dataObj);

}
