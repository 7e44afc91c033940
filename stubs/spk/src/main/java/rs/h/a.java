// Stand-in for the SpawnPK game-loop registry.
package rs.h;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class a {
    public static final Map<String, e> listeners = new ConcurrentHashMap<>();

    public static void a(String name, e listener) {
        listeners.put(name, listener);
    }
}
