// Stand-in for the SpawnPK client settings class: the layout/camera style aj (b = the home layout
// with the Heal button by the orbs) and the player attack option setting bi (3 = Hidden).
package rs.f;

public class a {
    public static c aj = c.b;
    public static int bi;

    /** The two styles: a the fixed classic one, b the home (resizable-anchored) one. */
    public enum c {
        a, b
    }
}
