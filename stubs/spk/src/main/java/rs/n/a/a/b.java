// Stand-in for a SpawnPK dropdown widget (the raid party menu's raid and difficulty boxes): its
// entries i() (each named a()) and the selected index j(). Scenario: widget.<id>.dropdown =
// entry,entry,...|selected.
package rs.n.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class b extends rs.n.e {
    private final List<Entry> entries = new ArrayList<>();
    private int selected;

    public List<Entry> i() {
        return entries;
    }

    public int j() {
        return selected;
    }

    /** An entry of the box: its name a(). */
    public static final class Entry {
        private final String name;

        Entry(String name) {
            this.name = name;
        }

        public String a() {
            return name;
        }
    }

    /** Puts the scenario's dropdowns into the (new) widget table. */
    public static void load(Properties scenario, rs.n.e[] widgets) {
        for (String key : scenario.stringPropertyNames()) {
            if (!key.startsWith("widget.") || !key.endsWith(".dropdown")) continue;
            b box = new b();
            String[] value = scenario.getProperty(key).split("\\|");
            for (String entry : value[0].split(",")) box.entries.add(new Entry(entry.trim()));
            box.selected = value.length > 1 ? Integer.parseInt(value[1].trim()) : 0;
            widgets[Integer.parseInt(key.substring(7, key.length() - 9))] = box;
        }
    }
}
