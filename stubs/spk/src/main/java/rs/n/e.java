// Stand-in for the SpawnPK widget class; H is the widget table by id.
package rs.n;

public class e {
    public static e[] H = new e[60000];

    public String at = "";
    public int aJ;
    public int aP;
    public int P;
    public int aR;
    public int[] al;
    public int[] am;
    public int[] bc;
    public int[] az;
    public int[] ax;
    public boolean X;
}
