/*
 * Runs a license sync for the user marked active in the local K12MyClass database. start() posts a
 * SOAP GetData request with the user ID and the stored LastSyncTime, and the reply arrives later
 * as a broadcast handled by onWebServiceBroadcastReceived. A server code of S001 sends the reply
 * through HandleWSResponse to licenseDetailsResponseHandler, which calls parseLicenseData.
 * parseLicenseData writes License and LicenseTracking rows, passes no-longer-licensed class
 * sections on for deletion, and judges the license window against the device clock. Progress (30,
 * 60, 100 percent) and outcomes reach the caller's Handler as LICENSE messages through sendResult,
 * which on a final status unregisters the receiver and clears the shared instance.
 */
package excel.serversync_license;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements WebServiceBroadcastInterface so the registered receiver can hand the reply back; one
 * object is reused through getInstance until a final result clears it.
 */
public class License implements WebServiceBroadcastInterface {
    /**
     * Shared object from getInstance; sendResult sets it to null on a final result, so the next
     * getInstance builds a fresh object with that caller's context and handler.
     */
    private static License instance = null;
    private Context context = null;
    private Handler handler;
    /**
     * Starts at YET_TO_START; start() sets INPROGRESS and refuses to run again while the shared
     * object reports it, and licenseDetailsResponseHandler sets COMPLETED.
     */
    private Constants.ServerSyncStatus status;
    /**
     * Found in start() and reused by parseLicenseData for every License, LicenseTracking and
     * UserActivity query, so start() must have set it before the reply is parsed.
     */
    private String userId;
    /**
     * Created and registered in start(); sendResult unregisters it once a result is neither
     * INPROGRESS nor YET_TO_START.
     */
    private WebServiceBroadcastReceiver webServiceBroadcastReceiver = null;

    /**
     * Public, so objects can also be built outside getInstance; those do not share the singleton's
     * state.
     */
    public License(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        status = Constants.ServerSyncStatus.YET_TO_START;
    }

    /**
     * Lazily creates the shared object; while it exists, later calls ignore their context and
     * handler, so messages keep going to the first caller's handler.
     */
    public static License getInstance(Context context, Handler handler) {
        if (null == instance) {
            instance = new License(context, handler);
        }
        return instance;
    }

    public Constants.ServerSyncStatus getStatus() {
        // Reads the shared object's status, not this object's own field.
        return instance.status;
    }

    public void setStatus(Constants.ServerSyncStatus setStatus) {
        // Writes this object's field, which is the shared one only when the object came from
        // getInstance.
        status = setStatus;
    }

    // Doubles single quotes so values can be embedded in quoted SQL literals.
    private static String escapeSql(String value) {
        // For O'Brien this returns O''Brien, keeping the quote inside the SQL literal; a null
        // input concatenated into a query becomes the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Only sends the request and returns; the reply is handled later through the registered
     * receiver.
     */
    public void start() {
        // A second call while a request is pending does nothing; the check reads the shared
        // object's status.
        if (instance.status == Constants.ServerSyncStatus.INPROGRESS)
            return;
        TaskResult taskResult = null;
        if (Connectivity.isConnected(context)) {
            try {
                // Placeholder that stays non-null only if the try block returns early, in which
                // case finally reports a G1 error.
                taskResult = new TaskResult(Constants.ServerSyncStatus.CANCELLED, Constants.ServerSyncStatusCodes.C001, "CANCELLED");
                // Set before any work so that another start() call returns at once.
                status = Constants.ServerSyncStatus.INPROGRESS;
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packInfo = null;
                try {
                    packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    new RuntimeException();
                }
                // The action name is prefixed with the package name, so the filter matches only
                // this app's license reply; the ResponseHandler below gets the same name.
                String WebServiceBraodCast = packInfo.packageName + "licenseWebServiceBraodCast";

                // Registered before the request is sent, so a receiver already exists when the
                // reply broadcast is sent.
                webServiceBroadcastReceiver=new WebServiceBroadcastReceiver(this);
                // On API O and above the receiver is registered with RECEIVER_NOT_EXPORTED, which
                // keeps broadcasts from other apps out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(WebServiceBraodCast), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(WebServiceBraodCast));
                }

                // URL and SOAP namespace come from the decrypted service settings; a missing key
                // makes getString throw, which the catch reports as G1.
                JSONObject serviceDetailsJsonObjects = Constants.getServiceAndUserDetailsDecrypt(context);
                String URL = serviceDetailsJsonObjects.getString("url");
                String envelopeNameSpace = serviceDetailsJsonObjects.getString("XmlInputText");
                // Stays empty unless a stored LastSyncTime is found, so a first sync sends an
                // empty time to the server.
                String dateTime = "";

                sqliteHelper dbHandler = new sqliteHelper(context);
                // If the database cannot be opened, userId keeps its earlier value, dateTime stays
                // empty, and the request is still sent.
                SQLiteDatabase sqLiteDatabase = dbHandler.getDBBackgroundProcess("K12MyClass", context);

                if (sqLiteDatabase != null) {

                    JSONArray jsonArrayUserID = dbHandler.ExecQuery("select UserID from UserDetails where isUserActive = 1");
                    if (jsonArrayUserID != null && jsonArrayUserID.length() > 0) {
                        // With several active users each pass overwrites userId, so the last row
                        // returned wins.
                        for (int i = 0; i < jsonArrayUserID.length(); i++) {
                            userId = jsonArrayUserID.getJSONObject(i).getString("UserID");
                        }
                    }
                    // Returns without sending; the CANCELLED placeholder is then turned into a G1
                    // report by finally.
                    if (userId.isEmpty())
                        return;

                    // Only the first row's LastSyncTime is used, even when the user has one row
                    // per class section.
                    JSONArray jsonArray = dbHandler.ExecQuery("select LastSyncTime from License where UserID ='" + escapeSql(userId) + "'");

                    if (jsonArray != null && jsonArray.length() > 0) {
                        dateTime = jsonArray.getJSONObject(0).getString("LastSyncTime");
                    }

                }

                // For userId 42 and no stored time the body holds <getLicense userId='42'
                // dateTime=''/> with isZipRequired set to 0.
                String jsonData = "<XmlData>" +
                        "<getLicenses>" +
                        "<getLicense userId='" + userId + "' dateTime='" + dateTime + "'/>" +
                        "</getLicenses>" +
                        "<isZipRequired>0</isZipRequired>" +
                        "</XmlData>";

                // CDATA lets the inner XML travel as text inside the SOAP GetData envelope.
                String requestStr = DownloadConstants.constructSoapEnvelop("GetData", URL, envelopeNameSpace, "<![CDATA[" + jsonData + "]]>");
                TreeMap<String, String> requestHeader = new TreeMap<String, String>();
                requestHeader.put("Accept", "*/*");

                WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;
                // Given the same action name the receiver listens for, with the app context.
                ResponseHandler responseHandler = new ResponseHandler(context, WebServiceBraodCast, true);
                WebServiceWrapper webServiceWrapper = new WebServiceWrapper(responseHandler, context, true);
                WebServiceWrapper.WebServiceRequest webServiceRequest = webServiceWrapper.new WebServiceRequest(URL, requestMethod, WebServiceWrapper.RequestProtocol.SOAP, null, null, requestHeader, requestStr);

                TreeMap<String, Object> callBackData = new TreeMap<String, Object>();
                // The request text is attached to the call as callback data.
                callBackData.put("request", requestStr);
                webServiceRequest.setCallBackData(callBackData);

                // fetchData returns before the reply arrives, so only 30 percent progress is
                // reported here, and the placeholder is cleared so finally logs nothing.
                webServiceWrapper.fetchData(webServiceRequest, true, null);
                taskResult = new TaskResult();
                taskResult.status = Constants.ServerSyncStatus.INPROGRESS;
                taskResult.completionPercentage = 30;
                sendResult(taskResult);
                taskResult = null;
            } catch (Exception e) {
                e.printStackTrace();
                // getStackTrace()[0] is the frame of the method that creates the Exception, so
                // methodName is start; the FAILED result also unregisters the receiver once it
                // exists.
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "Start", e.toString(), "G1", "", "", context.getPackageName(), "exception");
                taskResult = null;
            } finally {
                if (taskResult != null)
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "Start", "", "G1", "", "", context.getPackageName(), "exception");
            }
        } else {
            // Offline: nothing is registered in this call and an N1 NONETWORK result is sent.
            sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
        }
    }

    @Override
    public void onWebServiceBroadcastReceived(Intent intent) {
        // FAILED placeholder; any path that does not clear it, such as missing extras or a
        // non-empty exception message, ends in a G1 report from finally.
        TaskResult taskResult = new TaskResult(Constants.ServerSyncStatus.FAILED);
        try {
            if (Connectivity.isConnected(context)) {
                TaskResult progressResult = new TaskResult();
                progressResult.status = Constants.ServerSyncStatus.INPROGRESS;
                progressResult.completionPercentage = 60;
                sendResult(progressResult);
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String webserviceResponse = extras.getString("webserviceresult");
                    // A null reply or the literal error, in any letter case, goes to the N3 report
                    // below.
                    if (webserviceResponse != null && !webserviceResponse.toLowerCase().equals("error")) {
                        JSONObject object = new JSONObject(webserviceResponse);
                        // The broadcast JSON holds the SOAP XML under response; it is parsed into
                        // a DOM document.
                        Document xmlData = ResponseHandler.getXMLDocumentObj(object.getString("response"));
                        Document exception = null;

                        // In the DOM API this list is empty, not null, when no exception element
                        // exists, and item(0) then returns null.
                        NodeList exceptionNodes = xmlData.getElementsByTagName("exception");
                        if (exceptionNodes != null) {
                            exception = (Document) exceptionNodes.item(0);
                        }
                        String exceptionStatus = ResponseHandler.getValueByTag(exception, "message");
                        // An empty message means the server reported no exception; only then is
                        // StatusCode read.
                        if (exceptionStatus.isEmpty()) {

                            String statusCode = ResponseHandler.getValueByTag(xmlData, "StatusCode");
                            taskResult.status = Constants.ServerSyncStatus.COMPLETED;
                            // Each E code gives a COMPLETED result with its own code, e.g. E002
                            // becomes S002 (grace period); S001 sends nothing here because
                            // parseLicenseData sends the final result.
                            switch (statusCode) {
                                case "S001":
                                    // HandleWSResponse gets the raw reply and
                                    // licenseDetailsResponseHandler, which receives the parsed
                                    // DownloadResult with what set to 1.
                                    new HandleWSResponse(context, licenseDetailsResponseHandler, "", this.getClass().getName())
                                            .handleWSResponse(webserviceResponse);
                                    break;
                                case "E001":
                                    taskResult.statusMessage = "License expired! Please contact Administrator";
                                    taskResult.statusCode = Constants.ServerSyncStatusCodes.S004;
                                    sendResult(taskResult);
                                    break;
                                case "E002":
                                    taskResult.statusMessage = "Your License has been expired but within grace period";
                                    taskResult.statusCode = Constants.ServerSyncStatusCodes.S002;
                                    sendResult(taskResult);
                                    break;
                                case "E003":
                                    taskResult.statusMessage = "School has not started";
                                    taskResult.statusCode = Constants.ServerSyncStatusCodes.S003;
                                    sendResult(taskResult);
                                    break;
                                default:
                                    taskResult.statusMessage = "Falied to fetch data";
                                    taskResult.statusCode = Constants.ServerSyncStatusCodes.E002;
                                    sendResult(taskResult);
                                    break;
                            }
                            // Cleared for every StatusCode so finally adds no G1 report.
                            taskResult = null;
                        }
                    } else {
                        // serverNullResponse is neither network nor exception, so
                        // sendErrorLogInformation builds a NONETWORK result with the server error
                        // text.
                        sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", webserviceResponse, "N3", "", "", context.getPackageName(), "serverNullResponse");
                        taskResult = null;
                    }
                }
            } else {
                // Offline when the reply arrives: N1 is sent, and because taskResult was not
                // cleared, finally also sends a G1 report.
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (ClassCastException e) {
            // Each catch has its own code: A1 for a bad cast, S2 for a null reference, G1 for
            // anything else.
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "WebServiceResponse", e.toString(), "A1", "", "", context.getPackageName(), "exception");
            taskResult = null;
        } catch (NullPointerException e) {
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "S2", "", "", context.getPackageName(), "exception");
            taskResult = null;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "WebServiceResponse", e.toString(), "G1", "", "", context.getPackageName(), "exception");
            taskResult = null;
        } finally {
            if (taskResult != null)
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "WebServiceResponse", "", "G1", "", "", context.getPackageName(), "exception");
        }
    }

    /**
     * Posts every result to the caller's handler with what set to the LICENSE ordinal; a status
     * other than INPROGRESS then ends the session.
     */
    private void sendResult(TaskResult taskResult) {
        if (this.handler != null) {
            Message.obtain(this.handler, Constants.ServerSyncAction.LICENSE.ordinal(), taskResult)
                    .sendToTarget();
        }

        // Progress updates keep the receiver registered because more messages follow.
        if (taskResult.status == Constants.ServerSyncStatus.INPROGRESS)
            return;

        try {
            if (webServiceBroadcastReceiver != null) {
                // YET_TO_START keeps the receiver; any other final status unregisters it and nulls
                // the singleton so the next getInstance builds a new object.
                if (taskResult.status != Constants.ServerSyncStatus.YET_TO_START) {
                    context.unregisterReceiver(webServiceBroadcastReceiver);
                    instance = null;
                }
            }

        } catch (Exception e) {
            // A second final result would unregister twice; Android then throws
            // IllegalArgumentException, which is only printed, and instance is not reset in that
            // case.
            e.printStackTrace();
        }

    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this License; what == 1 carries a DownloadResult and any other what is logged as a
     * G1 parse failure.
     */
    private Handler licenseDetailsResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1) {
                    DownloadResult licenseDetails = (DownloadResult) msg.obj;
                    // Marks the sync COMPLETED before parsing, so a later start() is no longer
                    // blocked by INPROGRESS.
                    status = Constants.ServerSyncStatus.COMPLETED;
                    parseLicenseData(licenseDetails);
                } else {
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "licenseDetailsResponseHandler", "Parsing Failed", "G1", "", "", context.getPackageName(), "exception");
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "licenseDetailsResponseHandler", e.toString(), "G1", "", "", context.getPackageName(), "exception");
            }
        }
    };

    /**
     * Stores the server's license window and class/subject list locally, then decides the
     * user-facing license result from the stored dates and the device clock.
     */
    private void parseLicenseData(DownloadResult licenseDetails) {

        // FAILED placeholder, cleared after the final result is sent or after an exception is
        // logged; if it is still set when finally runs, as on the offline return, a G1 report is
        // sent.
        TaskResult taskResult = new TaskResult(Constants.ServerSyncStatus.FAILED, Constants.ServerSyncStatusCodes.E001, "License expired");
        String classIDs;
        String startTime;
        String subjectIDs;
        try {
            if (Connectivity.isConnected(context)) {
                Document xmlData = ResponseHandler.getXMLDocumentObj(licenseDetails.getXmlData());
                sqliteHelper dbHandler = null;
                ArrayList<String> classSectionIDsAvailOffline = null;
                dbHandler = new sqliteHelper(context);
                SQLiteDatabase sqLiteDatabase = dbHandler.getDBBackgroundProcess("K12MyClass", context);
                if (sqLiteDatabase != null) {
                    // Collects the ClassSectionIDs already stored for this user, used to choose
                    // between update and insert for each server class.
                    classSectionIDsAvailOffline = new ArrayList<String>();

                    JSONArray licenseJsonArray = dbHandler.ExecQuery("select * from License where UserID ='" + escapeSql(userId) + "' ");

                    for (int i = 0; i < licenseJsonArray.length(); i++) {

                        classIDs = licenseJsonArray.getJSONObject(i).getString("ClassSectionID");
                        classSectionIDsAvailOffline.add(classIDs);
                    }
                }

                // Only the first License element is read; its start, end and grace values go into
                // every class row written below.
                NodeList licenseList = xmlData.getElementsByTagName("License");

                if (licenseList != null && licenseList.getLength() > 0) {
                    Element licenseNode = (Element) licenseList.item(0);
                    startTime = licenseNode.getAttribute("startTimeOfLicense");
                    String endTime = licenseNode.getAttribute("endTimeOfLicense");
                    String graceTime = licenseNode.getAttribute("graceTimeOfLicense");

                    NodeList classNodesList = xmlData.getElementsByTagName("class");

                    String dateTime = "";
                    String classSectionIDsAvailInServer = "";
                    String classSubjectsAvailInServer = "";

                    if (classNodesList != null && classNodesList.getLength() > 0 && licenseList != null && licenseList.getLength() > 0) {

                        for (int i = 0; i < classNodesList.getLength(); i++) {
                            Element classNode = (Element) classNodesList.item(i);
                            classIDs = classNode.getAttribute("classid");
                            subjectIDs = classNode.getAttribute("subjects");
                            // Builds an unquoted comma list for the SQL IN clause below; classes 5
                            // and 7 give 5,7.
                            if (i == 0) {
                                classSectionIDsAvailInServer = classIDs;
                            } else {
                                classSectionIDsAvailInServer = classSectionIDsAvailInServer + "," + classIDs;
                            }
                            // The IST DateTime becomes LastSyncTime; it is read on each pass but
                            // always from the first IST element.
                            NodeList istNodesList = xmlData.getElementsByTagName("IST");

                            if (istNodesList != null && istNodesList.getLength() > 0) {
                                Element istnode = (Element) istNodesList.item(0);
                                dateTime = istnode.getAttribute("DateTime");
                            }


                            if (sqLiteDatabase != null) {
                                // With no stored rows each class is inserted without LastSyncTime
                                // or DownloadStatus; otherwise known classes are updated and new
                                // ones inserted with DownloadStatus 1.
                                if (classSectionIDsAvailOffline.size() > 0) {
                                    String query = "";
                                    if (classSectionIDsAvailOffline.contains(classIDs)) {
                                        // A known class whose server subject list is now empty,
                                        // while some License row for that class still has
                                        // subjects, joins classSubjectsAvailInServer, which marks
                                        // its preloaded data for deletion below.
                                        if (subjectIDs != null && (subjectIDs.isEmpty() && dbHandler.ExecQuery("Select * from License where ClassSectionID='" + escapeSql(classIDs) + "' and LicencedSubjects != ''").length() > 0)) {
                                            if (classSubjectsAvailInServer.isEmpty()) {
                                                classSubjectsAvailInServer = classIDs;
                                            } else {
                                                classSubjectsAvailInServer = classSubjectsAvailInServer + "," + classIDs;
                                            }
                                        }

                                        // Overwrites window, subjects and LastSyncTime for this
                                        // user's row; the next start() sends that LastSyncTime to
                                        // the server.
                                        query = "update License set " +
                                                "StartTime='" + escapeSql(startTime) +
                                                "',Endtime='" + escapeSql(endTime) +
                                                "',GraceTime='" + escapeSql(graceTime) +
                                                "', LicencedSubjects ='" + escapeSql(subjectIDs) +
                                                "', LastSyncTime = '" + escapeSql(dateTime) + "'" +
                                                " where  " +
                                                "UserId='" + escapeSql(userId) + "' and ClassSectionID='" + escapeSql(classIDs) + "'";
                                    } else {
                                        String values = "'" + escapeSql(userId) + "','" + escapeSql(classIDs) + "','" + escapeSql(startTime) + "','" + escapeSql(endTime) + "','" + escapeSql(graceTime) + "','" + escapeSql(subjectIDs) + "','" + escapeSql(dateTime) + "',1";
                                        query = "insert into License  (UserID ,ClassSectionID,StartTime ,Endtime ,GraceTime,LicencedSubjects,LastSyncTime,DownloadStatus) values(" + values + ") ";

                                    }
                                    dbHandler.ExecQuery(query);
                                } else {
                                    String values = "'" + escapeSql(userId) + "','" + escapeSql(classIDs) + "','" + escapeSql(startTime) + "','" + escapeSql(endTime) + "','" + escapeSql(graceTime) + "','" + escapeSql(subjectIDs) + "'";
                                    String query = "insert into License  (UserID ,ClassSectionID,StartTime ,Endtime ,GraceTime,LicencedSubjects) values(" + values + ") ";
                                    dbHandler.ExecQuery(query);
                                }

                            }

                            // LicencedSubjects is a ~~~-separated list of comma-separated entries;
                            // the third field of each entry is taken as the SubjectID, and an
                            // entry with fewer than three fields throws into the G1 catch.
                            String[] availableLicencedSubjects = subjectIDs.split("~~~");

                            if (availableLicencedSubjects.length > 0) {
                                int licenceListLength = availableLicencedSubjects.length;
                                for (int j = 0; j < licenceListLength; j++) {

                                    // Entries of one character or less are skipped, including the
                                    // single empty string that splitting an empty list gives.
                                    if (availableLicencedSubjects[j] == null || availableLicencedSubjects[j].length() <= 1 || availableLicencedSubjects.length <= 0)
                                        continue;

                                    String subjectName = availableLicencedSubjects[j].split(",")[2];
                                    // A tracking row is added only when no row for that SubjectID
                                    // exists for any user or class; Downloaded starts at '0'.
                                    JSONArray licenseTrackingJsonArray = dbHandler.ExecQuery("select * from LicenseTracking where SubjectID ='" + escapeSql(subjectName) + "'");
                                    if (licenseTrackingJsonArray.length() == 0) {
                                        String values = "'" + escapeSql(classIDs) + "','" + escapeSql(subjectName) + "','" + escapeSql(userId) + "','0'";
                                        String query = "insert into LicenseTracking  (ClassId,SubjectID,UserID,Downloaded) values(" + values + ") ";
                                        dbHandler.ExecQuery(query);
                                    }
                                }

                            }
                        }

                    }

                    // Picks ClassSection rows for License classes the server no longer lists or
                    // whose subjects were emptied; with no class elements, NOT IN () in SQLite
                    // matches every License row.
                    JSONArray classSectionsToBeDeleted = dbHandler.ExecQuery("select * from ClassSection where ClassId in ( select ClassSectionID from License where ClassSectionID not in (" + classSectionIDsAvailInServer + ") or ClassSectionID in (" + classSubjectsAvailInServer + "))");
                    if (classSectionsToBeDeleted.length() > 0) {
                        excel.k12teacherapp.Constants.deletePrelodedForSyllabusChange(classSectionsToBeDeleted, context);
                    }
                }

                /*Verify User Activity time and Server date*/
                JSONArray lastUserActivityTime = dbHandler.ExecQuery("select LastActivityTime from UserActivity where UserId = '" + escapeSql(userId) + "'");
                // Set to COMPLETED before the checks, so clock and license problems are reported
                // as COMPLETED with a specific code rather than FAILED.
                taskResult.status = Constants.ServerSyncStatus.COMPLETED;

                if (lastUserActivityTime != null && lastUserActivityTime.length() > 0) {
                    long LastActivityTime = lastUserActivityTime.getJSONObject(0).getLong("LastActivityTime");
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // With last activity at hour 100 and a 24-hour limit the threshold is hour 76;
                    // a device clock earlier than that is treated as turned back.
                    long differenceTime = LastActivityTime - excel.k12teacherapp.Constants.hoursToMillis(excel.k12teacherapp.Constants.MAXIMUM_TIME_DIFFERENCE_IN_HOURS);

                    if (currentTime < differenceTime) {
                        taskResult.statusMessage = "You have changed the device time, please set the actual time";
                        taskResult.statusCode = Constants.ServerSyncStatusCodes.U001;
                    } else {

                        // Reads the window of the user's first License row; the rows written in
                        // this sync all hold the same window.
                        JSONArray licenseDetailsArray = dbHandler.ExecQuery("select StartTime ,Endtime ,GraceTime from License where UserId = '" + escapeSql(userId) + "'");

                        ////calculates license details
                        if (licenseDetailsArray != null && licenseDetailsArray.length() > 0) {

                            String startTimeOfLicense = licenseDetailsArray.getJSONObject(0).getString("StartTime");
                            String endTimeOfLicense = licenseDetailsArray.getJSONObject(0).getString("Endtime");
                            String graceTimeOfLicense = licenseDetailsArray.getJSONObject(0).getString("GraceTime");

                            long startTime_milli;
                            long endTime_milli;
                            long graceEndTime_milli;

                            Date licenseStartTime = null;
                            Date licenseEndTime = null;
                            Date licenseGraceEndTime = null;

                            // Date(String) reads the stored text in the device time zone; start is
                            // moved to 00:00:00 and end to 23:59:59, so both days count in full.
                            licenseStartTime = new Date(startTimeOfLicense);
                            licenseStartTime.setHours(0);
                            licenseStartTime.setMinutes(0);
                            licenseStartTime.setSeconds(0);
                            startTime_milli = licenseStartTime.getTime();

                            licenseEndTime = new Date(endTimeOfLicense);
                            licenseEndTime.setHours(23);
                            licenseEndTime.setMinutes(59);
                            licenseEndTime.setSeconds(59);
                            endTime_milli = licenseEndTime.getTime();

                            // Grace ends that many days after the end moment, so day D at 23:59:59
                            // with grace 7 gives day D+7 at 23:59:59; a non-numeric GraceTime
                            // throws NumberFormatException into the G1 catch.
                            licenseGraceEndTime = DateUtils.addDays(licenseEndTime, Integer.parseInt(graceTimeOfLicense));
                            graceEndTime_milli = licenseGraceEndTime.getTime();

                            // If validateServerDate rejects the current time, the license dates
                            // are not judged and E003 is reported.
                            boolean validateServer = (excel.k12teacherapp.Constants.validateServerDate(new Date(currentTime)));
                            if (validateServer) {
                                taskResult.status = Constants.ServerSyncStatus.COMPLETED;
                                // Checked in order against the device clock: before start gives
                                // S003, before end S001, before grace end S002, otherwise S004.
                                if (currentTime < startTime_milli) {
                                    taskResult.statusMessage = "School has not started";
                                    taskResult.statusCode = Constants.ServerSyncStatusCodes.S003;
                                } else if (currentTime < endTime_milli)
                                    taskResult = new TaskResult(Constants.ServerSyncStatus.COMPLETED, Constants.ServerSyncStatusCodes.S001, "Success");

                                else if (currentTime < graceEndTime_milli)
                                    taskResult = new TaskResult(Constants.ServerSyncStatus.COMPLETED, Constants.ServerSyncStatusCodes.S002, "School subscription is in Grace period");

                                else {
                                    taskResult.statusMessage = "License expired! Please contact Administrator";
                                    taskResult.statusCode = Constants.ServerSyncStatusCodes.S004;
                                }
                            } else {
                                taskResult.statusMessage = "Invalid server time, Will check license end time later";
                                taskResult.statusCode = Constants.ServerSyncStatusCodes.E003;
                            }

                        }
                    }

                } else {
                    // Without a UserActivity row the clock cannot be checked, so only E005 is
                    // reported and the license dates are not read.
                    taskResult.statusMessage = "Last User activity time not found";
                    taskResult.statusCode = Constants.ServerSyncStatusCodes.E005;
                }
                // The final result carries 100 percent and, as it is not INPROGRESS, makes
                // sendResult unregister the receiver.
                taskResult.completionPercentage = 100;
                Log.d("licenseProgress", taskResult.completionPercentage + "");
                sendResult(taskResult);

                taskResult = null;
            } else {
                // Offline during parsing: N1 is sent and, since taskResult was not cleared,
                // finally adds a G1 report.
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
                return;
            }
        } catch (SQLException sql) {
            sql.printStackTrace();
            // android.database.SQLException is reported as A2; other exceptions, including parse
            // and index errors, as G1.
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "SQLparsing", sql.toString(), "A2", "", "", context.getPackageName(), "exception");
            taskResult = null;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parseLicenseData", e.toString(), "G1", "", "", context.getPackageName(), "exception");
            taskResult = null;
        } finally {
            if (taskResult != null)
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parseLicenseData", "Parsing Failed", "G1", "", "", context.getPackageName(), "exception");
        }
    }

    /**
     * errorDetails joins code, the tag License, method, activity and message with colons, so N1
     * with empty fields gives N1:License:::.
     */
    private void sendErrorLogInformation(String methodName, String activity, String exceptionMsg, String errorCode, String classID, String subjectID, String PackageName, String serviceName) {
        try {
            String errorDetails = errorCode + ":" + "License" + ":" + methodName + ":" + activity + ":" + exceptionMsg;
            String moduleName = this.getClass().getName();
            String errorMessage = null;
            TaskResult taskResult = new TaskResult();
            // network maps to NONETWORK, exception to FAILED, and any other service name, such as
            // serverNullResponse, to NONETWORK with the server error text.
            if (serviceName.equals("network")) {
                errorMessage = Constants.constructErrorMessage(Constants.networkMessage, errorCode);
                taskResult.status = Constants.ServerSyncStatus.NONETWORK;
            } else if (serviceName.equals("exception")) {
                errorMessage = Constants.constructErrorMessage(Constants.exceptionMessage, errorCode);
                taskResult.status = Constants.ServerSyncStatus.FAILED;
            } else {
                errorMessage = Constants.constructErrorMessage(Constants.serverErrorMessage, errorCode);
                taskResult.status = Constants.ServerSyncStatus.NONETWORK;
            }
            taskResult.errorCode = errorCode;
            // The log record reaches the caller's handler inside the result, next to errorCode.
            taskResult.errorLogJSONObject = new JSONObject()
                    .put("ClassID", classID)
                    .put("SubjectID", subjectID)
                    .put("Module", moduleName)
                    .put("Error_Message", errorMessage)
                    .put("Error_Detail", errorDetails)
                    .put("Error_Code", errorCode)
                    .put("Type_of_error", serviceName);

            // Status is NONETWORK or FAILED here, so every error result is a final one that ends
            // the session.
            sendResult(taskResult);
        } catch (Exception e) {
            // Exceptions while building the report are only printed, so they do not reach the
            // caller.
            e.printStackTrace();
        }
    }

}
