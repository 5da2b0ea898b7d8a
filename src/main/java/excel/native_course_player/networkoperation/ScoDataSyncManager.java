/*
 * Turns stored course progress rows into upload records and starts sending them, all through one
 * shared instance. uploadProgressData starts a background task. The task first groups progress
 * rows by user, course asset and CS asset into JSON records in the uploadable table, then hands
 * the first of those records to ScoDataUploader. The isDbOperationsInProgress flag stops a second
 * grouping pass from starting while one runs. ScoDataUploader calls back through getInstance after
 * each reply, which starts the next pass.
 */
package excel.native_course_player.networkoperation;

import android.content.Context;
import android.os.AsyncTask;

import excel.k12teacherapp.Connectivity;
import excel.native_course_player.JCommunicatorPlugin;
import excel.sco_player.AppDatabase;
import excel.sco_player.ScoPlayerAsyncInputObj;
import excel.sco_player.ScoPlayerAsyncOperation;
import excel.sco_player.tables.ScoUploadableDataTable;
import excel.sco_player.tables.ScoUserProgressDataTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoDataSyncManager {

    /**
     * Created on the first getInstance call and kept in a static field, so the Context passed on
     * that first call is the one all later work uses.
     */
    private static ScoDataSyncManager instance;
    private Context context;
    private boolean isDbOperationsInProgress = false;
    private boolean isDataUploading = false;

    public void setDataUploading(boolean dataUploading) {
        isDataUploading = dataUploading;
    }

    private ScoDataSyncManager(Context context)
    {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the existing instance.
     */
    public static ScoDataSyncManager getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new ScoDataSyncManager(context);
            instance.isDataUploading = false;
        }
        return instance;
    }

    /**
     * A call made while a grouping pass is running is only logged, not queued.
     */
    public void uploadProgressData()
    {
        try {
            if(!instance.isDbOperationsInProgress) {
                instance.isDbOperationsInProgress = true;
                // Runs on the shared thread pool rather than the default serial executor, so this
                // task does not wait behind other AsyncTasks.
                new scoAsyncDataUploader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                JCommunicatorPlugin.print("Already Upload in progress");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private class scoAsyncDataUploader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            createUploadableData();
            // The flag is cleared after grouping and before the upload starts, so a call to
            // uploadProgressData during the upload can begin a new grouping pass.
            instance.isDbOperationsInProgress = false;
            uploadData();
            return null;
        }
    }

    /**
     * Queues a database task that resets the upload status of all records, then clears the
     * uploading flag. The reset runs asynchronously, so the flag is cleared before the reset
     * finishes.
     */
    public void resetUploadstatus()
    {
        try
        {
             ScoPlayerAsyncOperation scoPlayerAsyncOperation = new ScoPlayerAsyncOperation(context, "resetUploadStatusOfAllRecords");
             ScoPlayerAsyncInputObj scoPlayerAsyncInputObj = new  ScoPlayerAsyncInputObj();
             scoPlayerAsyncOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scoPlayerAsyncInputObj);

             ScoDataSyncManager scoDataSyncManager = instance;
            if(scoDataSyncManager != null)
                scoDataSyncManager.isDataUploading = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loops until the progress table has no top row. Each pass takes the top row, gathers every
     * row with the same user, course asset and CS asset, and stores them as one JSON record. It
     * then deletes those rows, so the next top row belongs to another group.
     */
    private void createUploadableData() {

        if(context != null) {
            AppDatabase appDatabaseDAO = new AppDatabase(context);
            // The catch sits outside the loop, so an exception ends the whole pass and groups not
            // yet handled stay in the progress table for the next call.
            try {
                while(appDatabaseDAO.userProgressDataDAO().selectTopRecord() != null) {

                    ScoUserProgressDataTable scoUserProgressDataTable = appDatabaseDAO.userProgressDataDAO().selectTopRecord();
                    if (scoUserProgressDataTable != null)
                    {
                            List<ScoUserProgressDataTable> scoUserProgressDataTableList = new ArrayList<>();

                            // The header fields below come from the top row only, while the array
                            // gets one element per matching row. For example, three rows for one
                            // user and asset pair give a listProgression holding three objects.
                            scoUserProgressDataTableList = appDatabaseDAO.userProgressDataDAO().selectRecordsWith(scoUserProgressDataTable.userID, scoUserProgressDataTable.courseAssetID, scoUserProgressDataTable.CSAssetID);
                            JSONObject jsonObject = new JSONObject();

                            try {
                                jsonObject.put("packageId", scoUserProgressDataTable.courseAssetID);
                                jsonObject.put("scheduleUserDetailId", scoUserProgressDataTable.scheduleUserDetailId);
                                jsonObject.put("userId", scoUserProgressDataTable.userID);
                                jsonObject.put("cSAssetId", scoUserProgressDataTable.CSAssetID);
                                jsonObject.put("courseId", scoUserProgressDataTable.assetID);
                                jsonObject.put("UPDId", scoUserProgressDataTable.planClassID);


                                JSONArray jsonArray = new JSONArray();
                                for (ScoUserProgressDataTable scoUserProgressDataTable1 : scoUserProgressDataTableList) {
                                    JSONObject jsonObject1 = new JSONObject();
                                    jsonObject1.put("elementName", scoUserProgressDataTable1.elementName);

                                    // since xml data should be having escape characters
                                    String openAngledBracketsConvertedToEscapeSequence   = "&lt;";
                                    String closeAngledBracketsConvertedToEscapeSequence  = "&gt;";

                                    String elementValue     = scoUserProgressDataTable1.elementValue;
                                    // The JSON is later placed inside an XML element, so angle
                                    // brackets are escaped first: "<a>" becomes "&lt;a&gt;". A
                                    // null elementValue is left as it is.
                                    if (elementValue != null) {
                                        elementValue        = elementValue.replace("<", openAngledBracketsConvertedToEscapeSequence);
                                        elementValue        = elementValue.replace(">", closeAngledBracketsConvertedToEscapeSequence);
                                    }

                                    jsonObject1.put("elementValue", elementValue);
                                    jsonObject1.put("insertedDate", scoUserProgressDataTable1.insertedDate);

                                    jsonArray.put(jsonObject1);
                                }
                                jsonObject.put("listProgression", jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ScoUploadableDataTable scoUploadableDataTable = new ScoUploadableDataTable();

                            scoUploadableDataTable.data = jsonObject.toString();
                            // The current time is joined with the two asset ids to make the
                            // record's key; ScoDataUploader later reads and updates the record by
                            // this key.
                            scoUploadableDataTable.taskID = System.currentTimeMillis() + scoUserProgressDataTable.courseAssetID + scoUserProgressDataTable.CSAssetID;
                            // New records start at status 0; startUpload updates the status by
                            // task id when it sends the record.
                            scoUploadableDataTable.uploadStatus = 0;

                            appDatabaseDAO.uploadableDataDAO().insertUploadableData(scoUploadableDataTable);

                            // The delete runs only after the insert, so if the insert throws, the
                            // progress rows remain for a later pass.
                            appDatabaseDAO.userProgressDataDAO().deleteRecordsWith(scoUserProgressDataTable.userID, scoUserProgressDataTable.courseAssetID, scoUserProgressDataTable.CSAssetID);
                        }
                    }
                }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            JCommunicatorPlugin.print("Unable to proceed with createUploadableData as applicationContext is null");
        }
    }

    /**
     * Sends at most one record per call: the first one the uploadable query returns. The rest go
     * out one at a time, because each reply to onWebServiceBroadcastReceived starts another pass.
     */
    private void uploadData() {

        if(context != null)
        {
            try {

                List<ScoUploadableDataTable> scoUploadableDataTableList = new ArrayList<>();

                AppDatabase appDatabaseDAO = new AppDatabase(context);

                scoUploadableDataTableList = appDatabaseDAO.uploadableDataDAO().selectAllUploadableRecordsWith();

                // With no network nothing is sent, and the records stay in the table for a later
                // pass.
                if(!Connectivity.isConnected(context)) {
                    JCommunicatorPlugin.print("Unable to proceed with uploadData as we do not find network connectivity");
                }
                else if(scoUploadableDataTableList.size() > 0){
                    instance.isDataUploading = true;
                    ScoDataUploader scoDataUploader = new ScoDataUploader(context, scoUploadableDataTableList.get(0).taskID);
                    scoDataUploader.startUpload();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            JCommunicatorPlugin.print("Unable to proceed with uploadData as applicationContext is null");
        }
    }
}
