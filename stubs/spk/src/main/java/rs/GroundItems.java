// Stand-in for the SpawnPK ground item tile class rs.h (the client field jH holds one per loaded tile,
// null where nothing lies). Package rs.h holds the loop hook, and javac allows no class of the same
// name, so this is written as rs.GroundItems and the runnable jar renames it rs.h (shade relocation).
package rs;

public class GroundItems {
    /** The head of the tile's item ring (rs.a.g nodes linked through e). */
    public rs.a.g a = new rs.a.g(-1, 0);
}
