/*
 * Writes lesson-plan entries into LessonPlanAsset. Unlike the metadata parser, parse() does the
 * work synchronously on the calling thread and notifies observers before returning. For a
 * non-preloaded import, it first removes the user's earlier non-preloaded plans from the same
 * creator. It then inserts each plan, or, when a row with the same plan id and user exists,
 * updates that row and clears the plan's LessonResources and MetadataSkills rows. SQL errors on
 * single rows are recorded without stopping the loop.
 */
package excel.JsonParser;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LP_LessonPlanDetailsParser extends LP_JsonParser {


    LP_LessonPlanDetailsParser(LP_JsonParserInput input) {
        this.input = input;
    }

    @Override
    public void parse() {

        if (isContainsValidPreRequisites()) {

            logText("LP_LessonPlanDetailsParser async starts");

            // Runs on the calling thread, so the manager's update() is invoked before parse()
            // returns.
            boolean parseSuccess=lessonPlanParsing();

            notifyWith(parseSuccess);

        } else {
            notifyWith(false);
        }
    }

    private class JsonDataParserAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            return !lessonPlanParsing();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            super.onPostExecute(aBoolean);

            logText("LP_LessonPlanDetailsParser async ended");

            notifyWith(aBoolean);
        }
    }

    /**
     * Returns true only when no SQL or other error was recorded; statusMessage then holds the last
     * error message.
     */
    private boolean lessonPlanParsing(){

        boolean isDatabaseCrashed = false;
        try {

            //If the lesson plan is not preloaded then delete the user's non-preloaded lesson plans from this creator

            if (input.isPreloadedAsset==0) {


                String qry = " and CreatedBy ="+DatabaseUtils.sqlEscapeString(String.valueOf(input.createdBy));
                // Issued through ExecQuery rather than execSQL. isPreloaded is compared as a
                // quoted value, here '0', and the match is limited to this user and creator.
                input.dataBaseHelper.ExecQuery("delete from LessonPlanAsset where UserId="+DatabaseUtils.sqlEscapeString(String.valueOf(input.userId))+" and isPreloaded='"+input.isPreloadedAsset+"'"+qry);
            }

            for (int i = 0; i < input.dataArray.length(); i++) {

                JSONObject jsonObject = input.dataArray.getJSONObject(i);
                if (jsonObject != null) {

                    try {

                        // Apostrophes are stored as &#39;, for example "Tom's plan" becomes
                        // "Tom&#39;s plan".
                        String lessonPlanName = stringToASCII(jsonObject.optString("lessonPlanName", ""));
                        String lessonPlanAssetId = jsonObject.optString("lessonPlanAssetId", "");
                        String themeId = jsonObject.optString("themeId", "");
                        String conceptId = jsonObject.optString("conceptId", "");
                        String chapterId = jsonObject.optString("chapterId", "");
                        String scheduleDetailId = jsonObject.optString("scheduleDetailId", "");
                        String scheduleUserId = jsonObject.optString("scheduleUserId", "");
                        String isMarked = jsonObject.optString("isMarked", "");
                        // A missing or empty OrderID is stored as "0".
                        String orderId = jsonObject.optString("OrderID", "");
                        if(orderId.isEmpty()) orderId = "0";
                        String sharedByName = jsonObject.optString("sharedByName", "");
                        String sharedByOrgName = jsonObject.optString("sharedByOrgName", "");
                        // optString without a default still yields an empty string for a missing
                        // key.
                        String transactionType = jsonObject.optString("transactionType");

                        // The order must match the insert column list, with chapterId going into
                        // TopicId.
                        Object[] values = new Object[]{String.valueOf(input.userId), lessonPlanName, lessonPlanAssetId, themeId, conceptId, chapterId,
                                scheduleDetailId, scheduleUserId, isMarked, String.valueOf(input.isPreloadedAsset),
                                orderId, sharedByName, sharedByOrgName, String.valueOf(input.createdBy),
                                transactionType};

                        if (input.db != null) {

                            // A plan counts as already stored only for the same plan id and the
                            // same user.
                            String selQuery = "select LessonPlanId from LessonPlanAsset where LessonPlanId = " + DatabaseUtils.sqlEscapeString(lessonPlanAssetId)
                                    + " and UserId = " + DatabaseUtils.sqlEscapeString(String.valueOf(input.userId));
                            JSONArray jsonArray = input.dataBaseHelper.ExecQuery(selQuery);

                            if (jsonArray == null || jsonArray.length() <= 0) {

                                input.db.execSQL("insert into " + "LessonPlanAsset"
                                        + " (" + "UserId,LessonPlanname, LessonPlanId, ThemeId, ConceptId,TopicId,ScheduleDetailID, ScheduleUserID,IsMarked,isPreloaded,orderId,SharedByName,SharedByOrgName,CreatedBy,TransactionType" + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ", values);

                            } else {

                                for (int j = 0; j < jsonArray.length(); j++) {

                                    JSONObject object = jsonArray.getJSONObject(j);

                                    if (object.getString("LessonPlanId").equals(lessonPlanAssetId)) {
                                        // The update forces isPreloaded to '0' whatever
                                        // input.isPreloadedAsset is, and leaves the schedule,
                                        // marked and shared-by columns unchanged.
                                        input.db.execSQL("update " + "LessonPlanAsset" + " set "
                                                + " LessonPlanname=?,ThemeId=?,ConceptId = ?,TopicId=?,isPreloaded = '0',orderId = ?,CreatedBy=?,TransactionType=?"
                                                + " where UserId= ? and"
                                                + " LessonPlanId = ?",
                                                new Object[]{lessonPlanName, themeId, conceptId, chapterId, orderId, String.valueOf(input.createdBy),
                                                        transactionType, String.valueOf(input.userId), lessonPlanAssetId});
                                        // Rows tied to this plan in LessonResources and
                                        // MetadataSkills are removed whenever the plan row is
                                        // updated.
                                        input.db.execSQL("delete from LessonResources where LessonPlanAssetId=?", new Object[]{lessonPlanAssetId});
                                        input.db.execSQL("delete from MetadataSkills where PackageID=?", new Object[]{lessonPlanAssetId});
                                    } else {

                                        input.db.execSQL("insert into " + "LessonPlanAsset"
                                                + " (" + "UserId,LessonPlanname, LessonPlanId, ThemeId, ConceptId,TopicId,ScheduleDetailID, ScheduleUserID,IsMarked,isPreloaded,orderId,SharedByName,SharedByOrgName,CreatedBy,TransactionType" + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ", values);
                                    }
                                }
                            }
                        }
                    } catch (SQLException e) {
                        
                        e.printStackTrace();
                        
                        input.statusMessage = e.getMessage();
                        // Only this row fails; the loop goes on with the next entry.
                        isDatabaseCrashed=true;
                    }

                }
            }
        } catch (Exception e) {

            e.printStackTrace();           
            // Any other error, such as a non-object array entry making getJSONObject throw, ends
            // the loop early.
            isDatabaseCrashed = true;       
            input.statusMessage = e.getMessage();
        } finally {
            // Result is always derived from the crash flag, even if an error escapes
            return !isDatabaseCrashed;
        }
    }
}
