/*
 * Inserts one QuestionChoices row per element in input.data and then reports to observers once.
 * parse reports a null list at once; otherwise it opens the database and runs the inserts on
 * AsyncTask's thread pool. onPostExecute notifies on the main thread with an ObservableData
 * holding the overall status and input.statusMessage. Before insertion, choice text has local
 * image sources prefixed with a folder and matimage tags turned into img, and it is then converted
 * with Constants.stringToASCII.
 */
package excel.serversync_prepackage_dataparser;

import android.os.AsyncTask;

import excel.JsonParser.ObservableData;
import excel.k12teacherapp.Constants;

import java.io.File;
import java.util.Observable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QuestionChoices_Parser extends Observable {

    private TestParsingInput input;
    QuestionChoices_Parser(TestParsingInput inputParameter){
        this.input = inputParameter;
    }

    public void parse(){

        // A null list is reported as a failure right away on the calling thread, so a waiting
        // manager still receives its notification.
        if(this.input.data == null){
            this.setChanged();
            notifyObservers(new ObservableData(false, "No data in options list", -1));
            return;
        }

        this.input.db = input.dataBaseHelper.getDB("K12MyClass");
        // The thread pool executor lets this run alongside the other parsers instead of queueing
        // behind them on the serial default executor.
        new DataParserAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DataParserAsync extends AsyncTask<Void,Void,Boolean>{


        @Override
        protected Boolean doInBackground(Void... params) {
            // Each element has its own try, so one bad choice sets status false while the
            // remaining choices are still inserted.
            boolean status = true;
            try{
                for(int i=0;i< input.data.getLength();i++){
                    try{

                        Node nNode = input.data.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            String choiceText = eElement.getTextContent();
                            String viewType = "";

                            if (input.createdBy.equals("standard"))
                                viewType = File.separator + "TestImages";
                            else
                                viewType = input.directoryPath.substring(1,input.directoryPath.length());

                            // Local image paths are prefixed only when the text has no web links
                            if (!choiceText.contains("http://") && !choiceText.contains("https://"))
                                choiceText = choiceText.replace("src=\"", "src=\"" + viewType).replace("src='", "src='" + viewType)
                                        .replace("uri=\"", "src=\"" + viewType).replace("uri='", "src='" + viewType);
                            else
                                choiceText = choiceText.replace("uri=\"", "src=\"").replace("uri='", "src='");

                            String assetId = eElement.getAttribute("AssetID");
                            // The choice id is read from the QuestionId attribute, and both order
                            // variables come from ChoiceOrder.
                            String choiceId = eElement.getAttribute("QuestionId");
                            String questionOrder = eElement.getAttribute("ChoiceOrder");
                            String marks = eElement.getAttribute("Marks");
                            String negMarks = eElement.getAttribute("NegativeMarks");
                            String maxChar = eElement.getAttribute("MaxChars");
                            String caseSensitive = eElement.getAttribute("isCaseSensitive");
                            String feedback = eElement.getAttribute("feedback");
                            String answerOrder = eElement.getAttribute("answerOrder");
                            String correctchoiseIdent = eElement.getAttribute("correctChoiceIdent");
                            String choiceOrder = eElement.getAttribute("ChoiceOrder");
                            String feedbackAttribute = eElement.getAttribute("Feedback");

                            // Done after the src prefixing, so the resulting img tags keep the
                            // prefixed paths.
                            choiceText = choiceText.replace("<matimage","<img");
                            choiceText = choiceText.replace("</matimage>","</img>");

                            // Conversion is the last step on the text, after all tag and path
                            // rewriting.
                            choiceText = Constants.stringToASCII(choiceText);

                            // Values follow the column order of the insert below: ScheduleID is
                            // the task id, and ChoiceIdent, ViewType and mode are stored as empty
                            // strings.
                            Object[] columnValues = new Object[]{input.taskId, choiceId,
                                    choiceText, questionOrder, marks, negMarks,
                                    "", maxChar, "", "", caseSensitive,
                                    answerOrder, correctchoiseIdent, assetId, input.createdBy, feedback};
                            // With no database, the element is skipped silently and status stays
                            // true.
                            if (input.db != null){
                                input.db.execSQL("insert into QuestionChoices (ScheduleID , QuestionID , ChoiceText , ChoiceOrder, Marks , NegativeMarks," +
                                        "ChoiceIdent, MaxChars,ViewType,mode,isCaseSensitive,answerOrder,correctChoiceIdent,assestId,CreatedBy,Feedback) values" +
                                        "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", columnValues);
                            }
                        }
                    }
                    catch (Exception e){
                        // Only the last failure's message survives into the notification.
                        input.statusMessage = e.getMessage();
                        status = false;
                    }
                }
            }
            catch(Exception e){
                input.statusMessage = e.getMessage();
                status = false;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // setChanged is required because Observable.notifyObservers does nothing unless the
            // changed flag is set; onPostExecute runs on the main thread, so observers are called
            // there.
            setChanged();
            notifyObservers( new ObservableData(aBoolean, input.statusMessage, -1));
        }
    }
}
