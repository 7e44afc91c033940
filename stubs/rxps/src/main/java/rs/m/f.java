// Stand-in for the RXPS interface widget: G the widget table; aj children with offsets ak/bc;
// ax item ids (+1) and aw amounts for containers (O columns, aa/an padding, J/aq slot offsets);
// ar text, P name, aQ hidden, O/aR size, L action type, W client script. tooltip and actions hold
// what the stand-in's menu offers for the widget (its button label, its container actions).
package rs.m;

public class f {
    public static f[] G = new f[70000];
    public int[] ax;
    public int[] aw;
    public int[] aj;
    public int[] ak;
    public int[] bc;
    public int[] J;
    public int[] aq;
    public String ar = "";
    public String P = "";
    public boolean aQ;
    public int O;
    public int aR;
    public int aI;
    public int ab;
    public int aa;
    public int an;
    public int L;
    public int[][] W;
    public String tooltip;
    public String[] actions;

    public f() {
    }
}
