/*
 * Handles the "BindUniqIdToSocket" action from the web layer. It reads four string arguments,
 * saves them in private shared preferences, then calls SarasMobileApp to bind the business id on
 * the server and reports success. Argument errors and any other failure become error callbacks,
 * and execute returns true for every action.
 */
package excel.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import excel.k12teacherapp.SarasMobileApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores the teacher's business identifier and session ids and binds them on the server.
 */
public class BindUniqIdToSocket extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            if (action.equals("BindUniqIdToSocket")) {
                try {

                    /**
                     * Put the business identifier and the session ids into the preferences
                     */
                    Activity act = cordova.getActivity();
                    SharedPreferences sharedPreferences = act.getSharedPreferences(
                            "TeacherConnectPreference", act.MODE_PRIVATE);
                    Editor accesseditor;

                    // Positions are fixed: 0 is the business identifier, 1 the user id, 2 the
                    // lesson plan asset id and 3 the schedule detail id. An index past the end
                    // throws JSONException before anything is stored.
                    String businessIdentifier = args.getString(0);
                    String userId = args.getString(1);
                    String lessonPlanAssetId = args.getString(2);
                    String scheduleDetailId = args.getString(3);

                    // A failure while writing preferences is only printed; the server bind and the
                    // success callback still run after it.
                    try {

                        System.out.println("Teacher_Business_Id="
                                + businessIdentifier);
                        accesseditor = sharedPreferences.edit();
                        // the key for the business identifier
                        accesseditor.putString(
                                "TeacherConnect_BusinessIdentifier",
                                businessIdentifier
                        );
                        //also put the user id
                        accesseditor.putString(
                                "TeacherConnect_UserId",
                                userId
                        );

                        //also put the lesson plan asset id
                        accesseditor.putString(
                                "TeacherConnect_LessonPlanAssetId",
                                lessonPlanAssetId
                        );

                        //also the lesson plan scheduleDetailId
                        accesseditor.putString(
                                "TeacherConnect_ScheduleDetailId",
                                scheduleDetailId
                        );

                        // commit writes all four values together and synchronously, so they are in
                        // place before the server bind starts.
                        accesseditor.commit();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    SarasMobileApp.bindBusinessIdOnServer(cordova.getActivity()
                            .getApplicationContext());

                    callbackContext.success("Success");

                } catch (JSONException je) {
                    // Reached when an argument is missing; at that point nothing has been stored
                    // or bound.
                    je.printStackTrace();
                    callbackContext.error("Exception " + je.toString());
                }
            } else {
                // Unknown actions get an error callback, but execute still returns true, which
                // tells the Cordova bridge the call was handled.
                callbackContext.error("invalid Request for DbLogger");
            }
        } catch (Exception e) {
            e.printStackTrace();

            callbackContext.error("Exception " + e.toString());
        }

        return true;
    }


}
