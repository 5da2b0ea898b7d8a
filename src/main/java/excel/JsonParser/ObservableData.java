/*
 * Immutable result holder carrying a success flag, a status message and a numeric error code, each
 * set once in the constructor and read back through getters.
 */
package excel.JsonParser;

public class ObservableData {
    private  boolean status;
    private String statusMessage;
    private int errorCode;

    public ObservableData(boolean status,String statusMessage,int errorCode) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.errorCode = errorCode;
    }

    public boolean getStatus(){
        return status;
    }

    public String getStatusMessage(){
        return statusMessage;
    }

    public int getErrorCode(){
        return errorCode;
    }
}
