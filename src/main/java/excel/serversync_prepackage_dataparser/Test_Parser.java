/*
 * Loads test (assessment) records from a DOM node list into the Tests_metadata table of the local
 * "K12MyClass" database, then tells observers how it went. parse() opens the database into the
 * shared input, runs testParsing() on the caller's thread and sends one ObservableData. For each
 * element, testParsing() looks the TestID up first: a matching row is updated and its Questions,
 * QuestionChoices and TestSection rows are deleted, otherwise a full row is inserted. Errors are
 * written to input.statusMessage, and the returned flag means "an error happened", so parse()
 * negates it before notifying.
 */
package excel.serversync_prepackage_dataparser;

import android.database.DatabaseUtils;
import android.os.AsyncTask;

import excel.JsonParser.ObservableData;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class Test_Parser extends Observable {
    /**
     * Shared with callers: data, dataBaseHelper, userId, createdBy and isPreloadedAsset are read
     * here, while db and statusMessage are written here and read back when observers are notified.
     */
    TestParsingInput input;

    Test_Parser(TestParsingInput argInput) {
        input = argInput;
    }

    public void parse() {
        // With no node list, observers get a false flag and a fixed message, and no database is
        // opened.
        if (input.data == null)
        {
            setChanged();
            notifyObservers(new ObservableData(false, "No data in test list", -1));
        }
        else
        {
            // db has to be set before testParsing(), because every write there is skipped while db
            // is null.
            input.db = input.dataBaseHelper.getDB("K12MyClass");
            Boolean result = testParsing();
            setChanged();
            // testParsing() returns true on error, so the flag is negated: observers get true only
            // when no element failed.
            notifyObservers(new ObservableData(!result, input.statusMessage, -1));
        }
    }

    /**
     * Runs testParsing() off the calling thread and negates its result, so onPostExecute sends the
     * same true-on-success flag that parse() sends.
     */
    private class DataParserAsync extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return  !testParsing();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setChanged();
            notifyObservers(new ObservableData(result, input.statusMessage, -1));
        }
    }

    /**
     * Returns true if any element threw, or if the loop itself failed. Elements after a failing
     * one are still processed, and statusMessage keeps the message of the last failure.
     */
    private Boolean testParsing()
    {
        boolean isError= false;

        try{
            for (int i1 = 0; i1 < input.data.getLength();i1++) {
                // Each element has its own try, so one bad element (a cast failure or an SQL
                // error) marks the run as failed but does not stop the rest.
                try {
                    Element test_element = (Element) input.data.item(i1);
                    String resName = test_element.getAttribute("resName");
                    String assetID = test_element.getAttribute("assetID");
                    String assetSubTypeID = test_element.getAttribute("assetSubTypeID");
                    String assetSubTypeName = test_element.getAttribute("assetSubTypeName");
                    String scheduleUserID = test_element.getAttribute("scheduleUserID");
                    String assetTypeName = test_element.getAttribute("assetTypeName");
                    String scheduleDetailId = test_element.getAttribute("scheduleDetailId");
                    String assetCode = test_element.getAttribute("assetCode");
                    String assetDescription = test_element.getAttribute("assetDescription");
                    String assetTypeId = test_element.getAttribute("assetTypeId");
                    String startdate = test_element.getAttribute("startDate");
                    String enddate = test_element.getAttribute("endDate");
                    String assetPath = test_element.getAttribute("assetPath");
                    String planClass = test_element.getAttribute("planclassId");
                    String subjectId = test_element.getAttribute("subjectId");
                    String theme_id = test_element.getAttribute("themeId");
                    String topicID = test_element.getAttribute("topicId");
                    String concept_id = test_element.getAttribute("conceptId");
                    String subThemeId = test_element.getAttribute("subthemeId");
                    String classId = test_element.getAttribute("classId");
                    String allowHints = test_element.getAttribute("allowHints");
                    String allowQuestionSkip = test_element.getAttribute("allowQuestionSkip");
                    // The mixed-case attribute name is read first. DOM getAttribute returns an
                    // empty string for a missing attribute, and in that case the plain
                    // "noOfAttempts" spelling is used instead.
                    String noOfAttempts = test_element.getAttribute("noOfAtTempts");
                    if (noOfAttempts.isEmpty()) {
                        noOfAttempts = test_element.getAttribute("noOfAttempts");
                    }
                    String isAnswerAllQuestion = test_element.getAttribute("isAnswerAllQuestion");

                    String duration = test_element.getAttribute("assessmentDuration");
                    String weightedScore = test_element.getAttribute("weightedScore");
                    String isEncrypted = test_element.getAttribute("isEncrypted");

                    String sharedByName = test_element.getAttribute("sharedByName");
                    String sharedByOrgName = test_element.getAttribute("sharedByOrgName");
                    String transactionType = test_element.getAttribute("transactionType");

                    // The test's name and description come from resName and assetDescription.
                    String assessmentName = resName;
                    String assessmentDescription = assetDescription;

                    // One bound value per column of the Tests_metadata insert, in column order
                    Object[] values = new Object[]{assetID, assessmentName, assessmentDescription, String.valueOf(input.userId), subjectId, topicID, startdate, enddate, " ", scheduleUserID,

                            assetTypeId, assetTypeName, assetSubTypeID, assetSubTypeName, scheduleDetailId,

                            assetPath,
                            "", planClass, subThemeId, classId,
                            "", "", "",
                            "0", "", isAnswerAllQuestion, "0",
                            "", "", allowQuestionSkip, noOfAttempts,
                            "", duration, "", "", "",
                            allowHints, weightedScore, assetCode,
                            theme_id, concept_id, isEncrypted,
                            String.valueOf(input.isPreloadedAsset), String.valueOf(input.createdBy), sharedByName, sharedByOrgName, transactionType};


                    // With no database open, elements are still parsed but nothing is written and
                    // no error is raised.
                    if (input.db != null) {
                        // assetID is quoted as an SQL string literal through sqlEscapeString,
                        // because this query is built by concatenation rather than bound
                        // parameters.
                        String har_sqlno1 = "select TestID from Tests_metadata where TestID = " + DatabaseUtils.sqlEscapeString(assetID);
                        JSONArray newArr1 = input.dataBaseHelper.ExecQuery(har_sqlno1);
                        // A null or empty result means the test is new and falls through to the
                        // insert below.
                        if (newArr1 != null && newArr1.length() > 0) {
                            for (int j = 0; j < newArr1.length(); j++) {
                                JSONObject newObject = newArr1.getJSONObject(j);

                                // The row's TestID string is compared with assetID. A returned row
                                // that does not match exactly goes to the insert branch, once for
                                // each such row.
                                if (newObject.getString("TestID").equals(assetID)) {
                                    // Only these metadata columns are refreshed; UserID, subject,
                                    // dates and the other insert-only columns keep their stored
                                    // values. Downloaded is reset to '0' on every update.
                                    String update = "update Tests_metadata set CreatedBy=?," +
                                            "TestName=?,TestDescription=?,ScheduledUserId=?," +
                                            "assettypename=?,AssetSubTypeName=?,assetpath=?," +
                                            "AnsAllQuests=?,AllowSkipping=?," +
                                            "NoOfAttempts=?,AllowHints=?,WeightedScore=?," +
                                            "TransactionType=?,Downloaded ='0' where TestID=?";
                                    input.db.execSQL(update, new Object[]{String.valueOf(input.createdBy),
                                            resName, assetDescription, scheduleUserID,
                                            assetTypeName, assetSubTypeName, assetPath,
                                            isAnswerAllQuestion, allowQuestionSkip,
                                            noOfAttempts, allowHints, weightedScore,
                                            transactionType, assetID});

                                    // The test's questions, choices and sections are removed after
                                    // the update, so an updated test keeps none of its old content
                                    // rows.
                                    String delete_qst = "delete from Questions where AssetID =?";
                                    input.db.execSQL(delete_qst, new Object[]{assetID});

                                    String delete_ques = "delete from QuestionChoices where assestId =?";
                                    input.db.execSQL(delete_ques, new Object[]{assetID});

                                    String delete_testdet = "delete from TestSection where AssetId =?";
                                    input.db.execSQL(delete_testdet, new Object[]{assetID});

                                } else {

                                    // Same 47-column insert as for a new test; values supplies
                                    // is_submitted as a single space and Downloaded and DispScore
                                    // as "0".
                                    input.db.execSQL("insert into Tests_metadata ( TestID , TestName , TestDescription , UserID , SubjectId , TopicId , start_date , end_date , is_submitted , ScheduledUserId , assettypeid , assettypename ,assetsubtypeid ,AssetSubTypeName ,scheduledetailid , assetpath , folderpath , planclasid , subthemeid , classid , TRead , TTDRetrieveDate , SyncToCalendar , Downloaded , ResponseFolderPath , AnsAllQuests , DispScore , ShowReview , ShowReport , AllowSkipping , NoOfAttempts , EnforceTimingTestlevel , Duration , SpentTime , is_submittedToWeb ,ViewType , AllowHints ,WeightedScore ,AssetCode  ,ThemeId ,ConceptId ,IsEncrypted,IsPreLoadedAsset,CreatedBy,SharedByName,SharedByOrgName,TransactionType) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ", values);
                                }
                            }
                        } else {
                            // No stored row with this TestID, so the test is inserted fresh.
                            input.db.execSQL("insert into Tests_metadata ( TestID , TestName , TestDescription , UserID , SubjectId , TopicId , start_date , end_date , is_submitted , ScheduledUserId , assettypeid , assettypename ,assetsubtypeid ,AssetSubTypeName ,scheduledetailid , assetpath , folderpath , planclasid , subthemeid , classid , TRead , TTDRetrieveDate , SyncToCalendar , Downloaded , ResponseFolderPath , AnsAllQuests , DispScore , ShowReview , ShowReport , AllowSkipping , NoOfAttempts , EnforceTimingTestlevel , Duration , SpentTime , is_submittedToWeb ,ViewType , AllowHints ,WeightedScore ,AssetCode  ,ThemeId ,ConceptId ,IsEncrypted,IsPreLoadedAsset,CreatedBy,SharedByName,SharedByOrgName,TransactionType) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ", values);
                        }
                    }

                } catch (Exception e){
                    // Marks the run as failed but lets the loop go on to the next element.
                    isError = true;
                    input.statusMessage = e.getMessage();
                }
            }
        }catch (Exception er){
            // Reached only for failures outside the per-element try; processing stops and the run
            // counts as failed.
            input.statusMessage = er.getMessage();
            return true;
        }
        return isError;
    }
}
