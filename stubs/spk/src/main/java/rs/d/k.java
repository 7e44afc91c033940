// Stand-in for the SpawnPK item definitions: f(id) gives name w, inventory actions L and the noted
// link p (-1 for an unnoted item). Filled from the scenario's itemdef.<id>.* keys; other ids get a
// plain definition named "Item <id>".
package rs.d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class k {
    /** Replaced whole when a world loads (Client.load), never seen half filled. */
    public static volatile Map<Integer, k> definitions = new ConcurrentHashMap<>();

    public String w;
    public String[] L;
    public int p = -1;
    /** Whether the item stacks in one slot (read before a pickup into a full inventory); none do here. */
    public boolean C;

    public k(String name, String[] actions) {
        w = name;
        L = actions;
    }

    public static k f(int id) {
        return definitions.computeIfAbsent(id, unknown -> new k("Item " + unknown, new String[5]));
    }
}
