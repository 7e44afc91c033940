// Stand-in for a SpawnPK player or NPC: fine coordinates (128 per tile) inside the loaded region.
package rs;

public class Entity {
    public int ac;
    public int ad;
    public String aZ;
    public int id;
    public boolean valid = true;

    public Entity(String name, int id, int localX, int localY) {
        this.aZ = name;
        this.id = id;
        this.ac = localX * 128 + 64;
        this.ad = localY * 128 + 64;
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
