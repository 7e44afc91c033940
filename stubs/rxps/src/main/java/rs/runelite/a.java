// Stand-in for the RXPS local point (scene units, 128 per tile).
package rs.runelite;

public class a {
    public final int x;
    public final int y;

    public a(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
