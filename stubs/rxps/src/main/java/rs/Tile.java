// Stand-in for an RXPS scene tile: o the interactive objects, l/j/k wall, decoration, ground.
package rs;

public class Tile {
    public Object[] o = new Object[5];
    public Object l;
    public Object j;
    public Object k;
}
