// Stand-in for the SpawnPK NPC table: the loaded NPCs by index (c), the same array as the client's npcs.
package rs.d;

public class z {
    public static rs.Entity[] c = new rs.Entity[0];
}
