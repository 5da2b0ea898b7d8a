/*
 * Stores tracking rows in the scoUserTrackData table, keyed by user, course asset and CS asset,
 * with the cmi_* fields kept as text next to the course ids. insertUserTrackData writes a full row
 * from a ScoUserTrackDataTable through the raw SQLiteDatabase handle. getRecordsFor,
 * updateTrackedData and deleteTrackedData pass query strings to the helper's ExecQuery, which
 * returns rows as a JSONArray. These three methods pick rows by the same userID, courseAssetID and
 * CSAssetID triple.
 */
package excel.sco_player.daos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import excel.k12teacherapp.sqliteHelper;
import excel.sco_player.tables.ScoUserTrackDataTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserTrackDataDAO {

    /**
     * Runs string queries and returns rows as a JSONArray; the read, update and delete methods
     * each do nothing when it is null.
     */
    sqliteHelper dataBaseHelper;
    /**
     * Raw database handle used only by insertUserTrackData; when it is null the insert is skipped
     * with no error.
     */
    SQLiteDatabase db;
    public Context context;
    public UserTrackDataDAO(
            Context context){
        this.context = context;
        dataBaseHelper = new sqliteHelper(context);
        // Obtained from the helper created just above, so the two lines must stay in this order.
        db = dataBaseHelper.getDBBackgroundProcess("K12MyClass", context);
    }
    /**
     * Values come in the same order as the 26 columns listed below, from userID through
     * cmi_student_preference_language, and both lists must change together. A null table gives an
     * empty values list, and execSQL then throws an SQLException.
     */
    public void insertUserTrackData(ScoUserTrackDataTable scoUserTrackDataTable){
    String userTrackDataValue = getUserTrackDataValueString(scoUserTrackDataTable);
        if(db != null){

            db.execSQL(
                    "insert into "+
                    "scoUserTrackData"+
                            " (userID,productID ,courseID ,courseAssetID ,CSAssetID ,batchID ,packageID,"+
                    "sessionCourseID,createdDate,cmi_id,cmi_name,cmi_lesson_status,cmi_session_time,cmi_total_time,cmi_lesson_location,cmi_score_min,cmi_score_max,cmi_score_raw,cmi_entry,cmi_exit,cmi_credit,"+
                    "cmi_launch_data,cmi_lesson_mode,cmi_suspend_data,cmi_comments,cmi_student_preference_language)"+

                    " values("+userTrackDataValue+") "
            );
        }
    }

    /**
     * Each of the 26 fields becomes a quoted literal followed by a comma, except the last. Null
     * fields become '' rather than SQL NULL, and single quotes are doubled, so a cmi_comments of
     * it's fine is stored as 'it''s fine'.
     */
    private String getUserTrackDataValueString(ScoUserTrackDataTable scoUserTrackDataTable){
        String userTrackDataValue = "";
        if(scoUserTrackDataTable != null){
            String userID = scoUserTrackDataTable.userID;
            if(checkIsValueNull(userID)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(userID)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue+"'',";
            }
            String productID = scoUserTrackDataTable.productID;
            if(checkIsValueNull(productID)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(productID)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue+"'',";
            }
            String courseID = scoUserTrackDataTable.courseID;
            if(checkIsValueNull(courseID)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(courseID)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue+"'',";
            }
            String courseAssetID = scoUserTrackDataTable.courseAssetID;
            if(checkIsValueNull(courseAssetID)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(courseAssetID)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String CSAssetID = scoUserTrackDataTable.CSAssetID;
            if(checkIsValueNull(CSAssetID)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(CSAssetID)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String batchID = scoUserTrackDataTable.batchID;
            if(checkIsValueNull(batchID)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(batchID)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String packageID = scoUserTrackDataTable.packageID;
            if(checkIsValueNull(packageID)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(packageID)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String sessionCourseID = scoUserTrackDataTable.sessionCourseID;
            if(checkIsValueNull(sessionCourseID)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(sessionCourseID)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String createdDate = scoUserTrackDataTable.createdDate;
            // createdDate is taken from the caller as given; nothing here generates a date, so a
            // null date is stored as ''.
            if(checkIsValueNull(createdDate)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(createdDate)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue+"'',";
            }
            String cmi_id = scoUserTrackDataTable.cmi_id;
            if(checkIsValueNull(cmi_id)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(cmi_id)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_name = scoUserTrackDataTable.cmi_name;
            if(checkIsValueNull(cmi_name)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_name)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_lesson_status = scoUserTrackDataTable.cmi_lesson_status;
            if(checkIsValueNull(cmi_lesson_status)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(cmi_lesson_status)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_session_time = scoUserTrackDataTable.cmi_session_time;
            if(checkIsValueNull(cmi_session_time)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(cmi_session_time)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue+"'',";
            }
            String cmi_total_time = scoUserTrackDataTable.cmi_total_time;
            if(checkIsValueNull(cmi_total_time)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(cmi_total_time)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_lesson_location = scoUserTrackDataTable.cmi_lesson_location;
            if(checkIsValueNull(cmi_lesson_location)){
                userTrackDataValue = userTrackDataValue+"'"+escapeQuotes(cmi_lesson_location)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_score_min = scoUserTrackDataTable.cmi_score_min;
            if(checkIsValueNull(cmi_score_min)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_score_min)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_score_max = scoUserTrackDataTable.cmi_score_max;
            if(checkIsValueNull(cmi_score_max)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_score_max)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_score_raw = scoUserTrackDataTable.cmi_score_raw;
            if(checkIsValueNull(cmi_score_raw)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_score_raw)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_entry = scoUserTrackDataTable.cmi_entry;
            if(checkIsValueNull(cmi_entry)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_entry)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_exit = scoUserTrackDataTable.cmi_exit;
            if(checkIsValueNull(cmi_exit)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_exit)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_credit = scoUserTrackDataTable.cmi_credit;
            if(checkIsValueNull(cmi_credit)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_credit)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_launch_data = scoUserTrackDataTable.cmi_launch_data;
            if(checkIsValueNull(cmi_launch_data)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_launch_data)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_lesson_mode = scoUserTrackDataTable.cmi_lesson_mode;
            if(checkIsValueNull(cmi_lesson_mode)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_lesson_mode)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_suspend_data = scoUserTrackDataTable.cmi_suspend_data;
            if(checkIsValueNull(cmi_suspend_data)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_suspend_data)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_comments = scoUserTrackDataTable.cmi_comments;
            if(checkIsValueNull(cmi_comments)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_comments)+"'"+",";
            }else{
                userTrackDataValue = userTrackDataValue + "'',";
            }
            String cmi_student_preference_language = scoUserTrackDataTable.cmi_student_preference_language;
            // Final field, written without a trailing comma so the list closes cleanly inside
            // values( ).
            if(checkIsValueNull(cmi_student_preference_language)){
                userTrackDataValue = userTrackDataValue + "'"+escapeQuotes(cmi_student_preference_language)+"'";
            }else{
                userTrackDataValue = userTrackDataValue + "''";
            }
        }
        return userTrackDataValue;
    }

    /**
     * Removes every row matching the three ids in one statement, with no row cap. Java string
     * concatenation turns a null id into the text null, so a null argument matches only rows whose
     * column holds that text.
     */
    public void deleteTrackedData(String userID, String courseAssetID, String CSAssetID) {
        String query = "DELETE from scoUserTrackData where userID='"+escapeQuotes(userID)+"' and courseAssetID='"+escapeQuotes(courseAssetID)+"' and CSAssetID='"+escapeQuotes(CSAssetID)+"'";
        if (dataBaseHelper != null) {
            dataBaseHelper.ExecQuery(query);
        }
    }

    /**
     * Returns every matching row, with no LIMIT, as new table objects. The list is empty, never
     * null, when the helper is null or nothing matches.
     */
    public List<ScoUserTrackDataTable> getRecordsFor(String userID, String courseAssetID, String CSAssetID) {
        List<ScoUserTrackDataTable> records = new ArrayList<>();
        String query = "SELECT * FROM scoUserTrackData where userID='"+escapeQuotes(userID)+"' and courseAssetID='"+escapeQuotes(courseAssetID)+"' and CSAssetID='"+escapeQuotes(CSAssetID)+"'";
        try {
            if (dataBaseHelper != null) {
                // Rows come back as JSON objects keyed by column name; the has checks below depend
                // on those keys matching the column names exactly, since org.json keys are
                // case-sensitive.
                JSONArray result = dataBaseHelper.ExecQuery(query);
                if (result != null && result.length() > 0) {
                    for (int i = 0; i < result.length(); i++) {
                        ScoUserTrackDataTable scoUserTrackDataTable = new ScoUserTrackDataTable();
                        // A key missing from the row falls back to the string 0 rather than null,
                        // so callers see 0 for absent columns; the same default applies to every
                        // field below.
                        scoUserTrackDataTable.userID = (result.getJSONObject(i).has("userID"))? result.getJSONObject(i).getString("userID"): "0";
                        scoUserTrackDataTable.productID = (result.getJSONObject(i).has("productID"))? result.getJSONObject(i).getString("productID"): "0";
                        scoUserTrackDataTable.courseID = (result.getJSONObject(i).has("courseID"))? result.getJSONObject(i).getString("courseID"): "0";
                        scoUserTrackDataTable.courseAssetID = (result.getJSONObject(i).has("courseAssetID"))? result.getJSONObject(i).getString("courseAssetID"): "0";
                        scoUserTrackDataTable.CSAssetID = (result.getJSONObject(i).has("CSAssetID"))? result.getJSONObject(i).getString("CSAssetID"): "0";
                        scoUserTrackDataTable.batchID = (result.getJSONObject(i).has("batchID"))? result.getJSONObject(i).getString("batchID"): "0";
                        scoUserTrackDataTable.packageID = (result.getJSONObject(i).has("packageID"))? result.getJSONObject(i).getString("packageID"): "0";
                        scoUserTrackDataTable.sessionCourseID = (result.getJSONObject(i).has("sessionCourseID"))? result.getJSONObject(i).getString("sessionCourseID"): "0";
                        scoUserTrackDataTable.createdDate = (result.getJSONObject(i).has("createdDate"))? result.getJSONObject(i).getString("createdDate"): "0";
                        scoUserTrackDataTable.cmi_id = (result.getJSONObject(i).has("cmi_id"))? result.getJSONObject(i).getString("cmi_id"): "0";
                        scoUserTrackDataTable.cmi_name = (result.getJSONObject(i).has("cmi_name"))? result.getJSONObject(i).getString("cmi_name"): "0";
                        scoUserTrackDataTable.cmi_lesson_status = (result.getJSONObject(i).has("cmi_lesson_status"))? result.getJSONObject(i).getString("cmi_lesson_status"): "0";
                        scoUserTrackDataTable.cmi_session_time = (result.getJSONObject(i).has("cmi_session_time"))? result.getJSONObject(i).getString("cmi_session_time"): "0";
                        scoUserTrackDataTable.cmi_total_time = (result.getJSONObject(i).has("cmi_total_time"))? result.getJSONObject(i).getString("cmi_total_time"): "0";
                        scoUserTrackDataTable.cmi_lesson_location = (result.getJSONObject(i).has("cmi_lesson_location"))? result.getJSONObject(i).getString("cmi_lesson_location"): "0";
                        scoUserTrackDataTable.cmi_score_min = (result.getJSONObject(i).has("cmi_score_min"))? result.getJSONObject(i).getString("cmi_score_min"): "0";
                        scoUserTrackDataTable.cmi_score_max = (result.getJSONObject(i).has("cmi_score_max"))? result.getJSONObject(i).getString("cmi_score_max"): "0";
                        scoUserTrackDataTable.cmi_score_raw = (result.getJSONObject(i).has("cmi_score_raw"))? result.getJSONObject(i).getString("cmi_score_raw"): "0";
                        scoUserTrackDataTable.cmi_entry = (result.getJSONObject(i).has("cmi_entry"))? result.getJSONObject(i).getString("cmi_entry"): "0";
                        scoUserTrackDataTable.cmi_exit = (result.getJSONObject(i).has("cmi_exit"))? result.getJSONObject(i).getString("cmi_exit"): "0";
                        scoUserTrackDataTable.cmi_credit = (result.getJSONObject(i).has("cmi_credit"))? result.getJSONObject(i).getString("cmi_credit"): "0";
                        scoUserTrackDataTable.cmi_launch_data = (result.getJSONObject(i).has("cmi_launch_data"))? result.getJSONObject(i).getString("cmi_launch_data"): "0";
                        scoUserTrackDataTable.cmi_lesson_mode = (result.getJSONObject(i).has("cmi_lesson_mode"))? result.getJSONObject(i).getString("cmi_lesson_mode"): "0";
                        scoUserTrackDataTable.cmi_suspend_data = (result.getJSONObject(i).has("cmi_suspend_data"))? result.getJSONObject(i).getString("cmi_suspend_data"): "0";
                        scoUserTrackDataTable.cmi_comments = (result.getJSONObject(i).has("cmi_comments"))? result.getJSONObject(i).getString("cmi_comments"): "0";
                        scoUserTrackDataTable.cmi_student_preference_language = (result.getJSONObject(i).has("cmi_student_preference_language"))? result.getJSONObject(i).getString("cmi_student_preference_language"): "0";
                        records.add(scoUserTrackDataTable);
                    }
                }
            }
        }catch (JSONException jsonException) {
            // A JSON error ends the whole loop, so the returned list holds only the rows read
            // before the failing one.
            jsonException.printStackTrace();
        }
        return records;
    }

    /**
     * setStatement is inserted verbatim after set and not passed through escapeQuotes, so it must
     * already be a valid assignment list such as cmi_exit='suspend',
     * cmi_lesson_status='completed'. Every row with the table's userID, courseAssetID and
     * CSAssetID triple is updated, and a null table throws a NullPointerException.
     */
    public void updateTrackedData(ScoUserTrackDataTable scoUserTrackDataTable, String setStatement) {
        if(checkIsValueNull(scoUserTrackDataTable.cmi_score_max) && !scoUserTrackDataTable.cmi_score_max.trim().isEmpty()){
            String finali = scoUserTrackDataTable.cmi_score_max;
        }
        // UserID in the WHERE clause matches the userID column because SQLite column names are
        // case-insensitive.
        String query = "update scoUserTrackData set "+setStatement+" where  UserID='"+escapeQuotes(scoUserTrackDataTable.userID)+"' and courseAssetID='"+
                escapeQuotes(scoUserTrackDataTable.courseAssetID)+"' and CSAssetID='"+escapeQuotes(scoUserTrackDataTable.CSAssetID)+"'";
        if(dataBaseHelper != null){
            dataBaseHelper.ExecQuery(query);
        }
    }
    /**
     * Returns true for any non-null value, empty strings included; the value builder uses it to
     * choose between the escaped value and ''.
     */
    private boolean checkIsValueNull(String value){
        return (value != null) ? true : false;
    }
    // Doubles single quotes so a value can be embedded in an SQL string literal.
    private String escapeQuotes(String value){
        return (value != null) ? value.replace("'", "''") : null;
    }

}
