/*
 * Holds the string constants of the SCORM player: run-time element names in cmi. form, local table
 * names, and names of upload operations. Its one method turns an element name into the user-track
 * column that stores it, by matching the name against the public element constants and returning
 * the matching private column constant. Every constant is a compile-time String, so each can serve
 * as a switch case label. The column names are private, so callers must go through the method to
 * reach them.
 */
package excel.sco_player.entities;

public class ScoConstants {

    /**
     * Each element constant is a case label in getScoColumnNameByElementName, so changing a value
     * here changes which incoming name matches. Two constants with the same value would no longer
     * compile there, as duplicate labels.
     */
    public static final String CMI_ID = "cmi.core.student_id";
    public static final String CMI_NAME = "cmi.core.student_name";
    public static final String CMI_LAUNCH_DATA = "cmi.launch_data";
    public static final String CMI_COMMENTS = "cmi.comments";
    public static final String CMI_SCORE_MAX = "cmi.core.score.max";
    public static final String CMI_SCORE_MIN = "cmi.core.score.min";
    public static final String CMI_SCORE_RAW = "cmi.core.score.raw";
    public static final String CMI_LESSON_LOCATION = "cmi.core.lesson_location";
    public static final String CMI_LESSON_STATUS = "cmi.core.lesson_status";
    public static final String CMI_ENTRY  = "cmi.core.entry";
    public static final String CMI_SUSPEND_DATA = "cmi.suspend_data";
    public static final String CMI_EXIT = "cmi.core.exit";
    public static final String CMI_TOTAL_TIME = "cmi.core.total_time";
    public static final String CMI_STUDENT_PREFERENCE_LANGUAGE = "cmi.student_preference.language";
    public static final String CMI_LESSON_MODE = "cmi.core.lesson_mode";
    public static final String CMI_CREDIT = "cmi.core.credit";
    public static final String CMI_SESSION_TIME = "cmi.core.session_time";

    // Scorm DB constants
    public static final String SCO_USER_TRACK_TABLE = "scoUserTrackData";
    public static final String SCO_USER_PROGRESS_TABLE = "scoUserProgressData";
    public static final String SCO_UPLOADABLE_DATA_TABLE = "scoUploadableData";
    // Sco data uploading related methods
    public static final String SCO_INSERT_RECORDS = "insertScoRecords";
    public static final String SCO_RESET_UPLOAD_STATUS_OF_ALL_RECORDS = "resetUploadStatusOfAllRecords";
    public static final String SCO_RESET_UPLOAD_STATUS_OF_FAILED_RECORDS = "resetUploadStatusOfFailedRecords";
    public static final String SCO_RESET_UPLOAD_STATUS_OF_RECORDS = "resetUploadStatusOfRecords";
    public static final String SCO_SET_FAILED_STATUS_OF_RECORDS = "setFailedStatusOfRecords";
    public static final String SCO_DELETE_UPLOADED_RECORDS = "deleteUploadedRecords";

    /*
    *  UserTrackTable
    * */
    private static final String USER_TRACK_TABLE_CMI_ID = "cmi_id";
    /**
     * Column names mirror the element names with dots replaced by underscores and the core segment
     * dropped, so cmi.core.score.raw becomes cmi_score_raw. The student id and name columns are
     * further shortened to cmi_id and cmi_name.
     */
    private static final String USER_TRACK_TABLE_CMI_NAME = "cmi_name";
    private static final String USER_TRACK_TABLE_CMI_LAUNCH_DATA = "cmi_launch_data";
    private static final String USER_TRACK_TABLE_CMI_COMMENTS = "cmi_comments";
    private static final String USER_TRACK_TABLE_CMI_SCORE_MAX = "cmi_score_max";
    private static final String USER_TRACK_TABLE_CMI_SCORE_MIN = "cmi_score_min";
    private static final String USER_TRACK_TABLE_CMI_SCORE_RAW = "cmi_score_raw";
    private static final String USER_TRACK_TABLE_CMI_LESSON_LOCATION = "cmi_lesson_location";
    private static final String USER_TRACK_TABLE_CMI_LESSON_STATUS = "cmi_lesson_status";
    private static final String USER_TRACK_TABLE_CMI_ENTRY = "cmi_entry";
    private static final String USER_TRACK_TABLE_CMI_SUSPEND_DATA = "cmi_suspend_data";
    private static final String USER_TRACK_TABLE_CMI_EXIT = "cmi_exit";
    private static final String USER_TRACK_TABLE_CMI_TOTAL_TIME = "cmi_total_time";
    private static final String USER_TRACK_TABLE_CMI_STUDENT_PREFERENCE_LANGUAGE = "cmi_student_preference_language";
    private static final String USER_TRACK_TABLE_CMI_LESSON_MODE = "cmi_lesson_mode";
    private static final String USER_TRACK_TABLE_CMI_CREDIT = "cmi_credit";
    private static final String USER_TRACK_TABLE_CMI_SESSION_TIME = "cmi_session_time";


    /**
     * @param elementName SCORM element name such as cmi.core.student_id
     * @return Scorm db table attribute(column name) such as cmi_id
     */
    public static String getScoColumnNameByElementName(String elementName) {
        // Matching is exact and case-sensitive, because a switch on a String compares with equals.
        // A null elementName throws NullPointerException here rather than reaching the default
        // branch.
        switch (elementName) {
            // Example: cmi.core.student_id matches this label and yields cmi_id.
            case CMI_ID:
                return USER_TRACK_TABLE_CMI_ID;
            case CMI_NAME:
                return USER_TRACK_TABLE_CMI_NAME;
            case CMI_LAUNCH_DATA:
                return USER_TRACK_TABLE_CMI_LAUNCH_DATA;
            case CMI_COMMENTS:
                return USER_TRACK_TABLE_CMI_COMMENTS;
            case CMI_SCORE_MAX:
                return USER_TRACK_TABLE_CMI_SCORE_MAX;
            case CMI_SCORE_MIN:
                return USER_TRACK_TABLE_CMI_SCORE_MIN;
            case CMI_SCORE_RAW:
                return USER_TRACK_TABLE_CMI_SCORE_RAW;
            case CMI_LESSON_LOCATION:
                return USER_TRACK_TABLE_CMI_LESSON_LOCATION;
            case CMI_LESSON_STATUS:
                return USER_TRACK_TABLE_CMI_LESSON_STATUS;
            case CMI_ENTRY:
                return USER_TRACK_TABLE_CMI_ENTRY;
            case CMI_SUSPEND_DATA:
                return USER_TRACK_TABLE_CMI_SUSPEND_DATA;
            case CMI_EXIT:
                return USER_TRACK_TABLE_CMI_EXIT;
            case CMI_TOTAL_TIME:
                return USER_TRACK_TABLE_CMI_TOTAL_TIME;
            case CMI_STUDENT_PREFERENCE_LANGUAGE:
                return USER_TRACK_TABLE_CMI_STUDENT_PREFERENCE_LANGUAGE;
            case CMI_LESSON_MODE:
                return USER_TRACK_TABLE_CMI_LESSON_MODE;
            case CMI_CREDIT:
                return USER_TRACK_TABLE_CMI_CREDIT;
            case CMI_SESSION_TIME:
                return USER_TRACK_TABLE_CMI_SESSION_TIME;
            // Any name not listed, such as a misspelt or unsupported element, yields an empty
            // string instead of null. Callers must test for emptiness before using the result as a
            // column name.
            default:
                return "";
        }
    }
}
