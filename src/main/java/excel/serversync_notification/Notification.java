/*
 * Fetches the notification counts for the active user from a SOAP web service and stores them in
 * the local NotificationCount table, reporting progress and errors as Messages to a
 * caller-supplied Handler. start() registers a broadcast receiver, builds and sends the request,
 * and reports 30%; the reply arrives in onWebServiceBroadcastReceived, which reports 60% and, on
 * status S001, passes the response to HandleWSResponse. HandleWSResponse answers through
 * notificationResponseHandler, which calls parseNotificationData to insert the row and report
 * 100%. Every result that is not INPROGRESS goes through sendResult, which unregisters the
 * receiver and clears the shared instance, so the next getInstance builds a fresh object. userId
 * is set in start and read again during parsing.
 */
package excel.serversync_notification;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norratec.WebServiceWrapper;

import excel.download.DownloadConstants;
import excel.download.DownloadResult;
import excel.k12teacherapp.Connectivity;
import excel.k12teacherapp.ResponseHandler;
import excel.k12teacherapp.sqliteHelper;
import excel.serversync.Constants;
import excel.serversync.TaskResult;
import excel.webservice.HandleWSResponse;
import excel.webservice.WebServiceBroadcastInterface;
import excel.webservice.WebServiceBroadcastReceiver;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements WebServiceBroadcastInterface so that the receiver created in start() can call back
 * onWebServiceBroadcastReceived with the service reply.
 */
public class Notification implements WebServiceBroadcastInterface {
    /**
     * Set lazily by getInstance and reset to null by sendResult after any result other than
     * INPROGRESS.
     */
    private static Notification instance;

    private Context context;
    private Handler handler;
    private WebServiceBroadcastReceiver webServiceBroadcastReceiver;

    private String userId;
    /**
     * Starts as YET_TO_START, becomes INPROGRESS in start and COMPLETED when
     * notificationResponseHandler receives what 1; start returns early while it is INPROGRESS.
     */
    private Constants.ServerSyncStatus status;

    /**
     * Being public, it can create objects apart from the shared one; only getInstance stores an
     * object in instance.
     */
    public Notification(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.status = Constants.ServerSyncStatus.YET_TO_START;
    }

    /**
     * The context and handler from the first call are kept; later arguments are ignored until
     * sendResult clears instance.
     */
    public static Notification getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new Notification(context, handler);
        }

        return instance;
    }

    /**
     * Reads the status of this object.
     */
    public Constants.ServerSyncStatus getStatus() {
        return this.status;
    }

    /**
     * Lets callers move status out of INPROGRESS so that a later start() runs again.
     */
    public void setStatus(Constants.ServerSyncStatus status) {
        this.status = status;
    }

    public void start() {
        // Without a connection only an N1 "network" error is reported, which sendResult turns into
        // a NONETWORK result.
        if (Connectivity.isConnected(context)) {
            if (this.status == Constants.ServerSyncStatus.INPROGRESS) {
                return;
            }

            // The CANCELLED result acts only as a flag: any path that leaves before it is set to
            // null, such as the empty-userId return, makes finally log a G1 error.
            TaskResult taskResult = new TaskResult(Constants.ServerSyncStatus.CANCELLED, Constants.ServerSyncStatusCodes.C001, "CANCELLED");

            try {
                // Set before any work is done, so a second start() during the request returns at
                // the check above.
                this.status = Constants.ServerSyncStatus.INPROGRESS;
                PackageInfo packageInfo;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // The RuntimeException is caught by the outer catch below and reported as a G1
                    // exception.
                    throw new RuntimeException("getPackageManager().getPackageInfo() failed in User class");
                }
                // Built from the package name so the receiver registered here and the
                // ResponseHandler passed to the wrapper use the same action string.
                String WEB_SERVICE_BROADCAST_ACTION = packageInfo.packageName + "NotificationWebServiceBraodCast";

                //to catch the result from Webservice
                webServiceBroadcastReceiver = new WebServiceBroadcastReceiver(this);
                // Check if Android Version is at least Oreo (8.0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Oreo and later the overload with the RECEIVER_NOT_EXPORTED flag is used;
                    // older versions use the two-argument form.
                    context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(WEB_SERVICE_BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(WEB_SERVICE_BROADCAST_ACTION));
                }

                sqliteHelper objSQLiteHelper = new sqliteHelper(context);

                // userId is read only when the database is available; otherwise the request goes
                // out with whatever the field already holds.
                if (!(objSQLiteHelper.getDBBackgroundProcess("K12MyClass", context) == null)) {
                    JSONArray userDetailsArray = objSQLiteHelper.ExecQuery("select UserID from UserDetails where isUserActive = 1");
                    if (userDetailsArray != null && userDetailsArray.length() > 0) {
                        // Each row overwrites userId, so with several active users the last row
                        // returned wins: rows A then B leave userId as B.
                        for (int i = 0; i < userDetailsArray.length(); i++) {
                            JSONObject resultJSONObject = userDetailsArray.getJSONObject(i);
                            userId = resultJSONObject.getString("UserID");
                        }
                    }


                    if (userId.isEmpty()) {
                        // the error is reported in finally
                        return;
                    }
                }

                JSONObject serviceDetails = Constants.getServiceAndUserDetailsDecrypt(context);
                String downloadURL = serviceDetails.getString("url");
                // The userId is placed as is into the Notification attribute of a CDATA-wrapped
                // payload that also asks for no zip.
                String xmlInputText = "<![CDATA[<XmlData>" +
                        "<PushNotificationCount><Notification userId='" + userId + "'/></PushNotificationCount>" +
                        "<isZipRequired>0</isZipRequired>" +
                        "</XmlData>]]>";

                // The payload is wrapped with the stored XmlInputText into a SOAP envelope for the
                // GetData operation, and the envelope becomes the request body.
                xmlInputText = DownloadConstants.constructSoapEnvelop("GetData", downloadURL, serviceDetails.getString("XmlInputText"), xmlInputText);

                TreeMap webHeaders = new TreeMap();
                webHeaders.put("Accept", "**//*");
                WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;

                //Web Service Call
                WebServiceWrapper webServiceWrapper = new WebServiceWrapper(new ResponseHandler(context, WEB_SERVICE_BROADCAST_ACTION, true), context, true);
                // A SOAP POST to the stored url carrying the headers above and the envelope as its
                // body.
                WebServiceWrapper.WebServiceRequest webServiceRequest = webServiceWrapper.new WebServiceRequest(downloadURL, requestMethod, WebServiceWrapper.RequestProtocol.SOAP, null, null, webHeaders, xmlInputText);

                TreeMap tcPostData = new TreeMap();
                // The same envelope is attached to the request as callback data under the key
                // "request".
                tcPostData.put("request", xmlInputText);
                webServiceRequest.setCallBackData(tcPostData);

                webServiceWrapper.fetchData(webServiceRequest, true, null);

                // The CANCELLED placeholder is replaced by an INPROGRESS result at 30%; because
                // sendResult returns early for INPROGRESS, the receiver stays registered for the
                // reply.
                taskResult = new TaskResult();

                taskResult.status = Constants.ServerSyncStatus.INPROGRESS;
                taskResult.completionPercentage = 30;
                sendResult(taskResult);
                taskResult = null; // so that no error is reported in finally
            } catch (Exception e) {
                e.printStackTrace();
                // new Exception().getStackTrace()[0] names the method that is running, here
                // "start", and that name becomes part of the error detail.
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "Start", e.toString(), "G1", "", "", context.getPackageName(), "exception");
                taskResult = null;
            } finally {
                if (taskResult != null) {
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "Start", "", "G1", "", "", context.getPackageName(), "exception");
                }
            }
        }else{
            sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
        }
    }

    /**
     * taskResult starts as FAILED and is set to null on S001, on a null or "error" reply, without
     * a network, and on an exception; each of these paths reports for itself. Null extras, a
     * non-empty server exception message, or any status code other than S001 leave it set, so
     * finally logs a G1 error.
     */
    @Override
    public void onWebServiceBroadcastReceived(Intent intent) {
        TaskResult taskResult = new TaskResult(Constants.ServerSyncStatus.FAILED);
        try {
            if (Connectivity.isConnected(context)) {
                TaskResult progressResult = new TaskResult();
                progressResult.status = Constants.ServerSyncStatus.INPROGRESS;
                progressResult.completionPercentage = 60;
                Log.d("NotifyDetailProgress", ""+progressResult.completionPercentage);
                // 60% is reported before the reply is parsed.
                sendResult(progressResult);

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String webserviceResult = extras.getString("webserviceresult");
                    Log.e("NotfctnCountswbsrvcRslt",""+webserviceResult);
                    // The comparison ignores case, so "Error" or "ERROR" is also treated as a
                    // failed reply and logged as N3 with type serverNullResponse.
                    if (webserviceResult != null && !webserviceResult.toLowerCase().equals("error")) {

                        // The broadcast extra is JSON whose "response" field holds the SOAP reply
                        // as XML text.
                        JSONObject webserviceresultJSONobj = new JSONObject(webserviceResult);
                        String webServiceResult = webserviceresultJSONobj.getString("response");

                        Document XmlDoc = ResponseHandler.getXMLDocumentObj(webServiceResult);

                        NodeList lh = XmlDoc.getElementsByTagName("exception");
                        Element exceptionResponse = (Element) lh.item(0);

                        // The message of the first <exception> element is read; an empty message
                        // means the server raised no exception.
                        String exceptionString = ResponseHandler.getValueByTag(exceptionResponse, "message");
                        if (exceptionString.isEmpty()) {
                            String statusCode = ResponseHandler.getValueByTag(XmlDoc, "StatusCode");

                            switch (statusCode) {
                                case "S001":
                                    // The whole JSON string goes to HandleWSResponse, which
                                    // answers through notificationResponseHandler instead of
                                    // returning a value.
                                    HandleWSResponse handleWSResponse = new HandleWSResponse(context, notificationResponseHandler, "", getClass().getName());
                                    handleWSResponse.handleWSResponse(webserviceResult);

                                    taskResult = null; // so that no error is reported in finally
                                    break;

                                default:
                                    taskResult.statusCode = Constants.ServerSyncStatusCodes.E001;
                                    taskResult.statusMessage = "Failed to fetch data.";
                                    break;
                            }
                        }
                    } else {
                        sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", webserviceResult, "N3", "", "", context.getPackageName(), "serverNullResponse");
                        taskResult = null; // so that no error is reported in finally
                    }
                }
            }else{
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
                taskResult = null; // so that no error is reported in finally
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceresponse", e.toString(), "G1", "", "", context.getPackageName(), "exception");
            taskResult = null;
        } finally {
            if (taskResult != null) {
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceresponse", "", "G1", "", "", context.getPackageName(), "exception");
            }
        }
    }

    /**
     * A Handler built with the no-argument constructor is tied to the Looper of the thread that
     * constructs this object. Only what 1, which carries a DownloadResult, leads to parsing, and
     * status becomes COMPLETED before parsing even if parsing later fails; any other code is
     * logged as G1.
     */
    private Handler notificationResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1: {
                        DownloadResult newDownloadResult = (DownloadResult) msg.obj;
                        status = Constants.ServerSyncStatus.COMPLETED;
                        parseNotificationData(newDownloadResult);
                        break;
                    }
                    default:
                        sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "notificationResponseHandler", "", "G1", "", "", context.getPackageName(), "exception");

                }
            } catch (Exception e) {
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "notificationResponseHandler", e.toString(), "G1", "", "", context.getPackageName(), "exception");
                e.printStackTrace();
            }
        }

    };

    /**
     * The first <Count> element supplies both counts. DOM getAttribute returns "" for a missing
     * attribute, and a row is inserted only when both counts are non-empty. For example,
     * notificationTotalCount="12" and notificationUnReadCount="3" with userId U1 insert
     * ('U1','12','3') and send COMPLETED at 100%. Every other path leaves taskResult set, so
     * finally logs a G1 "parse" error.
     */
    private void parseNotificationData(DownloadResult newDownloadResult) {
        TaskResult taskResult = new TaskResult(Constants.ServerSyncStatus.FAILED, Constants.ServerSyncStatusCodes.E001, "Notification is empty from server");
        try {
            if (Connectivity.isConnected(context)){
                Document XmlDoc = ResponseHandler.getXMLDocumentObj(newDownloadResult.getXmlData());
                NodeList countsHolder = XmlDoc.getElementsByTagName("Count");
                if (countsHolder.getLength() > 0) {
                    Element elementHolder = (Element) countsHolder.item(0);

                    String notificationTotalCount = elementHolder.getAttribute("notificationTotalCount");
                    String notificationUnReadCount = elementHolder.getAttribute("notificationUnReadCount");

                    sqliteHelper objSqliteHelper = new sqliteHelper(context);
                    if (!(objSqliteHelper.getDBBackgroundProcess("K12MyClass", context) == null)) {
                        // single quotes are doubled so the values stay inside their SQL literals
                        String insertValues = "'" + String.valueOf(userId).replace("'", "''") + "','" + notificationTotalCount.replace("'", "''") + "'," + "'" + notificationUnReadCount.replace("'", "''") + "'";

                        String insertNotificationQuery = "insert into NotificationCount " +
                                " (UserId,NotificationTotalCount,NotificationUnReadCount) " +
                                "values(" + insertValues + ") ";
                        // The query is built before this check but only runs when both counts are
                        // present.
                        if (!notificationTotalCount.isEmpty() && !notificationUnReadCount.isEmpty()) {
                            objSqliteHelper.ExecQuery(insertNotificationQuery);

                            taskResult = new TaskResult(Constants.ServerSyncStatus.COMPLETED, Constants.ServerSyncStatusCodes.S001, "Success");
                            taskResult.completionPercentage = 100;
                            Log.d("NotifyDetailProgress", ""+taskResult.completionPercentage);
                            // A COMPLETED result ends the run: sendResult unregisters the receiver
                            // and clears instance.
                            sendResult(taskResult);
                            taskResult = null;
                        }
                    }
                }
            }else{
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "SQLparsing", e.toString(), "A2", "", "", context.getPackageName(), "exception");
            taskResult = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", e.toString(), "S2", "", "", context.getPackageName(), "exception");
            taskResult = null;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parse", e.toString(), "G1", "", "", context.getPackageName(), "exception");
            taskResult = null;
        } finally {
            if (taskResult != null) {
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parse", "", "G1", "", "", context.getPackageName(), "exception");
            }
        }
    }

    /**
     * The message's what is the NOTIFICATION_COUNT ordinal, so the caller's Handler can tell this
     * sync action from others. INPROGRESS results stop after being posted; every other status ends
     * the run.
     */
    private void sendResult(TaskResult taskResult) {
        if (handler != null) {
            Message msg = Message.obtain(handler, Constants.ServerSyncAction.NOTIFICATION_COUNT.ordinal(), taskResult);
            msg.sendToTarget();
        }

        if (taskResult.status == Constants.ServerSyncStatus.INPROGRESS) {
            return;
        }

        try {
            // The receiver is unregistered for any final status except YET_TO_START; when start()
            // never registered it, as in the no-network branch, the field is null and the call is
            // skipped.
            if (webServiceBroadcastReceiver != null && taskResult.status != Constants.ServerSyncStatus.YET_TO_START) {
                context.unregisterReceiver(webServiceBroadcastReceiver);
            }

            // Reached only when unregisterReceiver did not throw; an exception from it is printed,
            // and instance keeps its value.
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the error record and sends it through sendResult, so every reported error also ends
     * the run. errorDetails joins the parts with colons; for example "G1", method "start" and
     * location "Start" with no exception text give "G1:Notification:start:Start:".
     */
    private void sendErrorLogInformation(String methodName, String localLineError, String exceptionToString, String errorCode, String noClassID, String noSubjectID, String packageName, String sErrorType) {
        try {
            String errorDetails = errorCode + ":Notification:" + methodName + ":" + localLineError + ":" + exceptionToString;
            String errorMessage="";
            String moduleName = getClass().getName();

            TaskResult notificationResult = new TaskResult();
            // Only the "exception" type yields FAILED; "network" and every other type, such as
            // "serverNullResponse", yield NONETWORK with a different message template.
            if (sErrorType.equals("exception")) {
                errorMessage = Constants.constructErrorMessage(Constants.exceptionMessage, errorCode);
                notificationResult.status = Constants.ServerSyncStatus.FAILED;
            } else if (sErrorType.equals("network")) {
                errorMessage = Constants.constructErrorMessage(Constants.networkMessage, errorCode);
                notificationResult.status = Constants.ServerSyncStatus.NONETWORK;
            } else {
                errorMessage = Constants.constructErrorMessage(Constants.serverErrorMessage, errorCode);
                notificationResult.status = Constants.ServerSyncStatus.NONETWORK;
            }

            notificationResult.errorCode = errorCode;
            notificationResult.errorLogJSONObject = new JSONObject();
            notificationResult.errorLogJSONObject.put("ClassID", noClassID);
            notificationResult.errorLogJSONObject.put("SubjectID", noSubjectID);
            notificationResult.errorLogJSONObject.put("Module", moduleName);
            notificationResult.errorLogJSONObject.put("Error_Message", errorMessage);
            notificationResult.errorLogJSONObject.put("Error_Detail", errorDetails);
            notificationResult.errorLogJSONObject.put("Error_Code", errorCode);
            notificationResult.errorLogJSONObject.put("Type_of_error", sErrorType);
            sendResult(notificationResult);
        } catch (Exception e) {
            // A failure while building the record is only printed, so no result reaches the caller
            // and the receiver stays registered.
            e.printStackTrace();
        }
    }
}
