/*
 * Exposes a Cordova plugin whose execute method reads an action name and a JSON argument array
 * from the web layer and sends each action to a native handler. The handlers cover content
 * downloads run as tracked background tasks, file and folder existence checks, server sync through
 * ServerSyncService, string encryption and decryption, moving extracted content from external
 * storage into app-internal folders, opening online meeting links, and printing question papers.
 * Most handlers answer through the CallbackContext passed to execute; some only start a service or
 * an activity and send no reply. Long-running work is moved to Cordova's thread pool, and work
 * that shows dialogs runs on the UI thread. Shared state lives in Constants static fields and in
 * the AsyncTaskManager singleton, which tracks running downloads by task ID.
 */
package excel.plugins;

import static excel.serversync.Constants.ServerSyncAction.ALL;
import static excel.serversync.Constants.ServerSyncAction.CONTANCT_DETAILS;
import static excel.serversync.Constants.ServerSyncAction.DISCLAIMER;
import static excel.serversync.Constants.ServerSyncAction.LEARNING_TOOL;
import static excel.serversync.Constants.ServerSyncAction.LICENSE;
import static excel.serversync.Constants.ServerSyncAction.NOTIFICATION_COUNT;
import static excel.serversync.Constants.ServerSyncAction.PRE_PACKAGE;
import static excel.serversync.Constants.ServerSyncAction.SERVER_TIME;
import static excel.serversync.Constants.ServerSyncAction.SUBJECT_DETAILS;
import static excel.serversync.Constants.ServerSyncAction.USER_DETAILS;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.norratec.AsyncTaskManager;
import com.norratec.Status;
import com.norratec.WebConstants;

import excel.download.DownloadFile;
import excel.download.DownloadInput;
import excel.download.ZipFileExtraction;
import excel.k12teacherapp.Constants;
import excel.k12teacherapp.EncryptionUtil;
import excel.k12teacherapp.ErrorLogInformation;
import excel.k12teacherapp.LaunchAndPrintActivity;
import excel.serversync.Constants.ServerSyncAction;
import excel.serversync.ServerSyncService;
import excel.serversync.SyncInput;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin class; Cordova calls execute once per call from JavaScript, and the fields below
 * hold the storage permission sets that permissions() chooses between.
 */
public class Downloader extends CordovaPlugin {
    /**
     * Request code passed to ActivityCompat.requestPermissions; the activity's permission result
     * callback receives it back to tell this request apart from others.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_ACCESS_PLUGIN =300;

    /**
     * Permissions needed before Android 13 for broad external storage read and write access.
     */
    public static String[] storge_permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Permissions asked for on Android 13 and later, where the generic storage permissions are
     * replaced by per-media-type read permissions.
     */
    public static String[] storge_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
    };
    /**
     * Matches the action string against each known name in turn and runs the first branch that
     * matches. Every path returns true, even for unknown actions, so Cordova never reports an
     * invalid action on its own; the caller learns the outcome only from callbacks the branch
     * sends. Some branches send no callback at all (checkSDCardAvailabilty, downloadFile,
     * CustomLog, a successful Sync or getDownloadedSubjectStatus).
     */
    @Override
    public boolean execute(final String action,final JSONArray args,final CallbackContext callbackContext)
    {
        System.out.println("i m in execute method..See Action ..."+action+" ::::: args ===="+args);
        Log.i("Downloader", "plugincalled....................");
        // Only logs and returns; no result is sent back through callbackContext for this action.
        if(action.equals("checkSDCardAvailabilty"))
        {
            Log.d("SDCARD", "inside action.equals(checkSDCardAvailabilty) .....");
            System.out.println("SD Card Absent  in execute method");

            return true;
        }
        // Any exception that escapes a branch is caught here and only logged with the same message
        // as the unknown-action case, and execute still returns true.
        try {
            if(action.equals("downloadFile"))
            {
                try {
                    Log.i("Downloader", "inside action.equals(downloadFile)");
                    JSONArray directoryDetails = null;
                    JSONArray directoryDetailsArray = null;
                    try {
                        // Copies args and parses element 4 as a nested JSON array given as a
                        // string. If either parse fails, the matching variable stays null and the
                        // code below falls back to defaults.
                        directoryDetails = new JSONArray(args.toString());
                        directoryDetailsArray = new JSONArray(directoryDetails.optString(4));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Defaults used when an argument is missing or fails to parse; fileType starts
                    // as ".xml".
                    String server_path = null;
                    String local_path = null;
                    String zipFileName = null, fileType = ".xml";
                    String overwrite = null;
                    String isNatvieAdd = "";
                    int isPreloadedAsset = 0, isSupportingFiles = 0, isContent = 0;
                    String userId = "", taskID = "";
                    String contentCreatedBy = "";
                    String preLoadedDirectoryPath = "", folderInside = "", resourceType = "",lessonPlanZipSize="";
                    // Values read before a failing argument are kept; the rest keep their defaults
                    try {
                        // Positional arguments: 0 is the server URL, 1 the local directory, 2 the
                        // zip file name, 3 the overwrite flag (kept as text).
                        server_path = args.getString(0);
                        local_path = args.getString(1);
                        zipFileName = args.getString(2);
                        overwrite = args.getString(3);

                        if (directoryDetailsArray != null) {
                            // Layout of the nested details array: 0 task ID, 1 native-add flag, 2
                            // preloaded-asset flag, 3 creator, 4 file type, 5 preloaded directory
                            // path, 6 inner folder, 7 resource type.
                            isNatvieAdd = directoryDetailsArray.optString(1, "");
                            taskID = directoryDetailsArray.optString(0, "");
                            isPreloadedAsset = directoryDetailsArray.optInt(2, 0);
                            contentCreatedBy = directoryDetailsArray.optString(3);
                            fileType = directoryDetailsArray.optString(4,".xml");
                            // optString only returns its fallback when the slot is missing or
                            // null, so an explicit empty string would get through; this turns ""
                            // back into ".xml".
                            if(fileType.isEmpty()){
                                fileType = ".xml";
                            }
                            preLoadedDirectoryPath=directoryDetailsArray.optString(5, "");
                            folderInside=directoryDetailsArray.optString(6, "");
                            resourceType=directoryDetailsArray.optString(7, "");
                        }
                        // Slot 5 of args is read twice: as text for userId here and as an int for
                        // isSupportingFiles below. If directoryDetails failed to parse it is null,
                        // this line throws, and every later field keeps its default.
                        userId=directoryDetails.optString(5, "");
                        isContent = args.getInt(6);
                        isSupportingFiles = args.getInt(5);
                        // These top-level slots 7 and 8 are read after the nested details and
                        // replace the preloaded directory path and inner folder taken from it. If
                        // slot 7 or 8 is missing, the exception stops the block and the nested
                        // values stay.
                        preLoadedDirectoryPath = args.getString(7);
                        folderInside = args.getString(8);
                        lessonPlanZipSize=args.getString(9);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Collects every parsed value for DownloadFile; fileName and zipFileName both
                    // get the same zip name, and the callback context travels with it so the task
                    // can answer the caller later.
                    DownloadInput input = new DownloadInput();
                    input.callbackContext = callbackContext;
                    input.isNatvieAdd = isNatvieAdd;
                    input.taskID = taskID;
                    input.isPreloadedAsset = isPreloadedAsset;
                    input.isSupportingFiles = isSupportingFiles;
                    input.isContent = isContent;
                    input.folderInside=folderInside;
                    input.preLoadedDirectoryPath=preLoadedDirectoryPath;
                    input.userId=userId;
                    input.zipFileName=zipFileName;
                    input.fileType=fileType;
                    input.contentCreatedBy=contentCreatedBy;
                    input.fileUrl=server_path;
                    input.dirName=local_path;
                    input.fileName=zipFileName;
                    input.overwrite=overwrite;
                    input.resourceType=resourceType;
                    input.lessonPlanZipSize=lessonPlanZipSize;
                    Log.i("Downloader", String.valueOf(input.callbackContext));

                    // The activity is passed in along with the input; the download runs later as
                    // an AsyncTask started by fetchData.
                    DownloadFile mDevDownloadFile = new DownloadFile(cordova.getActivity(), input);
                    // A task ID given as the text "null" or as blank is registered as a null ID,
                    // so only a real ID is sent to AsyncTaskManager.
                    if (!taskID.equalsIgnoreCase("null") && !taskID.trim().isEmpty())
                        fetchData(mDevDownloadFile, true, taskID);
                    else
                        fetchData(mDevDownloadFile, true, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            else if (action.equals("cancelFile")){
                // Slot 4 holds the ID of the task to cancel. The Status returned by
                // AsyncTaskManager is sent back as the "Status" field of a JSON object.
                Status status = AsyncTaskManager.getInstance().cancelTask(args.getString(4));
                callbackContext.success(new JSONObject().put("Status", status));
            }
            else if (action.equals("getTokenID"))
            {
                // Sends the stored token and organisation code joined with "~", for example token
                // "abc" and code "K1" give "abc~K1"; an empty token gives "Error".
                if (!Constants.erpTokenId.isEmpty()){
                    callbackContext.success(Constants.erpTokenId + "~" + Constants.OrgCode);
                }
                else{
                    callbackContext.error("Error");
                }
            }
            else if (action.equals("CheckPreLoadedContentSupportingFilesExistance") || action.equals("CheckFileOrFolderExistance")) {
                // Slot 0 of args holds a JSON array of paths encoded as a string, so it is parsed
                // a second time here.
                JSONArray tempFilesArr = null;
                try {
                    JSONArray files = new JSONArray(args.toString());
                    tempFilesArr = new JSONArray(files.optString(0));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("Error");
                }
                try {
                    File tempFile = null;
                    String tempPath = null;
                    // Starts as false, so an empty path list answers "NotExist"; it only ends true
                    // when every path exists.
                    Boolean allFilesStatus = false;

                    for (int i = 0; i < tempFilesArr.length(); i++) {
                        // Turns URL-encoded spaces back into real spaces so the path matches the
                        // file system, for example "/a/My%20File" becomes "/a/My File".
                        tempPath = tempFilesArr.optString(i).replace("%20", " ");
                        tempFile = new File(tempPath);
                        // Stops at the first missing path; one missing entry is enough to answer
                        // "NotExist".
                        if (tempFile.exists()) {
                            allFilesStatus = true;
                        } else {
                            allFilesStatus = false;
                            break;
                        }
                    }
                    if (allFilesStatus) {
                        callbackContext.success("Exist");
                    } else {
                        callbackContext.success("NotExist");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("Error");
                }
            }
            else if (action.equals("checkPreloadedLessonPlanMediaExistance")) {
                // Same parsing as the existence check above, but each path is treated as a lesson
                // folder whose "LessonImages" subfolder must exist.
                JSONArray tempFilesArr = null;
                try {
                    JSONArray files = new JSONArray(args.toString());
                    tempFilesArr = new JSONArray(files.optString(0));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("Error");
                }

                try {
                    File tempFile = null;
                    String tempPath = null;
                    Boolean allFilesStatus = false;

                    for (int i = 0; i < tempFilesArr.length(); i++) {
                        tempPath = tempFilesArr.optString(i).replace("%20", " ");
                        // Checks for the media subfolder inside each listed folder, for example
                        // "/x/lesson1" is tested as "/x/lesson1/LessonImages".
                        tempFile = new File(tempPath+ File.separator+ "LessonImages");
                        if (tempFile.exists()) {
                            allFilesStatus = true;
                        } else {
                            allFilesStatus = false;
                            break;
                        }
                    }
                    if (allFilesStatus) {
                        callbackContext.success("Exist");
                    } else {
                        callbackContext.success("NotExist");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("Error");
                }
            }
            else if (action.equals("CheckPreloadedTestMediaExistance")) {
                // Same pattern as the lesson check, but tests for a "TestImages" subfolder under
                // each listed path.
                JSONArray tempFilesArr = null;
                try {
                    JSONArray files = new JSONArray(args.toString());
                    tempFilesArr = new JSONArray(files.optString(0));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("Error");
                }

                try {
                    File tempFile = null;
                    String tempPath = null;
                    Boolean allFilesStatus = false;

                    for (int i = 0; i < tempFilesArr.length(); i++) {
                        tempPath = tempFilesArr.optString(i).replace("%20", " ");
                        tempFile = new File(tempPath+ File.separator+ "TestImages");
                        if (tempFile.exists()) {
                            allFilesStatus = true;
                        } else {
                            allFilesStatus = false;
                            break;
                        }
                    }
                    if (allFilesStatus) {
                        callbackContext.success("Exist");
                    } else {
                        callbackContext.success("NotExist");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("Error");
                }
            }else if(action.equals("CheckAndCreatePreloadedContentRepository")){
                // Answers with the repository folder path, either the one given or a newly created
                // internal folder.
                checkAndCreatePreloadedContentRepository(args, callbackContext);
            }
            else if(action.equals("Sync")){

                // Runs on Cordova's thread pool so parsing and starting the service stay off the
                // WebView thread. A successful start sends no callback; only an exception reports
                // "Failed".
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // With no arguments, or an empty action list, every sync action is
                            // asked for through ALL.
                            ServerSyncAction[] serverSyncActions = new ServerSyncAction[]{ALL};
                            boolean isCallbackForUIRequired = true;
                            boolean isAppInitialization = false;

                            if(args != null && args.length() > 0) {
                                // Slot 0 is a JSON array of action names, matched against each
                                // enum's toString ignoring case. Unknown names become ALL, so
                                // ["license","foo"] gives [LICENSE, ALL] if LICENSE prints as
                                // "license".
                                JSONArray serverSyncActionsJSONArray = new JSONArray(args.optString(0));
                                if (serverSyncActionsJSONArray.length() > 0) {
                                    serverSyncActions = new ServerSyncAction[serverSyncActionsJSONArray.length()];
                                    for (int i = 0; i < serverSyncActionsJSONArray.length(); i++) {

                                        if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(SERVER_TIME.toString()))
                                            serverSyncActions[i] = SERVER_TIME;
                                        else if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(USER_DETAILS.toString()))
                                            serverSyncActions[i] = USER_DETAILS;
                                        else if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(LICENSE.toString()))
                                            serverSyncActions[i] = LICENSE;
                                        else if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(PRE_PACKAGE.toString()))
                                            serverSyncActions[i] = PRE_PACKAGE;
                                        else if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(SUBJECT_DETAILS.toString()))
                                            serverSyncActions[i] = SUBJECT_DETAILS;
                                        else if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(CONTANCT_DETAILS.toString()))
                                            serverSyncActions[i] = CONTANCT_DETAILS;
                                        else if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(NOTIFICATION_COUNT.toString()))
                                            serverSyncActions[i] = NOTIFICATION_COUNT;
                                        else if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(DISCLAIMER.toString()))
                                            serverSyncActions[i] = DISCLAIMER;
                                        else if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(LEARNING_TOOL.toString()))
                                            serverSyncActions[i] = LEARNING_TOOL;
                                        else if (serverSyncActionsJSONArray.getString(i).equalsIgnoreCase(ALL.toString()))
                                            serverSyncActions[i] = ALL;
                                        else
                                            serverSyncActions[i] = ALL;
                                    }
                                }
                                // Slot 1 turns the UI callback off only when it is 0; a value that
                                // is missing or not a number defaults to 1, so it stays on. Slot 2
                                // turns app-initialization mode on only when it is exactly 1.
                                if (args.length() > 1) {
                                    isCallbackForUIRequired = args.optInt(1, 1) == 0 ? false : true;

                                    if (args.length() > 2) {
                                        isAppInitialization = args.optInt(2, 0) == 1 ? true : false;
                                    }
                                }
                            }

                            // ServerSyncService reads the actions, the UI-callback flag and the
                            // initialization flag from these extra keys, so the key names must
                            // match what the service expects.
                            Intent ServerSyncIntent = new Intent(cordova.getActivity(), ServerSyncService.class);
                            ServerSyncIntent.putExtra("methods", new SyncInput(true, serverSyncActions));
                            ServerSyncIntent.putExtra("CallbackForUIRequired", isCallbackForUIRequired);
                            ServerSyncIntent.putExtra("isAppInitialization", isAppInitialization);
                            cordova.getActivity().startService(ServerSyncIntent);

                        }catch (Exception ex){
                            ex.printStackTrace();
                            callbackContext.error("Failed");
                    }
                    }
                });

            }
            else if (action.equals("verifyStoragePermissions")){
                String[] permissions = {

                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                boolean allGranted = true;
                // permissions() picks the set for the running SDK level. If any permission is not
                // granted, one request is made for the whole set; the answer then arrives in the
                // activity's permission callback under request code 300, and this branch sends no
                // reply itself.
                for (String permission : permissions()) {
                    if (ActivityCompat.checkSelfPermission(cordova.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
                if (!allGranted) {

                    ActivityCompat.requestPermissions(
                            cordova.getActivity(),
                            permissions(),
                            REQUEST_EXTERNAL_STORAGE_ACCESS_PLUGIN
                    );
                }
                else{
                    callbackContext.success();
                }
            }
            else if (action.equals("CustomLog")) {
                // Writes each argument element as a separate entry through
                // Constants.writeLogToFile; no callback is sent, and failures are only printed.
                JSONArray logs = null;
                int i = 0;
                logs = null;
                try {
                    logs = new JSONArray(args.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {

                    for (i = 0; i < logs.length(); i++) {
                        Constants.writeLogToFile(logs.optString(i));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (action.equals("GetEncryptedValues")) {
                // Slot 0 is an array of plain strings; each is encrypted on the thread pool and
                // the results are sent back in the same order as the input.
                final JSONArray jsonArray = args.getJSONArray(0);

                cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray jsonArrayEncryptedKeyValuePairs = new JSONArray();

                        for(int i=0; i<jsonArray.length(); i++){
                            String value = jsonArray.getString(i);
                            byte[] encryptedBytes = EncryptionUtil.getInstance().encryptAESDotNetCompatible1(value);
                            // new String(bytes) decodes the encrypted bytes with the platform's
                            // default charset, so the output is whatever text
                            // encryptAESDotNetCompatible1 put into those bytes.
                            jsonArrayEncryptedKeyValuePairs.put(new String(encryptedBytes));
                        }
                        callbackContext.success(jsonArrayEncryptedKeyValuePairs);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        callbackContext.error("Failed");
                    }
                }
                });
                }
                else if (action.equals("GetEncryptedLocalValues")) {
                        // Same flow as GetEncryptedValues, but encryption goes through
                        // WebConstants.encryptSenData, which already returns a String.
                        final JSONArray jsonArray = args.getJSONArray(0);

                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray jsonArrayEncryptedKeyValuePairs = new JSONArray();

                                    for(int i=0; i<jsonArray.length(); i++){
                                        String value = jsonArray.getString(i);
                                        String encryptedBytes = WebConstants.encryptSenData(value);
                                        jsonArrayEncryptedKeyValuePairs.put(new String(encryptedBytes));
                                    }
                                    callbackContext.success(jsonArrayEncryptedKeyValuePairs);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                    callbackContext.error("Failed");
                                }
                            }
                        });
                    }
            else if (action.equals("GetDecryptedLocalValues")) {
                        // Reverse of GetEncryptedLocalValues: each element is passed through
                        // WebConstants.decryptSenData and the results come back in input order.
                        final JSONArray jsonArray = args.getJSONArray(0);

                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray jsonArrayEncryptedKeyValuePairs = new JSONArray();

                                    for(int i=0; i<jsonArray.length(); i++){
                                        String value = jsonArray.getString(i);
                                        String encryptedBytes = WebConstants.decryptSenData(value);
                                        jsonArrayEncryptedKeyValuePairs.put(new String(encryptedBytes));
                                    }
                                    callbackContext.success(jsonArrayEncryptedKeyValuePairs);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                    callbackContext.error("Failed");
                                }
                            }
                        });
                    }
            else if (action.equals("getDownloadedSubjectStatus")) {
                // Starts a PRE_PACKAGE-only sync for one class, marked as a "Specific" sync type;
                // no callback is sent here, so any result has to come from the service.
                String classId = args.getString(0);

                Intent ServerSyncIntent = new Intent(cordova.getActivity(), ServerSyncService.class);

                ServerSyncAction[] serverSyncActions = new ServerSyncAction[]{PRE_PACKAGE};
                ServerSyncIntent.putExtra("methods", new SyncInput(true, serverSyncActions));
                ServerSyncIntent.putExtra("CallbackForUIRequired", true);
                ServerSyncIntent.putExtra("classID", classId);
                ServerSyncIntent.putExtra("isAppInitialization", true);
                ServerSyncIntent.putExtra("serverSyncType", "Specific");
                // Puts the same key and value a second time; the later put replaces the earlier
                // one, so the value stays true.
                ServerSyncIntent.putExtra("isAppInitialization", true);

                cordova.getActivity().startService(ServerSyncIntent);
            }
            else if (action.equals("stopServerSyncService")) {
                // Stops the sync service if it is running and answers success whether or not it
                // was running.
                Intent ServerSyncIntent = new Intent(cordova.getActivity(), ServerSyncService.class);
                cordova.getActivity().stopService(ServerSyncIntent);
                callbackContext.success();
            }
            else if (action.equals("getErrorLogInfo")) {
                Intent ErrorLogInformationIntent = new Intent(cordova.getActivity(), ErrorLogInformation.class);
                // Slot 0 is a JSON array in string form whose first element is the error-report
                // object; that object goes to the ErrorLogInformation service as a string, and
                // success is answered as soon as the service start is asked for.
                JSONArray errorLogInfoArray =  new JSONArray(args.optString(0));
                JSONObject errorLogInfoJSONObject = new JSONObject(errorLogInfoArray.get(0).toString());
                ErrorLogInformationIntent.putExtra("errorLogInformation", errorLogInfoJSONObject.toString());
                cordova.getActivity().startService(ErrorLogInformationIntent);
                callbackContext.success("errorsReported");
            }else if(action.equals("GetInternalAndExternalStorageExtractedDirectory")){
                // Returns both the internal (scoped) extracted folder and the older external
                // extracted folder, so the web layer can find content in either one.
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("SCOPED_EXTRACTED_FOLDER_PATH",  Constants.getInternalExtractedFolderPath(cordova.getContext()));
                    jSONObject.put("EXTERNAL_EXTRACTED_FOLDER_PATH",  Constants.EXTRACTED_FOLDER_PATH);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jSONObject);
            }

            else if (action.equals("copyStorageToAppDirectory")) {
                // The first argument receives the copies and the second is read from, so external
                // extracted content is moved into the internal folder. The external folder is
                // deleted only after its copy succeeds; a failure answers "Error" and stops before
                // the preloaded content is touched.
                if(!copyFilesFromSourceToDestination( Constants.getInternalExtractedFolderPath(cordova.getContext()),  Constants.EXTRACTED_FOLDER_PATH, callbackContext)){
                    callbackContext.error("Error");
                    return  true;
                }else {
                    Constants.deleteFiles(Constants.EXTRACTED_FOLDER_PATH);
                }
                // The same move for preloaded content, from the external preloaded folder into the
                // internal one.
                if(!copyFilesFromSourceToDestination( Constants.getInternalPreLoadedContentFolderPath(cordova.getContext()),  Constants.EXTERNAL_PRE_LOADED_CONTENT_FOLDER_PATH, callbackContext)){
                    callbackContext.error("Error");
                    return  true;
                }else {
                    Constants.deleteFiles(Constants.EXTERNAL_PRE_LOADED_CONTENT_FOLDER_PATH);
                }

                //delete old directories

                Constants.deleteFiles(Constants.DOWNLOADED_FOLDER_PATH);
                // Removes the older external repository folder once both moves have finished.
                Constants.deleteFiles(Environment.getExternalStorageDirectory().getPath() + "/.SarasRepository");

                // copyFilesFromSourceToDestination already calls success with this same path when
                // a copy runs, so the caller can get the same answer more than once.
                callbackContext.success( Constants.getInternalExtractedFolderPath(cordova.getContext()));
            }else if (action.equals("launchOnlineVirtualClassroom")) {
                // Runs on the UI thread because the launch helpers may build and show an
                // AlertDialog.
                cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                try {
                    final JSONArray jsonArray = args.getJSONArray(0);

                    String meetingType = jsonArray.getString(0);
                    String joinUrl =jsonArray.getString(1);
                    // Meeting type "1" to "4" picks a helper that first checks that a specific
                    // meeting app is installed. Any other value opens the link with a view intent
                    // and answers success at once, without checking that any app can handle it.
                    if(meetingType.equals("1")){
                        launchMicrosoftTeams(joinUrl, callbackContext);
                    }
                    else if(meetingType.equals("2")){
                        launchZoom(joinUrl, callbackContext);
                    }
                    else if(meetingType.equals("3")){
                        launchWebEx(joinUrl, callbackContext);
                    }
                    else if(meetingType.equals("4")){
                        launchGoToMeeting(joinUrl, callbackContext);
                    }else{
                        launchOtherVideoCallMeeting(joinUrl);
                        callbackContext.success();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    callbackContext.error("Error");
                }
                }
                });
            }else if (action.equals("launchAndPrintAssessmentsQuestionPaper")) {
                try {
                    // Slot 0 holds the file URL, two text blocks sent on as post data, and the
                    // output file name; LaunchAndPrintActivity reads them under these extra keys.
                    // Success sends no callback; only an exception answers "Error".
                    final JSONArray jsonArray = args.getJSONArray(0);

                    String fileFromUrl = jsonArray.getString(0);
                    String postParamsSingleLineString = jsonArray.getString(1);
                    String fileGenerationConfig = jsonArray.getString(2);
                    String fileName =jsonArray.getString(3);

                    Intent launchAndPrintActivityIntent = new Intent(cordova.getActivity(), LaunchAndPrintActivity.class);
                    launchAndPrintActivityIntent.putExtra("fileName", fileName);
                    launchAndPrintActivityIntent.putExtra("url", fileFromUrl);
                    launchAndPrintActivityIntent.putExtra("postData1", postParamsSingleLineString);
                    launchAndPrintActivityIntent.putExtra("postData2", fileGenerationConfig);
                    cordova.getContext().startActivity(launchAndPrintActivityIntent);
                }catch (Exception ex){
                    ex.printStackTrace();
                    callbackContext.error("Error");
                }
            }else if(action.equals("getAssetId")){
                // Removes the "assetID=" prefix from the stored value, for example "assetID=123"
                // gives "123".
                callbackContext.success(Constants.getAssetId(cordova.getActivity()).replaceAll("assetID=", ""));
            }
            else
            {
                // Unknown actions are only logged; nothing is sent back to the caller.
                Log.i("Downloader", "inside else of invalid action");
            }
        } catch (Exception e) {
            Log.i("Downloader", "inside else of invalid action");
        }
        return true;
    }

    /**
     * Hands the link to whichever app is registered for its scheme; if no app can handle it,
     * startActivity throws and the caller's catch answers "Error".
     */
    private void launchOtherVideoCallMeeting(String joinUrl) {
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(joinUrl));
        cordova.getActivity().startActivity(urlIntent);
    }

    /**
     * The launch helpers all work the same way: a non-null launch intent for the package means the
     * app is installed, and then the join link is opened with a view intent rather than the launch
     * intent. If the app is missing, a dialog offers its store page and the callback gets "error"
     * right away, without waiting for the user's choice.
     */
    private void launchGoToMeeting(String joinUrl, CallbackContext callbackContext) {
        PackageManager pm = cordova.getActivity().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.gotomeeting");
        if (intent != null) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(joinUrl));
            cordova.getActivity().startActivity(urlIntent);
            callbackContext.success();
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cordova.getContext());
            alertBuilder.setTitle("Information");
            alertBuilder.setMessage("GoToMeeting app is not installed. Do you want to install?");
            // Opens the app's store listing page; Cancel only closes the dialog.
            alertBuilder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gotomeeting"));
                    cordova.getContext().startActivity(urlIntent);
                }
            });
            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            alertBuilder.create();
            alertBuilder.show();
            callbackContext.error("error");
        }
    }

    /**
     * Same install check and dialog flow as launchGoToMeeting, for meeting type "3".
     */
    private void launchWebEx(String joinUrl, CallbackContext callbackContext) {
        PackageManager pm = cordova.getActivity().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.cisco.webex.meetings");
        if (intent != null) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(joinUrl));
            cordova.getActivity().startActivity(urlIntent);
            callbackContext.success();
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cordova.getContext());
            alertBuilder.setTitle("Information");
            alertBuilder.setMessage("Webex app is not installed. Do you want to install?");
            alertBuilder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cisco.webex.meetings"));
                    cordova.getContext().startActivity(urlIntent);
                }
            });
            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            alertBuilder.create();
            alertBuilder.show();
            callbackContext.error("error");
        }
    }

    /**
     * Same install check and dialog flow as launchGoToMeeting, for meeting type "2".
     */
    private void launchZoom(String joinUrl, CallbackContext callbackContext) {
        PackageManager pm = cordova.getActivity().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("us.zoom.videomeetings");
        if (launchIntent != null) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(joinUrl));
            cordova.getActivity().startActivity(urlIntent);
            callbackContext.success();
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cordova.getContext());
            alertBuilder.setTitle("Information");
            alertBuilder.setMessage("Zoom app is not installed. Do you want to install?");
            alertBuilder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=us.zoom.videomeetings&hl=en_AU"));
                    cordova.getContext().startActivity(urlIntent);
                }
            });
            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alertBuilder.create();
            alertBuilder.show();
            callbackContext.error("error");
        }
    }

    /**
     * Same install check and dialog flow as launchGoToMeeting, for meeting type "1"; the dialog
     * returned by show() is kept in a local but not used after that.
     */
    private void launchMicrosoftTeams(String joinUrl, CallbackContext callbackContext) {
        PackageManager pm = cordova.getActivity().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.microsoft.teams");
        if (intent != null) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(joinUrl));
            cordova.getActivity().startActivity(urlIntent);
            callbackContext.success();
        } else {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cordova.getContext());
            alertBuilder.setTitle("Information");
            alertBuilder.setMessage("Microsoft Teams app is not installed. Do you want to install?");
            alertBuilder.setPositiveButton("Install", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.microsoft.teams"));
                    cordova.getContext().startActivity(urlIntent);
                }
            });
            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            alertBuilder.create();
            AlertDialog alertDialog = alertBuilder.show();
            callbackContext.error("error");
        }
    }

    /**
     * Uses the folder given in slot 0 if it exists, making sure it holds a .nomedia marker and
     * answering with that path. A missing argument, a blank path or a folder that does not exist
     * all fall back to creating the internal preloaded folder and answering with it.
     */
    private void checkAndCreatePreloadedContentRepository(JSONArray JSONArgs, CallbackContext callbackContext) {
        try {
            if (JSONArgs.length() > 0) {
                // URL-encoded spaces are decoded first, so "/x/My%20Content" is checked as "/x/My
                // Content".
                String preloadContentFolderPath = JSONArgs.optString(0).replace("%20", " ");
                if (!preloadContentFolderPath.trim().trim().isEmpty()) {
                    File preloadedContentRepository = new File(preloadContentFolderPath);
                    if (preloadedContentRepository.exists()) {
                        checkAndCreateNoMediaFile(preloadedContentRepository);

                        callbackContext.success(preloadContentFolderPath);
                    } else {
                        createPreloadedContentRepository(callbackContext);
                    }
                } else {
                    createPreloadedContentRepository(callbackContext);
                }
            } else {
                createPreloadedContentRepository(callbackContext);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("Error");
        }
    }


    /**
     * A .nomedia file tells the Android media scanner to skip the folder, so downloaded images do
     * not show up in gallery apps. If it cannot be created, the error is only printed and the
     * caller still gets success.
     */
    private void checkAndCreateNoMediaFile(File preloadedContentRepository) {
        File noMediaFile = new File(preloadedContentRepository.getAbsolutePath() + "/" + ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mkdirs creates any missing parent folders; its result is not checked, so the success answer
     * depends only on no exception being thrown.
     */
    private void createPreloadedContentRepository(CallbackContext callbackContext) {
        try {
            File preloadedContentRepository = new File(Constants.getInternalPreLoadedContentFolderPath(cordova.getContext()));
            if (!preloadedContentRepository.exists()) {
                preloadedContentRepository.mkdirs();
            }
            checkAndCreateNoMediaFile(preloadedContentRepository);
            callbackContext.success(preloadedContentRepository.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("Error");
        }
    }

    /**
     * The download is registered with AsyncTaskManager under taskID (null allowed) before it runs,
     * which is what lets cancelFile find it later. It starts only if the manager reports STARTED.
     * asyncTask true uses the shared thread pool so several downloads can run side by side; false
     * uses execute(), which runs AsyncTasks one after another.
     */
    public void fetchData(DownloadFile mDevDownloadFile, boolean asyncTask, String taskID) {
        Status status = AsyncTaskManager.getInstance().startTask(mDevDownloadFile, taskID, true);
        if (status == Status.STARTED) {
            if (asyncTask) {
                mDevDownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mDevDownloadFile.execute();
            }
        }
    }
    /**
     * Downloads a zip, extracts it and answers with its manifest XML, all on the calling thread.
     * The branch depends on whether external storage is mounted: when it is not, the file goes to
     * app-private storage; when it is, the file goes under the configured SD card path. Any
     * IOException answers the text "false" as a success result.
     */
    private void downloadUrl(JSONArray args, CallbackContext callbackContext) {
        // Arguments 0 to 3 are the URL, the target directory, the file name and the overwrite
        // flag; if reading them fails the rest stay null.
        String fileUrl = null, dirName = null, fileName = null, overwrite = null;

        try {
            Log.d("DownloaderPlugin", "fileUrl :: " + args.getString(0) + " == 22/09228912-439D-436B-8E76-B1DCF8066904.zip");
            fileUrl = args.getString(0);
            dirName = args.getString(1);
            fileName = args.getString(2);
            overwrite = args.getString(3);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Log.d("DownloaderPlugin", "inside downloadUrl ");
        try {
            System.out.println("*** Download starts*** ");
            // "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when
            // external storage is mounted with read and write access.
            Boolean isExternal=Environment.getExternalStorageState().equals("mounted");
            Log.d("SDCARD", "Status before if ::"+isExternal.toString());

            if (!isExternal)                   // run when sdcard is absent
            {
                System.out.println("SD Card Absent.......................................");
                Log.d("SDCARD", "Absent.......................................");
                // Creates a directory at the path given by fileName when nothing exists there yet.
                File  cat = new File(fileName);
                if(!cat.exists())
                {
                    System.out.println("See dir :::::"+cat.getName().toString());
                    cat.mkdirs();
                }

                File file = new File(fileName);
               // Answers "true" when the file exists and overwrite is the text "false"; execution
               // then carries on into the download below.
               if(overwrite.equals("false") && file.exists())
               {
                   Log.d("DownloaderPlugin", "File already exist ::"+file.getName().toString());
                   callbackContext.success("true");
               }

                // Download the file

                URL url1 = new URL(fileUrl);

                // This connection is set up and connected, but the data is read through
                // url1.openStream() below, which opens a connection of its own.
                HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);

                Log.d("DownloaderPlugin", "url2 to be connect is :: "+urlConnection.getURL());
                // connect
                urlConnection.connect();
                Log.d("DownloaderPlugin", "download begining");
                Log.d("DownloaderPlugin", "download url:" + url1);

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url1.openStream());
                // Copies in 1024-byte chunks; the loop ends when read returns -1 at end of stream,
                // and the > 0 test also ends it on a zero-length read.
                byte data[] = new byte[1024];

                // Output stream to write file
                FileOutputStream output = null;
                try {
                    Log.d("DownloaderPlugin", "Filename is :: "+fileName);
                    // openFileOutput writes into the app's private files folder under this name;
                    // MODE_PRIVATE replaces any existing file.
                    output = cordova.getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                int count;
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }

                // closing streams
                output.close();


                Log.d("DownloaderPlugin", "Download complete in" + fileName);

                System.out.println("*** Download End*** ");
                System.out.println("*** Extracted Starts*** ");

                new ZipFileExtraction().Extract1(fileName, "", 0, 1, cordova.getContext());
                System.out.println("*** Extracted Ends*** ");
                // The category image bundle has no manifest, so it answers "true" instead of
                // manifest XML.
                if(fileName.equalsIgnoreCase("CategoryImages.zip")){
                    callbackContext.success("true");
                }else {
                    // Builds the manifest path and then strips ".zip": for "abc.zip" it first
                    // gives ".../files/abc/abc.zip.xml", and removing ".zip" gives
                    // ".../files/abc/abc.xml".
                    String manifestpath4 = "/data/data/com.excelk122/files/" + fileName.replace(".zip", "") + "/" + fileName + ".xml";
                    System.out.println("inside Else manifestpath4 :: " + manifestpath4);
                    Log.i("Calendar", "manifestpath4 : " + manifestpath4);
                    String manifestpath3 = manifestpath4.replace(".zip", "");
                    System.out.println("inside Else manifestpath3 :: " + manifestpath3);
                    Log.i("Calendar", "manifestpath3 : " + manifestpath3);

                    File p = new File(manifestpath3);

                    // The buffer is sized to the manifest's length and filled by one read call; a
                    // missing file has length 0, so the buffer is empty and FileInputStream
                    // throws.
                    byte[] buffer11 = new byte[(int) p.length()];
                    BufferedInputStream f = null;
                    try {
                        f = new BufferedInputStream(new FileInputStream(manifestpath3));

                        f.read(buffer11);
                    } finally {
                        if (f != null) try {
                            f.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d("DownloaderPlugin", "Exception while Extracting :::::::::::::::::::::::  " + e.toString());
                        }
                    }
                    System.out.println("*** read manifest end*** ");
                    Log.d("DownloaderPlugin", "read manifest end in sdcard absent");

                    // The reply wraps the manifest XML and the extracted folder in tags, for
                    // example
                    // "<FromDownloader>…xml…<ExtractedDirectoryPath>…/abc/</ExtractedDirectoryPath></FromDownloader>".
                    String extracterVal = "<ExtractedDirectoryPath>" + "/data/data/com.excelk122/files/" + fileName.replace(".zip", "") + "/" + "</ExtractedDirectoryPath>";

                    callbackContext.success("<FromDownloader>" + new String(buffer11) + extracterVal + "</FromDownloader>");
                }
                return;

            }
            else {                          // use sdcard when present
                System.out.println("SD Card Present ////////////////////////");
                Log.d("SDCARD", "Present////////////////");
                // The directory is "/" + SDCARD_PATH + "/" + dirName; the file path below adds
                // fileName with no separator, so dirName must end in one, for example "x/" and
                // "a.zip" give "…/x/a.zip".
                String dir = File.separator + Constants.SDCARD_PATH + File.separator + dirName;
                Log.d("DownloaderPlugin", "DIRECTORY CALLED /sdcard/" + dirName + " created");

                File cat = new File(dir);

                if (!cat.exists()) {
                    Log.d("DownloaderPlugin", "directory /sdcard/" + dirName + " created");
                    cat.mkdirs();
                }

                File file = new File(dir + fileName);

                if(overwrite.equals("false") && file.exists()){
                    Log.d("DownloaderPlugin", "File already exist");
                    callbackContext.success("true");
                }

                URL url1 = new URL(fileUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                Log.d("DownloaderPlugin", "url2 to be connect is :: "+urlConnection.getURL());
                // connect
                urlConnection.connect();
                Log.d("DownloaderPlugin", "download begining");
                Log.d("DownloaderPlugin", "download url:" + url1);

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url1.openStream());
                byte data[] = new byte[1024];
                // Output stream to write file
                FileOutputStream output = new FileOutputStream(file);
                int count;
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }

                // closing streams
                output.close();


                Log.d("DownloaderPlugin", "Download complete in" + fileName);

                System.out.println("*** Download End*** ");
                System.out.println("*** Extracted Starts*** ");

                ZipFileExtraction z1 = new ZipFileExtraction();

                // This branch uses Extract, while the private-storage branch uses Extract1, and
                // both get the same extra arguments.
                z1.Extract(fileName, "", 0, 1, cordova.getContext());
                System.out.println("*** Extracted Ends*** ");
                System.out.println("*** read manifest starts*** ");

                if (fileName.equalsIgnoreCase("CategoryImages.zip")) {
                    callbackContext.success("true");
                } else {

                    Log.d("DownloaderPlugin", "inside else of sdcard");
                    // The manifest is expected inside the extracted repository under the zip's
                    // base name, for example "abc.zip" gives ".../.Extracted/abc/abc.xml".
                    String manifestpath4 = File.separator + Constants.SDCARD_PATH + File.separator + ".SarasRepository/.Extracted/" + fileName.replace(".zip", "") + "/" + fileName.replace(".zip", "") + ".xml";
                    Log.d("DownloaderPlugin", "manifestpath " + manifestpath4);
                    byte[] buffer11 = new byte[(int) new File(manifestpath4).length()];
                    BufferedInputStream f = null;
                    try {
                        f = new BufferedInputStream(new FileInputStream(manifestpath4));

                        f.read(buffer11);
                    } finally {
                        if (f != null) try {
                            f.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d("DownloaderPlugin", "Exception while Extracting :::::::::::::::::::::::  " + e.toString());
                        }
                    }
                    System.out.println("*** read manifest end*** ");
                    Log.d("DownloaderPlugin", "read manifest end in sdcard present");
                    // Same reply format as the private-storage branch, pointing at the extracted
                    // folder on the SD card path.
                    String x = "<ExtractedDirectoryPath>" + File.separator + Constants.SDCARD_PATH + File.separator + ".SarasRepository/.Extracted/" + fileName.replace(".zip", "") + "/" + "</ExtractedDirectoryPath>";

                    callbackContext.success("<FromDownloader>" + new String(buffer11) + x + "</FromDownloader>");
                    return;

                }
            }

        }
        catch (IOException e) {
            // Only IOException is caught here; it is answered as a success result with the text
            // "false", while other exceptions propagate to the caller.
            Log.d("DownloaderPlugin", "Error here :::::: " + e);
            e.printStackTrace();

            callbackContext.success("false");
        }

    }

    /**
     * Moves content from the second path into the first: a source that does not exist counts as
     * done and returns true with no callback. For a folder, each child is copied and then deleted,
     * subfolders keeping their names under the destination. A single file is copied to the
     * destination path itself. On success it answers with the internal extracted path; any
     * exception returns false.
     */
    public boolean copyFilesFromSourceToDestination(String destinationExtractedFolderPath, String sourceExtractedFolderPath, CallbackContext callbackContext) {
        try {
            File sourceDir = new File(sourceExtractedFolderPath);
            if(!sourceDir.exists()){
                return  true;
            }
            else if(sourceDir.isDirectory()) {
                File newDest = new File(destinationExtractedFolderPath);
                if(!newDest.exists()){
                    newDest.mkdirs();
                }
                String fileText[] = sourceDir.list();
                // File.list returns null when the folder cannot be read, which is treated as a
                // failure.
                if (fileText == null) {
                    return false;
                }
                for (int i = 0; i < fileText.length; i++) {
                    File tempDir = new File(sourceDir.toString() + "/" + fileText[i]);
                    if(tempDir.isDirectory()) {
                        // copyDirectoryToDirectory places tempDir inside the destination as a
                        // child, so "/src/lesson1" ends up at "/dest/lesson1"; the source folder
                        // is deleted only after the copy returns without throwing.
                        FileUtils.copyDirectoryToDirectory(tempDir, new File(destinationExtractedFolderPath));
                        FileUtils.deleteDirectory(tempDir);
                    }
                    else {
                        // Plain files are copied to a destination path with the same name; a
                        // failed delete afterwards is ignored.
                        Constants.copyDirectory(tempDir, new File(destinationExtractedFolderPath + "/" + fileText[i]));
                        tempDir.delete();
                    }
                }
            }else {

                // When the source is a single file, it is copied to the destination path itself
                // rather than into a folder.
                Constants.copyDirectory(sourceDir, new File(destinationExtractedFolderPath));
                sourceDir.delete();
            }
            callbackContext.success( Constants.getInternalExtractedFolderPath(cordova.getContext()));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("tag", String.valueOf(e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * TIRAMISU is Android 13 (API 33); from there on the media-type permissions are used, and on
     * older versions the generic storage ones. The shared static array is returned directly, so a
     * change made by a caller affects every later call.
     */
    public static String[] permissions() {
        String[] p;
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p = storge_permissions_33;
        } else {
            p = storge_permissions;
        }
        return p;
    }

}
