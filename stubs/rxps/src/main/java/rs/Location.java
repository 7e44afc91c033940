// Stand-in for the RXPS actor position: e() x, f() y (world tiles), g() plane.
package rs;

public class Location {
    public volatile int x;
    public volatile int y;
    public volatile int plane;

    public Location(int x, int y, int plane) {
        this.x = x;
        this.y = y;
        this.plane = plane;
    }

    public int e() {
        return x;
    }

    public int f() {
        return y;
    }

    public int g() {
        return plane;
    }
}
