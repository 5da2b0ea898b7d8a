/*
 * Cordova activity that loads the bundled TestReport.html page from the app's assets when created;
 * actionOnExit starts it when FLAG is 1.
 */
package excel.k12teacherapp;

import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

public class Test extends CordovaActivity {
@Override
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 Log.e("In test", "In test");
		   super.loadUrl("file:///android_asset/www/layout/corporate/TestReport.html"); 
	}
}
