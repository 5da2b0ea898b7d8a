/*
 * Loads a downloaded test package into the local database and reports one overall result. parse
 * gives four parsers copies of the input, holding the resource, Question, QuestionChoice and
 * Section elements, and each reports back through update. Afterwards parse points this.input.data
 * at the DateTime elements and opens the database. update counts notifications and folds failed
 * statuses into parseResult. At the fourth notification it records the download in
 * PrepackgedTestDownload and Tests_metadata for "standard" content, answers the Cordova callback
 * with "true" or "false" and posts a test_request message to the handler.
 */
package excel.serversync_prepackage_dataparser;

import android.database.SQLException;
import android.os.Message;

import excel.JsonParser.ObservableData;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
A class that manage the individual parser classes
 */
public class TestParsing_Manager implements Observer {

    private Document doc;
    private TestParsingInput input;
    /**
     * observablesCount is the number of notifications expected; observableUpdates counts those
     * received since parse.
     */
    private int observablesCount = 0 ,observableUpdates = 0;
    /**
     * Only moves from true to false until the next parse; download tracking never changes it.
     */
    private boolean parseResult = true;

    public TestParsing_Manager(TestParsingInput in, Document Doc){
        this.input = in;
        this.doc = Doc;
    }

    public void parse(){

        parseResult = true;
        // Four, one per parser started below.
        observablesCount = 4;
        observableUpdates = 0;

        TestParsingInput resourceParsingInput = null;
        try {
            // Each parser works on its own copy, so the tag list set on it stays private to that
            // parser.
            resourceParsingInput = this.input.getCopy();
            resourceParsingInput.data = doc.getElementsByTagName("resource");
            Test_Parser resource_parser = new Test_Parser(resourceParsingInput);
            resource_parser.addObserver(this);
            resource_parser.parse();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        TestParsingInput questionParsingInput = null;
        try {
            questionParsingInput = this.input.getCopy();
            questionParsingInput.data = doc.getElementsByTagName("Question");
            Questions_Parser questions_parser = new Questions_Parser(questionParsingInput);
            questions_parser.addObserver(this);
            questions_parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        TestParsingInput questionchoicesParsingInput = null;
        try {
            questionchoicesParsingInput = this.input.getCopy();
            questionchoicesParsingInput.data = doc.getElementsByTagName("QuestionChoice");
            QuestionChoices_Parser questionichoice_parser = new QuestionChoices_Parser(questionchoicesParsingInput);
            questionichoice_parser.addObserver(this);
            questionichoice_parser.parse();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        TestParsingInput sectionParsingInput = null;
        try {
            sectionParsingInput = this.input.getCopy();
            sectionParsingInput.data = doc.getElementsByTagName("Section");
            Section_Parser section_parser = new Section_Parser(sectionParsingInput);
            section_parser.addObserver(this);
            section_parser.parse();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Set after the copies are made, so the parsers never see the DateTime list; update reads
        // this list and db at completion.
        this.input.data = doc.getElementsByTagName("DateTime");
        this.input.db = this.input.dataBaseHelper.getDB("K12MyClass");
    }


    @Override
    public void update(Observable o, Object arg) {
        // Every notification counts, whatever its source or payload.
        observableUpdates++;
        JSONObject jsonObject = new JSONObject();

        // A null or non-ObservableData payload does not affect the result; once false, it stays
        // false.
        if(parseResult == true){

            if(arg != null) {
                if (arg instanceof ObservableData) {
                    if (((ObservableData) arg).getStatus() == false)
                        parseResult = false;
                }
            }
        }

        // Completion runs on the fourth notification.
        if(observableUpdates == observablesCount){

            try{
                // Only "standard" content is tracked, and only when a DateTime list is present.
                if(null != this.input.data && this.input.createdBy.equals("standard")){
                    for(int itemValue=0 ; itemValue < this.input.data.getLength(); itemValue++){
                        Node node = this.input.data.item(itemValue);


                            // Each DateTime element with a class id repeats the same upsert. For
                            // example, with two DateTime elements and no existing row, the first
                            // pass inserts and the second finds that row and updates it.
                            if(null != this.input.classId && node.getNodeType() == Node.ELEMENT_NODE){

                                // LastSyncTime comes from the DateTime attribute of the first IST
                                // element in the document.
                                Element isTElement = (Element) this.doc.getElementsByTagName("IST").item(0);
                                String istValue = isTElement.getAttribute("DateTime");

                                String query = "SELECT * FROM PrepackgedTestDownload where ClassId='" + this.input.classId + "' and PlanClassId='" + this.input.taskId + "'";
                                JSONArray jsonArray = this.input.dataBaseHelper.ExecQuery(query);
                                Object[] args;

                                // Update when a row for this class and task exists; otherwise
                                // insert one with Downloaded 1.
                                if(jsonArray.length() > 0) {
                                    query = "Update PrepackgedTestDownload set Downloaded = 1, LastSyncTime = ? where ClassId = ? and PlanClassId = ?";
                                    args = new Object[]{istValue, this.input.classId, this.input.taskId};
                                }
                                else {
                                    query="Insert into PrepackgedTestDownload (ClassId,PlanClassId,Downloaded,LastSyncTime)VALUES (?,?,1,?)";
                                    args = new Object[]{this.input.classId, this.input.taskId, istValue};
                                }

                                if (this.input.db != null) {
                                    this.input.db.execSQL(query, args);
                                    // The task id is matched against ScheduledUserId in
                                    // Tests_metadata.
                                    query = "update Tests_metadata SET Downloaded='1' where ScheduledUserId = ?" ;
                                    this.input.db.execSQL(query, new Object[]{this.input.taskId});
                                }
                            }
                    }
                }
            }
            catch (SQLException e) {
                e.printStackTrace();
            }

            // Reports parseResult, which reflects only the parsers' statuses.
            if(null != this.input.callbackContext)
                this.input.callbackContext.success(parseResult == true ? "true": "false");
            try{
                jsonObject.put("PlanClassID", this.input.taskId);
                jsonObject.put("RequestType", "test_request");

            }catch (JSONException ex){
                ex.printStackTrace();
            }
            if(this.input.handler != null){
                // what is 1 and obj is the JSON
                // {"PlanClassID":taskId,"RequestType":"test_request"}.
                Message msg = Message.obtain(this.input.handler, 1, jsonObject);
                msg.sendToTarget();
            }
        }
    }

}
