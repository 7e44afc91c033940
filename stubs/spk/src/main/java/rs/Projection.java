// Stand-in for the point the SpawnPK client's projection f(x, y, z) returns: viewport x a(), y b().
package rs;

public class Projection {
    private final int x;
    private final int y;

    public Projection(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int a() {
        return x;
    }

    public int b() {
        return y;
    }
}
