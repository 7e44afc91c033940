// Stand-in for a SpawnPK collision map (client field fP, one per plane): flags by local [x][y]. The agent
// reads only its fields and no-arg constructor, never its class name.
package rs;

public class CollisionMap {
    public int[][] a = new int[104][104];
    public int b;
    public int c;

    public CollisionMap() {
    }
}
