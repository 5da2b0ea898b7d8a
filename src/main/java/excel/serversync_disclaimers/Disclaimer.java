/*
 * Fetches a disclaimers file from a repository location held in shared preferences and rebuilds
 * the local ContentDesclaimer table from its JSON. start or downloadDisclaimerDetails builds a
 * DownloadInput and launches a DownloadFile task. Its result arrives on downloadResoultHandler,
 * which passes the text to parseDisclaimerData. Every progress report, success and error reaches
 * the caller's Handler as a TaskResult through sendResult, and sendErrorLogInformation wraps
 * failures in a FAILED or NONETWORK result with an error log object. A shared static instance is
 * kept until a result whose status is not INPROGRESS is sent.
 */
package excel.serversync_disclaimers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.norratec.AsyncTaskManager;
import com.norratec.Status;

import excel.download.DownloadFile;
import excel.download.DownloadInput;
import excel.download.DownloadResult;
import excel.k12teacherapp.Connectivity;
import excel.k12teacherapp.sqliteHelper;
import excel.serversync.Constants;
import excel.serversync.TaskResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers receive messages whose what is Constants.ServerSyncAction.DISCLAIMER.ordinal() and whose
 * obj is a TaskResult; progress goes to 30, then 60, and completion carries 100.
 */
public class Disclaimer {
    /**
     * Used for shared preferences, connectivity checks, the database helper and the package name
     * written into error logs.
     */
    private Context context;
    /**
     * Receives every TaskResult; when null, results are dropped, but the singleton is still
     * cleared on a final status.
     */
    private Handler handler;
    private String callBack;
    /**
     * Optional download settings read only by downloadDisclaimerDetails; while null, every field
     * there keeps its default.
     */
    private JSONObject otherInputs;

    /**
     * Returned by getInstance; sendResult sets it back to null on any status other than
     * INPROGRESS, so the next getInstance builds a fresh object with the new context and handler.
     */
    private static Disclaimer instance;
    /**
     * Only the constructor and setStatus change this; start reads it to skip a second download.
     */
    private Constants.ServerSyncStatus status;

    public Disclaimer(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.status = Constants.ServerSyncStatus.YET_TO_START;
    }

    /**
     * The arguments are used only when no instance exists; an existing instance keeps its original
     * context and handler.
     */
    public static Disclaimer getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new Disclaimer(context, handler);
        }

        return instance;
    }

    public Constants.ServerSyncStatus getStatus() {
        return status;
    }

    public void setStatus(Constants.ServerSyncStatus status) {
        this.status = status;
    }

    /**
     * Offline, nothing is downloaded and the caller gets a NONETWORK result with code N1. With a
     * connection, the request is skipped only when status is INPROGRESS, which this class sets
     * only through setStatus.
     */
    public void start() {
        if (Connectivity.isConnected(context)) {
            Constants.ServerSyncStatus currentStatus = status;
            if (currentStatus == Constants.ServerSyncStatus.INPROGRESS) {
                return;
            }
            downloadDisclaimerDetails();
        } else {
            sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
        }
    }

    /**
     * Builds the download request, reports 30 percent, hands the file to the task manager and
     * reports 60 percent. The 60 is sent as soon as the task is queued, because executeOnExecutor
     * returns at once; completion comes later through downloadResoultHandler. Any exception while
     * building the request sends a FAILED result and returns before anything is downloaded.
     */
    public void downloadDisclaimerDetails() {
        if (Connectivity.isConnected(context)) {
            String fileUrl = "";
            String dirName = "";
            String fileName = "";
            String overwrite = "true";
            String taskID = "";
            String isNatvieAdd = "";
            int isPreLoaded = 0;
            int isSupportingFiles = 0;
            int isContent = 0;
            String folderInside = "";
            String preLoadedDirectoryPath = "";
            String userId = "";
            String contentCreatedBy = "";
            // Without otherInputs the file type stays ".json"; with otherInputs, a missing or
            // empty fileType becomes ".xml".
            String fileType = ".json";
            DownloadInput downloadInput = null;
            // This CANCELLED result reaches the finally block's sendResult only if a Throwable
            // that is not an Exception escapes, because the normal path and every catch set it to
            // null.
            TaskResult result = new TaskResult(Constants.ServerSyncStatus.CANCELLED, Constants.ServerSyncStatusCodes.S001, "CANCELLED");
            try {
                SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.excel.k12teacherapp", Context.MODE_PRIVATE);
                dirName = sharedPreferences.getString("com.excel.k12teacherapp.DOWNLOAD_PATH", "");
                String repositoryPath = sharedPreferences.getString("com.excel.k12teacherapp.REPOSITORY_PATH", "");
                // Strip the EPAD folder from the repository path
                if (repositoryPath.contains("/EPAD") || repositoryPath.contains("/Epad")) {
                    // Both spellings are removed wherever they occur, e.g. "/sdcard/Repo/EPAD/"
                    // becomes "/sdcard/Repo/"; other casings such as "/epad" are kept.
                    repositoryPath = repositoryPath.replace("/EPAD", "").replace("/Epad", "");
                }

                String file = "Disclaimers/Disclaimers.zip";
                // The path is joined without a separator, so repositoryPath must end with '/':
                // "/sdcard/Repo/" gives "/sdcard/Repo/Disclaimers/Disclaimers.zip", and fileName
                // below becomes "Disclaimers.zip".
                fileUrl = repositoryPath + file;
                fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
                if (otherInputs != null) {
                    try {
                        isNatvieAdd = otherInputs.optString("isNativeDBRequired", "");
                        taskID = otherInputs.optString("taskId", "");
                        isPreLoaded = otherInputs.optInt("isPreLoaded", 0);
                        contentCreatedBy = otherInputs.optString("createdBy", "");
                        fileType = otherInputs.optString("fileType", ".xml");
                        if (fileType.isEmpty()) {
                            fileType = ".xml";
                        }
                        preLoadedDirectoryPath = otherInputs.optString("preLoadedDirectoryPath", "");
                        folderInside = otherInputs.optString("folderInside", "");
                        userId = otherInputs.optString("userId", "");
                        isContent = otherInputs.optInt("isContent", 0);
                        isSupportingFiles = otherInputs.optInt("isSupportingFiles", 0);
                        preLoadedDirectoryPath = otherInputs.optString("folderInside", "");
                        folderInside = otherInputs.optString("folderInside", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                downloadInput = new DownloadInput();
                downloadInput.isNatvieAdd = isNatvieAdd;
                downloadInput.taskID = taskID;
                downloadInput.isPreloadedAsset = isPreLoaded;
                downloadInput.isSupportingFiles = isSupportingFiles;
                downloadInput.isContent = isContent;
                downloadInput.folderInside = folderInside;
                downloadInput.preLoadedDirectoryPath = preLoadedDirectoryPath;
                downloadInput.userId = userId;
                downloadInput.zipFileName = fileName;
                downloadInput.fileType = fileType;
                downloadInput.contentCreatedBy = contentCreatedBy;
                downloadInput.fileUrl = fileUrl;
                downloadInput.dirName = dirName;
                downloadInput.fileName = fileName;
                downloadInput.overwrite = overwrite;
                // The finished download is delivered to downloadResoultHandler, which starts the
                // parsing.
                downloadInput.handler = downloadResoultHandler;
                downloadInput.isReturnResultRequired = true;
                // Clearing the result marks the request as built, so the finally block sends
                // nothing and the method goes on to start the download.
                result = null;

            } catch (NullPointerException e) {
                result = null;
                e.printStackTrace();
                // The method name comes from the first stack frame of a new Exception, which is
                // this method, so the log records "downloadDisclaimerDetails". The codes are A2
                // for NullPointerException, A1 for ClassCastException and G1 for any other
                // exception.
                sendErrorLogInformation(
                        new Exception().getStackTrace()[0].getMethodName(),
                        "parsing",
                        e.toString(),
                        "A2",
                        "",
                        "",
                        context.getPackageName(),
                        "exception");
                return;
            } catch (ClassCastException e) {
                result = null;
                e.printStackTrace();
                sendErrorLogInformation(
                        new Exception().getStackTrace()[0].getMethodName(),
                        "parsing",
                        e.toString(),
                        "A1",
                        "",
                        "",
                        context.getPackageName(),
                        "exception");
                return;
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
                sendErrorLogInformation(
                        new Exception().getStackTrace()[0].getMethodName(),
                        "parsing",
                        e.toString(),
                        "G1",
                        "",
                        "",
                        context.getPackageName(),
                        "exception");
                return;
            } finally {
                if (result != null) {
                    sendResult(result);
                }
            }

            try {
                result = new TaskResult();
                result.status = Constants.ServerSyncStatus.INPROGRESS;
                result.completionPercentage = 30;
                sendResult(result);

                DownloadFile downloadFile = new DownloadFile(context, downloadInput);
                // The task is registered under taskID, which is empty unless otherInputs supplies
                // one. It runs on the thread pool only when the manager answers STARTED; otherwise
                // no download runs, yet 60 percent is still reported.
                Status asyncStatus = AsyncTaskManager.getInstance().startTask(downloadFile, taskID, true);
                if (asyncStatus == Status.STARTED)
                    downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                result = new TaskResult();
                result.status = Constants.ServerSyncStatus.INPROGRESS;
                result.completionPercentage = 60;
                sendResult(result);

            } catch (NullPointerException e) {
                e.printStackTrace();
                sendErrorLogInformation(
                        new Exception().getStackTrace()[0].getMethodName(),
                        "parsing",
                        e.toString(),
                        "A2",
                        "",
                        "",
                        context.getPackageName(),
                        "exception");
            } catch (ClassCastException e) {
                e.printStackTrace();
                sendErrorLogInformation(
                        new Exception().getStackTrace()[0].getMethodName(),
                        "parsing",
                        e.toString(),
                        "A1",
                        "",
                        "",
                        context.getPackageName(),
                        "exception");
            } catch (Exception e) {
                e.printStackTrace();
                sendErrorLogInformation(
                        new Exception().getStackTrace()[0].getMethodName(),
                        "parsing",
                        e.toString(),
                        "G1",
                        "",
                        "",
                        context.getPackageName(),
                        "exception");
            }
        } else {
            sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
        }

    }

    /**
     * Replaces the whole ContentDesclaimer table with the rows in data. data must be a JSON object
     * with a "Disclaimers" object holding a "Title" string and a "Disclaimer" array. Because rows
     * are deleted before parsing, malformed data or a missing key leaves the table empty, and the
     * caller gets FAILED with code A2. Success sends COMPLETED at 100 percent.
     */
    private void parseDisclaimerData(String data) {
        TaskResult result = new TaskResult(Constants.ServerSyncStatus.FAILED, Constants.ServerSyncStatusCodes.E001, "FAILED");
        sqliteHelper helperdb = new sqliteHelper(context);
        // Rows are inserted only when this returns a database; the delete runs through helperdb
        // either way.
        SQLiteDatabase db = helperdb.getDBBackgroundProcess("K12MyClass", context);
        try {
            // When offline, only NONETWORK is sent. The result is cleared first so the finally
            // block does not send FAILED as well.
            if (Connectivity.isConnected(context)) {

                helperdb.ExecQuery("delete from ContentDesclaimer");
                String className = "";
                String subjectName = "";
                String description = "";

                JSONObject fileContents = null;
                fileContents = new JSONObject(data);
                JSONObject disclaimersDetails = fileContents.getJSONObject("Disclaimers");
                // The title is read and discarded, but getString still throws JSONException when
                // "Title" is missing or null, which fails the whole parse.
                disclaimersDetails.getString("Title");
                JSONArray disclaimerarray = disclaimersDetails.getJSONArray("Disclaimer");
                for (int j = 0; j < disclaimerarray.length(); j++) {
                    JSONObject row = disclaimerarray.getJSONObject(j);
                    String insertVal = "";
                    if (row != null) {

                        // Quotes are doubled so the values stay inside their SQL literals
                        className = row.optString("ClassName").replace("'", "''");
                        subjectName = row.optString("Subject Name").replace("'", "''");
                        description = row.optString("Description").replace("'", "''");

                        // For ClassName "5", Subject Name "Children's Science" and no Description,
                        // this yields '5','Children''s Science','' because optString reads a
                        // missing key as "".
                        insertVal = "'" + className + "','" + subjectName + "','" + description + "'";

                        if (db != null) { // Insert ContentDesclaimer
                            helperdb.ExecQuery("insert into ContentDesclaimer (ClassName,SubjectName, Description) values(" + insertVal + ") ");
                        }
                    }

                }

                result = new TaskResult(Constants.ServerSyncStatus.COMPLETED, Constants.ServerSyncStatusCodes.S001, "Success");
                result.completionPercentage = 100;
                sendResult(result);
                // Cleared after sending so the finally block does not send a second result.
                result = null;
            } else {
                result = null;
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
            }
        } catch (Exception e) {
            result = null;
            sendErrorLogInformation(
                    new Exception().getStackTrace()[0].getMethodName(),
                    "parsing",
                    e.toString(),
                    "A2",
                    "",
                    "",
                    context.getPackageName(),
                    "exception");
            e.printStackTrace();
        } finally {
            if (result != null)
                sendResult(result);
        }
    }

    /**
     * The field initializer runs during construction and uses the no-argument Handler constructor,
     * so the handler binds to the Looper of the constructing thread; a Disclaimer must therefore
     * be built on a thread that has one. Messages carry a DownloadResult in obj, and its
     * getXmlData text goes to parseDisclaimerData as JSON.
     */
    private Handler downloadResoultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                DownloadResult downloadResult = (DownloadResult) msg.obj;
                // A null obj means the download produced nothing. The caller gets FAILED with code
                // S2, the log names "handleMessage" as the method, and no parsing happens.
                if (downloadResult != null) {
                    String responseData = downloadResult.getXmlData();
                    parseDisclaimerData(responseData);
                } else {
                    sendErrorLogInformation(
                            new Exception().getStackTrace()[0].getMethodName(),
                            "downloadResoultHandler",
                            "NetworkInterruptedParseNotCalled",
                            "S2",
                            "",
                            "",
                            context.getPackageName(),
                            "exception");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                sendErrorLogInformation(
                        new Exception().getStackTrace()[0].getMethodName(),
                        "downloadResoultHandler",
                        e.toString(),
                        "S2",
                        "",
                        "",
                        context.getPackageName(),
                        "exception");
            } catch (Exception e) {
                e.printStackTrace();
                sendErrorLogInformation(
                        new Exception().getStackTrace()[0].getMethodName(),
                        "downloadResoultHandler",
                        e.toString(),
                        "G1",
                        "",
                        "",
                        context.getPackageName(),
                        "exception");
            }
        }
    };

    /**
     * Any status other than INPROGRESS (COMPLETED, FAILED, NONETWORK or CANCELLED) ends this run
     * and clears the shared instance, so the next getInstance creates a new one. result must not
     * be null, since its status is read.
     */
    private void sendResult(TaskResult result) {
        if (handler != null)
            Message.obtain(handler, Constants.ServerSyncAction.DISCLAIMER.ordinal(), result).sendToTarget();

        if (result.status != Constants.ServerSyncStatus.INPROGRESS) { //Disclaimerdownload completed
            instance = null;
        }
    }

    /**
     * Builds a FAILED result, or NONETWORK when typeOfError is "network", with an
     * errorLogJSONObject describing the error. It sends that result through sendResult, which also
     * clears the shared instance. Exceptions while building are printed and nothing is sent.
     */
    private void sendErrorLogInformation(String methodName, String stage, String errorMessage, String errorCode, String classID, String subjectID, String packageName, String typeOfError) {
        String errorDetails = "";
        String className = "";
        String errorMessageWithCode = "";
        try {
            // For a JSONException in parseDisclaimerData this gives
            // "A2:Disclaimer:parseDisclaimerData:parsing:org.json.JSONException: ..."; network
            // calls pass empty strings, giving "N1:Disclaimer:::".
            errorDetails = errorCode + ":" + "Disclaimer" + ":" + methodName + ":" + stage + ":" + errorMessage;
            // getName returns the fully qualified name, excel.serversync_disclaimers.Disclaimer.
            className = this.getClass().getName();
            TaskResult result = new TaskResult();
            if (typeOfError.equals("network")) {
                errorMessageWithCode = Constants.constructErrorMessage(Constants.networkMessage, errorCode);
                result.status = Constants.ServerSyncStatus.NONETWORK;
            } else {
                errorMessageWithCode = Constants.constructErrorMessage(Constants.exceptionMessage, errorCode);
                result.status = Constants.ServerSyncStatus.FAILED;
            }
            result.errorCode = errorCode;
            result.errorLogJSONObject = new JSONObject();
            result.errorLogJSONObject.put("ClassID", classID);
            result.errorLogJSONObject.put("SubjectID", subjectID);
            result.errorLogJSONObject.put("Module", className);
            result.errorLogJSONObject.put("Error_Message", errorMessageWithCode);
            result.errorLogJSONObject.put("Error_Detail", errorDetails);
            result.errorLogJSONObject.put("Error_Code", errorCode);
            result.errorLogJSONObject.put("Type_of_error", typeOfError);
            sendResult(result);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
