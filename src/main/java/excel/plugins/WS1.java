/*
 * Turns JavaScript calls into web-service requests. For SOAP, REST and file-upload actions,
 * execute reads positional string arguments, builds a WebServiceWrapper request and passes it to
 * fetchData. Each request gets a ResponseHandler bound to the caller's callbackContext, so replies
 * reach that caller. A cancel action stops a task by key in two task managers. Separately, an
 * AsyncTask built on HttpURLConnection takes an input holder, sends one SOAP POST or a bodiless
 * GET, and fills an output holder with the body, status code and the server's Date header.
 */
package excel.plugins;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.norratec.AsyncTaskManager;
import com.norratec.WebServiceWrapper;

import excel.k12teacherapp.ResponseHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state between calls: each execute builds its own wrapper, handler and header map, so
 * separate calls share no request data.
 */
public class WS1 extends CordovaPlugin {

    public WS1() {
        super();
    }

    /**
     * Dispatches on action. Exceptions from any branch are caught and sent to the error callback.
     * Every path except an unknown action ends in returning true; an unknown action gets an error
     * callback and also returns true.
     */
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try
        {
            // Argument layout: 0 is the service URL, 1 selects the mode, 2 is the SOAPAction
            // value, 3 is passed as methodName and 4 is an optional group name. Indexes 3 and 4
            // are read in every mode, so even a GET_SERVER_TIME call needs five entries, or
            // getString throws and the error callback fires.
            if(action.equals("WS1"))
            {
                final Activity activity = this.cordova.getActivity();
                String methodName = null;
                WebServiceWrapper.RequestMethod requestType = WebServiceWrapper.RequestMethod.POST;
                try {
                    TreeMap<String, String> requestHeaders = new TreeMap<String, String>();
                    requestHeaders.put("Accept","*/*");
                    // GET_SERVER_TIME switches to GET with no SOAPAction header and leaves
                    // methodName null. Any other value gives a POST that carries arguments 2 and
                    // 3.
                    if(args.getString(1).equals("GET_SERVER_TIME")) {
                        requestType = WebServiceWrapper.RequestMethod.GET;
                    }
                    else {
                        requestType = WebServiceWrapper.RequestMethod.POST;
                        requestHeaders.put("SOAPAction",args.getString(2));
                        methodName = args.getString(3);
                    }
                    // The wrapper is built per call so that its ResponseHandler answers this
                    // call's callbackContext and no other.
                    WebServiceWrapper wBSWrapper = new WebServiceWrapper(new ResponseHandler(callbackContext), activity, true);
                    WebServiceWrapper.WebServiceRequest request = wBSWrapper.new WebServiceRequest(args.getString(0), requestType, WebServiceWrapper.RequestProtocol.SOAP, null, null, requestHeaders, methodName);
                    TreeMap<String, Object> callBackDataMap = new TreeMap<String, Object>();
                    // Argument 3 goes with the request as callback data under the key "request",
                    // in GET mode as well, even though methodName is null there.
                    callBackDataMap.put("request", args.getString(3));
                    request.setCallBackData(callBackDataMap);
                    String groupName = args.getString(4);
                    // The text "null", in any case, is treated the same as a missing group, so
                    // fetchData gets null. Any other text is passed on as the group name.
                    if (groupName != null) {
                        if (!groupName.equalsIgnoreCase("null")) {
                            wBSWrapper.fetchData(request, true,groupName);
                        }
                        else {
                            wBSWrapper.fetchData(request, true,null);
                        }
                    }
                    else{
                        wBSWrapper.fetchData(request, true,null);
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    callbackContext.error("Exception " + ex.toString());
                }
                // Returns true once the request has been passed to fetchData; the reply reaches
                // JavaScript through the ResponseHandler, not through this return.
                return true;
            }
            else if(action.equals("cancel"))
            {
                try
                {
                    // The same key is cancelled in both task managers. Only the second manager's
                    // status is reported. Any exception is sent to the error callback, and
                    // execution ends at the final return true.
                    WebServiceWrapper.WebServiceAsyncTaskManager.getInstance().cancelTask(args.getString(0));
                    com.norratec.Status status = AsyncTaskManager.getInstance().cancelTask(args.getString(0));
                    JSONObject jsonObj = new JSONObject().put("Status",status);
                    callbackContext.success(jsonObj);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("Exception " + ex.toString());
                }
            }
            else if(action.equals("RestWebService"))
            {
                final Activity activity = this.cordova.getActivity();
                String methodName = null;
                WebServiceWrapper.RequestMethod requestType = WebServiceWrapper.RequestMethod.POST;
                try {
                    TreeMap<String, String> requestHeaders = new TreeMap<String, String>();
                    // Only the exact text POST selects POST with argument 3 as methodName;
                    // anything else, including lower-case "post", becomes a GET.
                    if(args.getString(1).equals("POST")) {
                        requestType = WebServiceWrapper.RequestMethod.POST;
                        methodName = args.getString(3);
                    }
                    else {
                        requestType = WebServiceWrapper.RequestMethod.GET;
                    }
                    WebServiceWrapper wBSWrapper = new WebServiceWrapper(new ResponseHandler(callbackContext), activity, true);
                    // Unlike the SOAP branch, no Accept header is added here; the empty map is
                    // passed as it is.
                    WebServiceWrapper.WebServiceRequest request = wBSWrapper.new WebServiceRequest(args.getString(0), requestType, WebServiceWrapper.RequestProtocol.REST, null, null, requestHeaders, methodName);
                    TreeMap<String, Object> callBackDataMap = new TreeMap<String, Object>();
                    callBackDataMap.put("request", args.getString(3));
                    request.setCallBackData(callBackDataMap);
                    // REST calls take no group argument and always pass null as the group.
                    wBSWrapper.fetchData(request, true,null);

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    callbackContext.error("Exception " + ex.toString());
                }
                return true;
            }
            else if(action.equals("OUPIFileUpload")) {
                try {
                    Log.i("plugincalled", "WS!Classs");
                    // Argument 0 is a base URL with "FileUpload" appended directly, so it must end
                    // with its own path separator. Argument 1 is the local file path and argument
                    // 2 the pen-and-paper flag.
                    String serviceItem = args.getString(0);
                    String filePath = args.getString(1);
                    String penAndPaperStatus = args.getString(2);
                    final Activity activity = this.cordova.getActivity();
                    // JSON template passed as methodName. Only isPenAndPaper is filled in now, as
                    // quoted text. The upper-case tokens stay in the string as literal
                    // placeholders.
                    String methodName = "{  \"FileName\": \"FILE_NAME_PLACEHOLDER\",  \"FileSize\": FILE_SIZE,  \"Buffer\": [FILE_CONTENT],  \"ChunkSize\": FILE_LENGTH,  \"Offset\":FILE_OFFSET,  \"isPenAndPaper\": \"" + penAndPaperStatus + "\",  \"Code\": \"FILE_CODE\"}";
                    WebServiceWrapper wBSWrapper = new WebServiceWrapper(new ResponseHandler(callbackContext), activity, true);
                    LinkedHashMap<String, String> requestHeaders = new LinkedHashMap<String, String>();
                    requestHeaders.put("Content-Type", "application/octet-stream");
                    String fullURL = serviceItem + "FileUpload";
                    WebServiceWrapper.FileWebServiceRequest request = wBSWrapper.new FileWebServiceRequest(fullURL, WebServiceWrapper.RequestMethod.POST, WebServiceWrapper.RequestProtocol.REST, null, null, null, methodName, filePath, "");
                    TreeMap<String, Object> callBackDataMap = new TreeMap<String, Object>();
                    // Here the callback data under "request" is the file path, not argument 3 as
                    // in the other branches.
                    callBackDataMap.put("request", filePath);
                    request.setCallBackData(callBackDataMap);
                    wBSWrapper.fetchData(request, true, null);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Upload failures report only the fixed text "error", not the exception text
                    // that other branches send.
                    callbackContext.error("error");
                }
            }
            else {
                callbackContext.error("invalid Request for WS1");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            callbackContext.error("Exception " + ex.toString());
        }
        return true;
    }

    /**
     * Input for PostWebServiceRequestHUC: the target URL, a mode name where GET_SERVER_TIME means
     * GET, the SOAP action, the XML body and the callback to answer.
     */
    public class PostWebServiceRequestHUCInput {
        public CallbackContext callbackContext;
        public String Action;
        public String MethodName;
        public String ServiceUrl;
        public String SOAPRequestXML;
        PostWebServiceRequestHUCInput(String pServiceUrl, String pMethodName, String pAction, String pSOAPRequestXML, CallbackContext pCallBackCntx){
            ServiceUrl = pServiceUrl;
            MethodName = pMethodName;
            Action  = pAction;
            SOAPRequestXML = pSOAPRequestXML;
            callbackContext = pCallBackCntx;

        }
    }

    /**
     * Written by doInBackground and read by onPostExecute. A non-null Ex marks failure; on
     * success, response, respCode and serverDate carry the reply.
     */
    public class PostWebServiceRequestHUCOutput {
        public CallbackContext callbackContext;
        public int errorCode;
        public Exception Ex;
        public String response;
        public String respCode;
        public String serverDate;
    }

    /**
     * Handles one request per execution off the main thread. Only the first element of the varargs
     * input is read.
     */
    private class PostWebServiceRequestHUC extends AsyncTask<PostWebServiceRequestHUCInput, Integer, PostWebServiceRequestHUCOutput> {

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Runs on the main thread. If Ex is set, its text goes to error. Otherwise the response,
         * status code and server date go to success as one JSON object. If a put throws, success
         * is still sent with the fields added so far.
         */
        protected void onPostExecute(PostWebServiceRequestHUCOutput result) {
            if (result.Ex != null) {
                result.callbackContext.error(result.Ex.toString());
            } else {
                JSONObject json = new JSONObject();
                try {
                    json.put("response", result.response);
                    json.put("responseCode", result.respCode);
                    json.put("ServerDateTime", result.serverDate);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                result.callbackContext.success(json);

            }

        }
        @Override
        protected PostWebServiceRequestHUCOutput doInBackground(PostWebServiceRequestHUCInput... aServiceUrl) {

            String SERVER_ADD = aServiceUrl[0].ServiceUrl;
            String methodName = aServiceUrl[0].MethodName;
            String Action = aServiceUrl[0].Action;
            String SOAPRequestXML = aServiceUrl[0].SOAPRequestXML;
            HttpURLConnection urlConnection;
            PostWebServiceRequestHUCOutput result = new PostWebServiceRequestHUCOutput();
            result.callbackContext = aServiceUrl[0].callbackContext;

            URL url;
            try {
                Log.e("postWebServiceRequestHUC", "aServiceUrl= " + SERVER_ADD);
                url = new URL(SERVER_ADD);
            } catch (MalformedURLException e) {
                Log.e("postWebServiceRequestHUC", "Bad URL", e);
                result.Ex = e;
                return result;
            }

            try {
                Log.e("postWebServiceRequestHUC", "before url.openConnection");
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                Log.e("postWebServiceRequestHUC", "Error opening connection", e);
                result.Ex = e;
                return result;
            }

            // Only requests with a body need output enabled
            if(methodName.equals("GET_SERVER_TIME") != true) {
                urlConnection.setDoOutput(true);
            }
            try {
                Log.e("postWebServiceRequestHUC", "before setRequestMethod1");
                if(methodName.equals("GET_SERVER_TIME") == true) {
                    urlConnection.setRequestMethod("GET");
                }
                else {
                    urlConnection.setRequestMethod("POST");
                }
                Log.e("postWebServiceRequestHUC", "before setRequestMethod2");
                urlConnection.setRequestProperty("Accept", "*/*");
                Log.e("postWebServiceRequestHUC", "before setRequestMethod3");
                // The action is carried both as the action parameter of the Content-Type and, for
                // POSTs, as the SOAPAction header.
                urlConnection.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8;action=\"http://tempuri.org/" + Action + "\"");
                Log.e("postWebServiceRequestHUC", "before setRequestMethod4= " + Action);
                if(methodName.equals("GET_SERVER_TIME") != true) {
                    urlConnection.setRequestProperty("SOAPAction", Action);
                }
                // 60000 ms is a 60-second limit on connecting, and the same limit applies to
                // reading the reply.
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
            } catch (ProtocolException e) {
                Log.e("postWebServiceRequestHUC", "Error setting header", e);
                result.Ex = e;
                return result;
            }

            try {
                urlConnection.connect();
                Log.e("postWebServiceRequestHUC", "after urlConnection connect ");

                // The body is written after connect and before getResponseCode, because asking for
                // the response code ends the sending phase of the request.
                if(methodName.equals("GET_SERVER_TIME") != true) {
                    // Send out the request
                    DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
                    // String.getBytes uses the platform default charset, which on Android is
                    // UTF-8; this matches the charset named in Content-Type.
                    output.write(SOAPRequestXML.getBytes());
                    output.close();
                }

                // getResponseCode does not throw for error statuses, but getInputStream throws for
                // codes of 400 and above. Such replies therefore end in the IOException branch,
                // without a body or code.
                int responseCode = urlConnection.getResponseCode();

                Log.e("postWebServiceRequestHUC", "after response= " + responseCode);

                BufferedInputStream in1 = new BufferedInputStream(urlConnection.getInputStream());
                Log.e("postWebServiceRequestHUC", "after url.openStream ");

                byte[] buffer = new byte[1024];
                String resp = new String();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                int len;
                // The body is copied in chunks of up to 1024 bytes until read returns -1.
                while ((len = in1.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                    Log.e("postWebServiceRequestHUC", "after buffer= " + buffer.toString());
                }
                in1.close();
                outputStream.close();

                resp = outputStream.toString();
                Log.e("postWebServiceRequestHUC", "after resp= " + resp);

                Log.d("postWebServiceRequestHUC", "Response code: " + responseCode);
                urlConnection.disconnect();
                Log.e("postWebServiceRequestHUC", "after urlConnection disconnect= ");
                // For GET_SERVER_TIME the body is read but dropped; only the status code and the
                // Date header are reported.
                if(methodName.equals("GET_SERVER_TIME") != true) {
                    result.response = resp;
                }
                result.respCode = String.valueOf(responseCode);
                String date = urlConnection.getHeaderField("Date");
                System.out.println("Server Date and Time is ============================= " + date);

                System.out.println("Long tinme = " +date);
                // The Date header is passed on as raw text without parsing, and is null if the
                // server sent none.
                result.serverDate = date;
            } catch (IOException e) {
                Log.e("postWebServiceRequestHUC", "Error peforming read-write operations", e);
                urlConnection.disconnect();
                result.Ex = e;
                return result;
            }
            return result;
        }
    }


}
