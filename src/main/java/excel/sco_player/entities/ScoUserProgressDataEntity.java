/*
 * Carries one tracked SCORM element value as fourteen public strings, together with the user,
 * product, course, batch, package, session, app and plan identifiers that locate it. It is
 * Parcelable, writing and reading those strings in one fixed order. Two static helpers copy lists
 * field by field between it and ScoUserProgressDataTable. The two classes spell two fields
 * differently, assetId and planClassId here against assetID and planClassID in the table, and the
 * helpers bridge that difference.
 */
package excel.sco_player.entities;

import android.os.Parcel;
import android.os.Parcelable;

import excel.sco_player.tables.ScoUserProgressDataTable;

import java.util.ArrayList;
import java.util.List;

public class ScoUserProgressDataEntity implements Parcelable {

    public String userID;
    public String productID;
    public String courseID;
    public String courseAssetID;
    public String CSAssetID;
    public String batchID;
    public String packageID;
    public String sessionCourseID;
    public String elementName;
    public String elementValue;
    public String insertedDate;
    public String appCode;
    public String assetId;
    public String planClassId;

    /**
     * Used by getUserProgressDataObjList; every field starts as null until assigned.
     */
    public ScoUserProgressDataEntity() {

    }


    /**
     * Reads the fourteen strings in the same order writeToParcel writes them. Adding a field means
     * adding it at the same position in both methods, or every later field shifts into the wrong
     * slot.
     */
    protected ScoUserProgressDataEntity(Parcel in) {
        userID = in.readString();
        productID = in.readString();
        courseID = in.readString();
        courseAssetID = in.readString();
        CSAssetID = in.readString();
        batchID = in.readString();
        packageID = in.readString();
        sessionCourseID = in.readString();
        elementName = in.readString();
        elementValue = in.readString();
        insertedDate = in.readString();
        appCode = in.readString();
        assetId = in.readString();
        planClassId = in.readString();
    }

    public static final Creator<ScoUserProgressDataEntity> CREATOR = new Creator<ScoUserProgressDataEntity>() {
        @Override
        public ScoUserProgressDataEntity createFromParcel(Parcel in) {
            return new ScoUserProgressDataEntity(in);
        }

        @Override
        public ScoUserProgressDataEntity[] newArray(int size) {
            return new ScoUserProgressDataEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(userID);
        parcel.writeString(productID);
        parcel.writeString(courseID);
        parcel.writeString(courseAssetID);
        parcel.writeString(CSAssetID);
        parcel.writeString(batchID);
        parcel.writeString(packageID);
        parcel.writeString(sessionCourseID);
        parcel.writeString(elementName);
        parcel.writeString(elementValue);
        parcel.writeString(insertedDate);
        parcel.writeString(appCode);
        parcel.writeString(assetId);
        parcel.writeString(planClassId);
    }

    /**
     * Builds a new list with one entity per table row, in the same order as the input. An empty
     * list yields an empty list, and a null list throws NullPointerException at data.size().
     */
    public static ArrayList<ScoUserProgressDataEntity> getUserProgressDataObjList(List<ScoUserProgressDataTable> data) {
        ArrayList<ScoUserProgressDataEntity> userProgressDataObjList = new ArrayList<>();
        for (int index = 0; index < data.size(); index++) {
            ScoUserProgressDataTable model = data.get(index);
            ScoUserProgressDataEntity scoUserProgressDataEntity = new ScoUserProgressDataEntity();
            // Assignments share the same String references rather than copies, which is harmless
            // because strings are immutable.
            scoUserProgressDataEntity.userID = model.userID;
            scoUserProgressDataEntity.productID = model.productID;
            scoUserProgressDataEntity.courseID = model.courseID;
            scoUserProgressDataEntity.courseAssetID = model.courseAssetID;
            scoUserProgressDataEntity.CSAssetID = model.CSAssetID;
            scoUserProgressDataEntity.batchID = model.batchID;
            scoUserProgressDataEntity.packageID = model.packageID;
            scoUserProgressDataEntity.sessionCourseID = model.sessionCourseID;
            scoUserProgressDataEntity.elementName = model.elementName;
            scoUserProgressDataEntity.elementValue = model.elementValue;
            scoUserProgressDataEntity.insertedDate = model.insertedDate;
            scoUserProgressDataEntity.appCode = model.appCode;
            // The table spells these assetID and planClassID, so a rename on either side must be
            // updated here and in the reverse helper.
            scoUserProgressDataEntity.assetId = model.assetID;
            scoUserProgressDataEntity.planClassId = model.planClassID;
            userProgressDataObjList.add(scoUserProgressDataEntity);
        }
        return userProgressDataObjList;
    }

    /**
     * Reverse of getUserProgressDataObjList: it creates a fresh table object for each entity and
     * copies the same fourteen fields, so converting one way and back keeps all fourteen values. A
     * null list or a null element throws NullPointerException.
     */
    public static ArrayList<ScoUserProgressDataTable> getDbOfflineUserProgressDataObjList(ArrayList<ScoUserProgressDataEntity> offlineUserProgressArrayList) {
        ArrayList<ScoUserProgressDataTable> db_userProgressArrayList = new ArrayList<>();
        for (ScoUserProgressDataEntity offlineUserProgressObj: offlineUserProgressArrayList) {
            ScoUserProgressDataTable dbUserProgressDataTable = new ScoUserProgressDataTable();
            dbUserProgressDataTable.userID = offlineUserProgressObj.userID;
            dbUserProgressDataTable.productID = offlineUserProgressObj.productID;
            dbUserProgressDataTable.courseID = offlineUserProgressObj.courseID;
            dbUserProgressDataTable.courseAssetID = offlineUserProgressObj.courseAssetID;
            dbUserProgressDataTable.CSAssetID = offlineUserProgressObj.CSAssetID;
            dbUserProgressDataTable.batchID = offlineUserProgressObj.batchID;
            dbUserProgressDataTable.packageID = offlineUserProgressObj.packageID;
            dbUserProgressDataTable.sessionCourseID = offlineUserProgressObj.sessionCourseID;
            dbUserProgressDataTable.elementName = offlineUserProgressObj.elementName;
            dbUserProgressDataTable.elementValue = offlineUserProgressObj.elementValue;
            dbUserProgressDataTable.insertedDate = offlineUserProgressObj.insertedDate;
            dbUserProgressDataTable.appCode = offlineUserProgressObj.appCode;
            dbUserProgressDataTable.assetID = offlineUserProgressObj.assetId;
            dbUserProgressDataTable.planClassID = offlineUserProgressObj.planClassId;
            db_userProgressArrayList.add(dbUserProgressDataTable);
        }
        return db_userProgressArrayList;
    }
}
