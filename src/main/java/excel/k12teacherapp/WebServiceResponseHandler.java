package excel.k12teacherapp;

import org.json.JSONObject;

/**
 * Receives a web service result, either as a string or as JSON, or an error message.
 */
public interface WebServiceResponseHandler {

    /**
     * Success method will be called when parsing is successful and the result
     * will be in the form of string.
     *
     * @param response
     */
    public void success(String response);

    /**
     * success method will be called when parsing is successful and the result
     * will be in json format.
     *
     * @param jsonObject
     */
    public void success(JSONObject jsonObject);


    /**
     * It is called when we get any error other than parsing success
     *
     * @param error
     */
    public void error(String error);
}
