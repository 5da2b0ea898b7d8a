/*
 * Copies chapter-plan records from a JSON array in the parser input into SQLite tables, off the
 * main thread, and then reports success or failure through notifyWith. parse checks the
 * prerequisites and starts JsonDataParserAsync. Its background step first clears this creator's
 * non-preloaded rows when needed, then walks each chapter object. For each one it upserts a
 * general-info row, choosing the table by language code, and then upserts each nested TaskDetails
 * entry keyed by topic and day. SQL errors are recorded in input.statusMessage and the inherited
 * isCrashed flag, and the post-execute step turns that flag into the result passed to notifyWith.
 */
package excel.JsonParser;

import android.database.SQLException;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chapter plan parser for json
 */
public class LP_ChapterPlanDetailsParser extends LP_JsonParser {
    /**
     * the parameterized constructor for LP_ChapterPlanDetailsParser
     *
     * @param input input object which contains all inputs required
     */
    LP_ChapterPlanDetailsParser(LP_JsonParserInput input) {
        // Keeps the shared input object, so the background task can read the database handles, the
        // data array and the user, creator and preloaded values from it.
        this.input = input;
    }

    /**
     * method to start storing the json data into the database
     */
    @Override
    public void parse() {
        // When the prerequisites fail, no task is started and the failure is reported at once on
        // the calling thread.
        if (isContainsValidPreRequisites()) {
            logText("LP_ChapterPlanDetailsParser async starts");
            // Running on the thread pool executor lets this parse overlap with other AsyncTasks,
            // instead of waiting in the default serial queue.
            new JsonDataParserAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            notifyWith(false);
        }
    }

    /**
     * doubles single quotes so the value can be placed inside a quoted SQL literal
     *
     * @param value raw value
     * @return value with single quotes doubled
     */
    private static String escapeSql(String value) {
        // A null value becomes an empty string. For example, O'Neil becomes O''Neil, which stays
        // one literal inside '...'.
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * doInBackground does all the database work off the main thread, and onPostExecute hands the
     * Boolean result back through notifyWith.
     */
    class JsonDataParserAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {

                String baseSqlQuery = "";
                // non preloaded data of this creator is replaced completely
                if (input.isPreloadedAsset == 0) {
                    String tempQuery = "";
                    // Adds the creator filter, so the deletes below touch only rows with this
                    // UserId, an isPreloaded value of 0 and this CreatedBy. With user U1 and
                    // creator T1, rows from other creators or preloaded rows are kept.
                    tempQuery = tempQuery + " and CreatedBy ='" + input.createdBy + "'";
                    baseSqlQuery = "delete from ChapterPlanGeneralInfo where UserId='" + input.userId + "' and isPreloaded='" + input.isPreloadedAsset + "'" + tempQuery;
                    // The three tables are cleared before any inserts, so the rows written below
                    // fully replace this creator's previous non-preloaded data instead of being
                    // merged with it.
                    input.dataBaseHelper.ExecQuery(baseSqlQuery);

                    baseSqlQuery = "delete from TaskDetails where UserId='" + input.userId + "' and isPreloaded='" + input.isPreloadedAsset + "'" + tempQuery;
                    input.dataBaseHelper.ExecQuery(baseSqlQuery);


                    baseSqlQuery = "delete from LanguageSupportChapterPlanGeneralInfo where UserId='" + input.userId + "' and isPreloaded='" + input.isPreloadedAsset + "'" + tempQuery;
                    input.dataBaseHelper.ExecQuery(baseSqlQuery);


                }

                // Declared outside the loop because the TaskDetails section of the same iteration
                // reads the chapter id, class and language that were set for the current record.
                String chapterId = "";
                String class1 = "";
                String languageCode = "";


                // A getJSONObject failure is not an android SQLException, so it reaches the outer
                // catch and stops processing of all remaining records.
                for (int i = 0; i < input.dataArray.length(); i++) {
                    JSONObject c = input.dataArray.getJSONObject(i);
                    if (c != null) {

                        try {
                            // The id and class go through escapeSql because they are placed
                            // straight into quoted literals. The text fields go through the
                            // inherited stringToASCII instead.
                            chapterId = escapeSql(c.optString("chapterId", ""));
                            class1 = escapeSql(c.optString("cLass", ""));
                            String subjectName = stringToASCII(c.optString("subject", ""));
                            String topics = stringToASCII(c.optString("chapter", ""));
                            String concepts = stringToASCII(c.optString("concepts", ""));
                            String generalObjectives = stringToASCII(c.optString("generalObjectives", ""));
                            languageCode = stringToASCII(c.optString("languageCode", ""));
                            String learningOutcomes = stringToASCII(c.optString("learningOutcomes", ""));


                            String quertToIns = "";
                            String tableName = "", languageSupportQuery = "";
                            String notLanguageQuery = "";
                            // Only the exact code en-us, ignoring case, goes to
                            // ChapterPlanGeneralInfo without a language column. Any other value,
                            // including an empty one, goes to the language-support table, and its
                            // lookup and update are also filtered by languageCode.
                            if (languageCode.equalsIgnoreCase("en-us")) {
                                languageSupportQuery = "";
                                tableName = "ChapterPlanGeneralInfo";
                                quertToIns = "UserId,TopicId, Class, SubjectName, Topics,Concepts,GeneralObjectives,LearningOutComes,isPreloaded,CreatedBy";
                                notLanguageQuery = "'" + input.userId + "','" + chapterId + "','" + class1 + "','" + subjectName + "','" + topics + "','" + concepts +
                                        "','" + generalObjectives + "','" + learningOutcomes + "','" + input.isPreloadedAsset + "','" + input.createdBy + "'";
                            } else {
                                languageSupportQuery = " and languageCode ='" + languageCode + "'";
                                tableName = "LanguageSupportChapterPlanGeneralInfo";
                                quertToIns = "UserId,TopicId, Class, SubjectName, Topics,Concepts,GeneralObjectives,LearningOutComes,isPreloaded,CreatedBy,languageCode";
                                notLanguageQuery = "'" + input.userId + "','" + chapterId + "','" + class1 + "','" + subjectName + "','" + topics + "','" + concepts +
                                        "','" + generalObjectives + "','" + learningOutcomes + "','" + input.isPreloadedAsset + "','" + input.createdBy + "','" + languageCode + "'";
                            }


                            // Lookups use dataBaseHelper, while writes use input.db. When db is
                            // null, the record writes nothing, but its task details are still
                            // visited.
                            if (input.db != null) {

                                // The languageCode column in this result is the current record's
                                // own code, selected as a literal, not a value read from the
                                // table.
                                baseSqlQuery = "select TopicId, '" + languageCode + "' as languageCode from " + tableName + " where UserId='" + input.userId + "' and TopicId = '" + chapterId + "'" + languageSupportQuery;
                                JSONArray existTopicId = input.dataBaseHelper.ExecQuery(baseSqlQuery);
                                if (existTopicId != null && existTopicId.length() > 0) {
                                    // every existing row leads to either an update or another insert
                                    for (int j = 0; j < existTopicId.length(); j++) {
                                        // The stored TopicId is escaped the same way as chapterId,
                                        // so an id that contains a quote still compares equal to
                                        // the escaped incoming value.
                                        String statusKey = escapeSql(existTopicId.getJSONObject(j).getString("TopicId"));
                                        String statusKey1 = existTopicId.getJSONObject(j).getString("languageCode");
                                        // A row whose id and language both match gets an in-place
                                        // update of the descriptive columns only. Any other row
                                        // leads to one more insert, so n non-matching rows produce
                                        // n inserts.
                                        if (statusKey.equals(chapterId)) {
                                            if (statusKey1.equalsIgnoreCase(languageCode)) {
                                                String updateQuery = "update " + tableName + " set SubjectName='" + subjectName +
                                                        "',Class = '" + class1 + "',Topics = '" + topics +
                                                        "',Concepts ='" + concepts + "',LearningOutComes='"
                                                        + learningOutcomes + "',GeneralObjectives='" + generalObjectives
                                                        + "' where UserId='" + input.userId + "' and TopicId='" + chapterId + "'" + languageSupportQuery;
                                                input.db.execSQL(updateQuery);
                                            } else {
                                                input.db.execSQL("insert into " + tableName + " (" + quertToIns + ") values(" + notLanguageQuery + ") ");
                                            }
                                        } else {
                                            input.db.execSQL("insert into " + tableName + " (" + quertToIns + ") values(" + notLanguageQuery + ") ");
                                        }
                                    }
                                } else {
                                    // When no row exists for this user, topic and (for
                                    // non-English) language, a single new row is inserted.
                                    quertToIns = "insert into " + tableName + " (" + quertToIns + ") values(" + notLanguageQuery + ") ";
                                    input.db.execSQL(quertToIns);
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                            // The error is recorded but the loop goes on, so the remaining
                            // chapters and this chapter's task details are still processed, and
                            // the final result is still failure.
                            input.statusMessage = e.getMessage();
                            isCrashed = true;
                        }


                        // Task rows are handled after the general-info block has finished, whether
                        // it succeeded or not, and an absent or empty array is skipped.
                        JSONArray resultsWSEIinputt = c.optJSONArray("TaskDetails");
                        if (resultsWSEIinputt != null) {
                            if (resultsWSEIinputt.length() > 0) {
                                for (int k = 0; k < resultsWSEIinputt.length(); k++) {
                                    JSONObject d1 = resultsWSEIinputt.getJSONObject(k);
                                    if (d1 != null) {
                                        try {
                                            String day = escapeSql(d1.optString("day", ""));
                                            // TopicName is filled with the chapter's class value,
                                            // not with the chapter name.
                                            String topicName = class1;
                                            String description = stringToASCII(d1.optString("description", ""));

                                            // hwork carries resourcesRequired and rrequred carries
                                            // homeWork. Both the insert values and the update put
                                            // hwork in ResourcesRequired and rrequred in HomeWork.
                                            String hwork = stringToASCII(d1.optString("resourcesRequired", ""));
                                            String rrequred = stringToASCII(d1.optString("homeWork", ""));
                                            // An absent periodName is stored as 0.
                                            String pname = escapeSql(d1.optString("periodName", "0"));

                                            String quertToIns = "'" + input.userId + "','" + chapterId + "','" + topicName
                                                    + "','" + day + "','" + description + "','" + hwork + "',"
                                                    + "'" + rrequred + "','" + pname + "','" +
                                                    input.isPreloadedAsset + "','" + input.createdBy + "','" + languageCode + "'";

                                            String languageCondition = "";
                                            // For en-us no language filter is added, so the lookup
                                            // matches task rows of every language for this topic
                                            // and day. Unlike general info, task rows always store
                                            // a languageCode, en-us included.
                                            if (!languageCode.equalsIgnoreCase("en-us")) {
                                                languageCondition = " and languageCode='" + languageCode + "'";
                                            }
                                            if (input.db != null) {
                                                // Tasks are keyed by user, topic and day, so two
                                                // entries with the same day in one chapter hit the
                                                // same row, and the later one overwrites the
                                                // earlier.
                                                baseSqlQuery = "select TopicId,languageCode from TaskDetails where UserId='" + input.userId + "' and TopicId = '" + chapterId + "' and Day = '" + day + "'" + languageCondition;
                                                JSONArray existTopicId = input.dataBaseHelper.ExecQuery(baseSqlQuery);
                                                if (existTopicId != null && existTopicId.length() > 0) {
                                                    // every existing row leads to either an update or another insert
                                                    for (int j = 0; j < existTopicId.length(); j++) {
                                                        String statusKey = escapeSql(existTopicId.getJSONObject(j).getString("TopicId"));
                                                        String statusKey1 = existTopicId.getJSONObject(j).getString("languageCode");
                                                        if (statusKey.equals(chapterId)) {
                                                            if (statusKey1.equalsIgnoreCase(languageCode)) {
                                                                // Unlike the general-info update, this also rewrites
                                                                // isPreloaded, CreatedBy and languageCode. The where
                                                                // clause uses the stored row's own language, so only
                                                                // that row changes.
                                                                String updateQuery = "update TaskDetails set TopicName ='" + topicName + "',"
                                                                        + "Description = '" + description + "',isPreloaded='" + input.isPreloadedAsset + "',"
                                                                        + "HomeWork='" + rrequred + "',PeriodName='" + pname + "'," + "ResourcesRequired='" + hwork + "',"
                                                                        + "CreatedBy='" + input.createdBy + "',languageCode='" + languageCode
                                                                        + "' where UserId='" + input.userId + "' and TopicId= '" + chapterId +
                                                                        "' and Day='" + day + "' and languageCode='" + escapeSql(statusKey1) + "'";
                                                                input.db.execSQL(updateQuery);
                                                            } else {
                                                                input.db.execSQL("insert into TaskDetails (UserId,TopicId,TopicName,Day,Description,ResourcesRequired,HomeWork,PeriodName,isPreloaded,CreatedBy,languageCode"
                                                                        + ") values(" + quertToIns + ") ");
                                                            }
                                                        } else {
                                                            input.db.execSQL("insert into TaskDetails (UserId,TopicId,TopicName,Day,Description,ResourcesRequired,HomeWork,PeriodName,isPreloaded,CreatedBy,languageCode"
                                                                    + ") values(" + quertToIns + ") ");
                                                        }
                                                    }
                                                } else {
                                                    // The value list is reused here as the full
                                                    // statement. It was built in the same column order
                                                    // as the insert's column list.
                                                    quertToIns = "insert into TaskDetails (UserId,TopicId,TopicName,Day,Description,ResourcesRequired,HomeWork,PeriodName,isPreloaded,CreatedBy,languageCode"
                                                            + ") values(" + quertToIns + ") ";
                                                    input.db.execSQL(quertToIns);
                                                }
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            input.statusMessage = e.getMessage();
                                            isCrashed = true;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any other exception, such as a JSON or runtime error, ends the whole loop, so
                // records after the failing one are not stored.
                e.printStackTrace();
                isCrashed = true;
                input.statusMessage = e.getMessage();
            }
            // Asks the JVM to run garbage collection after the work is done. It has no effect on
            // the result.
            System.gc();

            // Success means that no error was recorded through the inherited isCrashed flag. A
            // single failed record makes the whole parse report false.
            return !isCrashed;
        }


        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            logText("LP_ChapterPlanDetailsParser async ended");

            // notifyWith is called on the main thread, after the background work has finished.
            notifyWith(isSuccess);
        }
    }
}
