// Stand-in for a SpawnPK entity location: the plane (g()) and a player's world tile (e(), f()).
package rs;

public class Location {
    private final int plane;

    public Location(int plane) {
        this.plane = plane;
    }

    public int g() {
        return plane;
    }

    /** The world tile (e(), f()) of a player, set from the scenario. */
    public int worldX;
    public int worldY;

    public int e() {
        return worldX;
    }

    public int f() {
        return worldY;
    }
}
