/*
 * Cordova activity that loads the course-browsing URL constant after the framework's onCreate
 * completes.
 */
package excel.k12teacherapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class NewSecureBrowser extends CordovaActivity {

   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        super.loadUrl(Constants.COURSEBROWSING_URL);
   }
   
}
