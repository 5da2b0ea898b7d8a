/*
 * Stores and reads per-element progress rows in the scoUserProgressData SQLite table, keyed by
 * user, course asset, CS asset and session. Inserts build a literal VALUES list from a
 * ScoUserProgressDataTable, quoting each field and doubling single quotes, and run it through the
 * raw SQLiteDatabase handle. Selects, updates and deletes instead build query strings and hand
 * them to the helper's ExecQuery, which returns rows as a JSONArray. getProgressTableList turns
 * each JSON row back into a ScoUserProgressDataTable. The helper and the db handle are both opened
 * in the constructor, and every method works through one of them.
 */
package excel.sco_player.daos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import excel.k12teacherapp.sqliteHelper;
import excel.sco_player.tables.ScoUserProgressDataTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProgressDataDAO {
    /**
     * Runs string queries and returns rows as a JSONArray; the select, update and delete methods
     * each do nothing when it is null.
     */
    sqliteHelper dataBaseHelper;
    /**
     * Raw database handle, used only by insertUserProgressData; when it is null the insert is
     * skipped without any error.
     */
    SQLiteDatabase db;
    public Context context;
    /**
     * Each instance creates its own helper and opens its own handle, so the DAO is usable as soon
     * as this returns.
     */
    public UserProgressDataDAO(
            Context context){
        this.context = context;
        dataBaseHelper = new sqliteHelper(context);
        // Must come after the helper is created, because the handle is obtained from that helper.
        db = dataBaseHelper.getDBBackgroundProcess("K12MyClass", context);
    }
    /**
     * The value string lists 15 quoted values in the same order as the column list below; if the
     * two orders drift apart, values land in the wrong columns. For a null table the value string
     * is empty, so the statement reads values() and execSQL throws an SQLException.
     */
    public void insertUserProgressData(ScoUserProgressDataTable scoUserProgressDataTable){
        String progressTableValue = getProgressTableValueString(scoUserProgressDataTable);
        if(db != null){

            db.execSQL(
                    "insert into "+
                    "scoUserProgressData"+
                            " (userID,productID,courseID,courseAssetID,CSAssetID,batchID,packageID,sessionCourseID,elementName,elementValue,insertedDate,scheduleUserDetailId,scoSessionID,assetId,planClassId)"+
                    " values("+progressTableValue+") "
            );
        }
    }

    /**
     * Appends one quoted literal per field, with a comma after every field but the last. A null
     * field becomes '' rather than SQL NULL, and quotes are doubled, so userID O'Neil with a null
     * productID starts the list as 'O''Neil','', and so on.
     */
    private String getProgressTableValueString(ScoUserProgressDataTable scoUserProgressDataTable){
        String progressTableValue = "";
        if(scoUserProgressDataTable != null){
            String userID = scoUserProgressDataTable.userID;
            if(checkIsValueNull(userID)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(userID)+"'"+",";
            }else{
                progressTableValue = progressTableValue+"'',";
            }
            String productID = scoUserProgressDataTable.productID;
            if(checkIsValueNull(productID)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(productID)+"'"+",";
            }else{
                progressTableValue = progressTableValue+"'',";
            }
            String courseID = scoUserProgressDataTable.courseID;
            if(checkIsValueNull(courseID)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(courseID)+"'"+",";
            }else{
                progressTableValue = progressTableValue+"'',";
            }
            String courseAssetID = scoUserProgressDataTable.courseAssetID;
            if(checkIsValueNull(courseAssetID)){
                progressTableValue = progressTableValue + "'"+escapeQuotes(courseAssetID)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String CSAssetID = scoUserProgressDataTable.CSAssetID;
            if(checkIsValueNull(CSAssetID)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(CSAssetID)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String batchID = scoUserProgressDataTable.batchID;
            if(checkIsValueNull(batchID)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(batchID)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String packageID = scoUserProgressDataTable.packageID;
            if(checkIsValueNull(packageID)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(packageID)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String sessionCourseID = scoUserProgressDataTable.sessionCourseID;
            if(checkIsValueNull(sessionCourseID)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(sessionCourseID)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String elementName = scoUserProgressDataTable.elementName;
            if(checkIsValueNull(elementName)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(elementName)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String elementValue = scoUserProgressDataTable.elementValue;
            if(checkIsValueNull(elementValue)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(elementValue)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String insertedDate = scoUserProgressDataTable.insertedDate;
            if(checkIsValueNull(insertedDate)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(insertedDate)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String scheduleUserDetailId = scoUserProgressDataTable.scheduleUserDetailId;
            if(checkIsValueNull(scheduleUserDetailId)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(scheduleUserDetailId)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String scoSessionID = scoUserProgressDataTable.scoSessionID;
            if(checkIsValueNull(scoSessionID)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(scoSessionID)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String assetID = scoUserProgressDataTable.assetID;
            if(checkIsValueNull(assetID)){
                progressTableValue = progressTableValue+"'"+escapeQuotes(assetID)+"'"+",";
            }else{
                progressTableValue = progressTableValue + "'',";
            }
            String planClassID = scoUserProgressDataTable.planClassID;
            if(checkIsValueNull(planClassID)){
                // Last value has no trailing comma, which keeps the list valid inside values( ).
                progressTableValue = progressTableValue+"'"+escapeQuotes(planClassID)+"'";
            }else{
                progressTableValue = progressTableValue + "''";
            }
        }
        return progressTableValue;
    }
    /**
     * Reads the first row the helper returns, with no WHERE or ORDER BY, so SQLite decides which
     * row that is. Returns null when the helper is null, the table is empty, or reading the row
     * fails.
     */
    public ScoUserProgressDataTable selectTopRecord(){
        ScoUserProgressDataTable scoUserProgressDataTable = null;

        if(dataBaseHelper != null){
            JSONArray result = null;
            try {
                result = dataBaseHelper.ExecQuery("SELECT * FROM scoUserProgressData LIMIT 1");
                if(result != null && result.length()>0){
                    scoUserProgressDataTable = getProgressTableList(result.getJSONObject(0));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return scoUserProgressDataTable;
    }

    /**
     * Copies one JSON row into a new table object. Fields are read in order with getString and
     * getInt, which throw when a key is missing; the catch then returns the object filled up to
     * that point. A null row gives an empty object, not null.
     */
    private ScoUserProgressDataTable getProgressTableList(JSONObject jsonObject) {
        ScoUserProgressDataTable scoUserProgressDataTable = null;
        try {
            if(jsonObject != null){
                scoUserProgressDataTable = new ScoUserProgressDataTable();

                scoUserProgressDataTable.courseAssetID = jsonObject.getString("courseAssetID");

                scoUserProgressDataTable.CSAssetID = jsonObject.getString("CSAssetID");

                scoUserProgressDataTable.elementName = jsonObject.getString("elementName");

                scoUserProgressDataTable.elementValue = jsonObject.getString("elementValue");

                // id is read as an int, so a row whose id is not numeric stops the copy here,
                // leaving the later fields unset.
                scoUserProgressDataTable.id = jsonObject.getInt("id");

                scoUserProgressDataTable.insertedDate = jsonObject.getString("insertedDate");

                scoUserProgressDataTable.packageID = jsonObject.getString("packageID");

                scoUserProgressDataTable.productID = jsonObject.getString("productID");

                scoUserProgressDataTable.scheduleUserDetailId = jsonObject.getString("scheduleUserDetailId");

                scoUserProgressDataTable.sessionCourseID = jsonObject.getString("sessionCourseID");

                scoUserProgressDataTable.scoSessionID = jsonObject.getString("scoSessionID");

                scoUserProgressDataTable.userID = jsonObject.getString("userID");

                // The JSON keys assetId and planClassId use a lower-case d, matching the column
                // names in the insert; org.json keys are case-sensitive, so the field spelling
                // would not match.
                scoUserProgressDataTable.assetID = jsonObject.getString("assetId");

                scoUserProgressDataTable.planClassID = jsonObject.getString("planClassId");
            }else{
                scoUserProgressDataTable = new ScoUserProgressDataTable();
            }


        }catch (Exception e){
            e.printStackTrace();
        }
        return scoUserProgressDataTable;
    }

    /**
     * Returns at most 25 rows matching all three ids, never null: an empty list when the helper is
     * null or nothing matches. A row whose JSON cannot be read is skipped and the remaining rows
     * are still added.
     */
    public List<ScoUserProgressDataTable> selectRecordsWith(String userID, String courseAssetID, String CSAssetID){
        List<ScoUserProgressDataTable> scoUserProgressDataTables = new ArrayList<>();
        // SQLite column names are case-insensitive, so CSAssetId and courseAssetId here match the
        // CSAssetID and courseAssetID columns.
        String query = "SELECT * FROM scoUserProgressData WHERE userID='"+escapeQuotes(userID)+"' and CSAssetId='"+escapeQuotes(CSAssetID)+"' and courseAssetId='"+escapeQuotes(courseAssetID)+"' LIMIT 25";
        if(dataBaseHelper != null) {
            JSONArray result = dataBaseHelper.ExecQuery(query);
            if (result != null && result.length() > 0) {
                scoUserProgressDataTables = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    try {
                        scoUserProgressDataTables.add(
                                getProgressTableList(result.getJSONObject(i))
                        );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return scoUserProgressDataTables;
    }

    /**
     * Filters on five keys, adding scoSessionID and elementName to the three ids, with the same
     * 25-row cap as selectRecordsWith.
     */
    public List<ScoUserProgressDataTable> selectRecordsForSessionId(String userID, String courseAssetID, String scoSessionID,String CSAssetID, String elementName){
        ArrayList<ScoUserProgressDataTable> scoUserProgressDataTables = new ArrayList<>();
        String query = "SELECT * FROM scoUserProgressData WHERE userID='"+escapeQuotes(userID)+"' and courseAssetId='"+escapeQuotes(courseAssetID)+"' and CSAssetID='"+escapeQuotes(CSAssetID)+"' and scoSessionID='"+escapeQuotes(scoSessionID)+"' and elementName='"+escapeQuotes(elementName)+"' LIMIT 25";
        if(dataBaseHelper != null) {
            JSONArray result = dataBaseHelper.ExecQuery(query);
            if (result != null && result.length() > 0) {
                scoUserProgressDataTables = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                }
            }
        }
        return scoUserProgressDataTables;
    }
    /**
     * Sets elementValue on every row matching the five keys. UPDATE never inserts, so when no row
     * matches nothing is stored and a new element must go through insertUserProgressData.
     */
    public void updateScoPlayerElementValue(String element,String value,String userID,String courseAssetId,String scoSessionID,String CSAssetID){
        String query = "UPDATE"+" scoUserProgressData set elementValue='"+escapeQuotes(value)+"' where userID='"+escapeQuotes(userID)+"' and courseAssetId='"+escapeQuotes(courseAssetId)+"' and CSAssetID='"+escapeQuotes(CSAssetID)+"' and elementName ='"+escapeQuotes(element)+"' " +
        " and scoSessionID='"+escapeQuotes(scoSessionID)+"'";
        if(dataBaseHelper != null){
            dataBaseHelper.ExecQuery(query);
        }
    }
    /**
     * Deletes at most 25 matching rows per call, chosen by the id subquery; repeated calls are
     * needed to clear more. Without ORDER BY, SQLite picks which 25.
     */
    public void deleteRecordsWith(String userID, String courseAssetID, String CSAssetID){
        String query = "delete FROM scoUserProgressData WHERE id IN( SELECT id FROM scoUserProgressData "+
                " WHERE userID='"+escapeQuotes(userID)+"' and courseAssetId='"+escapeQuotes(courseAssetID)+"' and CSAssetID='"+escapeQuotes(CSAssetID)+"' LIMIT 25)";
        if(dataBaseHelper != null) {
            dataBaseHelper.ExecQuery(query);
        }
    }
    /**
     * Returns true when the value is non-null, empty strings included, so the builder above quotes
     * any non-null string and writes '' only for null.
     */
    private boolean checkIsValueNull(String value){
        boolean isNotNull = (value != null) ? true : false;
        return isNotNull;
    }
    // Doubles single quotes so a value can be embedded in an SQL string literal.
    private String escapeQuotes(String value){
        return (value != null) ? value.replace("'", "''") : null;
    }
}
