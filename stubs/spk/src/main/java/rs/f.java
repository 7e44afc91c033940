// Stand-in for a SpawnPK collision map (client field fP, one per plane): flags by local [x][y].
package rs;

public class f {
    public int[][] a = new int[104][104];
    public int b;
    public int c;

    public f() {
    }
}
