package excel.serversync_prepackage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norratec.WebServiceWrapper;

import excel.JsonParser.LP_JsonDataManager;
import excel.JsonParser.LP_JsonParserInput;
import excel.download.DownloadConstants;
import excel.download.DownloadResult;
import excel.k12teacherapp.Connectivity;
import excel.k12teacherapp.ResponseHandler;
import excel.k12teacherapp.sqliteHelper;
import excel.serversync.Constants;
import excel.serversync.TaskResult;
import excel.serversync_prepackage_dataparser.PrePackageInput;
import excel.serversync_prepackage_dataparser.PrePackageMetadata_Parsing_Manager;
import excel.serversync_prepackage_dataparser.TestParsingInput;
import excel.serversync_prepackage_dataparser.TestParsing_Manager;
import excel.webservice.HandleWSResponse;
import excel.webservice.WebServiceBroadcastInterface;
import excel.webservice.WebServiceBroadcastReceiver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Receives web-service answers through WebServiceBroadcastInterface on the receiver registered in
 * start; a single live object is handed out by getInstance.
 */
public class Prepackage implements WebServiceBroadcastInterface {
    /**
     * Set by getInstance and cleared by sendResult on any result other than INPROGRESS and by
     * forceStop; after that the next getInstance builds a new object with the new arguments.
     */
    private static Prepackage instance;
    /**
     * Created in start before getData and used by sendTestRequest; sendLessonPlanRequest makes its
     * own helper instead.
     */
    private sqliteHelper dataBaseHelper = null;
    /**
     * Broadcast action built in start from the package name; every ResponseHandler is given it, so
     * answers reach the receiver registered for the same action.
     */
    private String webServiceClassName = "";
    /**
     * Final result of the run, created INPROGRESS in start and finished by
     * prepackageResponseHandler or by the no-data branches; progress updates use separate
     * TaskResult objects.
     */
    private TaskResult taskResult = null;
    /**
     * Responses expected for the current subject: set to serviceCallsCount (3) whenever
     * sendPrepackageRequests starts a subject with fresh true.
     */
    private int requestSendCount = 0;
    /**
     * Responses counted for the current subject, including requests skipped by isRequestTobeSent
     * and the change-log answer; reaching requestSendCount moves the run to the next subject.
     */
    private int responseReceivedCount = 0;
    /**
     * These request-type tags travel under REQUEST_ACTION in each callback object and route
     * answers back; insertChangeLogIntoHashmap writes the same literals, so a change here must be
     * matched there.
     */
    private final String PREPACKAGE_TEST_REQUEST = "test_request";
    private final String PREPACKAGE_METADATA_REQUEST = "metadata_request";
    private final String PREPACKAGE_LESSON_PLAN_REQUEST = "lessonplan_request";
    private final String PREPACKAGE_CHANGE_LOG_REQUEST = "changelog_request";
    private final String REQUEST_ACTION = "request_action";
    private Context context;
    /**
     * Run state read by start and by prepackageWebServiceResopnseHandled; CANCELLED or FAILED set
     * anywhere makes the next advance step call stop.
     */
    public Constants.ServerSyncStatus status;
    /**
     * Caller handler that receives every TaskResult; nulled by sendResult once a terminal result
     * is sent.
     */
    private Handler prepackageHandler;
    private WebServiceBroadcastReceiver webServiceBroadcastReceiver;
    /**
     * Position in prepackageDownloadInput's parallel lists of the subject being requested; raised
     * only after all of that subject's responses are counted.
     */
    private int index = 0;
    int totalPercentage;
    /**
     * Class ID sent with the current subject's three requests.
     */
    private String classIdForRequest;
    /**
     * Overall percentage one RESPONSE step stays short of the next finished unit: 100 / (units × 2
     * callback kinds), integer division; e.g. 2 subjects give 100 / 12 = 8, and more than 50 units
     * give 0.
     */
    private int actionPercentageForOneReq = 0;
    /**
     * Amount added to a subject's per-type entry on each progress callback: 100 / (2 × 3) = 16;
     * two callbacks per request and three request types give 96, which the cap in
     * calculateAndSendAllPercentages reports as 100.
     */
    private int actionPercentageForOneSubjectRequest = 0;
    /**
     * Accumulated per-subject progress: plan class ID to request type to percentage, grown by
     * getIndividualSubjectPercentage.
     */
    HashMap<String, HashMap<String, Integer>> subjectProgress = new HashMap<>();
    /**
     * Scratch copies filled by calculateAndSendAllPercentages on each progress update.
     */
    HashMap<String, HashMap<String, Integer>> subjectProgressHashMap = new HashMap<>();
    HashMap<String, Integer> overallSubjectProgress = new HashMap<>();
    /**
     * Total work units for the run, subjects × 3; each unit is counted once in
     * prepackageResponseHandler whether it was downloaded, skipped or failed.
     */
    private int prepackageDownloadCount = 0;
    /**
     * Units finished so far; the run completes when this reaches prepackageDownloadCount.
     */
    private int prepackageDownloadCompleteCount = 0;
    private final int serviceCallsCount = 3;
    /**
     * Which service of the current subject goes next: 0 metadata, 1 test, 2 lesson plan.
     */
    private int calledServicesCount = 0;
    /**
     * True restricts the run to the constructor's classID and skips requests whose Downloaded flag
     * is 1; false sends the change-log request first and only sends subject and type pairs listed
     * in it.
     */
    boolean isAppInitialization = false;
    private String classID;
    /**
     * Change-log entries keyed by request type; each inner map holds plan class IDs as both key
     * and value, so it acts as a set.
     */
    HashMap<String, HashMap<String, String>> changeLogHashMap = new HashMap<>();

    /**
     * Counts one finished work unit per message; messages come from the parser inputs built in
     * parseAndInsert, from isRequestTobeSent for skipped requests, and from
     * prepackgeDownloadHandler on a failed download, where what 0 marks failure.
     */
    private Handler prepackageResponseHandler = new Handler() {
        // Subject and request type of the message being handled, used for progress and error
        // reports.
        String planClassId;
        String requestType;

        public void handleMessage(Message m) {
            try {
                // messages without request details still count as a finished download
                planClassId = null;
                requestType = null;
                try {
                    JSONObject json = new JSONObject();
                    // When m.obj is not a JSONObject with both keys, the empty catch leaves both
                    // values null and the progress update then reports a subject progress of 0.
                    JSONObject dataobj = (JSONObject) m.obj;
                    planClassId = dataobj.getString("PlanClassID");
                    requestType = dataobj.getString("RequestType");
                } catch (Exception e) {
                }
                // Counted before the failure check, so a failed unit still moves the run toward
                // completion.
                prepackageDownloadCompleteCount++;
                calculateAndSendAllPercentages(planClassId, requestType, SyncProgressCallbacks.PARSE);
                // A what of 0 marks the run FAILED; the unit has already been counted above.
                if (m.what == 0) {
                    setStatus(Constants.ServerSyncStatus.FAILED);
                }
            } catch (ClassCastException e) {
                setStatus(Constants.ServerSyncStatus.FAILED);
                e.printStackTrace();
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", e.toString(), "A1", classID, planClassId, context.getPackageName(), "exception");
            } catch (Exception e) {
                setStatus(Constants.ServerSyncStatus.FAILED);
                e.printStackTrace();
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", e.toString(), "G1", classID, planClassId, context.getPackageName(), "exception");
            } finally {
                logText("count log prepackageDownloadCompleteCount:" + prepackageDownloadCompleteCount + " prepackageDownloadCount:" + prepackageDownloadCount);
                // Runs for every message, even after an exception; e.g. with 2 subjects there are
                // 6 units and the sixth message sends the final result.
                if (prepackageDownloadCompleteCount >= prepackageDownloadCount) {
                    logText("Prepackage sync ended");
                    // Reads taskResult's own status, which setStatus does not change.
                    if (taskResult.status == Constants.ServerSyncStatus.INPROGRESS) {
                        taskResult.status = Constants.ServerSyncStatus.COMPLETED;
                    }
                    // With every unit counted the PARSE formula gives completeCount × 100 / total
                    // = 100.
                    taskResult.completionPercentage = getCompletionPercentage(SyncProgressCallbacks.PARSE);
                    sendResult(taskResult);
                }
            }
        }
    };

    /**
     * Only reachable through getInstance; the run starts with start.
     */
    private Prepackage(Context appContext, Handler handler, boolean isAppInitialization, String classID) {
        context = appContext;
        status = Constants.ServerSyncStatus.YET_TO_START;
        prepackageHandler = handler;
        this.isAppInitialization = isAppInitialization;
        this.classID = classID;
    }

    /**
     * Returns the same value as getStatus.
     */
    public Constants.ServerSyncStatus getInsertedStatus() {
        return status;
    }

    public void setStatus(Constants.ServerSyncStatus value) {
        status = value;
    }

    public Constants.ServerSyncStatus getStatus() {
        return status;
    }

    /**
     * Arguments take effect only when no instance exists; while one is alive, later calls get it
     * unchanged and their context, handler, mode and class ID are ignored.
     */
    public static Prepackage getInstance(Context appContext, Handler handler, boolean isAppInitialization, String classID) {
        if (instance == null)
            instance = new Prepackage(appContext, handler, isAppInitialization, classID);

        return instance;
    }

    /**
     * Returns null when no run was created or the last one has ended.
     */
    public static Prepackage getInstanceIfExists() {
        return instance;
    }

    /**
     * Builds the per-subject request list for the active user from LicenseTracking joined with
     * subject on class and plan class, ordered by orderId. No active user sets FAILED and returns
     * null, which start reports as a G1 error. Other exceptions set CANCELLED but still return the
     * object, whose lists may then be null or partly filled.
     */
    public PrepackageDownloadInput getData() {

        String userId = "";
        PrepackageDownloadInput prePackage = new PrepackageDownloadInput();
        try {
            sqliteHelper database_helper = new sqliteHelper(context);
            // The user lookup runs only when getDBBackgroundProcess returns a database; otherwise
            // userId stays empty and the subject query still runs with an empty user ID.
            if (database_helper.getDBBackgroundProcess("K12MyClass", context) != null) {
                JSONArray json = null;
                json = database_helper.ExecQuery("select UserID from UserDetails where isUserActive = '1'");
                if (json != null && json.length() > 0) {
                    // The loop keeps the last row, so with several active users the last one
                    // returned wins.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject obj = json.getJSONObject(i);
                        userId = obj.getString("UserID");
                    }
                } else {
                    userId = "";
                }
                if (userId.isEmpty()) {
                    setStatus(Constants.ServerSyncStatus.FAILED);
                    return null;
                }
            }

            String getPrepackageQry = "";
            if (isAppInitialization) {
                // App initialization takes only the constructor's classID; the regular query takes
                // every class that has at least one row with Downloaded = 1.
                getPrepackageQry = "SELECT distinct LT.ClassId, LT.SubjectID,LT.LastSyncTime,LT.Downloaded,S.orderId,S.subjectname FROM LicenseTracking LT inner join subject S ON LT.ClassId= S.ClassId AND S.PlanclasID=LT.SubjectID WHERE LT.UserID = '" + userId + "' AND LT.isUserTaged = 1 AND LT.ClassId = '" + classID + "' order by S.orderId";

            } else
                getPrepackageQry = "SELECT distinct LT.ClassId, LT.SubjectID,LT.LastSyncTime,LT.Downloaded,S.orderId,S.subjectname FROM LicenseTracking LT inner join subject S ON LT.ClassId= S.ClassId AND S.PlanclasID=LT.SubjectID WHERE LT.UserID = '" + userId + "' AND LT.isUserTaged = 1 and LT.ClassId IN (select DISTINCT classid from LicenseTracking where Downloaded = 1) order by S.orderId";
            JSONArray json = null;
            json = database_helper.ExecQuery(getPrepackageQry);
            prePackage.classId = new ArrayList<String>();
            prePackage.planClassId = new ArrayList<String>();
            prePackage.lastSyncTime = new ArrayList<String>();
            prePackage.downloadStatus = new ArrayList<Integer>();

            // No matching rows leaves the lists empty, which makes start finish at once with "No
            // subjects tagged".
            if (json.length() > 0) {
                try {
                    prePackage.userID = userId;
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject obj = json.getJSONObject(i);
                        // The four lists are parallel: position i of each describes the same
                        // subject, and sendPrepackageRequests reads them at index.
                        prePackage.classId.add(i, obj.getString("ClassId"));
                        prePackage.planClassId.add(i, obj.getString("SubjectID"));
                        // A missing LastSyncTime becomes an empty string, which makes the metadata
                        // request ask for full data instead of updates.
                        String lastSyncTime = obj.has("LastSyncTime") ? obj.getString("LastSyncTime") : "";
                        prePackage.lastSyncTime.add(i,lastSyncTime);
                        // A missing Downloaded value counts as 0, i.e. not yet downloaded.
                        prePackage.downloadStatus.add(i, obj.optInt("Downloaded", 0));
                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "getData", e.toString(), "S3", classID, "", context.getPackageName(), "exception");
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "getData", e.toString(), "A2", classID, "", context.getPackageName(), "exception");
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "getData", e.toString(), "A1", classID, "", context.getPackageName(), "exception");
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "getData", e.toString(), "G1", classID, "", context.getPackageName(), "exception");
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            setStatus(Constants.ServerSyncStatus.CANCELLED);
        }
        return prePackage;
    }

    /**
     * Starts a run only when the device is online and no run is INPROGRESS; an INPROGRESS run
     * makes it return without a report, while no connection sends an N1 network report, which
     * through sendResult also clears the singleton.
     */
    public void start() {
        if (Connectivity.isConnected(context)) {
            logText("Prepackage sync started");
            if (status == Constants.ServerSyncStatus.INPROGRESS) {
                return;
            } else {


                // Fresh final result for this run; progress updates are sent with separate
                // objects.
                taskResult = new TaskResult(Constants.ServerSyncStatus.INPROGRESS);
                totalPercentage = 0;
                if (!Connectivity.isConnected(context)) {
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                }
                setStatus(Constants.ServerSyncStatus.INPROGRESS);
                PackageInfo pn;
                try {
                    pn = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                    pn = null;
                }
                // Must exist before sendTestRequest reads its download table.
                dataBaseHelper = new sqliteHelper(context);
                try {
                    prepackageDownloadInput = getData();
                    if (prepackageDownloadInput == null) {
                        sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "start", "", "G1", "", "", context.getPackageName(), "exception");
                    } else {
                        // The receiver listens on the same action that every ResponseHandler of
                        // this run broadcasts on.
                        webServiceClassName = pn.packageName + "PrepackageDetailsWebServiceBroadCast";
                        webServiceBroadcastReceiver = new WebServiceBroadcastReceiver(this);
                        // From Android O the flag overload registers the receiver as not exported,
                        // so broadcasts from other apps do not reach it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(webServiceClassName), Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(webServiceClassName));
                        }
                        // Counters restart for the new run; a subject is requested again from
                        // position 0.
                        index = 0;
                        prepackageDownloadCompleteCount = 0;
                        // Three units per subject, one per service; e.g. 4 subjects give 12 units.
                        prepackageDownloadCount = prepackageDownloadInput.planClassId.size() * 3;
                        logText("Prepackage subject size : " + prepackageDownloadCount);
                        if (prepackageDownloadCount == 0) {
                            taskResult.status = Constants.ServerSyncStatus.COMPLETED;
                            taskResult.statusCode = Constants.ServerSyncStatusCodes.S001;
                            taskResult.statusMessage = "No subjects tagged";
                            taskResult.completionPercentage = 100;
                            sendResult(taskResult);
                        } else {
                            // Integer divisions; e.g. 2 subjects give 100 / (6 × 2) = 8 and 100 /
                            // (2 × 3) = 16. A count of 0 never reaches here because of the branch
                            // above.
                            actionPercentageForOneReq = 100 / (prepackageDownloadCount * SyncProgressCallbacks.values().length);
                            actionPercentageForOneSubjectRequest = 100 / (SyncProgressCallbacks.values().length * serviceCallsCount);
                            calledServicesCount = 0;
                            // A regular sync first asks the server what changed and
                            // parseChangeLogRequest starts the subject requests; app
                            // initialization starts them directly.
                            if (!isAppInitialization) {
                                sendChangeLogRequest(prepackageDownloadInput);
                            } else {

                                sendPrepackageRequests(true);
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "start", e.toString(), "S3", classID, "", context.getPackageName(), "exception");
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "start", e.toString(), "A2", classID, "", context.getPackageName(), "exception");
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "start", e.toString(), "A1", classID, "", context.getPackageName(), "exception");
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "start", e.toString(), "G1", classID, "", context.getPackageName(), "exception");
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                }
            }
        } else {
            sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
        }
    }

    /**
     * Result of getData for the current run; read by index in sendPrepackageRequests and for
     * userID in the request builders and parsers.
     */
    private PrepackageDownloadInput prepackageDownloadInput;

    /**
     * Parallel lists indexed by subject position, plus the user ID sent with every request.
     */
    private class PrepackageDownloadInput {
        public ArrayList<String> classId;
        public ArrayList<String> planClassId;
        public String userID;
        public String schoolcode;
        public String className;
        public ArrayList<String> lastSyncTime;
        public ArrayList<Integer> downloadStatus;
    }

    /**
     * Sends the next single request of the sequence. fresh starts a subject: both per-subject
     * counters restart and serviceCallsCount responses are expected. calledServicesCount picks the
     * service and is raised by prepackageWebServiceResopnseHandled after each counted response,
     * then reset with index++ once the subject is done. When index passes the last subject nothing
     * is sent; the run ends through prepackageResponseHandler once all units are counted.
     * Exceptions are only printed.
     */
    private void sendPrepackageRequests(boolean fresh) {
        try {
            if (Connectivity.isConnected(context)) {
                if (fresh) {
                    requestSendCount = 0;
                    responseReceivedCount = 0;
                    logText("Prepackage recursion with index: " + index);
                    requestSendCount = serviceCallsCount;
                }
                if (index < prepackageDownloadInput.planClassId.size()) {
                    if (isAppInitialization) {
                        // App initialization sends the constructor's classID for every subject; a
                        // regular sync sends each row's own ClassId.
                        classIdForRequest = classID;
                        Log.d("isAppInitialization", isAppInitialization + "=====" + classIdForRequest);
                    } else
                        classIdForRequest = prepackageDownloadInput.classId.get(index);
                    // Only one request per subject is in flight at a time; the next case runs
                    // after the previous response has been counted.
                    switch (calledServicesCount) {
                        case 0:
                            logText("calling sendPrePackageMetadataRequest");
                            sendPrePackageMetadataRequest(prepackageDownloadInput, classIdForRequest, prepackageDownloadInput.planClassId.get(index), prepackageDownloadInput.lastSyncTime.get(index), prepackageDownloadInput.downloadStatus.get(index));
                            break;
                        case 1:
                            logText("calling sendTestRequest");
                            sendTestRequest(classIdForRequest, prepackageDownloadInput.planClassId.get(index));
                            break;
                        case 2:
                            logText("calling sendLessonPlanRequest");
                            sendLessonPlanRequest(classIdForRequest, prepackageDownloadInput.planClassId.get(index));
                            break;
                    }
                }
            } else {
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the subject's metadata request unless isRequestTobeSent skips it. An empty
     * lastSyncTime from LicenseTracking asks for full metadata with isZipRequired 0; otherwise the
     * update form sends it as dateTime with isZipRequired 1. The classID parameter hides the field
     * of the same name, so error reports here carry the request's class.
     */
    private void sendPrePackageMetadataRequest(PrepackageDownloadInput prePackage, String classID, String planClassID, String lastSyncTime, int downloadedStatus) {
        try {
            if (Connectivity.isConnected(context)) {
                if (!isRequestTobeSent(downloadedStatus, planClassID, PREPACKAGE_METADATA_REQUEST))
                    return;

                // A null sync time is treated like an empty one, selecting the full request.
                lastSyncTime = lastSyncTime == null ? "" : lastSyncTime;

                // Supplies the SOAP action, endpoint URL and input text used to build the
                // envelope.
                JSONObject details = Constants.getServiceAndUserDetailsDecrypt(context);
                String soapAction = details.getString("soapAction");
                String requestURL = details.getString("url");

                String soapXmlString = DownloadConstants.constructSoapEnvelop(soapAction, requestURL, details.getString("XmlInputText"), lastSyncTime.isEmpty() ?
                        "<![CDATA[<XmlData><PrePackagedMetadatas><PrePackagedMetadata userId='" + prePackage.userID + "' classId='" + classID + "' planClassId='" + planClassID + "' schoolCode='" + "" + "'/></PrePackagedMetadatas><isZipRequired>0</isZipRequired></XmlData>]]>" :
                        "<![CDATA[<XmlData><PrePackagedMetadataUpdates><PrePackagedMetadataUpdate userId='" + prePackage.userID + "' classId='" + classID + "' planClassId='" + planClassID + "' schoolCode='" + "" + "' dateTime='" + lastSyncTime + "'/></PrePackagedMetadataUpdates><isZipRequired>1</isZipRequired></XmlData>]]>");
                TreeMap<String, String> headers = new TreeMap<String, String>();
                headers.put("Accept", "*/*");
                WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;
                // Travels with the request and returns in the broadcast, where PlanClassId,
                // ClassId and request_action route the answer to the right parser and progress
                // entry.
                JSONObject callBackObject = new JSONObject();
                callBackObject.put("PlanClassId", planClassID);
                callBackObject.put("ClassId", classID);
                callBackObject.put(REQUEST_ACTION, PREPACKAGE_METADATA_REQUEST);


                // Broadcasts the answer on webServiceClassName, the action the receiver from start
                // listens for.
                ResponseHandler handler = new ResponseHandler(context, webServiceClassName, true, callBackObject.toString());
                WebServiceWrapper wrapper = new WebServiceWrapper(handler, context, true);
                WebServiceWrapper.WebServiceRequest webServiceWrapper = wrapper.new WebServiceRequest(requestURL, requestMethod, WebServiceWrapper.RequestProtocol.SOAP, null, null, headers, soapXmlString);

                // The request XML is kept as callback data next to the request.
                TreeMap<String, Object> callBackData = new TreeMap<>();
                callBackData.put("request", soapXmlString);
                webServiceWrapper.setCallBackData(callBackData);
                wrapper.fetchData(webServiceWrapper, true, null);
            } else {
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "A1", classID, planClassID, context.getPackageName(), "exception");
        } catch (NullPointerException e) {
            e.getStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "S2", classID, planClassID, context.getPackageName(), "exception");
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "G1", classID, planClassID, context.getPackageName(), "exception");
        }
    }

    /**
     * Sends the subject's test request unless isRequestTobeSent skips it. LastSyncTime and
     * Downloaded come from the first PrepackgedTestDownload row for the class and plan class; an
     * empty time asks for full test metadata, otherwise the update form with dateTime and
     * isZipRequired 1.
     */
    private void sendTestRequest(String classId, String planClassId) {
        try {
            if (Connectivity.isConnected(context)) {


                String qry = "select * from PrepackgedTestDownload where ClassId = " + classId + " and PlanClassId = " + planClassId;
                JSONArray prepackagedTestDownload = dataBaseHelper.ExecQuery(qry);

                String lastSyncTime = "";
                int downloaded = 0;
                // Only the first matching row is used; no row leaves lastSyncTime empty and
                // downloaded at 0.
                if (prepackagedTestDownload.length() > 0) {
                    try {
                        JSONObject obj = prepackagedTestDownload.getJSONObject(0);
                        lastSyncTime = obj.optString("LastSyncTime", "");
                        downloaded = obj.optInt("Downloaded", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A read failure sets CANCELLED; the next advance step then sees it and
                        // calls stop.
                        setStatus(Constants.ServerSyncStatus.CANCELLED);
                    }
                }

                if (!isRequestTobeSent(downloaded, planClassId, PREPACKAGE_TEST_REQUEST))
                    return;

                JSONObject details = Constants.getServiceAndUserDetailsDecrypt(context);
                String soapAction = details.getString("soapAction");
                String requestURL = details.getString("url");
                String xmlInput = details.getString("XmlInputText");

                String soapXmlString = DownloadConstants.constructSoapEnvelop(soapAction, requestURL, xmlInput, lastSyncTime.isEmpty() ?
                        "<![CDATA[<XmlData><PrePackagedTestMetadatas><PrePackagedTestMetadata userId='" + prepackageDownloadInput.userID + "' classId='" + classId + "' planClassId='" + planClassId + "' /></PrePackagedTestMetadatas> <isZipRequired>0</isZipRequired></XmlData>]]>" :
                        "<![CDATA[<XmlData><PrePackagedTestMetadatasUpdates><PrePackagedTestMetadatasUpdate userId='" + prepackageDownloadInput.userID + "' classId='" + classId + "' planClassId='" + planClassId + "' dateTime='" + lastSyncTime + "'/></PrePackagedTestMetadatasUpdates><isZipRequired>1</isZipRequired></XmlData>]]>");

                TreeMap<String, String> headers = new TreeMap<String, String>();
                headers.put("Accept", "*/*");
                WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;

                JSONObject callBackObject = new JSONObject();
                callBackObject.put("PlanClassId", planClassId);
                callBackObject.put("ClassId", classId);
                callBackObject.put(REQUEST_ACTION, PREPACKAGE_TEST_REQUEST);


                ResponseHandler handler = new ResponseHandler(context, webServiceClassName, true, callBackObject.toString());
                WebServiceWrapper wrapper = new WebServiceWrapper(handler, context, true);
                WebServiceWrapper.WebServiceRequest webServiceWrapper = wrapper.new WebServiceRequest(requestURL, requestMethod, WebServiceWrapper.RequestProtocol.SOAP, null, null, headers, soapXmlString);

                TreeMap<String, Object> callBackData = new TreeMap<>();
                callBackData.put("request", soapXmlString);
                webServiceWrapper.setCallBackData(callBackData);
                wrapper.fetchData(webServiceWrapper, true, null);
            } else {
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "A1", classId, planClassId, context.getPackageName(), "exception");
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "G1", classId, planClassId, context.getPackageName(), "exception");
        }
    }

    /**
     * Sends the subject's lesson plan request unless isRequestTobeSent skips it. Uses its own
     * sqliteHelper, hiding the field. Both forms use the same element names and differ only in the
     * SOAP action, the dateTime attribute and isZipRequired.
     */
    private void sendLessonPlanRequest(String classId, String planClassId) {
        try {
            if (Connectivity.isConnected(context)) {
                String qry = "select * from PrepackgedLessonPlanDownload where ClassId='" + classId + "' and PlanClassId='" + planClassId + "'";
                sqliteHelper dataBaseHelper = new sqliteHelper(context);
                JSONArray prepackagedLessonPlanDownload = dataBaseHelper.ExecQuery(qry);
                String lastSyncTime = "";
                int downloaded = 0;
                // Only the first PrepackgedLessonPlanDownload row is used; none leaves the time
                // empty and downloaded at 0.
                if (prepackagedLessonPlanDownload.length() > 0) {
                    try {
                        JSONObject obj = prepackagedLessonPlanDownload.getJSONObject(0);
                        lastSyncTime = obj.optString("LastSyncTime", "");
                        downloaded = obj.optInt("Downloaded", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setStatus(Constants.ServerSyncStatus.CANCELLED);
                    }
                }

                if (!isRequestTobeSent(downloaded, planClassId, PREPACKAGE_LESSON_PLAN_REQUEST))
                    return;

                JSONObject details = Constants.getServiceAndUserDetailsDecrypt(context);
                String soapAction = "getPrePackagedLessonPlanMetadatas";
                String requestURL = details.getString("url");
                String xmlInput = details.getString("XmlInputText");

                String xmlData;

                if (lastSyncTime.isEmpty()) {

                    xmlData = "<![CDATA[<XmlData><PrePackagedLessonPlanMetadatas><PrePackagedLessonPlanMetadata userId='"
                            + prepackageDownloadInput.userID + "' classId='" + classId + "' planClassId='" + planClassId + "' schoolCode='" + "" + "' /></PrePackagedLessonPlanMetadatas><isZipRequired>0</isZipRequired></XmlData>]]>";
                } else {
                    // A stored sync time switches to the update action.
                    soapAction = "getPrePackagedLessonPlanMetadatasUpdate";
                    try {
                        // Rereads the time strictly; if this throws, the value read by optString
                        // above is kept.
                        lastSyncTime = prepackagedLessonPlanDownload.getJSONObject(0).getString("LastSyncTime");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    xmlData = "<![CDATA[<XmlData><PrePackagedLessonPlanMetadatas><PrePackagedLessonPlanMetadata userId='"
                            + prepackageDownloadInput.userID + "' classId='" + classId + "' planClassId='" + planClassId + "' schoolCode='" + "" + "' dateTime='" + lastSyncTime + "'/></PrePackagedLessonPlanMetadatas><isZipRequired>1</isZipRequired></XmlData>]]>";
                }

                JSONObject callBackObject = new JSONObject();
                callBackObject.put("PlanClassId", planClassId);
                callBackObject.put("ClassId", classId);
                // The lesson plan tag makes the answer get the .json file type and go to
                // LP_JsonDataManager.
                callBackObject.put(REQUEST_ACTION, PREPACKAGE_LESSON_PLAN_REQUEST);

                String soapXmlString = DownloadConstants.constructSoapEnvelop(soapAction, requestURL, xmlInput, xmlData);

                TreeMap<String, String> headers = new TreeMap<String, String>();
                headers.put("Accept", "*/*");
                WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;

                ResponseHandler handler = new ResponseHandler(context, webServiceClassName, true, callBackObject.toString());
                WebServiceWrapper wrapper = new WebServiceWrapper(handler, context, true);
                WebServiceWrapper.WebServiceRequest webServiceWrapper = wrapper.new WebServiceRequest(requestURL, requestMethod, WebServiceWrapper.RequestProtocol.SOAP, null, null, headers, soapXmlString);

                TreeMap<String, Object> callBackData = new TreeMap<>();
                callBackData.put("request", soapXmlString);
                webServiceWrapper.setCallBackData(callBackData);
                wrapper.fetchData(webServiceWrapper, true, null);
            } else {
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "A1", classId, planClassId, context.getPackageName(), "exception");
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "G1", classId, planClassId, context.getPackageName(), "exception");
        }
    }

    /**
     * Ends the run by reporting a G1 exception error; sendErrorLogInformation passes a FAILED
     * result to sendResult, which drops the handler, unregisters the receiver and clears the
     * singleton. Called once status is CANCELLED or FAILED.
     */
    public void stop() {
        sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "stop", "", "G1", "", "", context.getPackageName(), "exception");
    }

    /**
     * Only drops the singleton reference; the receiver stays registered and the caller handler is
     * kept.
     */
    public void forceStop() {
        instance = null;
    }

    /**
     * Posts a result to the caller and, for any status other than INPROGRESS, ends the run's
     * wiring.
     */
    private void sendResult(TaskResult result) {
        Log.e("PrepackgeSendResult", result + "");
        if (prepackageHandler != null) {
            // what is the PRE_PACKAGE ordinal, identifying the message as this task's; obj is the
            // TaskResult.
            prepackageHandler.obtainMessage(Constants.ServerSyncAction.PRE_PACKAGE.ordinal(), result).sendToTarget();
        }
        // INPROGRESS results are progress updates and keep the run alive; every other status is
        // terminal.
        if (result.status == Constants.ServerSyncStatus.INPROGRESS)
            return;
        try {
            // With the handler nulled, later results from this object are not delivered.
            prepackageHandler = null;
            // A YET_TO_START result skips unregistering; unregistering a receiver that is no
            // longer registered throws and is caught below.
            if ((webServiceBroadcastReceiver != null) && (result.status != Constants.ServerSyncStatus.YET_TO_START))
                context.unregisterReceiver(webServiceBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The singleton is cleared even when unregistering fails.
            instance = null;
        }
    }


    @Override
    public void onWebServiceBroadcastReceived(Intent intent) {
        try {
            if (Connectivity.isConnected(context)) {

                // A missing extra gives an empty string, which fails JSON parsing and lands in the
                // catch below.
                String response = intent.getExtras().getString("webserviceresult", "");

                String xmlData = "";
                String callBack = "";
                Document resDoc = null;

                // The N3 report uses type serverNullResponse, which sendErrorLogInformation maps
                // to NONETWORK; sendResult then ends the run.
                if (response.equals("Error")) {
                    logText("recived error in response");
                    prepackageResponseHandler.obtainMessage(0);
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", response, "N3", classID, "", context.getPackageName(), "serverNullResponse");
                } else {
                    JSONObject obj = new JSONObject(response);
                    xmlData = obj.getString("response");
                    callBack = obj.optString("callBack", "");
                    resDoc = ResponseHandler.getXMLDocumentObj(xmlData);
                    // An exception element with a non-empty message marks the run CANCELLED, but
                    // the status code is still processed.
                    Node exception = resDoc.getElementsByTagName("exception").item(0);
                    String errorMessage = ResponseHandler.getValueByTag((Element) exception, "message");
                    if (!errorMessage.isEmpty()) {
                        setStatus(Constants.ServerSyncStatus.CANCELLED);
                    }

                    String statusCode = ResponseHandler.getValueByTag(resDoc, "StatusCode");
                    // An empty callBack makes this constructor throw, landing in the catch that
                    // cancels and sends what 0.
                    JSONObject callBackObject = new JSONObject(callBack);
                    String requestAction = callBackObject.optString(REQUEST_ACTION);
                    String planClassID_1 = callBackObject.optString("PlanClassId");

                    if (statusCode.equals("S001")) {

                        JSONObject quesIDPlanClassIDObj = new JSONObject();
                        logText("recived success response for " + requestAction);
                        // Lesson plan downloads are marked as .json so they can be read as JSON in
                        // parseAndInsert.
                        if (requestAction.equals(PREPACKAGE_LESSON_PLAN_REQUEST)) {
                            quesIDPlanClassIDObj.put("fileType", ".json");
                        }
                        // The tag combines the class name and request action, e.g. ending in
                        // _test_request.
                        HandleWSResponse hanldeWS = new HandleWSResponse(context, prepackgeDownloadHandler, callBack, getClass().getName() + "_" + requestAction, quesIDPlanClassIDObj);
                        hanldeWS.handleWSResponse(response);

                    } else {
                        logText("recived error response for " + requestAction);
                        setStatus(Constants.ServerSyncStatus.CANCELLED);
                        prepackgeDownloadHandler.obtainMessage(0).sendToTarget();
                    }
                    // The change log is not a work unit, so it takes no share of progress.
                    if (!requestAction.equals(PREPACKAGE_CHANGE_LOG_REQUEST))
                        calculateAndSendAllPercentages(planClassID_1, requestAction, SyncProgressCallbacks.RESPONSE);
                }
            } else {
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (ClassCastException e) {
            // A failed answer is still sent as what 0, so prepackgeDownloadHandler counts the
            // response and advances.
            e.printStackTrace();
            setStatus(Constants.ServerSyncStatus.CANCELLED);
            prepackgeDownloadHandler.obtainMessage(0).sendToTarget();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", e.toString(), "A1", classID, "", context.getPackageName(), "exception");
        } catch (Exception e) {
            setStatus(Constants.ServerSyncStatus.CANCELLED);
            prepackgeDownloadHandler.obtainMessage(0).sendToTarget();
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", e.toString(), "S4", classID, "", context.getPackageName(), "exception");
        }
    }

    /**
     * Receives the outcome of each web answer: what 1 carries a DownloadResult to parse, any other
     * value a failure that is forwarded to prepackageResponseHandler as a failed unit. Each
     * message counts as one response for the current subject. The finally block advances the
     * sequence for every request type except the change log, whose parser starts the subject
     * requests itself.
     */
    private Handler prepackgeDownloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            String requestAction = "";
            try {
                responseReceivedCount++;
                if (msg.what == 1) {
                    DownloadResult result = (DownloadResult) msg.obj;
                    logText("count log parseAndInsert sent");
                    JSONObject jsonobj = new JSONObject(result.getCallBack());
                    requestAction = jsonobj.optString(REQUEST_ACTION);
                    if (requestAction.equals(PREPACKAGE_CHANGE_LOG_REQUEST)) {
                        // The change-log answer fills changeLogHashMap and starts the per-subject
                        // requests.
                        parseChangeLogRequest(result);
                    } else {
                        parseAndInsert(result);
                    }
                } else {
                    prepackageResponseHandler.obtainMessage(0).sendToTarget();
                }
            } catch (Exception e) {
                // A failure here sets CANCELLED, so the advance step in finally calls stop.
                setStatus(Constants.ServerSyncStatus.CANCELLED);
                e.printStackTrace();
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", e.toString(), "A2", classID, "", context.getPackageName(), "exception");
            } finally {
                logText("count log requestSendCount:" + requestSendCount + " responseReceivedCount:" + responseReceivedCount);
                // When the exception came before requestAction was read, it is still empty and the
                // advance step runs.
                if (!requestAction.equals(PREPACKAGE_CHANGE_LOG_REQUEST))
                    prepackageWebServiceResopnseHandled();
            }
        }
    };

    /**
     * Sends an INPROGRESS TaskResult carrying the overall percentage from getCompletionPercentage
     * and the subject's summed percentage. The local TaskResult hides the field, so the run's
     * final result object is not touched. A null or unknown plan class leaves
     * overallSubjectProgress null, and the empty catch then reports 0.
     */
    private void calculateAndSendAllPercentages(String planClassID, String requestType, SyncProgressCallbacks callBack) {
        TaskResult taskResult = new TaskResult(Constants.ServerSyncStatus.INPROGRESS);
        taskResult.completionPercentage = getCompletionPercentage(callBack);

        subjectProgressHashMap = getIndividualSubjectPercentage(planClassID, requestType);
        overallSubjectProgress = subjectProgressHashMap.get(planClassID);
        int TotPercentage = 0;
        try {
            Iterator<Map.Entry<String, Integer>> iterator = overallSubjectProgress.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                TotPercentage = TotPercentage + entry.getValue();
                // Cap inside the loop; e.g. three request types at 32 each give 32, 64, then 96,
                // reported as 100.
                if (TotPercentage >= 95)
                    TotPercentage = 100;
            }
            Log.d("PrePlanClassID", planClassID + " SubjectProgress " + TotPercentage);
        } catch (Exception e) {

        }


        taskResult.planClassID = planClassID;
        taskResult.subjectProgress = TotPercentage;
        sendResult(taskResult);
    }

    /**
     * Starts the parser for one downloaded answer, chosen by its request_action; each parser input
     * carries prepackageResponseHandler, isPreloadedAsset 1 and createdBy "standard" where it has
     * them. Test and metadata data are parsed as XML documents, the lesson plan's as JSON from the
     * same getXmlData value. With no connection it sends an N1 report, which ends the run; an
     * unknown action starts no parser.
     */
    private void parseAndInsert(DownloadResult result) {
        // These locals hide the classID field, so error reports here carry the answer's own class
        // and plan class.
        String classID = "";
        String planClassID = "";
        try {

            if (Connectivity.isConnected(context)) {
                JSONObject jsonobj = new JSONObject(result.getCallBack());
                String requestAction = jsonobj.optString(REQUEST_ACTION);
                jsonobj = new JSONObject(result.getCallBack());
                planClassID = jsonobj.getString("PlanClassId");
                classID = jsonobj.getString("ClassId");
                switch (requestAction) {

                    case PREPACKAGE_TEST_REQUEST:
                        TestParsingInput input = new TestParsingInput();
                        input.classId = classID;
                        input.directoryPath = result.getPath();
                        input.taskId = planClassID;
                        input.userId = prepackageDownloadInput.userID;
                        input.callbackContext = null;
                        input.isPreloadedAsset = 1;
                        input.createdBy = "standard";
                        input.dataBaseHelper = new sqliteHelper(context);
                        input.context = context;
                        input.handler = prepackageResponseHandler;

                        logText("TestParsing_Manager started to parse ");
                        TestParsing_Manager TestParsing_Manager = new TestParsing_Manager(input, ResponseHandler.getXMLDocumentObj(result.getXmlData()));
                        TestParsing_Manager.parse();
                        break;

                    case PREPACKAGE_METADATA_REQUEST:
                        PrePackageInput input_MetaData = new PrePackageInput();
                        input_MetaData.context = context;
                        input_MetaData.userId = prepackageDownloadInput.userID;
                        input_MetaData.dataBaseHelper = new sqliteHelper(context);
                        input_MetaData.callBackString = result.getCallBack();
                        input_MetaData.handler = prepackageResponseHandler;
                        input_MetaData.callbackContext = null;
                        input_MetaData.taskId = planClassID;
                        logText("PrePackageMetadata_Parsing_Manager started to parse ");
                        PrePackageMetadata_Parsing_Manager PrePackageMetadata_Parsing_Manager = new PrePackageMetadata_Parsing_Manager(input_MetaData, ResponseHandler.getXMLDocumentObj(result.getXmlData()));
                        PrePackageMetadata_Parsing_Manager.parse();
                        break;

                    case PREPACKAGE_LESSON_PLAN_REQUEST:
                        LP_JsonParserInput input_lessonPlan = new LP_JsonParserInput();
                        input_lessonPlan.dataObject = new JSONObject(result.getXmlData());
                        input_lessonPlan.classId = classID;
                        input_lessonPlan.taskId = planClassID;
                        input_lessonPlan.directoryPath = result.getPath();
                        input_lessonPlan.isPreloadedAsset = 1;
                        input_lessonPlan.dataBaseHelper = new sqliteHelper(context);
                        input_lessonPlan.userId = prepackageDownloadInput.userID;
                        input_lessonPlan.createdBy = "standard";
                        input_lessonPlan.callbackContext = null;
                        input_lessonPlan.context = context;
                        input_lessonPlan.handler = prepackageResponseHandler;

                        logText("LP_JsonDataManager started to parse ");
                        LP_JsonDataManager LP_JsonDataManager = new LP_JsonDataManager(input_lessonPlan);
                        LP_JsonDataManager.parse();
                        break;

                }
            } else {
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            setStatus(Constants.ServerSyncStatus.FAILED);
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", e.toString(), "A1", classID, planClassID, context.getPackageName(), "exception");

        } catch (JSONException e) {
            e.printStackTrace();
            setStatus(Constants.ServerSyncStatus.FAILED);
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", e.toString(), "A2", classID, planClassID, context.getPackageName(), "exception");

        } catch (Exception e) {
            e.printStackTrace();
            setStatus(Constants.ServerSyncStatus.FAILED);
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", e.toString(), "G1", classID, planClassID, context.getPackageName(), "exception");
        }
    }

    /**
     * The two progress callback kinds: RESPONSE when an answer arrives or a request is skipped,
     * PARSE when a unit is finished; values().length (2) divides the percentages set in start and
     * parseChangeLogRequest.
     */
    public enum SyncProgressCallbacks {
        RESPONSE,
        PARSE
    }

    /**
     * Returns true when the request should be sent. App initialization skips pairs whose
     * Downloaded flag is 1; a regular sync skips pairs the change log does not list for this
     * request type. A skipped request is finished in place: it counts a response, advances the
     * sequence, sends RESPONSE progress and posts what 1 with RequestType and PlanClassID to
     * prepackageResponseHandler, which counts the unit. E.g. when the change log lists only Test
     * for a subject, its metadata and lesson plan requests are skipped and only the test request
     * is sent.
     */
    private boolean isRequestTobeSent(int downladedStatus,String planClassID,String reqType) {
        boolean isRequestPending = false;
        boolean isRequestSent=false;
        if (!isAppInitialization) {
            HashMap<String, String> hashMap = new HashMap<>();
            // containsValue works as a membership test because insertChangeLogIntoHashmap stores
            // each plan class ID as both key and value.
            if (changeLogHashMap.containsKey(reqType) && changeLogHashMap.get(reqType).containsValue(planClassID)) {
                isRequestSent=true;
            }
        }
        if ((downladedStatus == 1 && isAppInitialization) || (!isAppInitialization && !isRequestSent)) {
            isRequestPending = true;
        }
        if (isRequestPending) {
            responseReceivedCount++;
            // Advancing happens first and may send or skip the next request before this call
            // returns, so consecutive skips nest calls and this request's progress is reported
            // after them.
            prepackageWebServiceResopnseHandled();
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("RequestType", reqType);
                dataObj.put("PlanClassID", planClassID);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            calculateAndSendAllPercentages(planClassID, reqType, SyncProgressCallbacks.RESPONSE);
            // The keys match those read in prepackageResponseHandler, so the skipped unit's
            // progress names its subject and type.
            prepackageResponseHandler.obtainMessage(1, dataObj).sendToTarget();
            return false;
        }
        return true;
    }

    /**
     * Moves the sequence on after each counted response, or stops the run when status is CANCELLED
     * or FAILED. E.g. after the metadata response responseReceivedCount is 1 of 3, so
     * calledServicesCount becomes 1 and the test request follows; after the third, index rises and
     * the next subject starts.
     */
    private void prepackageWebServiceResopnseHandled() {

        if (status == Constants.ServerSyncStatus.CANCELLED || status == Constants.ServerSyncStatus.FAILED) {
            logText("Prepackage sync ended: failed");
            stop();
        } else {
            // all responses of this subject received ? move to the next subject : call the next service
            if (responseReceivedCount >= requestSendCount) {
                index++;
                calledServicesCount = 0;
                sendPrepackageRequests(true);

            } else {
                calledServicesCount++;
                sendPrepackageRequests(false);
            }
        }
    }

    /**
     * Overall percentage. PARSE gives completed units × 100 / total; RESPONSE gives the share
     * including the unit in flight minus one step, e.g. 6 units with 2 done: 3 × 100 / 6 − 8 = 50
     * − 8 = 42, while PARSE gives 2 × 100 / 6 = 33. A total of 0 throws ArithmeticException, which
     * is caught and gives 0.
     */
    private int getCompletionPercentage(SyncProgressCallbacks syncProgressCallbacks) {
        int perct = 0;
        if (SyncProgressCallbacks.RESPONSE.equals(syncProgressCallbacks)) {
            try {
                perct = ((prepackageDownloadCompleteCount + 1) * 100 / prepackageDownloadCount) - (actionPercentageForOneReq * 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (SyncProgressCallbacks.PARSE.equals(syncProgressCallbacks))
            try {
                perct = (prepackageDownloadCompleteCount * 100) / (prepackageDownloadCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return perct;
    }

    /**
     * Adds actionPercentageForOneSubjectRequest to the subject's entry for this request type,
     * creating it if needed, and returns the whole progress map. E.g. the first RESPONSE for
     * test_request sets 16 and its PARSE raises it to 32. A null plan class returns the map
     * unchanged.
     */
    private HashMap<String, HashMap<String, Integer>> getIndividualSubjectPercentage(String planClassID, String requestType) {
        HashMap<String, Integer> SubjectIndivualPercentage = subjectProgress.get(planClassID);
        if (planClassID == null) {
            return subjectProgress;
        }
        if (SubjectIndivualPercentage == null)
            SubjectIndivualPercentage = new HashMap<String, Integer>();
        try {
            int currentPercentage = 0;
            try {
                // A missing subject or type makes this throw on the null value, so the entry
                // starts at one step instead.
                currentPercentage = subjectProgress.get(planClassID).get(requestType) + (actionPercentageForOneSubjectRequest);
            } catch (Exception w) {
                currentPercentage = (actionPercentageForOneSubjectRequest);
            }
            SubjectIndivualPercentage.put(requestType, currentPercentage);

            subjectProgress.put(planClassID, SubjectIndivualPercentage);

            return subjectProgress;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The return in finally makes the method return the map even if the steps above throw.
            return subjectProgress;
        }
    }

    /**
     * Builds an error TaskResult and passes it to sendResult; its status is never INPROGRESS, so
     * every report ends the run. typeOfError "exception" gives FAILED, "network" and any other
     * value give NONETWORK with the network or server error text. Callers pass methodName from new
     * Exception().getStackTrace()[0], i.e. their own method name.
     */
    private void sendErrorLogInformation(String methodName, String inputRequest, String serverResponse, String errorCode, String classId, String planClassId, String module, String typeOfError) {
        try {

            // E.g. code A1, method start, input "start" and response "x" give
            // "A1:Prepackage:start:start:x".
            String ERROR_DETAIL = errorCode + ":Prepackage:" + methodName + ":" + inputRequest + ":" + serverResponse;
            // Module is this class's fully qualified name.
            String moduleName = this.getClass().getName();
            TaskResult result = new TaskResult();
            String errorMessage;
            if (typeOfError.equals("network")) {
                errorMessage = Constants.constructErrorMessage(Constants.networkMessage, errorCode);
                result.status = Constants.ServerSyncStatus.NONETWORK;
            } else if (typeOfError.equals("exception")) {
                errorMessage = Constants.constructErrorMessage(Constants.exceptionMessage, errorCode);
                result.status = Constants.ServerSyncStatus.FAILED;
            } else {
                errorMessage = Constants.constructErrorMessage(Constants.serverErrorMessage, errorCode);
                result.status = Constants.ServerSyncStatus.NONETWORK;
            }

            result.errorCode = errorCode;
            result.errorLogJSONObject = new JSONObject();
            result.errorLogJSONObject.put("ClassID", classId);
            result.errorLogJSONObject.put("SubjectID", planClassId);
            result.errorLogJSONObject.put("Module", moduleName);
            result.errorLogJSONObject.put("Error_Message", errorMessage);
            result.errorLogJSONObject.put("Error_Detail", ERROR_DETAIL);
            result.errorLogJSONObject.put("Error_Code", errorCode);
            result.errorLogJSONObject.put("Type_of_error", typeOfError);
            sendResult(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server which entities changed for this teacher since the last sync. The time
     * defaults to the first subject's LastSyncTime and is replaced by the LastSyncTime of the last
     * UserActivity row when that table has rows. start calls this only with at least one subject,
     * so get(0) has an element.
     */
    private void sendChangeLogRequest(PrepackageDownloadInput input) {
        try {
            if (Connectivity.isConnected(context)) {
                String lastSyncVal = input.lastSyncTime.get(0);
                sqliteHelper database_helper = new sqliteHelper(context);
                if (database_helper.getDBBackgroundProcess("K12MyClass", context) != null) {
                    JSONArray json = database_helper.ExecQuery("select LastSyncTime from UserActivity");
                    if (json != null && json.length() > 0) {
                        for (int i = 0; i < json.length(); i++) {
                            lastSyncVal = json.getJSONObject(i).getString("LastSyncTime");
                        }
                    }
                }
                String lastSyncDateTime;
                Calendar cal = Calendar.getInstance();
                // The value is read as epoch milliseconds; an empty or non-numeric value throws
                // NumberFormatException and ends the run with a G1 report.
                cal.setTimeInMillis(Long.parseLong(lastSyncVal));
                // Formatted in the default time zone; e.g. "0" gives "1970-01-01 00:00:00" when
                // that zone is UTC.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                lastSyncDateTime = formatter.format(cal.getTime());


                JSONObject details = Constants.getServiceAndUserDetailsDecrypt(context);
                String soapAction = "getEntityChangelogForTeacher";
                String requestURL = details.getString("url");
                String xmlInput = details.getString("XmlInputText");

                String xmlData = "";

                xmlData = "<![CDATA[<XmlData><ChangelogForTeacher><ChangelogsForTeacher TeacherID='" + input.userID +
                        "' LastSyncTime='" + lastSyncDateTime + "'></ChangelogsForTeacher></ChangelogForTeacher><isZipRequired>0</isZipRequired></XmlData>]]>";
                String soapXmlString = DownloadConstants.constructSoapEnvelop(soapAction, requestURL, xmlInput, xmlData);

                TreeMap<String, String> headers = new TreeMap<String, String>();
                headers.put("Accept", "*/*");
                WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;

                JSONObject callBackObject = new JSONObject();
                // The callback holds only the request tag; that tag is what excludes the answer
                // from progress and routes it to parseChangeLogRequest.
                callBackObject.put(REQUEST_ACTION, PREPACKAGE_CHANGE_LOG_REQUEST);


                ResponseHandler handler = new ResponseHandler(context, webServiceClassName, true, callBackObject.toString());
                WebServiceWrapper wrapper = new WebServiceWrapper(handler, context, true);
                WebServiceWrapper.WebServiceRequest webServiceWrapper = wrapper.new WebServiceRequest(requestURL, requestMethod, WebServiceWrapper.RequestProtocol.SOAP, null, null, headers, soapXmlString);

                TreeMap<String, Object> callBackData = new TreeMap<>();
                callBackData.put("request", soapXmlString);
                webServiceWrapper.setCallBackData(callBackData);
                wrapper.fetchData(webServiceWrapper, true, null);
            } else {
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "A1", classID, "", context.getPackageName(), "exception");
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "G1", classID, "", context.getPackageName(), "exception");
        }
    }

    /**
     * Reads the JSON in the ResponseData element, records each ChangelogListForTeacher entry's
     * type and plan class in changeLogHashMap and collects the distinct plan class IDs. None, or
     * an empty ResponseData, completes the run with "No data to sync" at 100 percent. Otherwise
     * the per-subject requests start at the index left at 0 by start, and isRequestTobeSent skips
     * every pair the log does not list. With no connection nothing happens; exceptions set
     * CANCELLED and send a G1 report.
     */
    private void parseChangeLogRequest(DownloadResult result) {
        try {
            if (Connectivity.isConnected(context)) {
                Document resDoc = ResponseHandler.getXMLDocumentObj(result.getXmlData());
                String responseData = resDoc.getElementsByTagName("ResponseData").item(0).getTextContent();
                if (!responseData.equals("") && responseData != null) {
                    JSONObject responseDataObj = new JSONObject(responseData);
                    // A missing key throws JSONException and a non-array value ClassCastException;
                    // both land in the catch below.
                    JSONArray changeLogListForTeacher = (JSONArray) responseDataObj.get("ChangelogListForTeacher");
                    JSONObject changeLogObj;
                    ArrayList<String> planClickIdArray;
                    Set<String> planclassidAlreadyRegistered = new HashSet<>();
                    for (int i = 0; i < changeLogListForTeacher.length(); i++) {
                        changeLogObj = changeLogListForTeacher.getJSONObject(i);
                        String EntityTypeName = changeLogObj.optString("EntityTypeName");
                        String planClassId = changeLogObj.optString("PlanClassID");
                        insertChangeLogIntoHashmap(EntityTypeName, planClassId);
                        planclassidAlreadyRegistered.add(planClassId);
                    }
                    planClickIdArray = new ArrayList<String>(planclassidAlreadyRegistered);

                    if (planClickIdArray.size() == 0) {
                        taskResult.status = Constants.ServerSyncStatus.COMPLETED;
                        taskResult.statusCode = Constants.ServerSyncStatusCodes.S001;
                        taskResult.statusMessage = "No data to sync";
                        taskResult.completionPercentage = 100;
                        sendResult(taskResult);
                    } else {

                        // Counts every tagged subject, not only those in the log, because skipped
                        // pairs also finish units; the values match those set in start.
                        prepackageDownloadCount = prepackageDownloadInput.planClassId.size() * serviceCallsCount;
                        actionPercentageForOneReq = 100 / (prepackageDownloadCount * SyncProgressCallbacks.values().length);
                        actionPercentageForOneSubjectRequest = 100 / (SyncProgressCallbacks.values().length * serviceCallsCount);
                        calledServicesCount = 0;
                        sendPrepackageRequests(true);
                    }
                } else {
                    taskResult.status = Constants.ServerSyncStatus.COMPLETED;
                    taskResult.statusCode = Constants.ServerSyncStatusCodes.S001;
                    taskResult.statusMessage = "No data to sync";
                    taskResult.completionPercentage = 100;
                    sendResult(taskResult);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            setStatus(Constants.ServerSyncStatus.CANCELLED);
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", e.toString(), "G1", classID, "", context.getPackageName(), "exception");
        }

    }

    /**
     * Maps a change-log entity type to the request type that fetches it: LessonPlan to lesson
     * plan, Test to test, and LessonResource, Syllabus and eBookCourse to metadata. Other names
     * are kept as they are and match none of the three request types, so they lead to no request.
     * Adding the same plan class twice leaves one entry.
     */
    private void insertChangeLogIntoHashmap(String entityTypeName, String planClassId) {
        try {
            String reqType;
            switch (entityTypeName) {
                case "LessonPlan":
                    reqType = "lessonplan_request";
                    break;
                case "LessonResource":
                    reqType = "metadata_request";
                    break;
                case "Test":
                    reqType = "test_request";
                    break;
                case "Syllabus":
                    reqType = "metadata_request";
                    break;
                case "eBookCourse":
                    reqType = "metadata_request";
                    break;
                default:
                    reqType = entityTypeName;
                    break;
            }
            HashMap<String, String> hs = changeLogHashMap.get(reqType);
            hs = hs == null ? new HashMap<>() : hs;
            hs.put(planClassId, planClassId);
            changeLogHashMap.put(reqType, hs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has an empty body, so calls to it produce no output.
     */
    void logText(String message) {
    }

}
