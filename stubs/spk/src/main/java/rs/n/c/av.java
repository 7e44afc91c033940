// Stand-in for the SpawnPK Money Making entries: the activities by category (g) and the selected category (bJ).
package rs.n.c;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class av {
    public static Map<Integer, List<String>> g = new HashMap<>();
    public static int bJ;
}
