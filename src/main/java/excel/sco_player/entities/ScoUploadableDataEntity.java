/*
 * Bundles an uploadable data string, its track id and an integer upload status into a Parcelable,
 * so instances can travel through Android Parcels and Bundles.
 */
package excel.sco_player.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class ScoUploadableDataEntity implements Parcelable {

    public String data;
    public String trackID;
    public int uploadStatus;

    /**
     * Fields are read in the exact order writeToParcel writes them; reordering either side alone
     * garbles the result.
     */
    protected ScoUploadableDataEntity(Parcel in) {
        data = in.readString();
        trackID = in.readString();
        uploadStatus = in.readInt();

    }

    public static final Creator<ScoUploadableDataEntity> CREATOR = new Creator<ScoUploadableDataEntity>() {
        @Override
        public ScoUploadableDataEntity createFromParcel(Parcel in) {
            return new ScoUploadableDataEntity(in);
        }

        @Override
        public ScoUploadableDataEntity[] newArray(int size) {
            return new ScoUploadableDataEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(data);
        parcel.writeString(trackID);
        parcel.writeInt(uploadStatus);
    }
}
