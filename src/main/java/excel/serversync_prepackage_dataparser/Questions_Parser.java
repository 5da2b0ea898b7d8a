/*
 * Inserts one Questions row per element in input.data and then notifies observers once with the
 * overall status. parse reports a null list immediately as a failure; otherwise it opens the
 * database and runs the inserts on AsyncTask's thread pool, and onPostExecute notifies on the main
 * thread. Question text gets local image paths prefixed and matimage tags turned into img. For
 * some question types the text is cut before the first input box, and it is then converted with
 * Constants.stringToASCII.
 */
package excel.serversync_prepackage_dataparser;

import android.os.AsyncTask;

import excel.JsonParser.ObservableData;
import excel.k12teacherapp.Constants;

import java.io.File;
import java.util.Observable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Questions_Parser extends Observable {

    private TestParsingInput input;
    Questions_Parser(TestParsingInput inputParameter){
        this.input = inputParameter;
    }

    public void parse(){

        // A null list fails at once on the calling thread, so the observer still gets exactly one
        // notification for this parse call.
        if(this.input.data == null){
            this.setChanged();
            notifyObservers(new ObservableData(false, "No data in options list", -1));
            return;
        }

        this.input.db = input.dataBaseHelper.getDB("K12MyClass");
        // Runs in parallel with the other parsers on the thread pool rather than the serial
        // default executor.
        new DataParserAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DataParserAsync extends AsyncTask<Void,Void,Boolean>{


        @Override
        protected Boolean doInBackground(Void... params) {
            // Per-element try blocks let later questions insert after one fails; any failure makes
            // the whole result false.
            boolean status = true;
            try{
                for(int i=0;i< input.data.getLength();i++){
                    try {
                        Node nNode = input.data.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element eElement = (Element) nNode;

                            String question = eElement.getTextContent();

                            String viewType = "";

                            if (input.createdBy.equals("standard"))
                                viewType = File.separator + "TestImages";
                            else
                                viewType = input.directoryPath.substring(1,input.directoryPath.length());

                            // Local image paths are prefixed only when the text has no web links
                            if (!question.contains("http://") && !question.contains("https://"))
                                question = question.replace("src=\"", "src=\"" + viewType).replace("src='", "src='" + viewType)
                                        .replace("uri=\"", "src=\"" + viewType).replace("uri='", "src='" + viewType);
                            else
                                question = question.replace("uri=\"", "src=\"").replace("uri='", "src=\"");
                            // Runs after prefixing, so the img tags carry the rewritten paths.
                            question = question.replace("<matimage", "<img").replace("</matimage>", "</img>");

                            String questionType = eElement.getAttribute("QuestionType");
                            // For these question types only the text before the first input box is kept
                            if(questionType.equals("10") || questionType.equals("203") || questionType.equals("205") || questionType.equals("206") || questionType.equals("208")){
                                // Example: "Fill in StringBox_1 here" becomes "Fill in "; text
                                // without StringBox_ is kept whole.
                                int index = question.indexOf("StringBox_");
                                if (index >= 0)
                                    question = question.substring(0,index);
                            }
                            // Conversion follows truncation, so the cut position is found in the
                            // unconverted text.
                            question = Constants.stringToASCII(question);

                            String qid = eElement.getAttribute("Qid");
                            String guid = eElement.getAttribute("QuestionGUID");
                            String maxChoiceAllowed = eElement.getAttribute("MaxChoiceAllowed");
                            String questionOrder = eElement.getAttribute("QuestionOrder");
                            String assestId = eElement.getAttribute("AssetID");
                            String assessmentId = eElement.getAttribute("AssessmentID");
                            String hints = eElement.getAttribute("Hints");
                            String sectionId = eElement.getAttribute("SectionId");
                            String processingLevel = eElement.getAttribute("ProcessingLevel");

                            // Hints get the same ASCII conversion but no image rewriting.
                            hints = Constants.stringToASCII(hints);

                            // Order follows the insert columns: EssayWord, ViewType,
                            // NoOfWordsAllowed and mode are empty strings, and EssayMark is 0.
                            Object[] columnValues = new Object[]{qid, guid, maxChoiceAllowed, questionType,
                                    questionOrder, assestId, assessmentId, question, "",
                                    0, "", "", "", hints,
                                    sectionId, processingLevel, input.createdBy};
                            // With no database, the question is skipped without marking a failure.
                            if (input.db != null){
                                input.db.execSQL("insert into Questions (QId ,QuestionGUID, MaxChoiceAllowed , QuestionType , QuestionOrder , AssetID , AssessmentID , QuestionText ," +
                                        "EssayWord,EssayMark,ViewType,NoOfWordsAllowed,mode, Hints,SectionId,ProcessingLevel,CreatedBy) values" +
                                        "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", columnValues);
                            }
                        }

                    }
                    catch (Exception e){
                        // Only the most recent error message is kept for the notification.
                        input.statusMessage = e.getMessage();
                        status = false;
                    }
                }
            }
            catch (Exception e){
                input.statusMessage = e.getMessage();
                status = false;
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Observable needs setChanged before notifyObservers, otherwise observers are not
            // called.
            setChanged();
            notifyObservers( new ObservableData(aBoolean, input.statusMessage, -1));
        }
    }
}
