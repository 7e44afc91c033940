// Stand-in for a SpawnPK scene tile: its interactive objects (o) and its wall/decoration slot (l).
package rs;

public class Tile {
    public SceneObject[] o = new SceneObject[0];
    public SceneObject l;
    /** The additional object slots j and k (scanned by the agent's wide search; empty here). */
    public SceneObject j;
    public SceneObject k;
}
