// Stand-in for a SpawnPK scene object on a tile: hash m (local x bits 0-6, local y bits 7-13, object
// id from bit 14), fine position n/o (128 per tile, tile centre) and base height c.
package rs;

public class SceneObject {
    public int m;
    public int n;
    public int o;
    public int c;

    public SceneObject(int id, int localX, int localY) {
        m = localX | localY << 7 | id << 14;
        n = localX * 128 + 64;
        o = localY * 128 + 64;
    }
}
