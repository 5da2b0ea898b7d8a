/*
 * Opens SQLite databases through SQLitePlugin, caching them in its static dbmap by name and
 * pointing its static mydb at the last one fetched, then runs raw SQL on K12MyClass, returning
 * select rows as JSON. getDB and getDBBackgroundProcess differ only in which Context resolves the
 * file path; insertHardcodedPeriodSchedules uses ExecQuery to count TimeTableSchedules rows.
 */
package excel.k12teacherapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import excel.plugins.SQLitePlugin;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sqliteHelper {
	String TAG = "sqlitehelper";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "K12MyClass.db";
	private Context contx;

	public sqliteHelper(Context contx) {
		this.contx = contx;
	}

	public SQLiteDatabase getDB(String dbName) {

		if (SQLitePlugin.getSQLiteDatabase(dbName) == null) {
			openDatabase(dbName, null);
		}
		// Overwrites the shared SQLitePlugin.mydb on every call, so it always refers to the most
		// recently requested database.
		SQLitePlugin.mydb = SQLitePlugin.getSQLiteDatabase(dbName);
		return SQLitePlugin.mydb;
	}

	private void openDatabase(String db_name, String existingDatabase) {

		// The map key stays the bare name while the file gets ".db", e.g. "K12MyClass" opens
		// K12MyClass.db in the app's database directory.
		String dbName = db_name + ".db";
		File dbfile = contx.getDatabasePath(dbName);

		if (!dbfile.exists()) {
			dbfile.getParentFile().mkdirs();
		}

		Log.v("info", "Open sqlite db: " + dbfile.getAbsolutePath());
		SQLitePlugin.mydb = SQLitePlugin.openDatabase(contx, dbfile);
		SQLitePlugin.dbmap.put(db_name, SQLitePlugin.mydb);
	}

	public SQLiteDatabase getDBBackgroundProcess(String dbName,
			Context BackgroundProcess) {

		if (SQLitePlugin.getSQLiteDatabase(dbName) == null) {
			openDatabaseBackgroundProcess(dbName, null, BackgroundProcess);
		}
		SQLitePlugin.mydb = SQLitePlugin.getSQLiteDatabase(dbName);
		return SQLitePlugin.mydb;
	}

	private void openDatabaseBackgroundProcess(String db_name,
			String existingDatabase, Context BackgroundProcess) {

		String dbName = db_name + ".db";
		// Same as openDatabase but resolved against the given Context instead of the one passed to
		// the constructor.
		File dbfile = BackgroundProcess.getDatabasePath(dbName);

		if (!dbfile.exists()) {
			dbfile.getParentFile().mkdirs();
		}

		Log.v("info", "Open sqlite db BackgroundProcess: "
				+ dbfile.getAbsolutePath());
		SQLitePlugin.mydb = SQLitePlugin.openDatabase(BackgroundProcess, dbfile);
		SQLitePlugin.dbmap.put(db_name, SQLitePlugin.mydb);
	}

	public JSONArray ExecQuery(String query) {
		Log.i(TAG, "ExecQuery= " + query);
		// Only text that starts exactly with "select", in any case, is read as a query; " select"
		// with a leading space or a WITH query goes to execSQL and returns an empty array.
		if (query.toLowerCase().indexOf("select") == 0) // check for select
														// query
		{
			Cursor cursor;
			cursor = this.getDB("K12MyClass").rawQuery(query, null);
			JSONArray resultSet = new JSONArray();
			if (cursor.moveToFirst()) {
				do {
					JSONObject rowObject = new JSONObject();
					try {
						int totalColumn = cursor.getColumnCount();
						for (int i = 0; i < totalColumn; i++) {
							// Every value is read as a string; a SQL NULL gives null, and
							// JSONObject.put with null removes the key, so that column is absent
							// from the row.
							rowObject.put(cursor.getColumnName(i),
									cursor.getString(i));
						}
						resultSet.put(rowObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

			return resultSet;
		} else {
			JSONArray resultSet = new JSONArray();
			try {
				this.getDB("K12MyClass").execSQL(query);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return resultSet;
		}
	}

	public void insertHardcodedPeriodSchedules() throws JSONException {
		JSONArray cntArray;
		int timetableschedulesCount = 0;

		Log.i(TAG, "insertHardcodedPeriodSchedules1");
		cntArray = this
				.ExecQuery("select count(Id) AS CNT from TimeTableSchedules");
		Log.i(TAG, "insertHardcodedPeriodSchedules2");
		try {
			// Extract data from json and store into local variable
			JSONObject e = cntArray.getJSONObject(0);
			Log.i(TAG, "CNT= " + e.getString("CNT"));
			// The count query yields one row like {"CNT":"0"}; an empty array makes
			// getJSONObject(0) throw JSONException, which is rethrown to the caller.
			timetableschedulesCount = Integer.parseInt(e.getString("CNT"));
			if (timetableschedulesCount == 0) {
				SQLiteDatabase db = this.getDB("K12MyClass");
				ContentValues contentValues1 = new ContentValues();
				ContentValues contentValues2 = new ContentValues();
				ContentValues contentValues3 = new ContentValues();
			}
		} catch (NumberFormatException e) {
			throw e;
		} catch (JSONException e) {
			throw e;
		}
	}

}
