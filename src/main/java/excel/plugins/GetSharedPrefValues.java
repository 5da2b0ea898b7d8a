/*
 * Stores and reads teacher session identifiers in the "TeacherConnectPreference" preferences for
 * the JavaScript layer. Set_Teacher_Business_Id writes three strings taken from the arguments.
 * Get_Teacher_Business_Id reads them back, together with a client id that is taken from
 * AutoSyncSingleton only when SarasMobileApp reports that a live class is required. Every action
 * replies through success with a JSON object, which is empty for unrecognized actions.
 */
package excel.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import excel.k12teacherapp.AutoSyncSingleton;
import excel.k12teacherapp.SarasMobileApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSharedPrefValues extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		Context context = this.cordova.getActivity();
		JSONObject jsnObj = new JSONObject();

		if (action.equals("Get_Teacher_Business_Id")) {

			SharedPreferences LicensePref = context.getSharedPreferences("TeacherConnectPreference", Context.MODE_PRIVATE);
			try {
				// Missing keys read as empty strings, so a get before any set returns empty values
				// instead of failing.
				jsnObj.put("TeacherConnect_BusinessIdentifier", LicensePref.getString("TeacherConnect_BusinessIdentifier", ""));
				String UNIQUE_ID = "";
				if (SarasMobileApp.isLiveClassRequired())
					UNIQUE_ID = AutoSyncSingleton.UNIQUE_ID;
				jsnObj.put("clientId", UNIQUE_ID);
				jsnObj.put("TeacherConnect_LessonPlanAssetId", LicensePref.getString("TeacherConnect_LessonPlanAssetId", ""));
				jsnObj.put("TeacherConnect_ScheduleDetailId", LicensePref.getString("TeacherConnect_ScheduleDetailId", ""));
				System.out.println("BusinessId=" + LicensePref.getString("TeacherConnect_BusinessIdentifier", "") + " UniqueId=" + UNIQUE_ID);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (action.equals("Set_Teacher_Business_Id")) {

			SharedPreferences LicensePref = context.getSharedPreferences("TeacherConnectPreference", Context.MODE_PRIVATE);
			try {
				System.out.println("Teacher_Business_Id=" + args.getString(0));
				Editor AddLoginEditor = LicensePref.edit();
				// All three arguments are needed; a missing one makes getString throw before
				// commit, so none of the values are saved and the reply lacks the Success flag.
				AddLoginEditor.putString("TeacherConnect_BusinessIdentifier", args.getString(0));
				AddLoginEditor.putString("TeacherConnect_LessonPlanAssetId", args.getString(1));
				AddLoginEditor.putString("TeacherConnect_ScheduleDetailId", args.getString(2));
				// commit writes synchronously, so a following Get_Teacher_Business_Id sees the new
				// values.
				AddLoginEditor.commit();
				jsnObj.put("Success", true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		callbackContext.success(jsnObj);
		return true;
	}
}
