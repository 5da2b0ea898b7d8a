/*
 * Merges topic records from a DOM node list into the Topic table of the local "K12MyClass"
 * database on a background AsyncTask. Before the loop, the TopicIDs already stored as preloaded
 * for the current user are read once. Each element is then inserted when its id is absent from
 * that list, or updated in place when present. When the task ends, observers get one
 * ObservableData whose flag is true only if no exception was caught, together with the last error
 * message.
 */
package excel.serversync_prepackage_dataparser;

import android.database.SQLException;
import android.os.AsyncTask;

import excel.JsonParser.ObservableData;
import excel.k12teacherapp.Constants;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.w3c.dom.Element;

public class Topic_Parser extends Observable {
    /**
     * Read for data, dataBaseHelper and userId; db and statusMessage are written here and passed
     * on to observers.
     */
    private PrePackageInput input;

    Topic_Parser(PrePackageInput argInput){
        input = argInput;
    }

    public void parse(){
        if(input.data == null){
            setChanged();
            notifyObservers(new ObservableData(false, "No data in Topic_Parser list", -1));
        }else{
            input.db = input.dataBaseHelper.getDB("K12MyClass");
            // parse() returns at once; observers are notified later from onPostExecute, on the
            // main thread.
            new DataParserAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class DataParserAsync extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSQLException = false;
            try {
                // The existing-id list is loaded once, inside the outer try, so a failed lookup
                // aborts the whole run.
                ArrayList<String> topics_ids =getExistingTopicId();
                for (int topic = 0; topic < input.data.getLength(); topic++) {
                    // Only SQLException is caught per element; any other exception (a failed cast
                    // to Element, for example) reaches the outer catch and skips the remaining
                    // topics.
                    try {
                        Element topic_element1 = (Element) input.data.item(topic);

                        String topicId = topic_element1.getAttribute("topicId");
                        String topic_name = topic_element1.getAttribute("topicName");
                        // The converted name is what gets stored, in both the insert and the
                        // update.
                        topic_name = Constants.stringToASCII(topic_name);
                        String topic_desc = topic_element1.getAttribute("Description");
                        String topic_planclassId = topic_element1.getAttribute("planclasId");
                        String topic_parentId = topic_element1.getAttribute("parentId");
                        String topic_orderId = topic_element1.getAttribute("orderId");
                        String topic_orderString = topic_element1.getAttribute("orderString");
                        String topic_transType = topic_element1.getAttribute("transactionType");
                        String topic_code = topic_element1.getAttribute("topicCode");
                        String theme_id = topic_element1.getAttribute("themeId");

                        // Bound values for the insert; Downloaded and IsPreLoaded are fixed in the statement
                        Object[] topic_values = new Object[]{topicId, topic_planclassId, topic_name,
                                topic_desc, topic_planclassId, String.valueOf(input.userId), topic_parentId,
                                topic_orderId, topic_orderString, topic_transType,
                                topic_code, theme_id};

                        // While db is null, no topic is written and no error is reported.
                        if (input.db != null) {
                            // Membership is tested by string equality against ids from preloaded
                            // rows only, so a matching stored topic not flagged IsPreLoaded = 1
                            // takes the insert path.
                            if (!topics_ids.contains(topicId)){
                                String insert_topic = "insert into Topic (TopicID,subjectid,TopicTitle,Description,PlanClassId,UserID,ParentId,orderId,Downloaded,IsPreLoaded,orderString,TransactionType,TopicCode, themeId) values(?,?,?,?,?,?,?,?,1,'1',?,?,?,?) ";
                                input.db.execSQL(insert_topic, topic_values);
                            }else{
                                // The update matches on TopicId together with SubjectId and
                                // UserId. The element's planclasId stands in for SubjectId, as it
                                // does in the insert, where it fills both subjectid and
                                // PlanClassId.
                                String update_topic = "update Topic set  TopicTitle = ?,Description = ?,orderId=?,TransactionType = ?, themeId = ?  where TopicId =? and SubjectId =? and UserId=?";
                                input.db.execSQL(update_topic, new Object[]{topic_name, topic_desc, topic_orderId, topic_transType, theme_id, topicId, topic_planclassId, String.valueOf(input.userId)});
                            }
                        }
                    } catch (SQLException sqlException) {
                        input.statusMessage = sqlException.getMessage();
                        isSQLException = true;
                    }
                }
            } catch (Exception ex) {
                // A failure outside the per-element try ends the loop early and is reported as a
                // failure.
                input.statusMessage = ex.getMessage();
                isSQLException = true;
            }
            // Inverted so that true means success, which is the flag sent to observers.
            return !isSQLException;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setChanged();
            notifyObservers(new ObservableData(result, input.statusMessage, -1));
        }
    }

    /**
     * Builds the list of TopicIDs stored as preloaded for input.userId. The numeric userId is
     * concatenated straight into the SQL.
     */
    public ArrayList<String> getExistingTopicId(){
        String topic_id = "select TopicID from Topic where UserId  = "+input.userId+" and IsPreLoaded = 1";
        JSONArray arr1 = input.dataBaseHelper.ExecQuery(topic_id);
        ArrayList<String> existingIds = new ArrayList<>();
        if (arr1.length()>0){
            for (int i1=0;i1<arr1.length();i1++){
                try {
                    // A row whose TopicID cannot be read is logged and skipped, so the list may be
                    // shorter than the query result.
                    existingIds.add(arr1.getJSONObject(i1).getString("TopicID"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return existingIds;
    }
}
