/*
 * Keeps a local SQLite store for scheduled test events and alert notifications. onCreate builds
 * both tables, and onUpgrade drops and rebuilds them, so a version change discards all rows.
 * addTestColumnToTable adds test events one at a time, and getAllTableData fetches the next one
 * not marked notified. Alert rows are bulk-inserted from parallel arrays and drained by
 * selectFromAlertNotificationTable. Each data method opens a writable handle and closes it before
 * returning.
 */
package excel.k12teacherapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "dbForService_addTestEvent";
 
    // table name
    public static final String TABLE_NAME = "tableForService_addTestEvent";
    
    //table fields
    public static final String KEY_ID = "id";
    public static final String KEY_TESTNAME = "test_name";
    public static final String KEY_TESTDATEWITHTIME = "test_date_time";
    public static final String KEY_ISNOTED = "isNotified";
    
    
 // ALERT NOTIFICATION TABLE NAME AND FIELDS
   	public static final String ALERT_TABLE_NAME = "AlertNotificationTable";
   	
   	public static final String ALERT_ID = "id";
   	public static final String ALERT_ASSETID = "ASSETID";
   	public static final String ALERT_SCUID = "SCUID";

    
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating new table
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Column order fixes the cursor indexes read later: id 0, test_name 1, test_date_time 2,
    	// isNotified 3, SCUID 4, ASSETID 5, AssetTypeName 6, SCID 7. SQLite assigns the INTEGER
    	// PRIMARY KEY id because every insert here leaves it out.
    	String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+"("+KEY_ID+" INTEGER PRIMARY KEY,"+KEY_TESTNAME+" TEXT,"+KEY_TESTDATEWITHTIME+" TEXT,"+KEY_ISNOTED+" INTEGER, SCUID TEXT,ASSETID TEXT,AssetTypeName TEXT,SCID TEXT)" ;
        db.execSQL(CREATE_TABLE);
   	  	
   	db.execSQL("CREATE TABLE "+ALERT_TABLE_NAME+"("+ALERT_ID+" INTEGER PRIMARY KEY,"+ALERT_ASSETID+" TEXT,"+ALERT_SCUID+" TEXT,SCID TEXT)") ;
 	
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ALERT_TABLE_NAME);
 
        // Create tables again
        onCreate(db);
    }
    
    /**
     * The arrays are parallel: row i gets assetIds[i], scuIds[i] and scIds[i]. assetIds sets the
     * row count, so the other two must be at least as long or indexing throws; an empty assetIds
     * inserts nothing. Each row opens and closes its own handle.
     */
    public void insertIntoAlertNotificationTable(String[] assetIds,String[] scuIds,String[] scIds){
		
		for(int i=0; i<assetIds.length; i++){
		
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(ALERT_ASSETID, assetIds[i]);
			values.put(ALERT_SCUID, scuIds[i]);
			values.put("SCID", scIds[i]);
			
			db.insert(ALERT_TABLE_NAME, null, values);
			db.close();
		}
	}
 /**
  * Works as a drain: it reads every row into a JSON object keyed by column name, skipping id at
  * index 0, then deletes the whole table. Each row is therefore returned once, and an empty table
  * gives an empty array.
  */
 public JSONArray selectFromAlertNotificationTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String selectQuery = "SELECT  * FROM " + ALERT_TABLE_NAME;
		Cursor cursor = db.rawQuery(selectQuery, null);
		JSONArray array = new JSONArray();
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				
				JSONObject obj = new JSONObject();
				try {
					obj.put(ALERT_ASSETID, cursor.getString(1));
					obj.put(ALERT_SCUID, cursor.getString(2));
					obj.put("SCID", cursor.getString(3));
					
					array.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} while (cursor.moveToNext());
		}
		Log.i("selectFromAlertNotificationTable", "JSONarray= "+array);
		cursor.close();
		db.close();
		
		/********************************   Deleting Records from Table   ***************************/
		SQLiteDatabase database = this.getWritableDatabase();
		database.execSQL("delete FROM " + ALERT_TABLE_NAME);
		database.close();
		return array;
	}
    /**
     * Inserts one row from the TableData values and leaves id to SQLite.
     */
    public void addTestColumnToTable(TableData obj){
 		Log.i("SyncEventsUsingServicePlugin", "in addTestColumnToTable");
    	// TO ADD DATA INTO TABLE
    	 SQLiteDatabase db = this.getWritableDatabase();

         ContentValues values = new ContentValues();

         values.put(KEY_TESTNAME, obj.get_test_name()); 
         values.put(KEY_TESTDATEWITHTIME, obj._test_date_time); 
         values.put(KEY_ISNOTED, obj._test_isNoted); 
         values.put("SCUID", obj._test_suid);
		 values.put("ASSETID", obj._test_assetid);
		 values.put("AssetTypeName", obj._test_assettypename);
		 values.put("SCID", obj._test_SCID);

         // Inserting Row
         db.insert(TABLE_NAME, null, values);
         db.close(); // Closing database connection
 	}
    
    // Getting the first not yet notified row
    public List<TableData> getAllTableData() {
        // LIMIT 1 means the list holds at most one row, and no ORDER BY decides which. Rows whose
        // isNotified is NULL are excluded too, since NULL != 1 is not true in SQL.
        System.out.println("retriving data...");

    	List<TableData> allTableDataList = new ArrayList<TableData>();
	    SQLiteDatabase db = this.getWritableDatabase();
		
		// Select All Query
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + " where " + KEY_ISNOTED	+ " != 1 LIMIT 1";
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
	    		TableData  tableData = new TableData();;
	    		// id and isNotified come back as text and are parsed to int.
	    		tableData.set_id(Integer.parseInt(cursor.getString(0)));
	    		tableData.set_test_name(cursor.getString(1));
	    		tableData.set_test_date_time(cursor.getString(2));
	    		tableData.set_test_isNoted(Integer.parseInt(cursor.getString(3)));
	    		tableData.set_test_suid(cursor.getString(4));
	    		tableData.set_test_assetid(cursor.getString(5));
	    		tableData.set_test_assettypename(cursor.getString(6));
	    		tableData.set_test_SCID(cursor.getString(7));
	    		
	    		System.out.println(" data ::"+tableData.toString());
	        	
	    		allTableDataList.add(tableData);

			} while (cursor.moveToNext());
		}

        System.out.println(" data ::"+allTableDataList.toString());
		cursor.close();
		
		db.close();
		
        return allTableDataList;
    }
    
}
