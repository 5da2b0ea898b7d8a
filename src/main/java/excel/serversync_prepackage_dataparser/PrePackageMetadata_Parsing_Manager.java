/*
 * Loads a downloaded package document into the local K12MyClass database and reports one overall
 * result. parse first updates Subject rows from the subject elements on the calling thread. It
 * then hands copies of the input, one holding the lessonResource elements and one the topic
 * elements, to two child parsers that report back through update. update counts those
 * notifications and folds any failed ObservableData status into parseResult. When the count
 * reaches observablesCount, it updates LicenseTracking, answers the Cordova callback with "true"
 * or "false" and posts a metadata_request message to the handler.
 */
package excel.serversync_prepackage_dataparser;

import android.database.SQLException;
import android.os.Message;

import excel.JsonParser.ObservableData;
import excel.k12teacherapp.Constants;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
A class that manage the individual parser classes
 */
public class PrePackageMetadata_Parsing_Manager implements Observer {

    private Document doc;
    private PrePackageInput input;
    /**
     * observablesCount is how many child notifications parse expects; observableUpdates counts
     * those received since the last parse call.
     */
    private int observablesCount = 0, observableUpdates = 0;
    /**
     * Starts true and only turns false: a failed child status, an unreadable subject id row or a
     * license tracking error clears it until parse resets it.
     */
    private boolean parseResult = true;

    public PrePackageMetadata_Parsing_Manager(PrePackageInput in, Document Doc) {
        this.input = in;
        this.doc = Doc;
    }

    public void parse() {
        // The database is opened before insertSubject, which skips its writes when db is null.
        this.input.db = this.input.dataBaseHelper.getDB("K12MyClass");
        this.input.data = doc.getElementsByTagName("subject");
        parseResult = true;
        // Two, matching the two parsers registered below; resetting here lets the same manager run
        // another parse.
        observablesCount = 2;
        observableUpdates = 0;

        // Runs synchronously, so Subject rows are written before either child parser starts.
        insertSubject();
        PrePackageInput lsrParsingInput = null;
        try {
            // A separate copy per parser lets each one get its own data list without changing
            // this.input.data.
            lsrParsingInput = this.input.getCopy();
            lsrParsingInput.data = doc.getElementsByTagName("lessonResource");
            LessonResources_Parser lessonResources_parser = new LessonResources_Parser(lsrParsingInput);
            lessonResources_parser.addObserver(this);
            lessonResources_parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PrePackageInput topicParsingInput = null;
        try {
            topicParsingInput = this.input.getCopy();
            topicParsingInput.data = doc.getElementsByTagName("topic");
            Topic_Parser topic_parser = new Topic_Parser(topicParsingInput);
            topic_parser.addObserver(this);
            topic_parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification counts, whichever parser sent it and whatever its payload.
        observableUpdates++;
        JSONObject jsonObject = new JSONObject();

        // A payload that is not ObservableData leaves the result unchanged; once false, it stays
        // false.
        if (parseResult == true)
            if (data instanceof ObservableData) {
                if (((ObservableData) data).getStatus() == false)
                    parseResult = false;
            }

        // With observablesCount at 2, the second notification triggers completion.
        if (observablesCount == observableUpdates) {

            // Runs before the callback, so a license tracking failure is included in the reported
            // result.
            updateLicenseTracking();
            if (null != this.input.callbackContext)
                this.input.callbackContext.success(parseResult == true ? "true" : "false");
            try {
                jsonObject.put("RequestType", "metadata_request");
                jsonObject.put("PlanClassID", this.input.taskId);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (this.input.handler != null) {
                // what is 1 and obj is the JSON, e.g.
                // {"RequestType":"metadata_request","PlanClassID":taskId}.
                Message msg = Message.obtain(this.input.handler, 1, jsonObject);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Marks each subject in the document as licensed for the user. IsPreLoaded becomes "1" when
     * the subject's planClassId was already among this user's Subject rows, else "0". For example,
     * with existing ids [12, 15], planClassId 15 gives 1 and 20 gives 0. Subjects with no matching
     * row are not created, since the statement is an UPDATE.
     */
    private void insertSubject() {
        try {
            // Read once before the loop, so each check compares against the table as it stood at
            // the start.
            ArrayList<String> subjectRecordids = getExistingSubjectsId();
            for (int i = 0; i < this.input.data.getLength(); i++) {
                Node node = this.input.data.item(i);
                Element e = (Element) node;
                String subjectName = Constants.stringToASCII(e.getAttribute("subjectName"));
                String subjectId = e.getAttribute("planClassId");
                String subjectOrder = e.getAttribute("orderId");
                int isPrePackaged = subjectRecordids.contains(subjectId) ? 1 : 0;
                if (this.input.db != null) {
                    this.input.db.execSQL("update Subject set isLicensed = '1' , IsPreLoaded = ?, SubjectName = ? where planclasid = ? and UserId = ?",
                            new Object[]{String.valueOf(isPrePackaged), subjectName, subjectId, this.input.userId});
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the planclasid values of this user's Subject rows as strings, or an empty list when
     * the query throws; a row lacking planclasid is skipped and marks the parse as failed.
     */
    private ArrayList<String> getExistingSubjectsId() {
        String query = "select planclasid from Subject where UserId  = " + this.input.userId;
        JSONArray jsonArray;
        ArrayList<String> existingSubjectList = new ArrayList<String>();
        try {
            jsonArray = this.input.dataBaseHelper.ExecQuery(query);
            existingSubjectList = new ArrayList<String>();
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        existingSubjectList.add(jsonArray.getJSONObject(i).getString("planclasid"));
                    } catch (Exception e) {
                        parseResult = false;
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return existingSubjectList;
    }

    /**
     * Marks the LicenseTracking row for the user, ClassId and PlanClassId taken from
     * callBackString as downloaded. LastSyncTime is stamped with the DateTime attribute of the
     * first IST element. Bad JSON, a missing key or a missing IST element lands in the catch and
     * sets parseResult false.
     */
    private void updateLicenseTracking() {
        try {
            JSONObject jsonObject = new JSONObject(this.input.callBackString);
            Element isTElement = (Element) this.doc.getElementsByTagName("IST").item(0);
            String istValue = isTElement.getAttribute("DateTime");

            for (int i = 0; i < jsonObject.length(); i++) {
                String classId = jsonObject.getString("ClassId");
                String subjectId = jsonObject.getString("PlanClassId");

                String query = "update LicenseTracking set Downloaded = 1,LastSyncTime = ? where UserID = ? and ClassId = ? and SubjectID = ?";
                if (this.input.db != null)
                    this.input.db.execSQL(query, new Object[]{istValue, this.input.userId, classId, subjectId});
            }
        } catch (Exception e) {
            parseResult = false;
            e.printStackTrace();
        }
    }
}
