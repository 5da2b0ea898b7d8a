/*
 * Stores each package's user-defined metadata markup in UserDefineMetadata on a background thread
 * and reports success through notifyWith. parse checks the input and starts JsonDataParserAsync on
 * the thread pool. For each element the task rewrites uri and src attributes in the markup. It
 * then updates the row for that package and user if one exists, or inserts one otherwise. Errors
 * set isCrashed and input.statusMessage, which decide the flag onPostExecute passes on.
 */
package excel.JsonParser;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class LP_ResourceCategoryParser extends LP_JsonParser {

    LP_ResourceCategoryParser(LP_JsonParserInput input) {
        this.input = input;
    }

    @Override
    public void parse() {
        // Without valid prerequisites the task never starts and the result is false.
        if (isContainsValidPreRequisites()) {
            logText("LP_ResourceCategoryParser async starts");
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


                input.context.getSharedPreferences("com.excel.k12teacherapp", 0);


                for (int i = 0; i < input.dataArray.length(); i++) {

                    JSONObject jObject = input.dataArray.getJSONObject(i);
                    if (jObject != null) {

                        try {
                            String packageID = jObject.optString("PackageID", "");

                            String code = jObject.optString("UserDefinedmetadata", "");
                            // Markup that refers to web addresses keeps its targets and only has
                            // uri attributes renamed to src, in either quote style.
                            if (code.contains("http://") || code.contains("https://")) {
                                code = code.replace("uri=\"", "src=\"");
                                code = code.replace("uri='", "src='");
                            }

                            String samplepath = "";

                            // Local references get a prefix: "/LessonImages" for standard content,
                            // or else directoryPath minus its first character, so "/files/x/"
                            // becomes "files/x/". An empty directoryPath makes substring throw,
                            // which the outer catch turns into a failed run that stops the loop.
                            if (input.createdBy.equals("standard")) {
                                samplepath = File.separator + "LessonImages";
                            } else {
                                samplepath = input.directoryPath;
                                samplepath = samplepath.substring(1, samplepath.length());
                            }


                            if (code.contains("http://") || code.contains("https://")) {
                                code = code.replace("uri=\"", "src=\"");
                                code = code.replace("uri='", "src='");
                            } else if (code.contains("src") || code.contains("uri")) {
                                code = code.replace("src=\"", "src=\"" + samplepath);
                                code = code.replace("src='", "src='" + samplepath);


                                code = code.replace("uri=\"", "src=\"" + samplepath);
                                code = code.replace("uri='", "src='" + samplepath);
                            }


                            String text = stringToASCII(code);

                            Object[] insertValues = new Object[]{packageID, text, String.valueOf(input.userId), String.valueOf(input.isPreloadedAsset), String.valueOf(input.createdBy)};

                            // With no open database nothing is written for this element and no
                            // failure is recorded.
                            if (input.db != null) {
                                String qry = "select packageId from UserDefineMetadata where packageId = " + DatabaseUtils.sqlEscapeString(packageID) + " and UserID=" + DatabaseUtils.sqlEscapeString(String.valueOf(input.userId));
                                JSONArray array = input.dataBaseHelper.ExecQuery(qry);
                                // Rows already stored for this package and user are updated in
                                // place; with none, a new row is inserted. The update runs once
                                // per returned row and sets text, isPreloaded and CreatedBy.
                                if (array != null && array.length() > 0) {
                                    for (int k = 0; k < array.length(); k++) {
                                        String packageId = array.getJSONObject(k).getString("packageId");
                                        if (packageId.equals(packageID)) {
                                            input.db.execSQL("update UserDefineMetadata set text = ?,isPreloaded = ?,CreatedBy = ? where UserID=? and  packageId = ? ",
                                                    new Object[]{text, String.valueOf(input.isPreloadedAsset), String.valueOf(input.createdBy), String.valueOf(input.userId), packageID});
                                        } else {
                                            input.db.execSQL("insert into " + "UserDefineMetadata" + " (packageId ,text,UserID,isPreloaded,CreatedBy) values(?,?,?,?,?) ", insertValues);
                                        }
                                    }
                                } else {
                                    input.db.execSQL("insert into " + "UserDefineMetadata" + " (packageId ,text,UserID,isPreloaded,CreatedBy) values(?,?,?,?,?) ", insertValues);
                                }

                            }

                        } catch (SQLException e) {
                            // An SQL error fails the run but lets the loop go on to the next
                            // package.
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
            // True only when isCrashed is still unset after all elements.
            return isCrashed ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            logText("LP_ResourceCategoryParser async ended");
            notifyWith(aBoolean);
        }
    }

}
