/*
 * Plain record for one queued upload: id, status starting at 0, data and task ID.
 */
package excel.sco_player.tables;

public class ScoUploadableDataTable {
    public int id;
    public int uploadStatus=0;
    public String data;
    public String taskID;
}
