/*
 * Plain record for one progress element name/value pair and its user, course, asset and session
 * identifiers, with getCopy returning a field-by-field duplicate.
 */
package excel.sco_player.tables;

public class ScoUserProgressDataTable implements Cloneable{
    public int id;
    public String userID;
    public String assetID;
    public String courseID;
    public String elementName;
    public String elementValue;
    public String scheduleUserDetailId;
    public String insertedDate;
    /**
     * Starts as "0", not null, unlike the other string fields.
     */
    public String scoSessionID = "0";
    public String productID;
    public String CSAssetID;
    public String courseAssetID;
    public String sessionCourseID;
    public String appCode;
    public String packageID;
    public String batchID;
    public String planClassID;

    public ScoUserProgressDataTable() {
    }

    public ScoUserProgressDataTable getCopy() {
        try {
            // Object.clone copies each field, so both records share the same immutable Strings and
            // reassigning a field on one leaves the other unchanged.
            return (ScoUserProgressDataTable) this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // The class implements Cloneable, so this fallback returns a blank record rather than
            // a copy.
            return new ScoUserProgressDataTable();
        }
    }
}
