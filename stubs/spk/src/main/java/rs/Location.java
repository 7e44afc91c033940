// Stand-in for a SpawnPK entity location: the plane (g()).
package rs;

public class Location {
    private final int plane;

    public Location(int plane) {
        this.plane = plane;
    }

    public int g() {
        return plane;
    }
}
