/*
 * Declares an empty public class that has no fields or methods.
 */
package excel.sco_player.entities;

public class ScoUserTrackDataEntity {
}
