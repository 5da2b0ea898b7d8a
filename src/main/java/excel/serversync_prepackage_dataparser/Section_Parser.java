/*
 * Inserts one TestSection row per element in input.data, copying seven attributes plus
 * input.createdBy, then notifies observers once with the overall status. A null list is reported
 * as a failure at once. Otherwise the inserts run on AsyncTask's thread pool, and the notification
 * is sent from onPostExecute on the main thread.
 */
package excel.serversync_prepackage_dataparser;

import android.os.AsyncTask;

import excel.JsonParser.ObservableData;

import java.util.Observable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Section_Parser extends Observable {

    private TestParsingInput input;
    Section_Parser(TestParsingInput inputParameter){
        this.input = inputParameter;
    }

    public void parse(){

        // Null data fails immediately on the calling thread, so a waiting manager still counts a
        // notification.
        if(this.input.data == null){
            this.setChanged();
            notifyObservers(new ObservableData(false, "No data in options list", -1));
            return;
        }

        this.input.db = input.dataBaseHelper.getDB("K12MyClass");
        // The thread pool executor lets this run concurrently with the sibling parsers.
        new DataParserAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DataParserAsync extends AsyncTask<Void,Void,Boolean>{


        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts true; any element that throws turns it false while the others still insert.
            boolean status = true;
            try{
                for(int i=0;i< input.data.getLength();i++){
                    try {
                        Node nNode = input.data.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;

                            String SectionId = eElement.getAttribute("SectionId");
                            // getAttribute is case-sensitive, so the attribute must be spelled
                            // AssetId exactly; a missing attribute yields an empty string.
                            String AssetId = eElement.getAttribute("AssetId");
                            String SectionName = eElement.getAttribute("SectionName");
                            String SectionInstruction = eElement.getAttribute("SectionInstruction");
                            String NumberOfQuestions = eElement.getAttribute("NumberOfQuestions");
                            String SectionTime = eElement.getAttribute("SectionTime");
                            String SectionOrder = eElement.getAttribute("SectionOrder");
                            Object[] columnValues = new Object[]{SectionId, AssetId, SectionName,
                                    SectionInstruction, NumberOfQuestions, SectionTime,
                                    SectionOrder, input.createdBy};


                            // Without a database, no row is written and no failure is recorded.
                            if (input.db != null){
                                input.db.execSQL("insert into TestSection (SectionId,AssetId,SectionName,SectionInstruction,NumberOfQuestions," +
                                        "SectionTime,SectionOrder,CreatedBy) values (?,?,?,?,?,?,?,?) ", columnValues);

                            }
                        }

                    }
                    catch (Exception e) {
                        // Keeps only the latest error text for the final notification.
                        input.statusMessage = e.getMessage();
                        status = false;
                    }
                }
            }
            catch (Exception e) {
                input.statusMessage = e.getMessage();
                status = false;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // setChanged is needed, or notifyObservers skips the observers.
            setChanged();
            notifyObservers( new ObservableData(aBoolean, input.statusMessage, -1));
        }
    }
}
