/*
 * Downloads learning-tool metadata for the active user and stores it in local SQLite tables. start
 * registers a broadcast receiver, reads the user and last sync time, and posts a SOAP
 * GetLearningTools request. onWebServiceBroadcastReceived checks the reply and, on status S001,
 * passes it to HandleWSResponse together with learningToolsResponseHandler. A message with what 1
 * on that handler carries a DownloadResult to parseMetaData. parseMetaData builds Atlas,
 * Dictionary and ToolBox folder lists from the JSON and inserts or updates each resource in the
 * table whose folder it belongs to. sendStatus reports the outcome to the caller's Handler and
 * clears the shared instance, so the next getInstance builds a new object.
 */
package excel.sco_player.learningtools;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Receives the web service reply through WebServiceBroadcastInterface, so the object must stay
 * registered as a receiver from start until the broadcast arrives.
 */
public class LearningTools implements WebServiceBroadcastInterface {

    /**
     * Moves from YET_TO_START to INPROGRESS in start and ends as COMPLETED or FAILED in
     * sendStatus. The read helpers can also set it to CANCELLED.
     */
    private Constants.ServerSyncStatus status;
    /**
     * Registered in start and unregistered either in start's no-user path or in the finally block
     * of onWebServiceBroadcastReceived.
     */
    private WebServiceBroadcastReceiver webServiceBroadcastReceiver;
    private Context context;
    /**
     * Set in start from the active user row and used as the key for LearningToolsMetadataDownload.
     */
    private String userId;
    private Handler handler;
    /**
     * Stays empty until a LearningToolsMetadataDownload row exists for the user, so the first
     * request sends lastSyncTime = ''.
     */
    String lastSyncTime = "";
    /**
     * Each of these holds the previous value when its table is empty, because the helpers only
     * overwrite it when a row is found.
     */
    int atlasAssetIds = 0;
    int dictionaryAssetIds = 0;
    int toolboxFolderIds = 0;
    /**
     * Filled by getExistingToolboxFolderId and never cleared, so repeated calls keep adding the
     * same FolderIDs.
     */
    ArrayList<String> toolboxChildFolderIds = new ArrayList<>();
    /**
     * Set only after a non-S001 status code. Once set, any later sendStatus(true) on this object
     * reports FAILED.
     */
    boolean isRequestFailed = false;
    ArrayList<String> toolboxAssetIds = new ArrayList<>();
    /**
     * Despite its name, this list collects Toolbox AssetIds appended by getExistingToolboxAssetId.
     */
    ArrayList<String> dictionaryArrayListData = new ArrayList<>();

    public LearningTools(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.status = Constants.ServerSyncStatus.YET_TO_START;
    }

    private static LearningTools instance = null;

    /**
     * Lazy single instance. While one exists, the context and handler passed to later calls are
     * ignored, until sendStatus sets instance back to null.
     */
    public static LearningTools getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new LearningTools(context, handler);
        }
        return instance;
    }

    /* Returns the instance's current work status */
    public Constants.ServerSyncStatus getStatus() {
        return status;
    }

    public void setStatus(Constants.ServerSyncStatus status) {
        this.status = status;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, O'Neil becomes O''Neil, so the quote does not end the literal early.
        return value == null ? null : value.replace("'", "''");
    }

    public void start() {
        // Only INPROGRESS blocks a new run. YET_TO_START, COMPLETED, FAILED and CANCELLED all let
        // start run again.
        if (status == Constants.ServerSyncStatus.INPROGRESS) return;

        try {
            // When offline nothing happens: no receiver is registered, status keeps its value and
            // the handler gets no message.
            if (Connectivity.isConnected(context)) {
                // Set before any other work, so a second start while the request is pending
                // returns at once.
                status = Constants.ServerSyncStatus.INPROGRESS;

                PackageInfo packageInfo = null;
                // get packageInfo
                try {
                    // Looks up this app's own package to build the broadcast action name. A lookup
                    // failure becomes an unchecked exception that the outer catch prints.
                    packageInfo = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new RuntimeException(
                            "getPackageManager().getPackageInfo() failed in User class");
                }

                // Intent Filter String to register The Receiver
                String BRAODCAST_RECEIVER_INTENT_FILTER_STRING = packageInfo.packageName
                        + "LearningToolsWebServiceBraodCast";

                // Initialize Web Service Broadcast Receiver
                webServiceBroadcastReceiver = new WebServiceBroadcastReceiver(
                        this);

                // The action is the package name plus a fixed suffix. ResponseHandler gets the
                // same string below, so the reply for this request is delivered to this receiver.
                // From SDK 26 the receiver is registered as not exported.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.registerReceiver(webServiceBroadcastReceiver,
                            new IntentFilter(
                                    BRAODCAST_RECEIVER_INTENT_FILTER_STRING),
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(webServiceBroadcastReceiver,
                            new IntentFilter(
                                    BRAODCAST_RECEIVER_INTENT_FILTER_STRING));
                }
                sqliteHelper sqlite = new sqliteHelper(context);
                SQLiteDatabase dbSync = sqlite.getDBBackgroundProcess("K12MyClass", context);
                // If the database can't be opened, no user or sync time is read here, and the
                // request goes out with whatever values the fields already hold.
                if(dbSync != null){
                    JSONArray userJson = sqlite.ExecQuery("select UserID from UserDetails where isUserActive = 1");
                    if(userJson != null && userJson.length() > 0){
                        // When several users are active, each pass overwrites userId, so the last
                        // row wins.
                        for (int i=0;i<userJson.length();i++){
                            JSONObject jsonObject = userJson.getJSONObject(i);
                            userId = jsonObject.getString("UserID");
                        }
                    }
                    // The receiver is already registered at this point, so it is unregistered
                    // before failure is reported. Without this, it would stay registered and no
                    // request would ever trigger the finally block that removes it.
                    if(userId == null || userId.isEmpty()){
                        context.unregisterReceiver(webServiceBroadcastReceiver);
                        failure();
                        sendStatus(false);
                        return;
                    }
                    // Only the first row's LastSyncTime is read. With no row, lastSyncTime stays
                    // as it was, which is empty on a fresh object.
                    JSONArray lastSyncTimeJson = sqlite.ExecQuery("select LastSyncTime from LearningToolsMetadataDownload where UserID ='" + escapeSql(userId) + "'");
                    if(lastSyncTimeJson != null && lastSyncTimeJson.length() > 0){
                        JSONObject metaDataJson = lastSyncTimeJson.getJSONObject(0);
                        lastSyncTime = metaDataJson.getString("LastSyncTime");
                    }
                }

                    // The service URL and XmlInputText come from the stored service details. A
                    // missing key gives an empty string instead of an exception.
                    JSONObject serviceDetailsObj = Constants.getServiceAndUserDetailsDecrypt(context);
                    String ServiceURL = "";
                    ServiceURL = serviceDetailsObj.optString("url", "");
                    String strMethod = "GetLearningTools";
                    String xmlInputText = serviceDetailsObj.optString(
                            "XmlInputText", "");
                    // userId and lastSyncTime go into the request as attribute values inside a
                    // CDATA block, and isZipRequired is sent as 1.
                    String soapEnvelope = DownloadConstants.constructSoapEnvelop(
                            strMethod, ServiceURL, xmlInputText,
                            "<![CDATA[<XmlData><GetLearningTools><LearningTools userID = '" + userId + "' lastSyncTime = '" + lastSyncTime + "'/></GetLearningTools>" + "<isZipRequired>" + 1 + "</isZipRequired></XmlData>]]>");

                    // A TreeMap keeps the headers sorted by name. Only an Accept header is added.
                    TreeMap<String, String> headersMap = new TreeMap<String, String>();
                    headersMap.put("Accept", "*/*");
                    WebServiceWrapper.RequestMethod methodType = WebServiceWrapper.RequestMethod.POST;
                    // create Instance class
                    WebServiceWrapper webServiceWrapper = new WebServiceWrapper(
                            new ResponseHandler(context,
                                    BRAODCAST_RECEIVER_INTENT_FILTER_STRING, true),
                            context, true);
                    // Create Request Object
                    WebServiceWrapper.WebServiceRequest webServiceRequest = webServiceWrapper.new WebServiceRequest(
                            ServiceURL, methodType,
                            WebServiceWrapper.RequestProtocol.SOAP, null, null, headersMap,
                            soapEnvelope);
                    // The sent envelope is attached as callback data under the key request.
                    TreeMap<String, Object> CallBackData = new TreeMap<String, Object>();
                    // Get request
                    CallBackData.put("request", soapEnvelope);
                    webServiceRequest.setCallBackData(CallBackData);
                    // Invoke Web Service
                    webServiceWrapper.fetchData(webServiceRequest, true, null);
                    }
        } catch (Exception e) {
            // Exceptions are only printed. status keeps its current value and the handler gets no
            // message for them.
            e.printStackTrace();
        }
    }


    /**
     * Checks the reply in three steps: missing or error text, then an exception element, then the
     * StatusCode. Only S001 goes on to parsing. The finally block unregisters the receiver on
     * every path, including the early returns.
     */
    @Override
    public void onWebServiceBroadcastReceived(Intent event) {
        try {
            Bundle bundle = event.getExtras();
            String webServiceResult = bundle.getString("webserviceresult");
            System.out.println("onBroadcastReceived received webserviceresult" + webServiceResult);
            // The comparison ignores case, so Error or ERROR also count as failure.
            if (webServiceResult == null || webServiceResult.toLowerCase().equals("error")) {
                failure();
                sendStatus(false);
                return;
            }
            JSONObject webserviceresJson = new JSONObject(webServiceResult);
            String response = webserviceresJson.getString("response");
            Document xmlDocInput = ResponseHandler.getXMLDocumentObj(response);
            // Only the first exception element is read. An empty message means the service
            // reported no error.
            NodeList errorNode = xmlDocInput.getElementsByTagName("exception");
            String errorText = ResponseHandler.getValueByTag((Element) errorNode.item(0), "message");
            // callBack defaults to empty and is passed on to HandleWSResponse with the result.
            String callBack = webserviceresJson.optString("callBack", "");
            if (!errorText.isEmpty()) {
                failure();
                sendStatus(false);
                return;
            }
            JSONObject JsonData = new JSONObject();
            // Tells HandleWSResponse that the downloaded payload is a .json file.
            JsonData.put("fileType", ".json");
            String StatusCodeValue = ResponseHandler.getValueByTag(xmlDocInput, "StatusCode");
            // S001 is the only success code. Any other value, including an empty one, is reported
            // as failure without parsing.
            if (StatusCodeValue.equals("S001")) {
                HandleWSResponse handleWSResponse = new HandleWSResponse(context, learningToolsResponseHandler, callBack, this.getClass().getName(), JsonData);
                handleWSResponse.handleWSResponse(webServiceResult);
                } else {
                // sendStatus runs before isRequestFailed is set, so this report is FAILED because
                // success is false. The flag only matters for later sendStatus calls on the same
                // object.
                sendStatus(false);
                isRequestFailed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Unregister from the BraodCast event
            context.unregisterReceiver(webServiceBroadcastReceiver);
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds this
     * object, so handleMessage runs on that thread.
     */
    private Handler learningToolsResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    // what 1 carries a DownloadResult to parse. Any other value is treated as a
                    // failed download.
                    case 1:
                        DownloadResult result = (DownloadResult) message.obj;
                        // Set before parsing. parseMetaData then calls sendStatus, which writes
                        // the final COMPLETED or FAILED.
                        status = Constants.ServerSyncStatus.COMPLETED;
                        parseMetaData(result);
                        break;
                    default:
                        failure();
                        sendStatus(false);
                        break;
                }
            } catch (Exception e) {
                // An exception here, including a failed cast of message.obj, is reported as
                // failure.
                e.printStackTrace();
                sendStatus(false);
            }
        }
    };

    /**
     * Posts one TaskResult to the caller's handler with what set to LEARNING_TOOL's ordinal. It
     * then drops the shared instance so the next getInstance starts fresh.
     */
    private void sendStatus(boolean success) {

        TaskResult taskResult = new TaskResult();
        // With no handler, the method returns before changing status and before clearing instance,
        // so getInstance keeps returning this object.
        if (this.handler == null) {
            System.out.println("handler is null---");
            return;
        } else if (success && !isRequestFailed) {
            this.status = Constants.ServerSyncStatus.COMPLETED;
            taskResult.status = Constants.ServerSyncStatus.COMPLETED;
            taskResult.statusCode = Constants.ServerSyncStatusCodes.S001;
            Message.obtain(this.handler, Constants.ServerSyncAction.LEARNING_TOOL.ordinal(), taskResult).sendToTarget();
        } else {
            this.status = Constants.ServerSyncStatus.FAILED;
            taskResult.status = Constants.ServerSyncStatus.FAILED;
            taskResult.statusCode = Constants.ServerSyncStatusCodes.E001;
            Message.obtain(this.handler, Constants.ServerSyncAction.LEARNING_TOOL.ordinal(), taskResult).sendToTarget();
        }
        // Because instance is cleared, a later getInstance with a new context and handler creates
        // a new object instead of reusing this one.
        instance = null;
    }

    /**
     * Only marks the status. Callers pair it with sendStatus so the handler also hears about the
     * failure.
     */
    private void failure() {
        this.status = Constants.ServerSyncStatus.FAILED;
    }

    /**
     * Reads only the first Atlas row. With an empty table it returns the value atlasAssetIds
     * already held, which is 0 on a fresh object.
     */
    private int getExistingAtlasAssetId() {
        sqliteHelper sqlite = new sqliteHelper(context);
        JSONArray getMetaData = null;
        getMetaData = sqlite.ExecQuery("select AssetId from Atlas");
        if (getMetaData.length() > 0) {
            try {
                JSONObject jsonObject = getMetaData.getJSONObject(0);
                atlasAssetIds = jsonObject.getInt("AssetId");
            } catch (Exception e) {
                // A row whose AssetId can't be read as an int sets status to CANCELLED, and the
                // previous value is returned.
                setStatus(Constants.ServerSyncStatus.CANCELLED);
                e.printStackTrace();
            }

        }
        return atlasAssetIds;
    }

    /**
     * Same rule for Dictionary: first row only, or the previous value when the table is empty. The
     * insert-or-update choice for Dictionary looks up each AssetId in the table instead.
     */
    private int getExistingDictionaryAssetId() {
        sqliteHelper sqlite = new sqliteHelper(context);
        JSONArray getMetaData = null;
        getMetaData = sqlite.ExecQuery("select AssetId from Dictionary");
        if (getMetaData.length() > 0) {
            try {
                JSONObject jsonObject = getMetaData.getJSONObject(0);
                dictionaryAssetIds = jsonObject.getInt("AssetId");
            } catch (Exception e) {
                setStatus(Constants.ServerSyncStatus.CANCELLED);
                e.printStackTrace();
            }
        }
        return dictionaryAssetIds;
    }

    /**
     * Appends every Toolbox AssetId to dictionaryArrayListData without clearing it first. After
     * two calls on a table with ids 5 and 7, the list holds 5, 7, 5, 7.
     */
    private ArrayList<String> getExistingToolboxAssetId() {
        sqliteHelper sqlite = new sqliteHelper(context);
        JSONArray getMetaData = null;
        getMetaData = sqlite.ExecQuery("select AssetId from Toolbox");
        if (getMetaData.length() > 0) {
            for (int i = 0; i < getMetaData.length(); i++) {
                try {
                    JSONObject jsonObject = getMetaData.getJSONObject(i);
                    dictionaryArrayListData.add(jsonObject.getString("AssetId"));
                } catch (Exception e) {
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                    e.printStackTrace();
                }
            }

        }
        return dictionaryArrayListData;
    }

    /**
     * Appends every FolderID in ToolboxChildNodes to the shared list. Repeats don't change the
     * contains check the caller makes.
     */
    private ArrayList<String> getExistingToolboxFolderId() {
        sqliteHelper sqlite = new sqliteHelper(context);
        JSONArray getMetaData = null;
        getMetaData = sqlite.ExecQuery("select FolderID from ToolboxChildNodes");
            // An empty table leaves the loop with nothing to add, and the list from earlier calls
            // is returned.
            for (int i = 0; i < getMetaData.length(); i++) {
                try {
                    JSONObject jsonObject = getMetaData.getJSONObject(i);
                    toolboxChildFolderIds.add(jsonObject.getString("FolderID"));
                } catch (Exception e) {
                    setStatus(Constants.ServerSyncStatus.CANCELLED);
                    e.printStackTrace();
                }
            }
        return toolboxChildFolderIds;
    }

    /**
     * Parses the downloaded JSON in two passes. First it builds the folder lists and writes
     * toolbox child folders. Then it writes each resource into Atlas, Dictionary or Toolbox by
     * matching its FolderID against those lists. At the end it records the sync for the user and
     * reports the result.
     */
    private void parseMetaData(DownloadResult result) {
        ArrayList<Atlas> metaDataItems = new ArrayList<>();
        ArrayList<Dictionary> dictionaryItems = new ArrayList<>();
        ArrayList<ToolBox> toolboxItems = new ArrayList<>();

        // The payload arrives with escaped angle brackets and line breaks. "\\n" is the regex for
        // a newline, so "&lt;a&gt;\n" becomes "<a>".
        result.setXmlData(result.getXmlData().replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("\\n", ""));

        try {
            sqliteHelper sqlite = new sqliteHelper(context);
            // Used only as a null check. When it is null, table writes for folders and resources
            // are skipped, but the folder lists are still built for matching.
            SQLiteDatabase dbSync1 = sqlite.getDBBackgroundProcess("K12MyClass", context);

            String xmlData = result.getXmlData();
            // The unescaped payload is parsed as a JSON object, not as XML.
            JSONObject jsonResponse = new JSONObject(
                    xmlData);

            // metadata, atlas, dictionary and toolbox are all required. A missing one throws
            // before any row is written, and failure is reported to the caller.
            JSONObject metaData = jsonResponse.getJSONObject("metadata");
            // Atlas folders are only collected here. Their rows are written later, per resource,
            // in the Atlas table.
            JSONArray atlasJsonArray = metaData.getJSONArray("atlas");
            if (atlasJsonArray.length() > 0) {
                for (int i = 0; i < atlasJsonArray.length(); i++) {
                    Atlas atlas = new Atlas();
                    JSONObject atlasJsonDataJsonObject = atlasJsonArray.getJSONObject(i);

                    // optString turns missing keys into empty strings, so a folder with no
                    // FolderID matches any resource whose FolderID is also missing.
                    atlas.FolderID = atlasJsonDataJsonObject.optString("FolderID", "");
                    atlas.FolderName = atlasJsonDataJsonObject.optString("FolderName", "");
                    atlas.ParentFolderID = atlasJsonDataJsonObject.optString("ParentFolderID", "");
                    atlas.IsParentFolderSpecial = atlasJsonDataJsonObject.optString("IsParentFolderSpecial", "");
                    atlas.IsSpecialFolder = atlasJsonDataJsonObject.optString("IsSpecialFolder", "");
                    atlas.TransactionType = atlasJsonDataJsonObject.optString("TransactionType", "");
                    atlas.CreatedDate = atlasJsonDataJsonObject.optString("CreatedDate", "");
                    atlas.ModifiedDate = atlasJsonDataJsonObject.optString("ModifiedDate", "");
                    metaDataItems.add(atlas);
                }
            }

            // Dictionary folders are collected the same way, for matching only.
            JSONArray dictionaryJsonArray = metaData.getJSONArray("dictionary");
            if (dictionaryJsonArray.length() > 0) {
                for (int i = 0; i < dictionaryJsonArray.length(); i++) {
                    Dictionary dictionary = new Dictionary();
                    JSONObject tmp = dictionaryJsonArray.getJSONObject(i);

                    dictionary.FolderID = tmp.optString("FolderID", "");
                    dictionary.FolderName = tmp.optString("FolderName", "");
                    dictionary.ParentFolderID = tmp.optString("ParentFolderID", "");
                    dictionary.IsParentFolderSpecial = tmp.optString("IsParentFolderSpecial", "");
                    dictionary.IsSpecialFolder = tmp.optString("IsSpecialFolder", "");
                    dictionary.TransactionType = tmp.optString("TransactionType", "");
                    dictionary.CreatedDate = tmp.optString("CreatedDate", "");
                    dictionary.ModifiedDate = tmp.optString("ModifiedDate", "");
                    dictionaryItems.add(dictionary);

                }
            }

            JSONArray toolboxArray = metaData.getJSONArray("toolbox");
            if (toolboxArray.length() > 0) {
                // Only the toolboxChildNodes of each toolbox entry become ToolBox objects.
                // Resources are later matched against these child FolderIDs.
                for (int i = 0; i < toolboxArray.length(); i++) {

                    JSONObject tmpData = toolboxArray.getJSONObject(i);

                    tmpData.optString("FolderID", "");
                    tmpData.optString("FolderName", "");
                    tmpData.optString("ParentFolderID", "");
                    tmpData.optString("IsParentFolderSpecial", "");
                    tmpData.optString("IsSpecialFolder", "");
                    tmpData.optString("TransactionType", "");
                    tmpData.optString("CreatedDate", "");
                    tmpData.optString("ModifiedDate", "");

                    // getJSONArray throws if an entry has no toolboxChildNodes. Parsing then
                    // stops, and child rows already written for earlier entries stay in place.
                    JSONArray toolboxChildNode = tmpData.getJSONArray("toolboxChildNodes");

                    for (int j = 0; j < toolboxChildNode.length(); j++) {

                        ToolBox toolboxChildNodeObj = new ToolBox();

                        JSONObject tm = toolboxChildNode.getJSONObject(j);
                        toolboxChildNodeObj.FolderID = tm.optString("FolderID", "");
                        toolboxChildNodeObj.FolderName = tm.optString("FolderName", "");
                        toolboxChildNodeObj.ParentFolderID = tm.optString("ParentFolderID", "");
                        toolboxChildNodeObj.IsParentFolderSpecial = tm.optString("IsParentFolderSpecial", "");
                        toolboxChildNodeObj.IsSpecialFolder = tm.optString("IsSpecialFolder", "");
                        toolboxChildNodeObj.TransactionType = tm.optString("TransactionType", "");
                        toolboxChildNodeObj.CreatedDate = tm.optString("CreatedDate", "");
                        toolboxChildNodeObj.ModifiedDate = tm.optString("ModifiedDate", "");

                        toolboxItems.add(toolboxChildNodeObj);

                        if (dbSync1 != null) {

                            // The table is read again for each child node. A FolderID inserted
                            // earlier in the same response is then found, so a repeated child is
                            // updated instead of inserted twice.
                            if (getExistingToolboxFolderId().contains(toolboxChildNodeObj.FolderID)) {
                                // Updates every column except FolderID, which is the key of the
                                // row.
                                String metadataItems = "UPDATE ToolboxChildNodes SET FolderName = '" + escapeSql(toolboxChildNodeObj.FolderName) + "'," +
                                        "ParentFolderID = '" + escapeSql(toolboxChildNodeObj.ParentFolderID) + "'," +
                                        "IsParentFolderSpecial = '" + escapeSql(toolboxChildNodeObj.IsParentFolderSpecial) + "'," +
                                        "IsSpecialFolder= '" + escapeSql(toolboxChildNodeObj.IsSpecialFolder) + "'," +
                                        "TransactionType= '" + escapeSql(toolboxChildNodeObj.TransactionType) + "'," +
                                        "CreatedDate= '" + escapeSql(toolboxChildNodeObj.CreatedDate) + "'," +
                                        "ModifiedDate= '" + escapeSql(toolboxChildNodeObj.ModifiedDate) + "'" +
                                        " where FolderID = '" + escapeSql(toolboxChildNodeObj.FolderID) + "'";
                                sqlite.ExecQuery(metadataItems);
                            } else {
                                // Builds the quoted values in the same order as the column list in
                                // the insert below.
                                String metadataItems = "'" + escapeSql(toolboxChildNodeObj.FolderID) + "','" + escapeSql(toolboxChildNodeObj.FolderName) + "','" + escapeSql(toolboxChildNodeObj.ParentFolderID) + "','" +
                                        escapeSql(toolboxChildNodeObj.IsParentFolderSpecial) + "','" + escapeSql(toolboxChildNodeObj.IsSpecialFolder) + "','" + escapeSql(toolboxChildNodeObj.TransactionType) + "'" +
                                        ",'" + escapeSql(toolboxChildNodeObj.CreatedDate) + "','" + escapeSql(toolboxChildNodeObj.ModifiedDate) + "'";
                                sqlite.ExecQuery("insert into ToolboxChildNodes (FolderID,FolderName,ParentFolderID,IsParentFolderSpecial,IsSpecialFolder," +
                                        "TransactionType,CreatedDate,ModifiedDate) values(" + metadataItems + ") ");
                            }
                            }

                        }

                    }
                }

            // learningToolsAssets and its learningToolsResources array are required. A missing one
            // throws after the folder rows have been written.
            JSONObject learningToolsAssetsJsonObject = jsonResponse.getJSONObject("learningToolsAssets");
            JSONArray learningToolsResourcesJson = learningToolsAssetsJsonObject.getJSONArray("learningToolsResources");

            for (int i = 0; i < learningToolsResourcesJson.length(); i++) {
                JSONObject assetJsonData = learningToolsResourcesJson.getJSONObject(i);

                // Numeric fields default to 0 when missing or not numeric, and that 0 is then
                // written as the AssetId key.
                int ResourceID = assetJsonData.optInt("ResourceID", 0);
                String ResourceName = assetJsonData.optString("ResourceName", "");
                String ResourcePath = "";
                // The path is the two fields joined with no separator. For example, content/a/ and
                // index.html give content/a/index.html.
                ResourcePath = assetJsonData.optString("ResourcePath", "") + assetJsonData.optString("Href", "");
                String ResourceType = assetJsonData.optString("ResourceType", "");
                String AssetCode = assetJsonData.optString("Code", "");
                int AssetId = assetJsonData.optInt("AssetId", 0);
                int AssetTypeID = assetJsonData.optInt("AssetTypeID", 0);
                int AssetSubTypeId = assetJsonData.optInt("AssetSubtypeID", 0);
                int assetIsPublished = assetJsonData.optInt("IsPublished", 0);
                String WorkBookType = assetJsonData.optString("WorkBookType", "");
                String Description = excel.k12teacherapp.Constants.stringToASCII(assetJsonData.optString("Description", ""));
                String PackageId = assetJsonData.optString("PackageId", "");
                String FolderId = assetJsonData.optString("FolderID", "");
                String TransactionType = assetJsonData.optString("TransactionType", "");
                String CreatedDate = assetJsonData.optString("CreatedDate", "");
                String modifiedDate = assetJsonData.optString("ModifiedDate", "");

                // Re-read on every resource. The toolbox call also adds all Toolbox AssetIds to
                // the shared list again.
                atlasAssetIds = getExistingAtlasAssetId();
                dictionaryAssetIds = getExistingDictionaryAssetId();
               toolboxAssetIds = getExistingToolboxAssetId();


                // Only the first Atlas folder with a matching FolderID counts, because of the
                // break. A resource whose FolderID also matches a Dictionary or Toolbox folder is
                // written to those tables too.
                for (int j = 0; j < metaDataItems.size(); j++) {
                    Atlas atlasObj = metaDataItems.get(j);
                    if (atlasObj.FolderID.equals(FolderId)) {
                        // The twelfth value is the Downloaded column, which is set to 0 for new
                        // rows.
                        String metadataItems = "'" + ResourceID + "','" + escapeSql(AssetCode) + "','" + escapeSql(PackageId) + "','" + escapeSql(ResourceType) + "','" + escapeSql(ResourcePath) + "','" + AssetId + "','" + AssetTypeID + "','" + AssetSubTypeId + "','" + escapeSql(ResourceName) + "',"
                                + "'" + escapeSql(WorkBookType) + "','" + escapeSql(Description) + "','0','" + escapeSql(FolderId) + "','" + escapeSql(TransactionType) + "','" + escapeSql(CreatedDate) + "','" + escapeSql(modifiedDate) + "'";

                        if (dbSync1 != null) {
                            JSONArray getMetaData1 = null;
                            // Numbers are compared as quoted text, for example AssetId = '42'.
                            getMetaData1 = sqlite.ExecQuery("select * from Atlas where AssetId = '" + AssetId + "'");
                            if (getMetaData1 != null && getMetaData1.length() > 0) {
                                // An existing Atlas row gets only ResourcePath, ResourceName and
                                // Description. Downloaded and every other column keep their stored
                                // values.
                                String assetItems = "UPDATE Atlas SET ResourcePath = '" + escapeSql(ResourcePath) + "',ResourceName = '" + escapeSql(ResourceName) + "',Description = '" + escapeSql(Description) + "'" +
                                        " where AssetId = '" + AssetId + "'";
                                sqlite.ExecQuery(assetItems);
                            } else {
                                sqlite.ExecQuery("insert into Atlas (ResourceId,Code,PackageId,ResourceType,ResourcePath,AssetId,AsseTypeid,AssetSubtypeid," +
                                        "ResourceName,WorkBookType,Description,Downloaded,FolderID,TransactionType,CreatedDate,ModifiedDate) values(" + metadataItems + ") ");
                            }
                        }
                        break;
                    }
                }

                for (int j = 0; j < dictionaryItems.size(); j++) {
                    Dictionary dictObj = dictionaryItems.get(j);
                    if (dictObj.FolderID.equals(FolderId)) {
                        String dictionaryValues = "'" + ResourceID + "','" + escapeSql(AssetCode) + "','" + escapeSql(PackageId) + "','" + escapeSql(ResourceType) + "','" + escapeSql(ResourcePath) + "','" + AssetId + "','" + AssetTypeID + "','" + AssetSubTypeId + "','" + escapeSql(ResourceName) + "',"
                                + "'" + escapeSql(WorkBookType) + "','" + escapeSql(Description) + "','0','" + escapeSql(FolderId) + "','" + escapeSql(TransactionType) + "','" + escapeSql(CreatedDate) + "','" + escapeSql(modifiedDate) + "'";

                        if (dbSync1 != null) {
                            // Dictionary chooses between insert and update by looking up this
                            // AssetId. A null result is treated like an empty one and leads to an
                            // insert.
                            JSONArray existingDictionary = sqlite.ExecQuery("select * from Dictionary where AssetId = '" + AssetId + "'");
                            if (existingDictionary == null || existingDictionary.length() == 0) {
                                sqlite.ExecQuery("insert into Dictionary (ResourceId,Code,PackageId,ResourceType,ResourcePath,AssetId,AsseTypeid,AssetSubtypeid," +
                                        "ResourceName,WorkBookType,Description,Downloaded,FolderID,TransactionType,CreatedDate,ModifiedDate) values(" + dictionaryValues + ") ");
                            } else {
                                // Unlike Atlas and Toolbox, this update rewrites every column,
                                // resets Downloaded to 0 and sets IsPublished, which the insert
                                // above doesn't write.
                                String assetItems = "UPDATE Dictionary SET ResourceId = '" + ResourceID + "',Code = '" + escapeSql(AssetCode) + "',PackageId = '" + escapeSql(PackageId) + "',ResourceType = '" + escapeSql(ResourceType) + "'," +
                                        "ResourcePath = '" + escapeSql(ResourcePath) + "',AsseTypeid = '" + AssetTypeID + "',AssetSubtypeid = '" + AssetSubTypeId + "',ResourceName = '" + escapeSql(ResourceName) + "'," +
                                        "WorkBookType = '" + escapeSql(WorkBookType) + "',Description = '" + escapeSql(Description) + "',Downloaded= '0'," +
                                        "TransactionType= '" + escapeSql(TransactionType) + "',CreatedDate= '" + escapeSql(CreatedDate) + "',ModifiedDate= '" + escapeSql(modifiedDate) + "',IsPublished= '" + assetIsPublished + "'" +
                                        " where AssetId = '" + AssetId + "'";
                                sqlite.ExecQuery(assetItems);
                                }
                        }
                        break;
                    }
                }

                // Toolbox resources match against child node FolderIDs, not against the top-level
                // toolbox entries.
                for (int j = 0; j < toolboxItems.size(); j++) {
                    ToolBox toolBoxObj = toolboxItems.get(j);
                    if (toolBoxObj.FolderID.equals(FolderId)) {
                        String toolboxValues = "'" + ResourceID + "','" + escapeSql(AssetCode) + "','" + escapeSql(PackageId) + "','" + escapeSql(ResourceType) + "','" + escapeSql(ResourcePath) + "','" + AssetId + "','" + AssetTypeID + "','" + AssetSubTypeId + "','" + escapeSql(ResourceName) + "',"
                                + "'" + escapeSql(WorkBookType) + "','" + escapeSql(Description) + "','0','" + escapeSql(FolderId) + "','" + escapeSql(TransactionType) + "','" + escapeSql(CreatedDate) + "','" + escapeSql(modifiedDate) + "'";
                        if (dbSync1 != null) {
                            JSONArray getMetaData1 = null;
                            getMetaData1 = sqlite.ExecQuery("select * from Toolbox where AssetId = '" + AssetId + "'");
                            if (getMetaData1 != null && getMetaData1.length() > 0) {
                                // As with Atlas, an existing Toolbox row gets only its path, name
                                // and description updated.
                                String assetItems = "UPDATE Toolbox SET ResourcePath = '" + escapeSql(ResourcePath) + "',ResourceName = '" + escapeSql(ResourceName) + "',Description = '" + escapeSql(Description) + "'" +
                                        " where AssetId = '" + AssetId + "'";
                                sqlite.ExecQuery(assetItems);
                            } else {
                                sqlite.ExecQuery("insert into Toolbox (ResourceId,Code,PackageId,ResourceType,ResourcePath,AssetId,AsseTypeid,AssetSubtypeid," +
                                        "ResourceName,WorkBookType,Description,Downloaded,FolderID,TransactionType,CreatedDate,ModifiedDate) values(" + toolboxValues + ") ");
                            }
                        }
                        break;
                    }
                }

                }

            // When this user already has a row, that row is updated. Otherwise one
            // row is inserted with DownloadStatus 1.
            JSONArray selectMetaDataDownload = sqlite.ExecQuery("select * from LearningToolsMetadataDownload where UserID = '" + escapeSql(userId) + "'");
            // Stores the lastSyncTime read in start, because nothing in this method reads a new
            // time from the response. DownloadStatus is written as 1.
            String metadataDownload = "'" + 1 + "','" + escapeSql(lastSyncTime) + "','" + escapeSql(userId) + "'";
                if (selectMetaDataDownload.length() > 0) {
                    String update = "UPDATE LearningToolsMetadataDownload SET DownloadStatus = '" + 1 + "',LastSyncTime= '" + escapeSql(lastSyncTime) + "' where UserID = '" + escapeSql(userId) + "'";
                    sqlite.ExecQuery(update);
                } else {
                    sqlite.ExecQuery("insert into LearningToolsMetadataDownload (DownloadStatus,LastSyncTime,UserID) values(" + metadataDownload + ") ");
                }

                // Reached only if all of the parsing succeeded. It still reports FAILED if
                // isRequestFailed was set earlier.
                sendStatus(true);

        } catch (Exception e) {
            // A failure anywhere in parsing is printed and reported to the caller as failure, and
            // rows written before the failure stay in place.
            e.printStackTrace();
            sendStatus(false);
        }

    }
}
