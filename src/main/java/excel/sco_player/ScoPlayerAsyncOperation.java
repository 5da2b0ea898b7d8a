/*
 * Runs one SCO tracking or upload-queue database operation on a background thread, chosen by the
 * operation name given at construction. For "insertScoRecords" it takes a single progress record
 * naming one cmi element and its value. It writes that value into the matching column of the
 * learner's track row, inserting the row if none exists, and keeps the stored total time at least
 * as large as a reported session time. It then inserts or updates the element's progress row for
 * the current session. The other operation names change or delete upload-queue rows by task ID
 * through UploadableDataDAO.
 */
package excel.sco_player;

import android.content.Context;
import android.os.AsyncTask;

import excel.sco_player.entities.ScoConstants;
import excel.sco_player.tables.ScoUserProgressDataTable;
import excel.sco_player.tables.ScoUserTrackDataTable;

import java.util.ArrayList;
import java.util.List;

public class ScoPlayerAsyncOperation extends AsyncTask<ScoPlayerAsyncInputObj,Void, ScoPlayerAsyncInputObj> {

    Context context;
    /**
     * Selects the branch in doInBackground. Switching on a null name throws NullPointerException,
     * and a name matching no case does nothing.
     */
    String intentFilterName;
    protected String parcelName;
    ScoPlayerAsyncInputObj inputObj;

    public ScoPlayerAsyncOperation(Context context, String intentFilterName) {

        this.context = context;
        this.intentFilterName = intentFilterName;
    }

    @Override
    protected ScoPlayerAsyncInputObj doInBackground(ScoPlayerAsyncInputObj... params) {

        // A fresh AppDatabase, and through it fresh DAOs, are created on every run, so nothing is
        // cached between tasks.
        AppDatabase appDatabase =new AppDatabase(context);
        List<ScoUserTrackDataTable> existingTrackRecords=new ArrayList<ScoUserTrackDataTable>();
        List<ScoUserProgressDataTable> existingProgressRecords=new ArrayList<ScoUserProgressDataTable>();
        // The session ID is the current time in milliseconds, taken at the start of each run.
        // Every execution therefore uses its own session key for the progress rows it looks up and
        // writes.
        String localSessionID=String.valueOf(System.currentTimeMillis());

        switch (intentFilterName)
        {
            case "insertScoRecords":
            {
                // Only params[0] is read. Calling execute with no arguments throws
                // ArrayIndexOutOfBoundsException here.
                ScoUserProgressDataTable progressDataTable=params[0].userProgress;
                // Stays empty unless elementName matches one of the cases below. A match makes it
                // a "column = 'value'" SET fragment with the value escaped for SQL.
                String trackDataUpdateQuery ="";
                // Carries the identity fields of the incoming record. Apart from those, only the
                // column matching elementName (and, for a session time, the stored total) is filled below.
                ScoUserTrackDataTable trackData=new ScoUserTrackDataTable(progressDataTable.userID);
                trackData.appCode=progressDataTable.appCode;
                trackData.productID=progressDataTable.productID;
                trackData.courseID=progressDataTable.courseID;
                trackData.courseAssetID=progressDataTable.courseAssetID;
                trackData.CSAssetID=progressDataTable.CSAssetID;
                trackData.batchID=progressDataTable.batchID;
                trackData.sessionCourseID=progressDataTable.sessionCourseID;
                trackData.packageID=progressDataTable.packageID;
                // Maps the element name to its track column. Example: "cmi.core.score.raw" with
                // value "85" sets cmi_score_raw and builds the fragment cmi_score_raw = '85'. A
                // null elementName throws NullPointerException here.
                switch (progressDataTable.elementName)
                {
                    case "cmi.suspend_data":
                    {
                        trackData.cmi_suspend_data= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_suspend_data = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;
                    case "cmi.student_preference.language":
                    {
                        trackData.cmi_student_preference_language=progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_student_preference_language = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;
                    case "cmi.core.lesson_mode": {

                        trackData.cmi_lesson_mode= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_lesson_mode = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;

                    case "cmi.core.lesson_location": {
                        trackData.cmi_lesson_location= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_lesson_location = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;

                    case "cmi.core.credit": {
                        trackData.cmi_credit= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_credit = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;
                    case "cmi.core.session_time": {
                        trackData.cmi_session_time= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_session_time = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;

                    case "cmi.core.entry": {
                        trackData.cmi_entry= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_entry = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;
                    case "cmi.comments": {
                        trackData.cmi_comments= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_comments = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;
                    case "cmi.launch_data": {
                        trackData.cmi_launch_data= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_launch_data = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;
                    case "cmi.core.exit": {
                        trackData.cmi_exit= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_exit = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;
                    case "cmi.core.student_name": {
                        trackData.cmi_name= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_name = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;

                    case "cmi.core.student_id": {
                        trackData.cmi_id= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_id = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;

                    case "cmi.core.score.max": {
                        trackData.cmi_score_max= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_score_max = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;

                    case "cmi.core.score.min": {
                        trackData.cmi_score_min= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_score_min = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;
                    case "cmi.core.score.raw": {
                        trackData.cmi_score_raw= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_score_raw = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;

                    case "cmi.core.total_time": {
                        trackData.cmi_total_time= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_total_time = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;
                    case "cmi.core.lesson_status": {
                        trackData.cmi_lesson_status= progressDataTable.elementValue;
                        trackDataUpdateQuery ="cmi_lesson_status = '"+escapeSql(progressDataTable.elementValue)+"'";
                    }
                    break;

                    default:
                        break;
                }

                // For a session time, loads the learner's stored track row so that its total time
                // can be compared with the new session time.
                if (progressDataTable.elementName.equals("cmi.core.session_time")) {
                    existingTrackRecords=appDatabase.userTrackDataDAO().getRecordsFor(progressDataTable.userID,progressDataTable.courseAssetID,progressDataTable.CSAssetID);
                    if (!existingTrackRecords.isEmpty()) {
                        trackData.cmi_total_time = existingTrackRecords.get(0).cmi_total_time;
                    }
                }
                // The session time replaces the total when the total is null, empty, one of two
                // zero forms, or shorter than the session. Example: stored total "00:20:00" and
                // session "00:35:10" give minutes 35 > 20, so cmi_total_time and the SET fragment
                // both take "00:35:10". With session "00:05:00" the stored total is kept and left
                // out of the update.
                if(progressDataTable.elementName.equals("cmi.core.session_time") && ((trackData.cmi_total_time== null || trackData.cmi_total_time.isEmpty() ||  trackData.cmi_total_time.equals( "0000:00:00")|| trackData.cmi_total_time.equals( "00:00:00")) || isSessionTimeIsGreater(trackData.cmi_session_time,trackData.cmi_total_time))) {
                    trackData.cmi_total_time = trackData.cmi_session_time;
                    trackDataUpdateQuery =trackDataUpdateQuery +", cmi_total_time = '"+escapeSql(trackData.cmi_session_time) +"'";
                }

                existingTrackRecords=new ArrayList<ScoUserTrackDataTable>();
                // Reloaded after the session-time branch. This list decides whether the track row
                // is inserted or updated.
                existingTrackRecords=appDatabase.userTrackDataDAO().getRecordsFor(progressDataTable.userID,progressDataTable.courseAssetID,progressDataTable.CSAssetID);
                existingProgressRecords=new ArrayList<ScoUserProgressDataTable>();
                // Looks up this element's progress rows under the session ID created at the start
                // of this run.
                existingProgressRecords= appDatabase.userProgressDataDAO().selectRecordsForSessionId(progressDataTable.userID,progressDataTable.courseAssetID, localSessionID,progressDataTable.CSAssetID,progressDataTable.elementName);
                /// first i want to update table
                if (existingTrackRecords.isEmpty()) {
                    //if not available store the record with current value instead of update

                    appDatabase.userTrackDataDAO().insertUserTrackData(trackData);
                }else {
                    // An existing track row is written only when ScoConstants maps the element
                    // name to a column, or when the lesson status set above is completed or
                    // passed, compared case-insensitively. Otherwise the track table keeps its old
                    // values, while the progress row below is still written.
                    if(!ScoConstants.getScoColumnNameByElementName(progressDataTable.elementName).isEmpty() ||  (trackData.cmi_lesson_status != null && ( trackData.cmi_lesson_status.toLowerCase().equals("completed") || trackData.cmi_lesson_status.toLowerCase().equals("passed")))) {
                        appDatabase.userTrackDataDAO().updateTrackedData(trackData, trackDataUpdateQuery);// update tracked columns, or any value once completed or passed
                    }
                }

                // A session time is also stored as a total-time progress row with the same value.
                // Whether that row is updated or inserted depends on the progress rows found for
                // the session_time element, not for total_time.
                if (progressDataTable.elementName.equals("cmi.core.session_time")) {
                    ScoUserProgressDataTable newTotalTime=  progressDataTable.getCopy();
                    newTotalTime.elementName = "cmi.core.total_time" ;
                    if (existingProgressRecords.size() > 0) {
                        appDatabase.userProgressDataDAO().updateScoPlayerElementValue(newTotalTime.elementName,newTotalTime.elementValue,newTotalTime.userID,newTotalTime.courseAssetID,localSessionID,newTotalTime.CSAssetID);
                    }
                    else{
                        // Only inserted rows get the session ID. The update path passes it as a
                        // lookup key instead.
                        newTotalTime.scoSessionID=localSessionID;
                        appDatabase.userProgressDataDAO().insertUserProgressData(newTotalTime);
                    }
                }
                if(progressDataTable.elementName.equals("cmi.core.total_time"))
                {

                    // An empty, null or zero total time is not recorded as progress. This break
                    // leaves the outer switch, so the track row may already have been written but
                    // no progress row is.
                    if(progressDataTable.elementValue == null || progressDataTable.elementValue.isEmpty() || progressDataTable.elementValue.equals("00:00:00") || progressDataTable.elementValue.equals("0000:00:00"))
                    {
                        break;
                    }
                }
                // update or insert the progress record of this element for the current session
                if (existingProgressRecords.size() > 0) {
                    appDatabase.userProgressDataDAO().updateScoPlayerElementValue(progressDataTable.elementName,progressDataTable.elementValue,progressDataTable.userID,progressDataTable.courseAssetID,localSessionID,progressDataTable.CSAssetID);
                }
                else{
                    // The session ID is set on the caller's own object, so the input record passed
                    // to execute is changed by this task.
                    progressDataTable.scoSessionID=localSessionID;
                    appDatabase.userProgressDataDAO().insertUserProgressData(progressDataTable);
                }
            }
            break;

            // The remaining operations read only taskID and act on the upload queue.
            // UploadableDataDAO defines the status value each one writes.
            case "setFailedStatusOfRecords":

                appDatabase.uploadableDataDAO().setFailedStatusForRecordWith(params[0].taskID);

                break;

            case "resetUploadStatusOfRecords":

                appDatabase.uploadableDataDAO().resetUploadingStatusForRecordWith(params[0].taskID);

                break;

            case "resetUploadStatusOfAllRecords":
                appDatabase.uploadableDataDAO().resetUploadingStatusForAllRecord();
                break;
            case "resetUploadStatusOfFailedRecords":
                appDatabase.uploadableDataDAO().resetUploadingStatusForFailedRecord();
                break;
            case "deleteUploadedRecords":
                appDatabase.uploadableDataDAO().deleteRecordWith(params[0].taskID);
                break;
        }
        // Every operation returns null, so the result carries no success or failure information.
        return null;
    }

    // doubles single quotes so a value can be placed inside a SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Compares two colon-separated times part by part: hours first, then minutes, then seconds as
     * a decimal. Example: session "0001:00:00" against total "00:59:59" splits into three parts
     * each, and 1 > 0 hours gives true. Different part counts give false. So do unparsable numbers
     * or running out of parts before a difference is found, after the stack trace is printed.
     */
    private boolean isSessionTimeIsGreater(String sessionTime, String totalTime) {
        try {

            String[] toatlTimeCompnent = totalTime.split(":");
            String[] sessionTimeCompnent = sessionTime.split(":");
            if (toatlTimeCompnent.length == sessionTimeCompnent.length) {
                int sessionHours = Integer.parseInt(sessionTimeCompnent[0]);
                int totalHours = Integer.parseInt(toatlTimeCompnent[0]);
                if (sessionHours != totalHours) {
                    return sessionHours > totalHours;
                }
                int sessionMinutes = Integer.parseInt(sessionTimeCompnent[1]);
                int totalMinutes = Integer.parseInt(toatlTimeCompnent[1]);
                if (sessionMinutes != totalMinutes) {
                    return sessionMinutes > totalMinutes;
                }
                // Seconds are parsed as doubles, so a fractional value such as "05.5" compares as
                // greater than "05".
                return Double.parseDouble(sessionTimeCompnent[2]) > Double.parseDouble(toatlTimeCompnent[2]);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
