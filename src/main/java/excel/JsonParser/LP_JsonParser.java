/*
 * Base for the lesson-plan parsers. It holds the shared input, checks that input before parsing
 * and reports the outcome to observers as an ObservableData carrying a status, a status message
 * and an error code.
 */
package excel.JsonParser;

import android.util.Log;

import java.util.Observable;

public abstract class LP_JsonParser extends Observable {

    LP_JsonParserInput input;

    /**
     * Stays -1 unless the prerequisite check finds an empty array, which sets EMPTY_DATA.
     */
    int errorCode = -1;

    static final int EMPTY_DATA = 1001;

    boolean isCrashed = false;

    static final boolean SUCCESS = true;
    static final boolean ERROR = false;

    abstract public void parse();

    /**
     * Checks run in order and the first failing one sets statusMessage. The database is opened
     * only when every check passes.
     */
    boolean isContainsValidPreRequisites()
    {
        // Replaces a null input so that notifyWith(boolean) can still read statusMessage.
        if(input==null)
        {
            input=new LP_JsonParserInput();
            input.statusMessage = "INput Object null";
            return false;
        }
        if (input.dataArray == null) {
            input.statusMessage = "Recieved Null Data";
            return false;
        } else if (input.dataArray.length() == 0) {
            input.statusMessage = "Recieved Empty Data";
            errorCode = EMPTY_DATA;
            return false;
        } else if (input.dataBaseHelper == null) {
            input.statusMessage = "Database is Null";
            return false;
        } else if (input.context == null) {
            input.statusMessage = "Context is Null";
            return false;
        }
        else
            {
                input.db = input.dataBaseHelper.getDB("K12MyClass");
                return true;
            }
    }

    void notifyWith(boolean status, String message) {
        ObservableData observableData = new ObservableData(status, message, errorCode);
        notifyObservers(observableData);
    }

    /**
     * setChanged() is needed here because java.util.Observable delivers nothing to observers
     * unless the changed flag is set.
     */
    void notifyWith(boolean status) {
        setChanged();
        ObservableData observableData = new ObservableData(status, input.statusMessage, errorCode);
        notifyObservers(observableData);
    }

    /**
     * Replaces apostrophes with the HTML entity, e.g. "Tom's" becomes "Tom&#39;s".
     */
    String stringToASCII(String source) {
        return source.replaceAll("'", "&#39;");

    }

    void logText(String str)
    {
        Log.e(LP_JsonDataManager.LP_PARSING,str);
    }
}
