/*
 * Reads and writes the DashboardActionItems table through SQLiteOpenHelper. setTableData adds one
 * row, getAllTableData logs the first two columns of each row, and selectQuery reports whether any
 * SQL text returns a row. The database file name is computed once, at class load, through
 * WebConstants.decryptBase64. Each data method opens its own writable handle and closes it before
 * returning.
 */
package excel.k12teacherapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norratec.WebConstants;

public class DatabaseHandler1 extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME_1 = "";
    private static final String DATABASE_NAME = WebConstants.decryptBase64(DATABASE_NAME_1);
 
    // table name
    public static final String TABLE_NAME = "DashboardActionItems";
    
    public DatabaseHandler1(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    @Override
    public void onCreate(SQLiteDatabase db) {
        
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
 
        // Create tables again
        onCreate(db);
    }
    
    /**
     * Returns nothing: each row's first two columns go to standard output and to the log under the
     * getAllTableData tag, and an empty table prints nothing.
     */
    public void getAllTableData() {
        System.out.println("retriving data...");
	    SQLiteDatabase db = this.getWritableDatabase();
		
		// Select All Query
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME ;
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and printing them
		if (cursor.moveToFirst()) {
			do {
				System.out.println(" data ::"+cursor.getString(0)+" data ::"+cursor.getString(1));
				Log.i("getAllTableData", " data ::"+cursor.getString(0)+" data ::"+cursor.getString(1));
			} while (cursor.moveToNext());
		}

		cursor.close();
		
		db.close();
		
        
    }
 
    /**
     * Only the number and icon path vary; Selected, ActionItemHref and Defaults are always filled
     * with their own column names as text.
     */
    public void setTableData(String ActionItemNumber, String ActionItemIconPath) {
        // TO ADD DATA INTO TABLE
   	 SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("ActionItemNumber", ActionItemNumber); 
        values.put("ActionItemIconPath", ActionItemIconPath); 
        values.put("Selected", "Selected");
        values.put("ActionItemHref", "ActionItemHref");
        values.put("Defaults", "Defaults");
        // Inserting Row
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
           
    }
    
    // Returns whether the query yields at least one row
	public boolean selectQuery(String query) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursorCount = db.rawQuery(query,null);
	
		// moveToFirst is false on an empty result, so a query matching no rows gives false; the
		// text runs as given, with no bound arguments.
		boolean result = cursorCount.moveToFirst();
		
		cursorCount.close();
		
		db.close();
		
		
		return result;
}
    
}
