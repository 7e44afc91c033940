// Stand-in for the RXPS item definition: J name, X inventory actions.
package rs.e;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class k {
    public static final Map<Integer, k> definitions = new ConcurrentHashMap<>();
    public String J;
    public String[] X;

    public k(String name, String[] actions) {
        J = name;
        X = actions;
    }

    public static k f(int id) {
        return definitions.computeIfAbsent(id, missing -> new k("Item " + missing, new String[0]));
    }
}
