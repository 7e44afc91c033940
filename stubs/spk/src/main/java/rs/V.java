// Stand-in for the SpawnPK scene-pick state: the picked tile (r, s) and the pick flag (V).
package rs;

public class V {
    public static int r = -1;
    public static int s = -1;
    public static boolean V;
}
