// Stand-in for the RXPS login-state holder: the static login name.
package rs.v;

public final class a {
    public static volatile String q = "";
}
