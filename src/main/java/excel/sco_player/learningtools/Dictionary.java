/*
 * Holds the same eight package-private folder string fields as Atlas, each starting empty rather
 * than null.
 */
package excel.sco_player.learningtools;

public class Dictionary {
    String FolderID="";
    String FolderName="";
    String ParentFolderID="";
    String IsSpecialFolder="";
    String IsParentFolderSpecial="";
    String TransactionType="";
    String CreatedDate="";
    String ModifiedDate="";
}
