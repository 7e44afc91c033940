// Stand-in for the SpawnPK counter overlay (the on-screen counters, e.g. the Slayer task counter):
// a() lists the shown counters; the scenario's counter.<n> keys fill it (Client.load).
package rs.ui.a;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class f {
    public static final f counters = new f();
    public volatile List<b> shown = new CopyOnWriteArrayList<>();

    public List<b> a() {
        return shown;
    }
}
