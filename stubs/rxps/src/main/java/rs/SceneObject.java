// Stand-in for an RXPS scene object: m the tag (local x | local y << 7 | id << 14), a the id.
package rs;

public class SceneObject {
    public final int m;
    public final int a;

    public SceneObject(int tag, int id) {
        this.m = tag;
        this.a = id;
    }
}
