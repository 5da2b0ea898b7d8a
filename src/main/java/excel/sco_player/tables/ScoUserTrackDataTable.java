/*
 * Plain record for one user's cmi tracking values, such as lesson status, times, score and suspend
 * data, together with the course, product, package, batch and asset identifiers they belong to.
 */
package excel.sco_player.tables;

public class ScoUserTrackDataTable {
    public int id;
    public String userID;

    public String courseID;
    public String productID;
    public String createdDate;

    public String cmi_id;
    public String cmi_name;
    public String cmi_lesson_status;
    public String cmi_session_time;
    public String cmi_total_time;
    public String cmi_lesson_location;
    public String cmi_score_min;
    public String cmi_score_max;
    public String cmi_score_raw;
    public String cmi_entry;
    public String cmi_exit;
    public String cmi_credit;
    public String cmi_launch_data;
    public String cmi_lesson_mode;
    public String cmi_suspend_data;
    public String cmi_comments;
    public String cmi_student_preference_language;
    public String CSAssetID;
    public String courseAssetID;
    public String sessionCourseID;
    public String appCode;
    public String packageID;
    public String batchID;

    /**
     * Leaves every field null, the cmi values included, and id at 0.
     */
    public ScoUserTrackDataTable(){}

    /**
     * Sets only userID and the cmi_ fields; every cmi_ value becomes an empty string so it can be
     * read without a null check, while id stays 0 and createdDate and the course, product,
     * package, batch and asset identifiers stay null.
     */
    public ScoUserTrackDataTable(String userID) {
        this.userID = userID;
        this.cmi_id = "";
        this.cmi_name = "";
        this.cmi_lesson_status = "";
        this.cmi_session_time = "";
        this.cmi_total_time = "";
        this.cmi_lesson_location = "";
        this.cmi_score_min = "";
        this.cmi_score_max = "";
        this.cmi_score_raw = "";
        this.cmi_entry = "";
        this.cmi_exit = "";
        this.cmi_credit = "";
        this.cmi_launch_data = "";
        this.cmi_lesson_mode = "";
        this.cmi_suspend_data = "";
        this.cmi_comments = "";
        this.cmi_student_preference_language = "";
    }
}
