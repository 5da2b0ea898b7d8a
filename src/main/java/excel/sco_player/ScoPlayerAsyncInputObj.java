/*
 * Holds the progress record or task ID that ScoPlayerAsyncOperation reads from its first
 * parameter.
 */
package excel.sco_player;

import excel.sco_player.tables.ScoUserProgressDataTable;

public class ScoPlayerAsyncInputObj {
    public ScoUserProgressDataTable userProgress;
    public String taskID;
}
