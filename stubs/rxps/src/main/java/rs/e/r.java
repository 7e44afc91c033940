// Stand-in for the RXPS object definition: P name, aL actions, no variants (ac null, ar -1).
package rs.e;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class r {
    public static final Map<Integer, r> definitions = new ConcurrentHashMap<>();
    public int[] ac;
    public int ar = -1;
    public String P;
    public String[] aL;

    public r(String name, String[] actions) {
        P = name;
        aL = actions;
    }

    public static r c(int id) {
        return definitions.get(id);
    }

    public r f() {
        return this;
    }
}
