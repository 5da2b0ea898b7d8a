/*
 * Sends one stored upload record to the server as a SOAP request and handles the reply.
 * startUpload loads the record by task id and updates its status. It then wraps the record's JSON
 * in an XML parameter block, registers a broadcast receiver for a package-specific action and
 * hands the request to WebServiceWrapper. The reply arrives as a broadcast to
 * onWebServiceBroadcastReceived. That method clears the shared uploading flag, starts the next
 * pass in ScoDataSyncManager, unregisters the receiver and maps the server status code to either
 * deleting the record or marking it failed. The early exits and exception handlers here clear the
 * uploading flag through ScoDataSyncManager.getInstance.
 */
package excel.native_course_player.networkoperation;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;

import com.norratec.WebServiceWrapper;

import excel.download.DownloadConstants;
import excel.k12teacherapp.Connectivity;
import excel.k12teacherapp.ResponseHandler;
import excel.native_course_player.JCommunicatorPlugin;
import excel.sco_player.AppDatabase;
import excel.sco_player.ScoPlayerAsyncInputObj;
import excel.sco_player.ScoPlayerAsyncOperation;
import excel.sco_player.tables.ScoUploadableDataTable;
import excel.serversync.Constants;
import excel.webservice.WebServiceBroadcastInterface;
import excel.webservice.WebServiceBroadcastReceiver;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScoDataUploader implements WebServiceBroadcastInterface
{
    /**
     * Registered in startUpload and unregistered in onWebServiceBroadcastReceived, so each
     * uploader instance handles a single request and its reply.
     */
    private WebServiceBroadcastReceiver webServiceBroadcastReceiver;
    private Context context;
    /**
     * Key of the ScoUploadableDataTable row this uploader sends.
     */
    private String taskID;

    public ScoDataUploader(Context context, String taskID)
    {
        this.context = context;
        this.taskID = taskID;
    }

    /******************************************************************************************************************************************
    Name         : startUpload
    Description  : This method is used collect required data for preparing SoapRequestData
    Arguments    : none
    Return Type  : void
     *****************************************************************************************************************************************/
    public void startUpload()
    {
        try {

            JCommunicatorPlugin.print("on WebServiceBroadcast startUpload ");

            if(context != null && (taskID != null && !taskID.isEmpty()))
            {

                // When offline, the method returns before touching the database, so the record
                // keeps its status and is retried on a later pass.
                if(Connectivity.isConnected(context) == false)
                {
                    ScoDataSyncManager scoDataSyncManager = ScoDataSyncManager.getInstance(context);
                    scoDataSyncManager.setDataUploading(false);

                    return;
                }

                String soapAction = "";
                String url = "";
                String xmlInputText = "";

                try {

                    // The endpoint, SOAP action and XmlInputText come from stored service details.
                    // A missing key throws JSONException, which ends the send with the flag
                    // cleared.
                    JSONObject jsonObject = Constants.getServiceAndUserDetailsDecrypt(context);
                    soapAction = jsonObject.getString("soapAction");
                    url = jsonObject.getString("url");
                    xmlInputText = jsonObject.getString("XmlInputText");
                } catch (JSONException e) {
                    e.printStackTrace();

                    ScoDataSyncManager scoDataSyncManager = ScoDataSyncManager.getInstance(context);
                    scoDataSyncManager.setDataUploading(false);

                    return;
                }

                AppDatabase appDatabaseDAO = new AppDatabase(context);

                ScoUploadableDataTable scoUploadableDataTable = appDatabaseDAO.uploadableDataDAO().selectRecordWith(taskID);

                // The status update runs before the null check on the record, so it is issued even
                // when no row matched the task id.
                appDatabaseDAO.uploadableDataDAO().updateUploadingStatusForRecordWith(taskID);

                if(scoUploadableDataTable != null)
                {
                    String jsonString = scoUploadableDataTable.data;

                    // The record's JSON is placed inside a CDATA section so the SOAP envelope
                    // carries it as text rather than markup; isZipRequired is fixed at 0.
                    String parameterList = "<![CDATA[" +
                            "<XmlData>" +
                            "<UserProgressInfo>" +
                            "<UserProgress>" + jsonString + "</UserProgress>" +
                            "</UserProgressInfo>" +
                            "<isZipRequired>0</isZipRequired>" +
                            "</XmlData>" +
                            "]]>";

                    String requestData = DownloadConstants.constructSoapEnvelop(soapAction, url, xmlInputText, parameterList);

                    Map<String, String> headerMap = new TreeMap<>();
                    headerMap.put("Accept", "*/*");

                    PackageManager manager = context.getPackageManager();
                    PackageInfo info;
                    try {
                        info = manager.getPackageInfo(context.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Becomes an unchecked exception, which the outer catch logs before
                        // clearing the uploading flag.
                        throw new RuntimeException(
                                "getPackageManager().getPackageInfo() failed in User class");
                    }

                    // The action is the package name followed by a fixed suffix. The same string
                    // is given to ResponseHandler below, so the reply broadcast matches the filter
                    // registered here.
                    String action = info.packageName + "ebookTrackWebServiceBraodCast";

                    webServiceBroadcastReceiver = new WebServiceBroadcastReceiver(this);
                    if (Build.VERSION.SDK_INT >= 26) {
                        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching
                        // this receiver.
                        context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(action));
                    }

                    //Create HttpRequest object

                    WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;
                    JSONObject params = new JSONObject();
                    // The thread must be started before getLooper is called, because getLooper
                    // returns null for a thread that is not alive; ResponseHandler runs on this
                    // looper.
                    HandlerThread handlerThread = new HandlerThread("UIHandler");
                    handlerThread.start();
                    ResponseHandler handler = new ResponseHandler(handlerThread.getLooper(), context, action, true);

                    WebServiceWrapper webServiceWrapper = new WebServiceWrapper(handler, context, true);
                    WebServiceWrapper.WebServiceRequest request = webServiceWrapper.new WebServiceRequest(url, requestMethod, WebServiceWrapper.RequestProtocol.SOAP, null, null, headerMap, requestData);

                    TreeMap<String, Object> callBackData = new TreeMap<>();
                    // The SOAP body is attached to the request as callback data under the key
                    // "request".
                    callBackData.put("request", requestData);

                    request.setCallBackData(callBackData);
                    webServiceWrapper.fetchData(request, true, null);
                }
            }
            else {
                JCommunicatorPlugin.print("Unable to proceed with ScoDataUploader.startUpload as applicationContext/taskId is null");

                ScoDataSyncManager scoDataSyncManager = ScoDataSyncManager.getInstance(context);
                scoDataSyncManager.setDataUploading(false);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            ScoDataSyncManager scoDataSyncManager = ScoDataSyncManager.getInstance(context);
            scoDataSyncManager.setDataUploading(false);
        }

    }

    /******************************************************************************************************************************************
     Name         : onWebServiceBroadcastReceived
     Description  : This method is called when the web service broadcast is received

     Arguments    : intent

     Return Type  : void

     *****************************************************************************************************************************************/
     @Override
      public void onWebServiceBroadcastReceived(Intent intent) {

        // Runs once per reply. It clears the uploading flag and starts the next
        // grouping-and-upload pass before parsing anything, so the next record is sent however
        // this one ended.
        try {

            if (context != null)
            {
                JCommunicatorPlugin.print("on WebServiceBroadcast Received");

                ScoDataSyncManager scoDataSyncManager = ScoDataSyncManager.getInstance(context);
                scoDataSyncManager.setDataUploading(false);
                scoDataSyncManager.uploadProgressData();

                ScoPlayerAsyncInputObj scoPlayerAsyncInputObj = new  ScoPlayerAsyncInputObj();
                scoPlayerAsyncInputObj.taskID = taskID;

                // The receiver is unregistered before parsing, so it is released even if parsing
                // throws. Any later broadcast with the same action no longer reaches this
                // instance.
                context.unregisterReceiver(webServiceBroadcastReceiver);
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String resultText = extras.getString("webserviceresult");
                    // A missing result, or the text "error" in any letter case, leaves the record
                    // with the status set in startUpload: it is neither deleted nor marked failed.
                    if (resultText != null && !resultText.toLowerCase().equals("error")) {
                        JSONObject jsonObject = new JSONObject(resultText);
                        // The reply is XML held in the "response" field of the JSON result. A
                        // non-empty exception message also leaves the record unchanged.
                        org.w3c.dom.Document document = ResponseHandler.getXMLDocumentObj(jsonObject.getString("response"));
                        Element node = (Element) document.getElementsByTagName("exception").item(0);
                        String errorMessage = ResponseHandler.getValueByTag(node, "message");
                        if (errorMessage.isEmpty()) {
                            String statusCode = ResponseHandler.getValueByTag(document, "StatusCode");
                            // "S001" gives 0, which deletes the record. "E003" gives 1 and "E002"
                            // gives 2, and both mark it failed. Any other code, including an empty
                            // one, stays at -1 and falls to the default branch.
                            int resultCode = -1;
                            switch (statusCode) {
                                case "S001":
                                    resultCode = 0;
                                    break;
                                case "E003":
                                    resultCode = 1;
                                    break;
                                case "E002":
                                    resultCode =2;
                                    break;
                            }
                            switch (resultCode) {
                                case 0:
                                {
                                    // Runs on the thread pool with scoPlayerAsyncInputObj, whose
                                    // only field set here is this task id.
                                    ScoPlayerAsyncOperation scoPlayerAsyncOperation = new ScoPlayerAsyncOperation(context, "deleteUploadedRecords");
                                    scoPlayerAsyncOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scoPlayerAsyncInputObj);

                                    JCommunicatorPlugin.print("Uploaded Task : " + taskID);
                                    break;
                                }
                                case 1:
                                {
                                    ScoPlayerAsyncOperation scoPlayerAsyncOperation = new ScoPlayerAsyncOperation(context, "setFailedStatusOfRecords");
                                    scoPlayerAsyncOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scoPlayerAsyncInputObj);

                                    JCommunicatorPlugin.print("Uploade Failed sp error : " + taskID);
                                    break;
                                }
                                case 2:
                                {
                                    ScoPlayerAsyncOperation scoPlayerAsyncOperation = new ScoPlayerAsyncOperation(context, "setFailedStatusOfRecords");
                                    scoPlayerAsyncOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scoPlayerAsyncInputObj);

                                    JCommunicatorPlugin.print("Uploade Failed sp error : " + taskID);
                                    break;
                                }
                                default:
                                    // An unknown code only clears the flag again; the record is
                                    // neither deleted nor marked failed.
                                    scoDataSyncManager.setDataUploading(false);
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                JCommunicatorPlugin.print("Unable to proceed with ScoDataUploader.onBroadcastReceived as applicationContext is null");

                // The flag is still cleared on the shared instance even though this uploader has
                // no context.
                ScoDataSyncManager scoDataSyncManager = ScoDataSyncManager.getInstance(context);
                scoDataSyncManager.setDataUploading(false);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure while handling the reply, including an XML or JSON parse error, ends
            // with the flag cleared. The next pass has already been started above unless the
            // failure came before that call.
            ScoDataSyncManager scoDataSyncManager = ScoDataSyncManager.getInstance(context);
            scoDataSyncManager.setDataUploading(false);
        }
    }
}
