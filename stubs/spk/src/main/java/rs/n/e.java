// Stand-in for the SpawnPK widget class; H is the widget table by id.
package rs.n;

public class e {
    public static e[] H = new e[70000];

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
    /** Read by the diagnostics report: actions N, tooltip au, scripts X, script comparisons K:I. */
    public String[] N;
    public String au;
    public int[][] X;
    public int[] K;
    public int[] I;
    /** Action type M (1 button: menu type 315), the scroll position V of a container, the name Q (read when at is empty). */
    public int M;
    public int V;
    /** The height of a scrolling container's content (scenario widget.<id>.scroll), 0 for none: V runs 0..scrollHeight - aR. */
    public int scrollHeight;
    public String Q;
    /** An item grid's gaps ac/ap and its slot y offsets as (x offsets in K); a button's script compare values aq. */
    public int ac;
    public int ap;
    public int[] as;
    public int[] aq;
    /** The content type aI (4 = a text line, e.g. of the Barrows brother panel). */
    public int aI;
    /** The parent widget id ah. */
    public int ah = -1;
}
