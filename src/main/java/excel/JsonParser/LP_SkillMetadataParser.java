/*
 * Loads skill metadata entries into MetadataSkills on a background thread and reports the outcome
 * through notifyWith. parse validates the input and runs JsonDataParserAsync on the thread pool.
 * For a non-preloaded load the task first deletes that creator's non-preloaded rows. Then, for
 * each element, it updates the row with the same PackageID and Code or inserts a new one.
 * isCrashed and input.statusMessage carry any failure to onPostExecute.
 */
package excel.JsonParser;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LP_SkillMetadataParser extends LP_JsonParser {

    LP_SkillMetadataParser(LP_JsonParserInput input) {
        this.input = input;
    }

    @Override
    public void parse() {
        // An input that fails the prerequisite check is reported as false without starting the
        // task.
        if (isContainsValidPreRequisites()) {
            logText("LP_SkillMetadataParser async starts");
            JsonDataParserAsync asyncTask = new JsonDataParserAsync();
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            notifyWith(false);
        }
    }

    class JsonDataParserAsync extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                String createdbyDeleteQuery = "";
                // The delete has no user filter: it drops every non-preloaded row with this
                // CreatedBy, so the array that follows becomes that creator's full set. Preloaded
                // loads keep existing rows and rely on the update-or-insert below.
                if (input.isPreloadedAsset == 0) {
                    createdbyDeleteQuery = " and CreatedBy =" + DatabaseUtils.sqlEscapeString(String.valueOf(input.createdBy));
                    input.dataBaseHelper.ExecQuery("delete from "+ "MetadataSkills" +" where isPreloaded='" + input.isPreloadedAsset + "'" + createdbyDeleteQuery);
                }
                for (int i = 0; i < input.dataArray.length(); i++) {


                    JSONObject jo = input.dataArray.getJSONObject(i);

                    if (jo != null) {
                        try {

                            String packageID = jo.optString("packageId", "");
                            String Id = jo.optString("id", "");
                            String Code = jo.optString("code", "");
                            String type = jo.optString("type", "");
                            String title = jo.optString("title", "");

                            // Order matches the insert columns: packageId goes to PackageID, id to
                            // PackageCodeId, then Code, Title, Type, isPreloaded and CreatedBy.
                            Object[] insertValues = new Object[]{packageID, Id,
                                    Code, title, type,
                                    String.valueOf(input.isPreloadedAsset), String.valueOf(input.createdBy)};


                            if (input.db != null) {

                                // PackageID and Code together act as the key; a row counts as a
                                // match only when both are equal.
                                String qry = "select Code,PackageID from MetadataSkills where PackageID = " + DatabaseUtils.sqlEscapeString(packageID) + " and Code=" + DatabaseUtils.sqlEscapeString(Code);
                                JSONArray jhr = input.dataBaseHelper.ExecQuery(qry);

                                if (jhr != null && jhr.length() > 0) {
                                    for (int k = 0; k < jhr.length(); k++) {
                                        String packid = jhr.getJSONObject(k).getString("PackageID");
                                        String code = jhr.getJSONObject(k).getString("Code");
                                        if (packid.equals(packageID) && code.equals(Code)) {
                                            // This update filters on PackageID and Code, so only
                                            // the matching rows get this title, code and id. Type
                                            // and isPreloaded are set only on insert.
                                            input.db.execSQL("update " + "MetadataSkills" + " set Title =?,Code=?,PackageCodeId=?,CreatedBy=? where PackageID=? and Code=?",
                                                    new Object[]{title, Code, Id, String.valueOf(input.createdBy), packageID, Code});
                                        } else {
                                            input.db.execSQL("insert into " + "MetadataSkills" + " (PackageID,PackageCodeId,Code, Title,Type,isPreloaded,CreatedBy) values(?,?,?,?,?,?,?) ", insertValues);
                                        }

                                    }
                                } else {
                                    // No stored row has this key, so the entry is added with its
                                    // type and preload flag.
                                    input.db.execSQL("insert into " + "MetadataSkills" + " (PackageID,PackageCodeId,Code, Title,Type,isPreloaded,CreatedBy) values(?,?,?,?,?,?,?) ", insertValues);
                                }

                            }
                        } catch (SQLException e) {
                            // An SQL error marks the run failed and keeps its message, but later
                            // entries are still processed.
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
            // Reports true only if no error was recorded.
            return isCrashed ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            logText("LP_SkillMetadataParser async ended");
            notifyWith(aBoolean);
        }
    }

}
