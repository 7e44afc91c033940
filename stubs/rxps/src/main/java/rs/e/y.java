// Stand-in for the RXPS varbit table.
package rs.e;

public final class y {
    public static Object[] a = new Object[4000];
}
