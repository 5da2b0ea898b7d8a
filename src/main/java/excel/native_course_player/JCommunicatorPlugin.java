package excel.native_course_player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import excel.k12teacherapp.SarasMobileApp;
import excel.k12teacherapp.sqliteHelper;
import excel.native_course_player.networkoperation.ScoDataSyncManager;
import excel.sco_player.AppDatabase;
import excel.sco_player.ScoPlayerAsyncInputObj;
import excel.sco_player.ScoPlayerAsyncOperation;
import excel.sco_player.tables.ScoUserProgressDataTable;
import excel.sco_player.tables.ScoUserTrackDataTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides implementation to communicate with Js interface
 */
public class JCommunicatorPlugin extends CordovaPlugin {
    /**
     * Action names sent from the JS side, which execute dispatches on.
     */
    private static final String LMS_INIT = "init";

    private static final String LMS_COMMIT = "commit";
    private static final String LMS_FINISH = "finish";
    private static final String SET_SCO_VALUE = "setSco";
    private static final String GET_SCO_VALUE = "getSco";
    private static final String LOG = "log";
    private static final String LOAD_PACKAGE_URL = "loadPackageURL";
    private static final String SET_RESOURCE_PARAMS = "initResourceParams";
    private static final String ONBACK = "onBack";

    private static final String LMS_INSERT_SESSION_DATA = "insertSessionData";
    private static final String LOAD_USER_TRACK_DATA = "loadUserTrackData";
    private static final String SET_SCO_AS_COMPLETE = "setScoAsComplete";

    /**
     * Buffered elements keyed by name. Setting a name again replaces its value, and the TreeMap
     * hands them over in name order.
     */
    private TreeMap<String,String> scoTracker = new TreeMap<>();

    /**
     * Logs at error level under the "OfflineSco" tag.
     */
    public static void print(String tag){
        Log.e("OfflineSco",tag);
    }

    /**
     * Static, so it is shared by every instance and holds the context of the latest getSco or
     * loadUserTrackData call.
     */
    private static CallbackContext callbackContext;

    private String userId;
    private String batchId;
    private String packageId;
    private String sessionCourseID;
    private String courseAssetId;
    private String courseId;
    private String productId;
    private String CSAssetId;
    private String appCode;
    private String scheduleUserDetailId;
    private String assetId;
    private String planClassId;
    public static Context context;

    /**
     * Records copy the metadata set by loadScoMetadata, so that call has to come first. Until then
     * those fields are null.
     */
    private void insertScoElements(String elementName, String elementValue) {
        Log.d("Emergency", elementName + "  " + elementValue);

        // comments and suspend data are stored right away, other elements are buffered until the session is saved
        if(elementName.equalsIgnoreCase("cmi.comments") || elementName.equalsIgnoreCase("cmi.suspend_data")){
            ScoUserProgressDataTable record = new ScoUserProgressDataTable();
            record.appCode = this.appCode;
            record.productID = this.productId;
            record.courseAssetID = this.courseAssetId;
            record.courseID = String.valueOf(this.courseId);
            record.CSAssetID = this.CSAssetId;
            record.userID = this.userId;
            record.elementName = elementName;
            record.elementValue = elementValue;
            record.batchID = this.batchId;
            record.packageID = this.packageId;
            record.sessionCourseID = this.sessionCourseID;
            record.scheduleUserDetailId = this.scheduleUserDetailId;
            record.assetID = this.assetId;
            record.planClassID = this.planClassId;
            // The US locale keeps the digits ASCII on any device, and HH gives a 24-hour clock.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            record.insertedDate = sdf.format(Calendar.getInstance().getTime());


            // Without an application context a comment or suspend data value is neither inserted
            // nor buffered.
            if(SarasMobileApp.applicationContext!=null){
                ScoPlayerAsyncInputObj inputObj = new ScoPlayerAsyncInputObj();
                inputObj.userProgress = record;
                new ScoPlayerAsyncOperation(SarasMobileApp.applicationContext,"insertScoRecords").executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, inputObj);
            }
        }else{
            try {
                scoTracker.put(elementName, elementValue);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Arguments are 0 user id, 1 scheduleUserDetailId and 2 asset id, and both query values go
     * through sqlEscapeString. If several rows match, the values from the last row remain. No rows
     * calls error. A JSONException is only printed, and no callback is sent.
     */
    public void loadScoMetadata(CordovaArgs args,CallbackContext callbackContext) {
        try {
            String userId = args.getString(0);
            String assetId = args.getString(2);
            String query = "select packageAssetId,contentStructureAssestId,PlanClassId as SubjectId from LessonResources where UserId = "+ DatabaseUtils.sqlEscapeString(userId) + " and assetId = "+DatabaseUtils.sqlEscapeString(assetId);
            sqliteHelper helper = new sqliteHelper(context);
            JSONArray jsonArray = helper.ExecQuery(query);
            if(jsonArray.length()>0){
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String packageAssetId = jsonObject.getString("packageAssetId");
                    String contentStructureAssetId = jsonObject.getString("contentStructureAssestId");
                    this.userId = args.getString(0);
                    this.CSAssetId = contentStructureAssetId;
                    this.appCode = "";
                    this.productId = "0";
                    this.courseAssetId = packageAssetId;
                    this.courseId = packageAssetId;
                    this.batchId = "0";
                    this.packageId = "0";
                    this.sessionCourseID = "0";
                    this.scheduleUserDetailId = args.getString(1);
                    this.assetId = assetId;
                    this.planClassId = jsonObject.getString("SubjectId");
                }
                callbackContext.success("");
            }else{
                callbackContext.error("");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first track record for the current user, course asset and content-structure asset.
     * When there is no record, or the element name is not listed, the result is "".
     */
    private String getScoElement(String elementName,CallbackContext callbackContext){
        this.callbackContext = callbackContext;
        List<ScoUserTrackDataTable> dataTableList = new ArrayList<>();
        ScoUserTrackDataTable record = new ScoUserTrackDataTable();
        record.appCode = this.appCode;
        record.productID = this.productId;
        record.courseAssetID = this.courseAssetId;
        record.courseID = String.valueOf(this.courseId);
        record.CSAssetID = this.CSAssetId;
        record.userID = this.userId;
        record.batchID = this.batchId;
        record.packageID = this.packageId;
        record.sessionCourseID = this.sessionCourseID;

        AppDatabase appDatabase = new AppDatabase(context);
        dataTableList = appDatabase.userTrackDataDAO().getRecordsFor(record.userID,record.courseAssetID,record.CSAssetID);
        if(!dataTableList.isEmpty()){
            ScoUserTrackDataTable table = dataTableList.get(0);
            switch (elementName){
                case "cmi.core.student_id":
                    return table.cmi_id;
                case "cmi.core.credit":
                    return table.cmi_credit;
                case "cmi.core.entry":
                    return table.cmi_entry;
                case "cmi.core.exit":
                    return table.cmi_exit;
                case "cmi.core.lesson_location":
                    return table.cmi_lesson_location;
                case "cmi.core.lesson_mode":
                    return table.cmi_lesson_mode;
                case "cmi.core.lesson_status":
                    return table.cmi_lesson_status;
                case "cmi.launch_data":
                    return table.cmi_launch_data;
                case "cmi.core.student_name":
                    return table.cmi_name;
                case "cmi.core.score.max":
                    return table.cmi_score_max;
                case "cmi.core.score.min":
                    return table.cmi_score_min;
                case "cmi.core.score.raw":
                    return table.cmi_score_raw;
                case "cmi.core.session_time":
                    return table.cmi_session_time;
                case "cmi.suspend_data":
                    return table.cmi_suspend_data;
                case "cmi.core.total_time":
                    return table.cmi_total_time;
                case "cmi.comments":
                    return table.cmi_comments;
                case "cmi.student_preference.language":
                    return table.cmi_student_preference_language;
            }
        }
        return "";
    }

    /**
     * Always replies with the same set of keys. Every field is an empty string when no record
     * exists, and position is always "0".
     */
    private String getScoElements(CallbackContext callbackContext){
        this.callbackContext = callbackContext;
        List<ScoUserTrackDataTable> dataTableList = new ArrayList<>();
        ScoUserTrackDataTable record = new ScoUserTrackDataTable();
        record.appCode = this.appCode;
        record.productID = this.productId;
        record.courseAssetID = this.courseAssetId;
        record.courseID = String.valueOf(this.courseId);
        record.CSAssetID = this.CSAssetId;
        record.userID = this.userId;
        record.batchID = this.batchId;

        AppDatabase appDatabase = new AppDatabase(context);
        dataTableList = appDatabase.userTrackDataDAO().getRecordsFor(record.userID,record.courseAssetID,record.CSAssetID);
        JSONObject jsonObject = new JSONObject();
        if(!dataTableList.isEmpty()){
            ScoUserTrackDataTable table = dataTableList.get(0);
            try {
                jsonObject.put("id",table.cmi_id);
                jsonObject.put("name",table.cmi_name);
                jsonObject.put("lessonStatus",table.cmi_lesson_status);
                jsonObject.put("entry",table.cmi_entry);
                jsonObject.put("credit",table.cmi_credit);
                jsonObject.put("scoreRaw",table.cmi_score_raw);
                jsonObject.put("scoreMin",table.cmi_score_min);
                jsonObject.put("scoreMax",table.cmi_score_max);
                jsonObject.put("launchData",table.cmi_launch_data);
                jsonObject.put("lessonLocation",table.cmi_lesson_location);
                jsonObject.put("lessonMode",table.cmi_lesson_mode);
                jsonObject.put("exit",table.cmi_exit);
                jsonObject.put("sessionTime",table.cmi_session_time);
                jsonObject.put("suspendData",table.cmi_suspend_data);
                jsonObject.put("totalTime",table.cmi_total_time);
                jsonObject.put("comments",table.cmi_comments);
                jsonObject.put("languagePreference",table.cmi_student_preference_language);
                jsonObject.put("position","0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(jsonObject.toString());
        }else{
            try {
                jsonObject.put("id","");
                jsonObject.put("name","");
                jsonObject.put("lessonStatus","");
                jsonObject.put("entry","");
                jsonObject.put("credit","");
                jsonObject.put("scoreRaw","");
                jsonObject.put("scoreMin","");
                jsonObject.put("scoreMax","");
                jsonObject.put("launchData","");
                jsonObject.put("lessonLocation","");
                jsonObject.put("lessonMode","");
                jsonObject.put("exit","");
                jsonObject.put("sessionTime","");
                jsonObject.put("suspendData","");
                jsonObject.put("totalTime","");
                jsonObject.put("comments","");
                jsonObject.put("languagePreference","");
                jsonObject.put("position","0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(jsonObject.toString());
        }
        callbackContext.success("");
        return "";
    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        // Reassigned on every call. The database helpers used by the actions read it.
        context = this.cordova.getActivity().getApplicationContext();
        switch (action){
            case LMS_INIT:
                lmsInit();
                break;
            case GET_SCO_VALUE:
                String result = getScoElement(args.getString(0),callbackContext);
                callbackContext.success(result);
                break;
            case SET_SCO_VALUE:
                insertScoElements(args.getString(0), args.getString(1));
                callbackContext.success();
                break;
            case LOG:
                print(args.getString(1));
                callbackContext.success();
                break;
            case LOAD_PACKAGE_URL:
                print("getPackageURL called with" + args.getString(1));
                String response = getPackageURL(args.getString(1));
                callbackContext.success(response);
                break;
            case SET_RESOURCE_PARAMS:
                // When applicationContext is null this action sends no callback.
                if(SarasMobileApp.applicationContext!=null){
                    loadScoMetadata(args,callbackContext);
                }
                break;
            // insertSessionData, commit, finish, setScoAsComplete and onBack send no callback to
            // the JS side.
            case LMS_INSERT_SESSION_DATA:
                insertSessionData();
                break;
            case LMS_COMMIT:
                lmsCommit();
                break;
            case LMS_FINISH:
                lmsFinish();
                break;
            case LOAD_USER_TRACK_DATA:
                getScoElements(callbackContext);
                break;
            case SET_SCO_AS_COMPLETE:
                try{
                    if(SarasMobileApp.applicationContext!=null){
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case ONBACK:
                if(SarasMobileApp.applicationContext!=null){
                }
                break;
            default:
                return super.execute(action, args, callbackContext);
        }
        return true;
    }

    /**
     * Init does nothing here. Buffered elements are written only by insertSessionData or finish.
     */
    private void lmsInit(){
    }

    /**
     * Writes one record per buffered element. All of them share the loaded metadata and a single
     * timestamp taken before the loop.
     */
    private void insertStoredScoElementsToDb(){
        print("insertStoredScoElementsToDb " + scoTracker.toString());
        try{
            if(scoTracker.size() > 0){
                // Copy data to be inserted
                ScoUserProgressDataTable userProgressDataTables = new ScoUserProgressDataTable();
                userProgressDataTables.appCode = this.appCode;
                userProgressDataTables.productID = this.productId;
                userProgressDataTables.courseAssetID = this.courseAssetId;
                userProgressDataTables.courseID = String.valueOf(this.courseId);
                userProgressDataTables.CSAssetID = this.CSAssetId;
                userProgressDataTables.userID = this.userId;
                userProgressDataTables.batchID = this.batchId;
                userProgressDataTables.packageID = this.packageId;
                userProgressDataTables.sessionCourseID = this.sessionCourseID;
                userProgressDataTables.scheduleUserDetailId = this.scheduleUserDetailId;
                userProgressDataTables.assetID = this.assetId;
                userProgressDataTables.planClassID = this.planClassId;
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                userProgressDataTables.insertedDate = sdf.format(Calendar.getInstance().getTime());

                for (Map.Entry<String, String> scoElement:scoTracker.entrySet()){
                    // Each async insert gets its own copy, so setting the element name and value
                    // here cannot change a record another task is already holding.
                    ScoUserProgressDataTable cloneObj = userProgressDataTables.getCopy();
                    cloneObj.elementName = scoElement.getKey();
                    cloneObj.elementValue = scoElement.getValue();
                    if(SarasMobileApp.applicationContext!=null){
                        ScoPlayerAsyncInputObj inputObj = new ScoPlayerAsyncInputObj();
                        inputObj.userProgress = cloneObj;
                        new ScoPlayerAsyncOperation(SarasMobileApp.applicationContext,"insertScoRecords").executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, inputObj);
                    }
                }
                // The buffer is cleared even when nothing was inserted because applicationContext
                // was null. An exception inside the loop skips the clear and keeps the elements.
                scoTracker.clear();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void insertSessionData(){
        // insert stored sco elements to db
        insertStoredScoElementsToDb();
    }

    /**
     * Commit does nothing, so buffered elements stay in memory until insertSessionData or finish.
     */
    private void lmsCommit(){
    }

    /**
     * Flushes the buffered elements, then starts the upload 1500 ms later. The inserts run on the
     * thread pool and nothing waits for them, so this delay is the only thing placing them before
     * the upload.
     */
    private void lmsFinish(){
        // insert stored sco elements to db
        insertStoredScoElementsToDb();
        //upload sco tracking data
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(SarasMobileApp.applicationContext!=null){
                    ScoDataSyncManager.getInstance(SarasMobileApp.applicationContext).uploadProgressData();
                }
            }
        },1500);
    }

    /**
     * Returns the given URL unchanged.
     */
    private String getPackageURL(String packageUrl) {
        return  packageUrl;
    }
}
