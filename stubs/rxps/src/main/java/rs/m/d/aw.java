// Stand-in for the RXPS travel ("Money Making") interface state: the selected category.
package rs.m.d;

public final class aw {
    public static int bJ;
}
