// Stand-in for the SpawnPK server's answer to a clicked interface button: the scenario names, per
// widget, what the click changes (widget.<id>.click = target:value;...): "cH:<root>" opens that
// interface (-1 closes it), "<widget id>:<text>" sets that widget's text at. E.g. a spellbook
// button that opens a teleport window, or a teleport row that fills in the destination details.
package rs;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class WidgetClicks {
    static volatile Map<Integer, String> rules = new ConcurrentHashMap<>();
    static volatile Map<Integer, String> npcRules = new ConcurrentHashMap<>();

    private WidgetClicks() {
    }

    static void load(Properties scenario) {
        Map<Integer, String> widgets = new ConcurrentHashMap<>(), npcs = new ConcurrentHashMap<>();
        for (String key : scenario.stringPropertyNames()) {
            if (key.startsWith("widget.") && key.endsWith(".click")) {
                widgets.put(Integer.parseInt(key.substring(7, key.length() - 6).trim()), scenario.getProperty(key));
            }
            if (key.startsWith("npcdef.") && key.endsWith(".click")) {
                npcs.put(Integer.parseInt(key.substring(7, key.length() - 6).trim()), scenario.getProperty(key));
            }
        }
        rules = widgets;
        npcRules = npcs;
    }

    /** After a click on widget id: apply its rule, if the scenario gave one. */
    static void clicked(Client client, int id) {
        String rule = rules.get(id);
        if (rule == null) return;
        apply(client, rule);
    }

    /** After a menu action on an NPC of that id: its rule npcdef.<id>.click, if the scenario gave one ("gp:<id>" opens a dialogue). */
    static void npcClicked(Client client, int npcId) {
        String rule = npcRules.get(npcId);
        if (rule != null) apply(client, rule);
    }

    static void apply(Client client, String rule) {
        for (String change : rule.split(";")) {
            int colon = change.indexOf(':');
            if (colon < 0) continue;
            String target = change.substring(0, colon).trim(), value = change.substring(colon + 1);
            if (target.equals("cH")) {
                client.cH = Integer.parseInt(value.trim());
            } else if (target.equals("gp")) {
                client.gp = Integer.parseInt(value.trim());
            } else {
                int widget = Integer.parseInt(target);
                if (rs.n.e.H[widget] == null) rs.n.e.H[widget] = new rs.n.e();
                rs.n.e.H[widget].at = value;
            }
        }
    }
}
