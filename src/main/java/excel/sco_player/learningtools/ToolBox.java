/*
 * Holds one toolbox child folder's fields as strings, each empty by default, for parseMetaData to
 * match and store.
 */
package excel.sco_player.learningtools;

public class ToolBox {
    String FolderID = "";
    String FolderName = "";
    String ParentFolderID = "";
    String IsSpecialFolder = "";
    String IsParentFolderSpecial = "";
    String TransactionType = "";
    String CreatedDate = "";
    String ModifiedDate = "";
}
