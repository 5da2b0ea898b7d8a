/*
 * Bundles everything a parser needs: the data to parse, database helper and handle, Android
 * context, Cordova callback, handler, and identifiers for the user, creator, class and task.
 */
package excel.JsonParser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import excel.k12teacherapp.sqliteHelper;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class LP_JsonParserInput {
    public Context context;
    public CallbackContext callbackContext;
    public sqliteHelper dataBaseHelper;
    public SQLiteDatabase db;
    public String userId;
    public String createdBy;
    public String statusMessage;
    public int isPreloadedAsset;
    public Handler handler;
    public String classId;
    public String taskId;
    public String directoryPath;

    public JSONArray dataArray;
    public JSONObject dataObject;

    public LP_JsonParserInput() {

        // Default message, which a parser overwrites with a reason when a check fails or an SQL
        // error occurs.
        this.statusMessage = "Successfully Parsed and Inserted the data";
    }

    /**
     * Shallow copy: the copy shares the same array, helper, database, context, callback and
     * handler objects. dataObject is not copied, so the copy's dataObject is null.
     */
    public LP_JsonParserInput getCopy() {

        LP_JsonParserInput copy = new LP_JsonParserInput();
        copy.dataArray = this.dataArray;
        copy.dataBaseHelper = this.dataBaseHelper;
        copy.db = this.db;
        copy.context = this.context;
        copy.statusMessage = this.statusMessage;
        copy.userId = this.userId;
        copy.createdBy = this.createdBy;
        copy.directoryPath = this.directoryPath;
        copy.isPreloadedAsset = this.isPreloadedAsset;
        copy.callbackContext = this.callbackContext;
        copy.handler=this.handler;
        copy.classId=this.classId;
        copy.taskId=this.taskId;
        return copy;
    }
}
