/*
 * Groups eight package-private folder attributes as strings, each starting as an empty string
 * rather than null.
 */
package excel.sco_player.learningtools;

public class Atlas {
    String FolderID="";
    String FolderName="";
    String ParentFolderID="";
    String IsSpecialFolder="";
    String IsParentFolderSpecial="";
    String TransactionType="";
    String CreatedDate="";
    String ModifiedDate="";
}
