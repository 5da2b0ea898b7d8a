/*
 * Carries one pre-package parse's inputs and shared state: the XML nodes, database helper and open
 * database, context, user and callback details. Parsers such as LessonResources_Parser set db and
 * statusMessage on it and report statusMessage to observers.
 */
package excel.serversync_prepackage_dataparser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import excel.k12teacherapp.sqliteHelper;

import org.apache.cordova.CallbackContext;
import org.w3c.dom.NodeList;

public class PrePackageInput {

	public NodeList data;
	public sqliteHelper dataBaseHelper;
	public SQLiteDatabase db;
	public Context context;
	public String statusMessage = "Successfully Parsed and Inserted the data";
	public String userId,createdBy;
	public CallbackContext callbackContext;
	public String taskId;
	public String classId;
	public String callBackString;
	public Handler handler;

	/**
	 * Each field is assigned to the copy as-is, so both instances refer to the same node list,
	 * database, context and handler. Changing a field on the copy, such as statusMessage, does not
	 * change the original.
	 */
	public PrePackageInput getCopy() {
		PrePackageInput input = new PrePackageInput();
		input.data = data;
		input.dataBaseHelper = dataBaseHelper;
		input.db = db;
		input.context = context;
		input.statusMessage = statusMessage;
		input.userId = userId;
		input.createdBy = createdBy;
		input.callbackContext = callbackContext;
		input.taskId = taskId;
		input.classId = classId;
		input.callBackString = callBackString;
		input.handler = handler;
		return input;
	}
}
