/*
 * Drives the lesson-plan import: parse() hands six named arrays from the response object to six
 * parsers, each on its own copy of the input, and registers this object as observer of each.
 * update() counts the notifications. Once all six have arrived, it records the download in
 * PrepackgedLessonPlanDownload, reports "true" or "false" through the Cordova callback and posts a
 * message to the handler. Some parsers finish on a background thread and report later, so
 * completion is driven by the count rather than by parse() returning. A parser whose data array is
 * empty does not turn the overall result to false.
 */
package excel.JsonParser;

import android.database.DatabaseUtils;
import android.os.Message;
import android.util.Log;

import excel.k12teacherapp.Constants;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LP_JsonDataManager implements Observer {

    /**
     * Log tag shared by this manager and by LP_JsonParser.logText.
     */
    public static String LP_PARSING = "lpParse";

    LP_JsonParserInput input;

    /**
     * Number of notifications expected before the completion step runs; parse() sets it to 6, one
     * per parser.
     */
    private int observablesCount = 0;

    /**
     * Notifications received so far, including the ones parserFailed() produces for parsers that
     * threw.
     */
    private int observableUpdates = 0;

    /**
     * Overall outcome: reset to true at the start of parse() and only ever turned false until the
     * next parse().
     */
    private boolean parseResult = true;

    public LP_JsonDataManager(LP_JsonParserInput input) {
        this.input = input;
    }

    public void parse() {

        parseResult = true;

        Log.e(LP_PARSING, "lessonPlan Parsing start");

        // The counters must be set before any parser starts, because a parser that works
        // synchronously calls update() from inside its own parse() call.
        observablesCount = 6;
        observableUpdates = 0;
        // Opened on the shared input before the copies are made, so each getCopy() carries this
        // database handle.
        input.db = input.dataBaseHelper.getDB("K12MyClass");

        try {

            // A separate copy per parser, so setting dataArray, or a parser writing statusMessage,
            // does not touch the shared input or another parser's input.
            LP_JsonParserInput input = this.input.getCopy();
            // optJSONArray yields null when the key is missing, and the parser's prerequisite
            // check then reports a failure.
            input.dataArray = this.input.dataObject.optJSONArray("LessonPlanDetails");
            LP_LessonPlanDetailsParser parser = new LP_LessonPlanDetailsParser(input);
            parser.addObserver(this);
            parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
            // Counts as this parser's notification so the total can still reach six.
            parserFailed();
        }

        try {

            LP_JsonParserInput input = this.input.getCopy();
            input.dataArray = this.input.dataObject.optJSONArray("ResourceCategory");
            LP_ResourceCategoryParser parser = new LP_ResourceCategoryParser(input);
            parser.addObserver(this);
            parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
            parserFailed();
        }

        try {

            LP_JsonParserInput input = this.input.getCopy();
            input.dataArray = this.input.dataObject.optJSONArray("TCTResourceResp");
            LP_ResouceResponseParser parser = new LP_ResouceResponseParser(input);
            parser.addObserver(this);
            parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
            parserFailed();
        }

        try {

            LP_JsonParserInput input = this.input.getCopy();
            input.dataArray = this.input.dataObject.optJSONArray("ChapterPlanDetails");
            LP_ChapterPlanDetailsParser parser = new LP_ChapterPlanDetailsParser(input);
            parser.addObserver(this);
            parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
            parserFailed();
        }

        try {

            LP_JsonParserInput input = this.input.getCopy();
            input.dataArray = this.input.dataObject.optJSONArray("LessonMetadatas");
            LP_LessonMetadataParser parser = new LP_LessonMetadataParser(input);
            parser.addObserver(this);
            parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
            parserFailed();
        }

        try {

            LP_JsonParserInput input = this.input.getCopy();
            input.dataArray = this.input.dataObject.optJSONArray("SkillMetadata");
            LP_SkillMetadataParser parser = new LP_SkillMetadataParser(input);
            parser.addObserver(this);
            parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
            parserFailed();
        }
    }

    /**
     * Marks the run failed and delivers the notification the throwing parser did not send, keeping
     * the count in step with the six parsers.
     */
    private void parserFailed() {
        parseResult = false;
        update(null, null);
    }

    @Override
    public void update(Observable o, Object arg) {

        // Counted even when parseResult is already false, so the completion step still fires.
        observableUpdates++;
        JSONObject obj=new JSONObject();
        if(parseResult) {
            // A null argument, as sent by parserFailed(), skips this check; parseResult was
            // already set false there.
            if(arg instanceof ObservableData) {

                ObservableData observableData = (ObservableData) arg;
                if(!observableData.getStatus()) {
                    // Empty data from a parser is not treated as a failure
                    if(observableData.getErrorCode()!=LP_JsonParser.EMPTY_DATA) {
                        parseResult=false;
                    }
                }
            }
        }
        // Runs once, on the sixth notification. For example, five successes and one empty-data
        // parser still finish with parseResult true.
        if(observablesCount == observableUpdates) {
            Constants.writeLogToFile("Time Taken: Preloaded Content for Lesson Plan web service parsing and database insertion complted: " + Calendar.getInstance().getTimeInMillis());
            // Expects a "dateTime" object in the response; optJSONObject returns null when it is
            // absent, and the chained call would then throw.
            String syncTime = input.dataObject.optJSONObject("dateTime").optString("IST");
            String downStatusQry="SELECT * FROM PrepackgedLessonPlanDownload where ClassId="+DatabaseUtils.sqlEscapeString(String.valueOf(input.classId))+" and PlanClassId="+DatabaseUtils.sqlEscapeString(String.valueOf(input.taskId));
            JSONArray downloadStatus=input.dataBaseHelper.ExecQuery(downStatusQry);
            String downloadStatusQry="";
            Object[] downloadStatusArgs;
            // An existing row for this class and plan is updated; otherwise a new row is inserted,
            // with Downloaded set to 1 either way.
            if(downloadStatus.length()>0){
                downloadStatusQry="Update PrepackgedLessonPlanDownload set Downloaded = 1, LastSyncTime = ?"
                        + " where ClassId = ? and PlanClassId = ?";
                downloadStatusArgs=new Object[]{syncTime, String.valueOf(input.classId), String.valueOf(input.taskId)};
            }
            else{
                downloadStatusQry="Insert into PrepackgedLessonPlanDownload (ClassId,PlanClassId,Downloaded,LastSyncTime)" +
                        "VALUES (?,?,1,?)";
                downloadStatusArgs=new Object[]{String.valueOf(input.classId), String.valueOf(input.taskId), syncTime};
            }

            // The download row is written only when a database handle was opened.
            if(input.db!=null){
                input.db.execSQL(downloadStatusQry, downloadStatusArgs);
            }
            if(input.callbackContext!=null){
                // The callback receives the overall result as the string "true" or "false", not as
                // a boolean.
                input.callbackContext.success(parseResult ? "true" : "false");
            }
            Log.e(LP_PARSING, "lessonPlan Parsing end");
            try {
                obj.put("PlanClassID",input.taskId);
                obj.put("RequestType","lessonplan_request");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Message what is 1; obj carries PlanClassID and RequestType "lessonplan_request" for
            // the receiving handler.
            if(input.handler!=null)
                Message.obtain(input.handler, 1 , obj).sendToTarget();
        }
    }
}
