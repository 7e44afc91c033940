// Stand-in for a SpawnPK spot graphic lying in the scene (a node of the client's ring ev): plane h, fine
// position i, j (128 per tile), m set once it has finished, and the next node d.
package rs.a;

public class b {
    public Object d;
    public int h;
    public int i;
    public int j;
    public boolean m;
}
