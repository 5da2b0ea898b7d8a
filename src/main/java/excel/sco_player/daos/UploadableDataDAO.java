/*
 * Stores and manages the upload queue table scoUploadableData, where each row holds a data
 * payload, a task ID and an integer upload status. Rows are added with insertUploadableData, and
 * their status is then set by task ID: 1 by updateUploadingStatusForRecordWith, 5 by
 * setFailedStatusForRecordWith, and 0 by the reset methods. selectAllUploadableRecordsWith lists
 * only status-0 rows. Queries run through the helper's ExecQuery, and two private converters turn
 * its JSONArray results into ScoUploadableDataTable objects.
 */
package excel.sco_player.daos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import excel.k12teacherapp.sqliteHelper;
import excel.sco_player.tables.ScoUploadableDataTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadableDataDAO {

    public Context context;
    sqliteHelper dataBaseHelper;
    SQLiteDatabase db;

    public UploadableDataDAO(Context context) {
        this.context = context;
        dataBaseHelper = new sqliteHelper(context);
        // The database handle is fetched once at construction and is used only by
        // insertUploadableData. The other methods go through the helper.
        db = dataBaseHelper.getDBBackgroundProcess("K12MyClass", context);

    }

    // doubles single quotes so a value can be placed inside a SQL string literal
    private static String escapeSql(String value) {
        // Example: it's becomes it''s, and null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    public void insertUploadableData(ScoUploadableDataTable data) {

        // data and taskID are escaped. uploadStatus is an int and needs no escaping, though it is
        // still written as a quoted literal.
        String values = "'" + escapeSql(data.data) +
                "','" + escapeSql(data.taskID) + "'" +
                ",'" + data.uploadStatus + "'";
        db.execSQL("insert into scoUploadableData (data,taskID,uploadStatus) values(" + values + ") ");

    }

    public ScoUploadableDataTable selectRecordWith(String taskId) {

        // Returns null only when the helper is missing. Returns an empty ScoUploadableDataTable
        // when no row has the task ID, and otherwise the first matching row parsed from JSON.
        ScoUploadableDataTable scoUploadableDataTable=null;
        String sql = "SELECT * FROM scoUploadableData" +
                " WHERE taskID='" + escapeSql(taskId) + "' LIMIT 1";
        if (dataBaseHelper != null) {
            JSONArray result = dataBaseHelper.ExecQuery(sql);
            JSONObject object = null;
            if (result != null && result.length() > 0) {
                object= result.optJSONObject(0);
                scoUploadableDataTable=getScoUploadableDataObj(object);
            }
            else
            {
                scoUploadableDataTable= new ScoUploadableDataTable();

            }

        }

        return scoUploadableDataTable;
    }


    public void deleteRecordWith(String taskId) {

        String sql = "DELETE FROM scoUploadableData" +
                " WHERE taskID='" + escapeSql(taskId) + "'";

        if (dataBaseHelper != null) {
            dataBaseHelper.ExecQuery(sql);
        }
    }
    public void updateUploadingStatusForRecordWith(String taskId) {

        String sql = "UPDATE scoUploadableData" +
                " SET uploadStatus = 1" +

                " WHERE taskID='" + escapeSql(taskId) + "'";

        if (dataBaseHelper != null) {
            dataBaseHelper.ExecQuery(sql);
        }
    }
    public void resetUploadingStatusForRecordWith(String taskId) {

        String sql = "UPDATE scoUploadableData" +
                " SET uploadStatus = 0" +

                " WHERE taskID='" + escapeSql(taskId) + "'";

        if (dataBaseHelper != null) {
            dataBaseHelper.ExecQuery(sql);
        }
    }
    public void setFailedStatusForRecordWith(String taskId) {

        String sql = "UPDATE scoUploadableData" +
                " SET uploadStatus = 5" +

                " WHERE taskID='" + escapeSql(taskId) + "'";

        if (dataBaseHelper != null) {
            dataBaseHelper.ExecQuery(sql);
        }
    }
    public void resetUploadingStatusForAllRecord() {

        // With no WHERE clause, every row is set to 0, including rows marked 1 or 5.
        String sql = "UPDATE scoUploadableData" +
                " SET uploadStatus = 0" ;


        if (dataBaseHelper != null) {
            dataBaseHelper.ExecQuery(sql);
        }
    }
    public void resetUploadingStatusForFailedRecord() {

        // Returns rows marked 5 by setFailedStatusForRecordWith to the uploadable state 0 and
        // leaves status-1 rows untouched.
        String sql = "UPDATE scoUploadableData" +
                " SET uploadStatus = 0" +
                " WHERE uploadStatus = 5" ;


        if (dataBaseHelper != null) {
            dataBaseHelper.ExecQuery(sql);
        }
    }

    public List<ScoUploadableDataTable> selectAllUploadableRecordsWith() {
        List<ScoUploadableDataTable> list=new ArrayList<>();
        // Only status-0 rows are listed. Rows marked 1 or 5 stay out until a reset method sets
        // them back to 0.
        String sql = "SELECT * FROM scoUploadableData" +
                " WHERE  uploadStatus = 0" ;

        if (dataBaseHelper != null) {
            list = getScoUploadableDataTableList(dataBaseHelper.ExecQuery(sql));
        }

        return list;
    }



    /**
     * Builds the list in result order. An exception while reading the array returns the rows
     * converted so far instead of propagating.
     */
    private List<ScoUploadableDataTable> getScoUploadableDataTableList(JSONArray responses) {

        List<ScoUploadableDataTable> list = new ArrayList<>();

        try {
            if ((responses != null) && (responses.length() > 0)) {

                for (int index = 0; index < responses.length(); index++) {
                    ScoUploadableDataTable responseObj = getScoUploadableDataObj(responses.getJSONObject((index)));
                    if (responseObj != null) {
                        list.add(responseObj);
                    }
                }

            }
        } catch (Exception e) {
            return list;
        }
        return list;
    }
    private ScoUploadableDataTable getScoUploadableDataObj(JSONObject response) {
        ScoUploadableDataTable obj = null;

        if (response != null) {

            try {
                obj = new ScoUploadableDataTable();

            } catch (Exception e) {
                return obj;
            }
            // Fields are read in order, and a missing or mistyped key skips all later fields, so a
            // partly filled object is returned. Example: a row without taskID keeps id and data,
            // while taskID and uploadStatus keep whatever the constructor set.
            try {
                obj.id = response.getInt("id");
                obj.data = response.getString("data");
                obj.taskID = response.getString("taskID");
                obj.uploadStatus = response.getInt("uploadStatus");
            } catch (Exception e) {
            }
        }
        return obj;
    }
}
