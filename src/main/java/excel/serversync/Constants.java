/*
 * Gathers app-wide user messages, sync enums and helpers that keep small JSON records in private
 * SharedPreferences. Each store method reads values by position from a JSONArray and builds a
 * JSONObject with fixed keys. It passes that object's text through WebConstants.encryptSenData and
 * commits it under a preferences file and key of the same name. The matching get method reads that
 * key, runs WebConstants.decryptSenData and parses the result, so a store call must come first for
 * a get to return data. Every method here that can fail prints the exception and carries on, so
 * callers never see it thrown.
 */
package excel.serversync;

import android.content.Context;
import android.content.SharedPreferences;

import com.norratec.WebConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class Constants {
    /**
     * These message fields are not final, so any code can reassign them at run time.
     */
    public static String exceptionMessage = "Oops! Something went wrong! Please retry or help us improve your experience by sending an error report";
    public static String networkMessage = "Oops! It seems you\\'re offline! Please connect to internet and try again";
    public static String serverErrorMessage = "Oops! The server encountered an internal error and was unable to complete your request";

    public static final String CALLBACK_REQUEST = "request";

    public static Context context = null;

    public static String SERVER_SYNC_BROADCAST = "com.excel.myClass.myClassServerSyncBroadCastReciever";

    public enum ServerSyncBroadcastAction {
        SYNC_SUCCESS, SYNC_INPROGRESS, SYNC_FAILED, LOGIN_AUTH_FAILED, LOGIN_PASS_AUTH_FAILED, USER_DETAILS_PROMOTED, USER_DETAILS_DEMOTED, LICENSE_SCHOOL_NOT_STARTED, LICENSE_IN_GRACE_PERIOD, LICENSE_EXPIRED, DEVICE_TIME_CHANGED, SYNC_PROGRESS_UPDATE, NETWORK_SPEED, EXCEPTION_LOG, NETWORK_WARNING, LESSON_PLAN_PROGRESS
    }

    public enum ServerSyncStatus {
        YET_TO_START, INPROGRESS, COMPLETED, FAILED, CANCELLED, NONETWORK
    }


    /**
     * Each sync step carries two labels, one for a sync pass and one for the initial fetch, and
     * ALL has empty strings for both.
     */
    public enum ServerSyncAction {
        SERVER_TIME("Synchronizing Server time", "Fetching Server time"),
        USER_DETAILS("Synchronizing User details", "Fetching User details"),
        LICENSE("Synchronizing License details", "Fetching License details"),
        SUBJECT_DETAILS("Synchronizing Subject details", "Fetching Subject details"),
        PRE_PACKAGE("Synchronizing Lesson plans", "Fetching Lesson plans"),
        CONTANCT_DETAILS("Synchronizing Contact details", "Fetching Contact details"),
        NOTIFICATION_COUNT("Synchronizing Notification Count details", "Fetching Notification Count details"),
        DISCLAIMER("Synchronizing Disclaimer details", "Fetching Disclaimer details"),
        LEARNING_TOOL("Fetching LearningTool data", "Fetching LearningTool data"),
        ALL("", "");

        String syncActionName;
        String initActionName;


        /**
         * The sync label comes first and the init label second, matching the argument order in the
         * constants above.
         */
        ServerSyncAction(String syncActionName, String initActionName) {
            this.initActionName = initActionName;
            this.syncActionName = syncActionName;
        }

        /**
         * Package-private, so only code in excel.serversync can read these labels.
         */
        String showSyncActionDescription() {
            return this.syncActionName;
        }

        String showInitActionDescription() {
            return this.initActionName;
        }
    }

    public enum ServerSyncStatusCodes {
        S001,
        S002,
        S003,
        S004,
        E001,
        E002,
        E003,
        E004,
        E005,
        C001,
        U001,
        N001
    }

    public enum DownloadedStatus {
        NEW, UPDATED, DELETED
    }

    /**
     * For example, ("Sync failed", "E002") gives "Sync failed (Code E002)"; a null argument
     * appears as the text null.
     */
    public static String constructErrorMessage(String message, String code) {
        return message + " (Code " + code + ")";

    }


    /**
     * Expects at least five entries in this order: soapAction, url, XmlInputText, UserId,
     * organizationId. A missing index makes getString throw JSONException, which is caught before
     * putString runs, so any earlier stored value stays in place.
     */
    public static void storeServiceAndUserDetails(Context context, JSONArray value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("StoreServiceAndUserDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject serviceObj = new JSONObject();
            serviceObj.put("soapAction", value.getString(0));
            serviceObj.put("url", value.getString(1));
            serviceObj.put("XmlInputText", value.getString(2));
            serviceObj.put("UserId", value.getString(3));
            serviceObj.put("organizationId", value.getString(4));

            // The stored string is whatever encryptSenData returns for the JSON text, and
            // getServiceAndUserDetailsDecrypt reads it back through decryptSenData.
            String storeLoginServiceData = WebConstants.encryptSenData(serviceObj.toString());

            editor.putString("StoreServiceAndUserDetails", storeLoginServiceData);
            // commit writes synchronously on the calling thread before returning.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs at least nine entries, indexes 0 to 8, in the order of the keys below. A shorter array
     * throws at the first missing index and nothing is saved.
     */
    public static void storeRedirectionData(Context context, JSONArray value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("redirectTo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject redirectObj = new JSONObject();
            redirectObj.put("serverIp", value.getString(0));
            redirectObj.put("redirectedFrom", value.getString(1));
            redirectObj.put("OP1orOP2", value.getString(2));
            redirectObj.put("schoolcode", value.getString(3));
            redirectObj.put("UserName", value.getString(4));
            redirectObj.put("Service_Url", value.getString(5));
            redirectObj.put("WebUserID", value.getString(6));
            redirectObj.put("bookid", value.getString(7));
            redirectObj.put("reportsVD", value.getString(8));
            String redirectDataString = WebConstants.encryptSenData(redirectObj.toString());
            editor.putString("redirectTo", redirectDataString);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the user ID at index 0 and the logged-in flag at index 1, and keeps the flag as a
     * string rather than a boolean.
     */
    public static void userLoginDetailsData(Context context, JSONArray value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("UserLoginDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject userLoginDetailsObj = new JSONObject();
            userLoginDetailsObj.put("UserId", value.getString(0));
            userLoginDetailsObj.put("isUserLoggedIn", value.getString(1));

            String userLoginDetails = WebConstants.encryptSenData(userLoginDetailsObj.toString());

            editor.putString("UserLoginDetails", userLoginDetails);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes two entries, the service URL at index 0 and the application code at index 1.
     */
    public static void storePushNotificationRestServiceDetailsData(Context context, JSONArray value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("StorePushNotificationRestServiceDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject pushServiceObj = new JSONObject();
            pushServiceObj.put("Service_Url", value.getString(0));
            pushServiceObj.put("Application_Code", value.getString(1));
            // Passes the JSON text through encryptSenData inline, but otherwise follows the same
            // build, encode and commit steps as the other store methods.
            editor.putString("StorePushNotificationRestServiceDetails", WebConstants.encryptSenData(pushServiceObj.toString()));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has three outcomes: the parsed object, null when the decrypted text is empty, or an empty
     * JSONObject when decryption or parsing throws. Callers must therefore check for null and for
     * missing keys.
     */
    public static JSONObject getServiceAndUserDetailsDecrypt(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("StoreServiceAndUserDetails", Context.MODE_PRIVATE);
            // When the key has never been written, the empty-string default is what reaches
            // decryptSenData.
            String retrievedData = prefs.getString("StoreServiceAndUserDetails", "");
            String decryptLoginData = WebConstants.decryptSenData(retrievedData);
            if (decryptLoginData.isEmpty()) {
                return null;
            } else
                return new JSONObject(decryptLoginData);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Has the same outcomes as getServiceAndUserDetailsDecrypt: null on empty decrypted text and
     * an empty JSONObject when an exception is thrown.
     */
    public static JSONObject getStoreRedirectionDataDecrypt(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("redirectTo", Context.MODE_PRIVATE);
            String redirectDataString = WebConstants.decryptSenData(prefs.getString("redirectTo", ""));
            if (redirectDataString.isEmpty()) {
                return null;
            } else
                return new JSONObject(redirectDataString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Unlike the other getters, this returns an empty JSONObject rather than null when the
     * decrypted text is empty. On every path the result is non-null, so callers can read keys with
     * optString without a null check.
     */
    public static JSONObject getUserLoginDetailsDataDecrypt(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("UserLoginDetails", Context.MODE_PRIVATE);
            String userLoginDetails = WebConstants.decryptSenData(prefs.getString("UserLoginDetails", ""));
            if (userLoginDetails.isEmpty()) {
                return new JSONObject();
            } else
                return new JSONObject(userLoginDetails);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Returns null on empty decrypted text and an empty JSONObject on failure, as the service and
     * redirection getters do.
     */
    public static JSONObject getStorePushNotificationRestServiceDetailsDecrypt(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("StorePushNotificationRestServiceDetails", Context.MODE_PRIVATE);
            String retrievedData = prefs.getString("StorePushNotificationRestServiceDetails", "");
            String decryptPushData = WebConstants.decryptSenData(retrievedData);
            if (decryptPushData.isEmpty()) {
                return null;
            } else
                return new JSONObject(decryptPushData);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

}
