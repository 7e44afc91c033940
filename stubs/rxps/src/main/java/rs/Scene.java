// Stand-in for the RXPS scene: i[plane][x][y] tiles (local coordinates).
package rs;

public class Scene {
    public final Tile[][][] i = new Tile[4][104][104];
}
