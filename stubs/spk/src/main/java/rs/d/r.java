// Stand-in for the SpawnPK object definitions: c(id) gives the definition (name R, actions ay), d() its
// current variant (itself here). The table is filled from the scenario's objectdef.<id>.* keys.
package rs.d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class r {
    /** Replaced whole when a world loads (Client.load), never seen half filled. */
    public static volatile Map<Integer, r> definitions = new ConcurrentHashMap<>();

    public String R;
    public String[] ay;
    /** The variant ids of a transforming object (null: none; d() then gives the current one). */
    public int[] ad;

    public r(String name, String[] actions) {
        R = name;
        ay = actions;
    }

    public static r c(int id) {
        return definitions.get(id);
    }

    public r d() {
        return this;
    }
}
