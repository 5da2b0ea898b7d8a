/*
 * Upserts lesson-plan stage metadata into ADVLessonPlanStages. parse() validates the input and, if
 * it is valid, runs the row work on an AsyncTask. The result reaches observers from onPostExecute,
 * so the manager hears back only after parse() has returned. Invalid input is reported at once
 * with failure status. An SQL error on one row is recorded and the loop moves on to the next row.
 * Any other error ends the loop, and either kind makes the reported status false.
 */
package excel.JsonParser;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LP_LessonMetadataParser extends LP_JsonParser {

    LP_LessonMetadataParser(LP_JsonParserInput input) {
        this.input = input;
    }

    @Override
    public void parse() {

        if (isContainsValidPreRequisites()) {

            logText("LP_LessonMetadataParser async starts");

            // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it
            // behind them on the serial executor.
            new JsonDataParserAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            notifyWith(false);
        }
    }

    class JsonDataParserAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {

                // Each row is handled inside its own SQLException catch, so a failing row marks
                // the run crashed but does not stop the rest.
                for (int i = 0; i < input.dataArray.length(); i++) {

                    JSONObject jsonObject = input.dataArray.getJSONObject(i);

                    if (jsonObject != null) {

                        try {


                            // Missing keys become empty strings, so an element with no elementId
                            // is stored under "".
                            String elementId = jsonObject.optString("elementId", "");
                            String elementName = jsonObject.optString("elementName", "");
                            String parentId = jsonObject.optString("parentId", "");
                            String code = jsonObject.optString("code", "");


                            // The order must match the insert column list: ElementId, ParentId,
                            // MetaDataName, code, isPreloaded.
                            Object[] values = new Object[]{elementId, parentId, elementName, code, String.valueOf(input.isPreloadedAsset)};

                            if (input.db != null) {

                                // sqlEscapeString wraps the id in quotes and doubles any
                                // apostrophes, so it can sit directly in the WHERE clause.
                                String selQuery = "select ElementId from ADVLessonPlanStages where ElementId = " + DatabaseUtils.sqlEscapeString(elementId);
                                JSONArray jsonArray = input.dataBaseHelper.ExecQuery(selQuery);


                                // No stored row with this ElementId means a fresh insert.
                                if (jsonArray == null || jsonArray.length() <= 0) {
                                    input.db.execSQL("insert into " + "ADVLessonPlanStages"
                                            + " (" + "ElementId,ParentId,MetaDataName,code,isPreloaded" + ") values(?,?,?,?,?) ", values);

                                } else {

                                    // The select filters on this ElementId, so the returned rows
                                    // carry it and each one takes the update branch. Only the name
                                    // and code are refreshed; ParentId and isPreloaded are left as
                                    // stored.
                                    for (int j = 0; j < jsonArray.length(); j++) {

                                        JSONObject object = jsonArray.getJSONObject(j);

                                        if (object.getString("ElementId").equals(elementId)) {
                                            input.db.execSQL("update ADVLessonPlanStages set MetaDataName=?,code=?"
                                                    + " where ElementId=?", new Object[]{elementName, code, elementId});
                                        } else {

                                            input.db.execSQL("insert into " + "ADVLessonPlanStages"
                                                    + " (" + "ElementId,ParentId,MetaDataName,code,isPreloaded" + ") values(?,?,?,?,?) ", values);
                                        }
                                    }

                                }
                            }

                        } catch (SQLException e) {

                            e.printStackTrace();
                            // isCrashed is a field of the parser, so one failing row is enough to
                            // report false for the whole run.
                            isCrashed = true;
                            input.statusMessage = e.getMessage();
                        }

                    }

                }

            } catch (Exception e) {

                e.printStackTrace();
                isCrashed = true;
                input.statusMessage = e.getMessage();
            }

            return !isCrashed;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            logText("LP_LessonMetadataParser async ended");

            // onPostExecute runs on the main thread, so observers such as the manager are called
            // there.
            notifyWith(aBoolean);
        }
    }
}
