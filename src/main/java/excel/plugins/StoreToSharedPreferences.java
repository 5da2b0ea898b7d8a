/*
 * A Cordova plugin that routes five action names to storage work. "StoreRedirection",
 * "StoreServiceAndUserDetails" and the push-notification action hand the whole argument array to
 * Constants helpers. "ModuleCodes" writes argument 0 straight into a preferences file.
 * "UserLoginDetails" stores login data through Constants and also updates the local UserDetails
 * table. Each branch has its own try, so a failure in one answers "Exception " plus the error
 * text, and execute still returns true.
 */
package excel.plugins;

import android.content.SharedPreferences;

import excel.k12teacherapp.sqliteHelper;
import excel.serversync.Constants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class StoreToSharedPreferences extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) 
	{
		System.out.println("StoreToSharedPreferences");
		try 
		{
			if (action.equals("StoreRedirection")) 
			{
				System.out.println("StoreRedirection");
				try 
				{
					SharedPreferences prefs = this.cordova.getActivity().getApplicationContext().getSharedPreferences("redirectTo", 0);

					// This getString also acts as a guard: an empty array throws here, before the
					// Constants call, so nothing is stored.
					System.out.println("data>>>" + data.getString(0));
					Constants.storeRedirectionData(this.cordova.getActivity(), data);
					callbackContext.success("Success");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					callbackContext.error("Exception " + e.toString());
				}
			} 
			else if (action.equals("StoreServiceAndUserDetails")) 
			{
				System.out.println("StoreRedirection");
				try 
				{
					SharedPreferences prefs = this.cordova.getActivity().getApplicationContext().getSharedPreferences("StoreServiceAndUserDetails", 0);

					System.out.println("prefs>>>" + data.getString(0));
					Constants.storeServiceAndUserDetails(this.cordova.getActivity(), data);
					callbackContext.success("Success");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					callbackContext.error("Exception " + e.toString());
				}
			} 
			else if (action.equals("ModuleCodes")) 
			{
				System.out.println("ModuleCodes");
				try 
				{
					// Mode 0 is Context.MODE_PRIVATE. The JSON text is kept as an opaque string
					// under ModuleCodeJSON and replaces any earlier value.
					SharedPreferences prefs = this.cordova.getActivity().getApplicationContext().getSharedPreferences("ModuleCodes", 0);
					System.out.println("prefs>>>" + data.getString(0));
					prefs.edit().putString("ModuleCodeJSON", data.getString(0)).apply();
					callbackContext.success("Success");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					callbackContext.error("Exception " + e.toString());
				}
			}
			else if (action.equals("UserLoginDetails")) 
			{
				System.out.println("UserLoginDetails");
				try {					
					Constants.userLoginDetailsData(this.cordova.getActivity(),data);
					String dbNameClass = "K12MyClass";
					sqliteHelper sh1 = new sqliteHelper(this.cordova.getActivity().getApplicationContext());
					// The update runs only when getDBBackgroundProcess returns non-null for the
					// "K12MyClass" database; otherwise only the Constants write happens. Argument
					// 0 is the user ID and argument 1 the isUserActive value.
					if (sh1.getDBBackgroundProcess(dbNameClass,this.cordova.getActivity().getApplicationContext()) != null) 
					{
						// quotes are doubled so the values stay inside the SQL string literals
						sh1.ExecQuery("update UserDetails set isUserActive ='"+ data.getString(1).replace("'", "''")+"' where  UserId='"+ data.getString(0).replace("'", "''")+"'");					
					}
					callbackContext.success("Success");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					callbackContext.error("Exception " + e.toString());
				}
			}
			else if (action.equals("StorePushNotificationRestServiceDetails")) 
			{
				try {					
					Constants.storePushNotificationRestServiceDetailsData(this.cordova.getActivity(),data);
					
					callbackContext.success("Success");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					callbackContext.error("Exception " + e.toString());
				}
			}
			else 
			{
				// Any action name that matches none of the branches ends here with an error
				// callback.
				callbackContext.error("invalid Request for DbLogger");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			callbackContext.error("Exception " + e.toString());
		}
		return true;
	}


}
