/*
 * Carries a sync request between components as a Parcelable intent extra: an ordered list of
 * ServerSyncAction values plus a flag that says whether the sync was triggered manually.
 */
package excel.serversync;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

public class SyncInput implements Parcelable {
	public ArrayList<Constants.ServerSyncAction> actions;
	public boolean isTriggerManually = true;

	/**
	 * Pass true for triggerManually to have the sync results broadcast.
	 */

	public SyncInput(boolean triggerManually, Constants.ServerSyncAction... typeOfActions) {
		// Copies the varargs into a growable list because the service adds and removes actions in
		// place.
		actions = new ArrayList<Constants.ServerSyncAction>(Arrays.asList(typeOfActions));
		isTriggerManually = triggerManually;
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them: a presence byte, the list only when
	 * that byte is 1, then the manual flag byte.
	 */
	protected SyncInput(Parcel in) {
		if (in.readByte() == 0x01) {
			actions = new ArrayList<Constants.ServerSyncAction>();
			in.readList(actions, Constants.ServerSyncAction.class.getClassLoader());
		} else {
			actions = null;
		}
		isTriggerManually = in.readByte() != 0x00;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null list is written as a 0 byte, so it round-trips as null rather than as an empty
		// list.
		if (actions == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(actions);
		}
		dest.writeByte((byte) (isTriggerManually ? 0x01 : 0x00));
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<SyncInput> CREATOR = new Parcelable.Creator<SyncInput>() {
		@Override
		public SyncInput createFromParcel(Parcel in) {
			return new SyncInput(in);
		}

		@Override
		public SyncInput[] newArray(int size) {
			return new SyncInput[size];
		}
	};
}
