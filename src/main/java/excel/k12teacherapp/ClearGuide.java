/*
 * Declares an activity that adds no behavior to Android's Activity defaults.
 */
package excel.k12teacherapp;

import android.app.Activity;

public class ClearGuide extends Activity {

}
