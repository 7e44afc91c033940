// Stand-in for the SpawnPK scene (client field dF): tiles by [plane][x][y], empty unless a run sets them.
package rs;

public class Scene {
    public Tile[][][] i = new Tile[4][104][104];
}
