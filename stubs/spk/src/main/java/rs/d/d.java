// Stand-in for the SpawnPK NPC definitions: c(id) gives the definition (name o), null for an id the
// table lacks. The agent reads it only for the diagnostics report; the table starts empty.
package rs.d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class d {
    public static final Map<Integer, d> definitions = new ConcurrentHashMap<>();

    public String o;

    public d(String name) {
        o = name;
    }

    public static d c(int id) {
        return definitions.get(id);
    }
}
