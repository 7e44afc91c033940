// Stand-in for the RXPS game-loop registry: the game thread calls every registered listener.
package rs.i;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class b {
    public static final Map<String, e> listeners = new ConcurrentHashMap<>();

    public static void a(String name, e listener) {
        listeners.put(name, listener);
    }
}
