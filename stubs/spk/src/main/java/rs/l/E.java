// Stand-in for the SpawnPK renderer: the viewport centre (s, t) the projection is drawn around.
package rs.l;

public class E {
    public static int s = 256;
    public static int t = 167;
}
