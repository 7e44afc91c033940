// Stand-in for the SpawnPK scene (rs.V, client field dF): tiles by [plane][x][y], empty unless a run sets them,
// and the scene-pick state: the picked tile (r, s) and the pick flag (V).
package rs;

public class V {
    public Tile[][][] i = new Tile[4][104][104];
    public static int r = -1;
    public static int s = -1;
    public static boolean V;
}
