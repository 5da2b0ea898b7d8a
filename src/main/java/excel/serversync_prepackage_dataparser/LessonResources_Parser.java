/*
 * Writes pre-loaded lesson resources, given as XML elements in the shared PrePackageInput, into
 * the LessonResources table and tells observers the outcome. parse() opens the database onto the
 * input, then starts a background task on the thread pool. For each element the task updates the
 * user's pre-loaded row matched by assetId or AssetCode, or inserts a new one. After an update it
 * deletes the resource's local file. onPostExecute then reports success or failure together with
 * input.statusMessage. If the data is null, observers get a failure right away and no task runs.
 */
package excel.serversync_prepackage_dataparser;

import android.database.SQLException;
import android.os.AsyncTask;

import excel.JsonParser.ObservableData;
import excel.k12teacherapp.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.w3c.dom.Element;

public class LessonResources_Parser extends Observable {
    /**
     * Shared with the background task: it reads data, userId and db, and writes statusMessage,
     * which onPostExecute then reports.
     */
    private PrePackageInput input;

    LessonResources_Parser(PrePackageInput input) {
        this.input = input;
    }

    public void parse() {
        if (input.data != null) {
            // db must be set before the task starts; if it is null, each statement is skipped
            // later and the task still counts as successful.
            input.db = input.dataBaseHelper.getDB("K12MyClass");
            new DataParserAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setChanged();
            // The task never runs on this path, so this failure is the only notification observers
            // receive.
            notifyObservers(new ObservableData(false, "No data in questions list", -1));
        }
    }

    private ArrayList<String> getExistingLessonResourcesId() {
        // Only the user's pre-loaded rows are read, so rows that were not pre-loaded are never
        // matched for update.
        String query = "select assetId from LessonResources where UserId= '" + escapeSql(input.userId) + "' and IsPreLoadedAsset = 1";
        JSONArray jsonArray = input.dataBaseHelper.ExecQuery(query);
        ArrayList<String> resourceIds = new ArrayList<String>();
        // A row whose assetId cannot be read is printed and skipped; the other rows are still
        // collected.
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    resourceIds.add(jsonArray.getJSONObject(i).getString("assetId"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resourceIds;
    }

    private ArrayList<String> getExistingLessonResourcesAssetCode() {
        String query = "select AssetCode from LessonResources where UserId= '" + escapeSql(input.userId) + "' and IsPreLoadedAsset = 1";
        JSONArray jsonArray = input.dataBaseHelper.ExecQuery(query);
        ArrayList<String> resourceIds = new ArrayList<>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // DOM getAttribute returns "" for a missing attribute, so empty codes are left
                    // out here; otherwise every element without an assetCode would match and
                    // become an update.
                    String assetCode = jsonArray.getJSONObject(i).optString("AssetCode", "");
                    if (!assetCode.isEmpty()) {
                        resourceIds.add(assetCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resourceIds;
    }

    // 3D workbooks get the mobile flag; otherwise the path is cut from "Class" on,
    // or placed under the pre-loaded content folder.
    private String getEditedPath(Boolean isFullFilePath, String path, String workBookType) {
        // With isFullFilePath true, "Content/Class5/a.html" becomes "Class5/a.html", since "Class"
        // is at index 8, which is above 0. A path already starting with "Class" has index 0, so it
        // falls to the else branch and is prefixed with the folder. Any exception is printed, and
        // the path is returned as it stood.
        String filePath = Constants.EXTERNAL_PRE_LOADED_CONTENT_FOLDER_PATH;
        try {
            if (workBookType != null && !workBookType.isEmpty() && workBookType.equals("3D")) {
                path += "?IsMobile=1";
            } else if (isFullFilePath && !path.isEmpty() && path.indexOf("Class") > 0) {
                path = path.substring(path.indexOf("Class"));
            } else {
                path = filePath + File.separator + path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    // Doubles single quotes so a value can be embedded in an SQL string literal
    private static String escapeSql(String value) {
        // A null value stays null, and concatenating it into the SQL gives the text null inside
        // the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs all database and file work off the main thread. It returns true only when no exception
     * was recorded.
     */
    private class DataParserAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // hasError collects failures across elements, so one failing element does not stop the
            // loop; statusMessage keeps the last error's message.
            boolean hasError = false;
            boolean hasHTML = false;
            try {
                // Both lists are read once and are not updated in the loop, so matching uses only
                // rows that existed before this run.
                ArrayList<String> resourceIds = getExistingLessonResourcesId();
                ArrayList<String> assetCodes = getExistingLessonResourcesAssetCode();
                String resourcePath = "";
                for (int i = 0; i < input.data.getLength(); i++) {
                    try {
                        // Only SQLException is caught per element; any other exception, such as a
                        // failed cast, reaches the outer catch and ends the whole loop.
                        Element e = (Element) input.data.item(i);
                        String subjectId = e.getAttribute("subjectId");
                        String planClassId = e.getAttribute("planclasId");
                        String lessonPlanAssetId = e.getAttribute("lessonPlannId");
                        String resId = e.getAttribute("id");
                        String resName = e.getAttribute("assetName");
                        String resPath = e.getAttribute("assetPath");
                        String resTypeId = e.getAttribute("resType");
                        String assetId = e.getAttribute("assetId");
                        String topicId = e.getAttribute("topicId");
                        String assetCode = e.getAttribute("assetCode");
                        String themeId = e.getAttribute("themeId");
                        String conceptId = e.getAttribute("conceptId");
                        String assetSubTypeId = e.getAttribute("assetSubTypeId");
                        String assetSubTypeName = e.getAttribute("assetSubTypeName");
                        String assetTypeId = e.getAttribute("assetTypeId");
                        String orderId = e.getAttribute("orderId");
                        String assetTypeName = e.getAttribute("assetTypeName");
                        String workBookType = e.getAttribute("workBookType");
                        String transactionType = e.getAttribute("transactionType");
                        String assetSubTypeCode = e.getAttribute("assetSubTypeCode");
                        String packageAssetId = e.getAttribute("packageId");
                        String contentStructureAssetId = e.getAttribute("cSAssetId");
                        String coverImagePath = e.getAttribute("coverImagePath");
                        String fileName = e.getAttribute("fileName");
                        // A 3D workbook with no assetPath falls back to fileName as its path.
                        if (workBookType != null && !workBookType.isEmpty() && workBookType.equals("3D") && (resPath == null || resPath.isEmpty())) {
                            resPath = fileName;
                        }
                        // Reset for each element, so a resource without a path gets no file
                        // deletion and no HTML check.
                        resourcePath = "";
                        // resPath is the value stored in the database, and resourcePath is the
                        // local file path. Non-3D example: "Content/Class5/a.html" gives resPath
                        // "Class5/a.html" and resourcePath folder/Class5/a.html. For 3D, both
                        // become path?IsMobile=1.
                        if (!resPath.isEmpty()) {
                            resPath = getEditedPath(true, resPath, workBookType);
                            resourcePath = resPath;
                            if (resPath.startsWith("Class") && !"3D".equals(workBookType)) {
                                resourcePath = getEditedPath(false, resPath, workBookType);
                            }
                        }
                        // Only the local path is decoded; the stored respath keeps any %20.
                        resourcePath = resourcePath.replace("%20", " ");
                        resName = Constants.stringToASCII(resName);
                        StringBuilder valueList = new StringBuilder();
                        // Values must stay in the same order as the 40 columns of the insert at
                        // 176. New rows get IsShared 1, Downloaded 1, IsDisplay 1, IsEncrypted 1,
                        // isPreLoadedAsset 1, with CreatedBy set to the literal "standard".
                        // Because isPreLoadedAsset is 1, later runs find these rows for update.
                        valueList.append("'" + escapeSql(input.userId) + "','" + escapeSql(subjectId) + "','" + escapeSql(planClassId) + "','" + escapeSql(lessonPlanAssetId) + "','" + escapeSql(resId) + "','"
                                + escapeSql(resName) + "','" + escapeSql(Constants.stringToASCII(resPath)) + "','" + "" + "','" + "" + "','" + "1" + "','"
                                + escapeSql(resTypeId) + "','" + escapeSql(assetId) + "','" + "" + "','" + "" + "','" + "" + "','" + "0" + "','" + "0" + "','" + escapeSql(topicId) + "','" + "" + "','" + 1
                                + "','" + "" + "','" + "" + "','" + escapeSql(assetCode) + "','" + escapeSql(themeId) + "','" + escapeSql(conceptId) + "'," + 1 + "," + 1 + ","
                                + 1 + ",'" + escapeSql(assetTypeName) + "','" + escapeSql(assetSubTypeId) + "','" + escapeSql(assetSubTypeName) + "','" + escapeSql(assetTypeId) + "','" + escapeSql(orderId) + "','" + "standard" + "','" +
                                escapeSql(workBookType) + "','" + escapeSql(transactionType) + "','" + escapeSql(assetSubTypeCode) + "','" + escapeSql(packageAssetId) + "','" + escapeSql(contentStructureAssetId) + "','" + escapeSql(coverImagePath) + "'");
                        boolean isUpateOper = false;
                        String sql = null;
                        // A match on assetId takes priority and becomes the WHERE key; otherwise
                        // the row is matched by AssetCode.
                        if (resourceIds.contains(assetId) || assetCodes.contains(assetCode)) {
                            isUpateOper = true;
                            if (resourceIds.contains(assetId)) {
                                // An update rewrites only the name, order, path, transaction and
                                // package fields. It sets Downloaded to 0, and all other columns
                                // are left untouched.
                                sql = "update LessonResources set resname= '" + escapeSql(resName) + "' , orderId = '" + escapeSql(orderId) + "', respath='" + escapeSql(Constants.stringToASCII(resPath)) + "', Downloaded="
                                        + 0 + ",TransactionType='" + escapeSql(transactionType) + "',AssetSubTypeCode='" + escapeSql(assetSubTypeCode) + "',packageAssetId='" + escapeSql(packageAssetId) + "',contentStructureAssestId='"
                                        + escapeSql(contentStructureAssetId) + "',coverImagePath='" + escapeSql(coverImagePath) + "' where UserId='" + escapeSql(input.userId)
                                        + "' and assetId='" + escapeSql(assetId) + "'";
                            } else if (assetCodes.contains(assetCode)) {
                                sql = "update LessonResources set resname= '" + escapeSql(resName) + "' , orderId = '" + escapeSql(orderId) + "', respath='" + escapeSql(Constants.stringToASCII(resPath)) + "', Downloaded="
                                        + 0 + ",TransactionType='" + escapeSql(transactionType) + "',AssetSubTypeCode='" + escapeSql(assetSubTypeCode) + "',packageAssetId='" + escapeSql(packageAssetId) + "',contentStructureAssestId='"
                                        + escapeSql(contentStructureAssetId) + "',coverImagePath='" + escapeSql(coverImagePath) + "' where UserId='" + escapeSql(input.userId)
                                        + "' and AssetCode='" + escapeSql(assetCode) + "'";
                            } else {
                                sql = "update LessonResources set resname= '" + escapeSql(resName) + "' , orderId = '" + escapeSql(orderId) + "', respath='" + escapeSql(Constants.stringToASCII(resPath)) + "', Downloaded="
                                        + 0 + ",TransactionType='" + escapeSql(transactionType) + "',AssetSubTypeCode='" + escapeSql(assetSubTypeCode) + "',packageAssetId='" + escapeSql(packageAssetId) + "',contentStructureAssestId='"
                                        + escapeSql(contentStructureAssetId) + "',coverImagePath='" + escapeSql(coverImagePath) + "' where UserId='" + escapeSql(input.userId)
                                        + "' and assetId='" + escapeSql(assetId) + "'";
                            }
                        } else {
                            isUpateOper = false;
                            // New rows are checked for HTML here; updated rows are checked at 187,
                            // after their old file is deleted.
                            if (FilenameUtils.getExtension(resourcePath).equalsIgnoreCase("html")
                                    || FilenameUtils.getExtension(resourcePath).equalsIgnoreCase("htm")) {
                                hasHTML = true;
                            }
                            sql = "insert into " + "LessonResources" + " ("
                                    + " UserId,SubjectId,PlanClassId,LessonPlanAssetId , resid , resname , respath ,ExtractedDirPath ,ScheduleDetailId , IsShared ,resType ,assetId ,ResTypeId ,StageId ,StageName ,ScheduleUserId ,MarkAsCompleteBit ,TopicId,SubmittedDate,Downloaded,TermAssessmentId,WeightedScore,AssetCode,ThemeId,ConceptId,IsDisplay,IsEncrypted,isPreLoadedAsset,AssetTypeName"
                                    + ",AssetSubTypeId,AssetSubTypeName,AssetTypeId,orderId,CreatedBy,WorkBookType,TransactionType,AssetSubTypeCode,packageAssetId,contentStructureAssestId,coverImagePath" + ") values(" + valueList + ") ";
                        }
                        // If no database was opened, the statement is skipped without raising an
                        // error.
                        if (input.db != null) {

                            input.db.execSQL(sql);
                        }

                        // An updated resource loses its old local file, which together with
                        // Downloaded=0 marks it for download again.
                        if (isUpateOper && !resourcePath.isEmpty()) {
                            Constants.deleteFiles(resourcePath);
                            if (FilenameUtils.getExtension(resourcePath).equalsIgnoreCase("html") || FilenameUtils.getExtension(resourcePath).equalsIgnoreCase("htm")) {
                                hasHTML = true;
                            }
                        }
                    } catch (SQLException ex) {
                        hasError = true;
                        input.statusMessage = ex.getMessage();
                    }
                }
                // Supporting files are cleared once, after all elements, and only if any inserted
                // or updated resource is .html or .htm.
                if (hasHTML) {
                    Constants.deleteSupportingFiles(input.context);
                }
            } catch (Exception e) {
                // Statements already executed before the failure stay in the database.
                hasError = true;
                input.statusMessage = e.getMessage();
            }
            return !hasError;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setChanged();
            // Runs on the main thread; statusMessage is still the default success text unless an
            // error replaced it.
            notifyObservers(new ObservableData(result, input.statusMessage, -1));
        }
    }

}
