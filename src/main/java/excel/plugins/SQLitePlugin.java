package excel.plugins;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Owns the app's SQLite databases for the page (open, executeSqlBatch, close) and for the native
 * code (sqliteHelper), keyed by name without ".db" so both use one handle. A database whose name
 * has a schema asset (K12MyClass.sql) gets its tables created when it is opened.
 */
public class SQLitePlugin extends CordovaPlugin {

	private static final String TAG = "SQLitePlugin";

	public static SQLiteDatabase mydb;
	public static Map<String, SQLiteDatabase> dbmap = new HashMap<String, SQLiteDatabase>();

	public static SQLiteDatabase getSQLiteDatabase(String name) {
		return dbmap.get(name);
	}

	/** Opens (creating if needed) the database file and applies its schema asset. */
	public static SQLiteDatabase openDatabase(Context context, File dbfile) {
		dbfile.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		String schema = dbfile.getName().replaceAll("\\.db$", "") + ".sql";
		try (InputStream in = context.getAssets().open(schema)) {
			String script = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
			for (String statement : script.split(";")) {
				String sql = statement.trim();
				if (!sql.isEmpty()) {
					db.execSQL(sql);
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "no schema asset " + schema);
		}
		return db;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject options = args.getJSONObject(0);
		if (action.equals("open")) {
			String name = dbName(options.getString("name"));
			if (getSQLiteDatabase(name) == null) {
				Context context = cordova.getActivity();
				dbmap.put(name, openDatabase(context, context.getDatabasePath(name + ".db")));
			}
			mydb = getSQLiteDatabase(name);
			callbackContext.success();
		} else if (action.equals("close")) {
			String name = dbName(options.optString("path", options.optString("name")));
			SQLiteDatabase db = dbmap.remove(name);
			if (db != null) {
				db.close();
			}
			callbackContext.success();
		} else if (action.equals("executeSqlBatch")) {
			SQLiteDatabase db = getSQLiteDatabase(dbName(options.getJSONObject("dbargs").getString("dbname")));
			if (db == null) {
				callbackContext.error("database not open");
				return true;
			}
			JSONArray executes = options.getJSONArray("executes");
			JSONArray results = new JSONArray();
			for (int i = 0; i < executes.length(); i++) {
				JSONObject query = executes.getJSONObject(i);
				JSONObject answer = new JSONObject();
				answer.put("qid", query.optString("qid"));
				try {
					answer.put("result", executeSql(db, query.getString("sql"), query.optJSONArray("params")));
					answer.put("type", "success");
				} catch (Exception e) {
					answer.put("type", "error");
					answer.put("result", new JSONObject().put("message", e.getMessage()));
				}
				results.put(answer);
			}
			callbackContext.success(results);
		} else {
			return false;
		}
		return true;
	}

	private static String dbName(String name) {
		return name.endsWith(".db") ? name.substring(0, name.length() - 3) : name;
	}

	private static JSONObject executeSql(SQLiteDatabase db, String sql, JSONArray params) throws JSONException {
		String[] bind = new String[params == null ? 0 : params.length()];
		for (int i = 0; i < bind.length; i++) {
			bind[i] = params.isNull(i) ? null : params.get(i).toString();
		}
		JSONObject result = new JSONObject();
		String verb = sql.trim().split("\\s+")[0].toLowerCase();
		if (verb.equals("select") || verb.equals("pragma") || verb.equals("with")) {
			JSONArray rows = new JSONArray();
			try (Cursor cursor = db.rawQuery(sql, bind)) {
				while (cursor.moveToNext()) {
					JSONObject row = new JSONObject();
					for (int c = 0; c < cursor.getColumnCount(); c++) {
						row.put(cursor.getColumnName(c), cursor.isNull(c) ? JSONObject.NULL : cursor.getString(c));
					}
					rows.put(row);
				}
			}
			result.put("rows", rows);
			result.put("rowsAffected", 0);
			return result;
		}
		SQLiteStatement statement = db.compileStatement(sql);
		for (int i = 0; i < bind.length; i++) {
			if (bind[i] == null) {
				statement.bindNull(i + 1);
			} else {
				statement.bindString(i + 1, bind[i]);
			}
		}
		result.put("rows", new JSONArray());
		if (verb.equals("insert") || verb.equals("replace")) {
			result.put("insertId", statement.executeInsert());
			result.put("rowsAffected", 1);
		} else if (verb.equals("update") || verb.equals("delete")) {
			result.put("rowsAffected", statement.executeUpdateDelete());
		} else {
			statement.execute();
			result.put("rowsAffected", 0);
		}
		return result;
	}
}
