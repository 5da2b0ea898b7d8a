/*
 * Carries everything a test parser needs: the node list to parse, database access, user, class,
 * task and path values, and the places to report a result (callbackContext, handler,
 * statusMessage). getCopy gives each parser its own object, so setting data or statusMessage on
 * one does not affect another.
 */
package excel.serversync_prepackage_dataparser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import excel.k12teacherapp.sqliteHelper;

import org.apache.cordova.CallbackContext;
import org.w3c.dom.NodeList;

public class TestParsingInput {
    public NodeList data;
    public sqliteHelper dataBaseHelper;
    public SQLiteDatabase db;
    public Context context;
    public String userId, classId;
    public String createdBy;
    public String directoryPath;
    /**
     * Default text reported when no element fails; parsers overwrite it with the last exception
     * message.
     */
    public String statusMessage = "Successfully Parsed and Inserted the data";
    public int isPreloadedAsset;
    public CallbackContext callbackContext;
    public Handler handler;
    public String taskId;

    /**
     * Shallow copy: the new object refers to the same node list, database helper, callback and
     * handler objects.
     */
    public TestParsingInput getCopy(){
        TestParsingInput temp = new TestParsingInput();
        temp.data = this.data;
        temp.dataBaseHelper = this.dataBaseHelper;
        temp.db = this.db;
        temp.context = this.context;
        temp.statusMessage = this.statusMessage;
        temp.userId = this.userId;
        temp.createdBy= this.createdBy;
        temp.directoryPath = this.directoryPath;
        temp.isPreloadedAsset = this.isPreloadedAsset;
        temp.callbackContext = this.callbackContext;
        temp.taskId = this.taskId;
        temp.classId = this.classId;
        temp.handler = this.handler;
        return temp;
    }
}
