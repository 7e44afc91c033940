// Stand-in for a SpawnPK player or NPC: fine coordinates (128 per tile) inside the loaded region.
package rs;

public class Entity {
    public int ac;
    public int ad;
    public String aZ;
    public int id;
    public int m = -1;
    public boolean valid = true;
    /** Hitpoints now (M) and at most (N), the footprint in tiles (S), the definition's menu actions. */
    public int M;
    public int N;
    public int S = 1;
    public String[] actions = new String[0];
    /** Skull icon of a player (-1 none). */
    public int bf = -1;
    /** A player's appearance by equipment slot (item id + 512; slot 3 the weapon), 0 for none. */
    public int[] br = new int[12];
    /** The animation playing (F, -1 none), the spot animation / overhead value I, and the model height r. */
    public int F = -1;
    public int I = -1;
    public int r = 200;
    /** The overhead text it speaks (q), null for none. */
    public String q;
    private final Location location;

    public Entity(String name, int id, int plane, int localX, int localY) {
        this.aZ = name;
        this.id = id;
        this.location = new Location(plane);
        this.ac = localX * 128 + 64;
        this.ad = localY * 128 + 64;
    }

    public Location g() {
        return location;
    }

    public boolean l() {
        return valid;
    }

    public String o() {
        return aZ;
    }

    public int n() {
        return id;
    }
}
