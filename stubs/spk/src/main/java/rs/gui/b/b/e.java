// Stand-in for the SpawnPK loadout store constants: a, the folder the saved-loadout files are written to.
package rs.gui.b.b;

public class e {
    public static String a = System.getProperty("user.home") + "/.spawnpk/loadouts";
}
