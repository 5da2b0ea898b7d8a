/*
 * Carries the outcome of a server sync task (status, code, message, completion and subject
 * progress, plan class ID, error code) and passes it between Android components as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so the two must be changed together.
 */
package excel.serversync;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TaskResult implements Parcelable {

    public Constants.ServerSyncStatus status;
    public String statusMessage;
    public Constants.ServerSyncStatusCodes statusCode;
    public int completionPercentage = 0;
    public String planClassID = "";
    public int subjectProgress = 0;
    public String errorCode = "";
    public JSONObject errorLogJSONObject;

    /**
     * Starts as not yet started, leaving statusCode and statusMessage null.
     */
    public TaskResult() {
        this.status = Constants.ServerSyncStatus.YET_TO_START;
    }

    /**
     * Whatever status is passed, this form always records code E001 and the message "Failed".
     */
    public TaskResult(Constants.ServerSyncStatus ServerSyncStatus) {
        this.status = ServerSyncStatus;
        this.statusCode = Constants.ServerSyncStatusCodes.E001;
        this.statusMessage = "Failed";
    }

    public TaskResult(Constants.ServerSyncStatus ServerSyncStatus, Constants.ServerSyncStatusCodes statusCode, String statusMessage) {
        this.status = ServerSyncStatus;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    protected TaskResult(Parcel in) {
        status = (Constants.ServerSyncStatus) in.readValue(Constants.ServerSyncStatus.class.getClassLoader());
        statusMessage = in.readString();
        statusCode = (Constants.ServerSyncStatusCodes) in.readValue(Constants.ServerSyncStatusCodes.class.getClassLoader());
        // Read back the values written after the status fields in writeToParcel
        Object completion = in.readValue(Integer.class.getClassLoader());
        // The instanceof check keeps the default 0 if the parcel held null, where a plain unboxing
        // cast would throw.
        if (completion instanceof Integer) {
            completionPercentage = (Integer) completion;
        }
        planClassID = (String) in.readValue(String.class.getClassLoader());
        Object progress = in.readValue(Integer.class.getClassLoader());
        if (progress instanceof Integer) {
            subjectProgress = (Integer) progress;
        }
        errorCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.status);
        dest.writeString(this.statusMessage);
        dest.writeValue(this.statusCode);
        // Ints are written boxed through writeValue to match the readValue calls in the
        // constructor; switching one side to writeInt would misalign every later read.
        dest.writeValue(this.completionPercentage);
        dest.writeValue(this.planClassID);
        dest.writeValue(this.subjectProgress);
        dest.writeString(this.errorCode);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<TaskResult> CREATOR = new Parcelable.Creator<TaskResult>() {
        @Override
        public TaskResult createFromParcel(Parcel in) {
            return new TaskResult(in);
        }

        @Override
        public TaskResult[] newArray(int size) {
            return new TaskResult[size];
        }
    };
}
