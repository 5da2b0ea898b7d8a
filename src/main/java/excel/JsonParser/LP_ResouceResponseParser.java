/*
 * Loads a JSON array of lesson resources into the LessonResources table on a background thread and
 * reports pass or fail through notifyWith. parse checks the shared input, then runs
 * JsonDataParserAsync on the thread pool. For a non-preloaded load the task first clears this
 * user's earlier non-preloaded rows for the same creator, then maps each array element to one
 * inserted row. Failures are recorded in isCrashed and input.statusMessage, and onPostExecute
 * hands the final flag on once the background work ends.
 */
package excel.JsonParser;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;

import org.json.JSONObject;

public class LP_ResouceResponseParser extends LP_JsonParser {

    /**
     * Keeps the given input in the inherited field; parse and the task read every setting, both
     * database handles and the data array from it.
     */
    LP_ResouceResponseParser(LP_JsonParserInput input) {
        this.input = input;
    }

    @Override
    public void parse() {
        // When the prerequisite check fails, nothing runs in the background and listeners are told
        // false at once.
        if (isContainsValidPreRequisites()) {
            logText("LP_ResouceResponseParser async starts");
            JsonDataParserAsync asyncTask = new JsonDataParserAsync();
            // Runs on the shared thread pool, so this task can run alongside other AsyncTasks
            // rather than waiting behind them on the default serial executor.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            notifyWith(false);
        }
    }

    class JsonDataParserAsync extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {
            int ispreloadedassest;
            String createdbyDeleteQuery = "";
            try {
                // Only non-preloaded loads clear old rows first. The delete removes rows for this
                // user with IsPreLoadedAsset 0 and this CreatedBy, so a reload replaces that
                // creator's list; preloaded loads only add rows.
                if (input.isPreloadedAsset == 0) {
                    createdbyDeleteQuery = " and CreatedBy =" + DatabaseUtils.sqlEscapeString(String.valueOf(input.createdBy));
                    input.dataBaseHelper.ExecQuery("delete from LessonResources where UserId=" + DatabaseUtils.sqlEscapeString(String.valueOf(input.userId)) + " and IsPreLoadedAsset='" + input.isPreloadedAsset + "' " + createdbyDeleteQuery);
                }
                ispreloadedassest = input.isPreloadedAsset;
                // Each element becomes one insert. An SQL failure on one row sets isCrashed but
                // the loop goes on, while any other exception jumps to the outer catch and stops
                // the remaining rows.
                for (int i = 0; i < input.dataArray.length(); i++) {
                    JSONObject jo = input.dataArray.getJSONObject(i);

                    String theme = "";
                    String description = "";
                    String subTheme = "";
                    String metaDataName = "";
                    String stageDesc = "";
                    String subTagName = "";
                    String code = "";
                    String is_mark;
                    String lessonPlanAssetId = "";

                    int Downloaded = 1;
                    String scheduleDetailId = "";
                    String schedule_user_id = "";
                    String Shared = "0";
                    String sharedByName = "";
                    String sharedByOrgName = "";
                    String assetid = "";
                    String packageAssetId = "";
                    String contentStructureAssestId = "";


                    if (jo != null) {
                        try {
                            String respath = "";
                            String resName = "";
                            String resId = "";

                            String subjcetId = "";
                            String planClassId = "";

                            String resExtention = "";
                            String zipedFilePath = "";

                            resId = jo.optString("resId", "");
                            resName = stringToASCII(jo.optString("resName", ""));
                            respath = jo.optString("resPath", "");
                            // Preloaded paths that start with http keep only the part from "Class"
                            // on, so a path ending in "/Class5/a.pdf" becomes "Class5/a.pdf"; if
                            // "Class" is missing or at index 0 the path stays whole. Other loads
                            // prefix relative paths with directoryPath, so "Class5/a.pdf" becomes
                            // directoryPath + "Class5/a.pdf", and they leave empty or http paths
                            // unchanged.
                            if (input.isPreloadedAsset != 0) {
                                if (respath.startsWith("http")) {
                                    int index = respath.indexOf("Class");
                                    if (index >0) {
                                        respath = respath.substring(index);
                                    }
                                }
                            } else {
                                if (!respath.isEmpty() && !respath.startsWith("http")) {
                                    respath = input.directoryPath + respath;
                                }
                            }

                            lessonPlanAssetId = jo.optString("lessonPlanAssetId", "");
                            scheduleDetailId = jo.optString("scheduleDetailId", "");

                            metaDataName = jo.optString("metadataName", "");
                            code = jo.optString("code", "");
                            resExtention = jo.optString("assetTypeName", "");
                            // The resType column takes the asset type name, with ScormResource
                            // stored as "Digital Assets"; AssetTypeName below keeps the raw name.
                            if (resExtention.equals("ScormResource")) {
                                resExtention = "Digital Assets";
                            }

                            assetid = jo.optString("assetId", "");
                            schedule_user_id = jo.optString("scheduleUserId", "");
                            is_mark = jo.optString("isMarked", "");

                            String assetTypeName = stringToASCII(jo.optString("assetTypeName", ""));

                            String AssetSubTypeName = jo.optString("AssetSubTypeName", "");
                            String AssetTypeId = jo.optString("AssetTypeID", "");
                            String OrderId = jo.optString("OrderID", "");

                            subjcetId = jo.optString("subjcetId", "");
                            planClassId = jo.optString("planClassId", "");
                            sharedByName = jo.optString("AssetSubTypeName", "");

                            // An absent or empty OrderID is stored as "0".
                            OrderId = OrderId.isEmpty() ? "0" : OrderId;

                            sharedByOrgName = jo.optString("AssetSubTypeName", "");
                            String AssetSubTypeId = jo.optString("AssetSubTypeCode", "");

                            packageAssetId = jo.optString("packageId", "");
                            contentStructureAssestId = jo.optString("cSAssetId", "");

                            // Values bind to the insert's placeholders by position: 33 values, 33
                            // columns and 33 question marks. Adding or moving a column means
                            // changing all three in the same order. For instance, subTagName lands
                            // in inclassQuizStatus and zipedFilePath lands in ExtractedDirPath.
                            Object[] values = new Object[]{String.valueOf(input.userId), subjcetId, planClassId, resId, resName,
                                    stringToASCII(respath), lessonPlanAssetId, zipedFilePath, scheduleDetailId,
                                    Shared, theme,
                                    description, subTheme, metaDataName, stageDesc, code,
                                    resExtention, subTagName, assetid,
                                    schedule_user_id, is_mark, assetTypeName,
                                    String.valueOf(ispreloadedassest), String.valueOf(Downloaded), AssetSubTypeName, AssetTypeId,
                                    OrderId, String.valueOf(input.createdBy), sharedByName, sharedByOrgName,
                                    AssetSubTypeId, packageAssetId, contentStructureAssestId};

                            input.db.execSQL("insert into " + "LessonResources" + "" + "(UserId,SubjectId,PlanClassId,resid,resname,respath,LessonPlanAssetId,ExtractedDirPath,ScheduleDetailId,IsShared," +
                                    "Theme ,Description ,SubTheme ,MetaDataName,StageDesc,code,resType,inclassQuizStatus,assetId,scheduleUserId,MarkAsCompleteBit,AssetTypeName,IsPreLoadedAsset,Downloaded,AssetSubTypeName,AssetTypeId,orderId,CreatedBy,SharedByName,SharedByOrgName,AssetSubTypeCode,packageAssetId,contentStructureAssestId" + ") values(" +
                                    "?,?,?,?,?,?,?,?,?,?,?," +
                                    "?,?,?,?,?,?,?,?,?,?,?," +
                                    "?,?,?,?,?,?,?,?,?,?,?" + ") ", values);

                        } catch (SQLException e) {
                            // Errors here mark the whole run as failed and keep the latest
                            // message, then the loop continues with the next element.
                            e.printStackTrace();
                            isCrashed = true;
                            input.statusMessage = e.getMessage();
                        }
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                isCrashed = true;
                input.statusMessage = ex.getMessage();
            }
            // Returns true only if isCrashed is unset; one failed row is enough to report false
            // even though other rows were written.
            return isCrashed ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the main thread after doInBackground, so whatever notifyWith reaches gets
            // the result there.
            logText("LP_ResouceResponseParser async ended");
            notifyWith(aBoolean);
        }
    }

}
