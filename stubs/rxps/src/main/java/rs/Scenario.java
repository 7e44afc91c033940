// Stand-in scenario loader for the RXPS client: sets the world from a java.util.Properties file.
// Keys: username, loggedIn, player.x/y/plane, player.index, region.x/y, level.N, max.N,
// npc.N=name,x,y (+ npc.N.actions=A|B, npc.N.hp=cur,max), item.ID=name|action|action,
// inventory / bank / equipment=ID:amount,..., widget.ID.items/.columns/.actions, widget.ID.text,
// .name, .tooltip, .type, .children=a,b, .hidden, .width, .height, .script=5,varp,
// root, dialogue, chatbox, tab.N=ID, object.N=name,id,x,y (+ object.N.actions=A|B), varp.N,
// chat.N=text (game lines, N from oldest), category.
package rs;

import java.util.Properties;

import rs.m.f;

public final class Scenario {
    private Scenario() {
    }

    static int number(Properties scenario, String key, int fallback) {
        String value = scenario.getProperty(key);
        return value == null || value.trim().isEmpty() ? fallback : Integer.parseInt(value.trim());
    }

    static String[] list(String value) {
        return value == null || value.isEmpty() ? new String[0] : value.split("\\|", -1);
    }

    /** The widget with this id, created when missing. */
    public static f widget(int id) {
        if (f.G[id] == null) f.G[id] = new f();
        return f.G[id];
    }

    /** Fills container {@code id} from "itemId:amount,...". */
    public static void items(int id, String value, int columns, String[] actions, int minimumSlots) {
        String[] entries = value.isEmpty() ? new String[0] : value.split(",");
        f widget = widget(id);
        int size = Math.max(minimumSlots, entries.length);
        widget.ax = new int[size];
        widget.aw = new int[size];
        for (int slot = 0; slot < entries.length; slot++) {
            String[] parts = entries[slot].trim().split(":");
            widget.ax[slot] = Integer.parseInt(parts[0].trim()) + 1;
            widget.aw[slot] = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
        }
        widget.O = columns;
        widget.aR = (size + columns - 1) / columns;
        if (actions != null) widget.actions = actions;
    }

    public static void apply(Properties scenario, Client client) {
        String name = scenario.getProperty("username", "Tester");
        rs.v.a.q = name;
        client.fI = Boolean.parseBoolean(scenario.getProperty("loggedIn", "true"));
        int x = number(scenario, "player.x", 3087), y = number(scenario, "player.y", 3496);
        client.dK = number(scenario, "player.plane", 0);
        client.originX = number(scenario, "region.x", ((x >> 3) - 6) << 3);
        client.originY = number(scenario, "region.y", ((y >> 3) - 6) << 3);
        Actor player = new Actor(name, new Location(x, y, client.dK), null);
        client.aM = player;
        client.dz[number(scenario, "player.index", 0)] = player;
        for (int skill = 0; skill < client.dM.length; skill++) {
            client.dM[skill] = number(scenario, "level." + skill, skill == 3 ? 10 : 1);
            client.eK[skill] = number(scenario, "max." + skill, client.dM[skill]);
        }
        for (String key : scenario.stringPropertyNames()) {
            if (key.startsWith("item.")) {
                String[] parts = list(scenario.getProperty(key));
                String[] actions = new String[Math.max(0, parts.length - 1)];
                System.arraycopy(parts, 1, actions, 0, actions.length);
                rs.e.k.definitions.put(Integer.parseInt(key.substring(5)), new rs.e.k(parts[0], actions));
            }
        }
        java.util.List<Actor> npcs = new java.util.ArrayList<>();
        for (int index = 0; scenario.getProperty("npc." + index) != null; index++) {
            String[] npc = scenario.getProperty("npc." + index).split(",");
            Actor actor = new Actor(null, new Location(Integer.parseInt(npc[1].trim()), Integer.parseInt(npc[2].trim()), client.dK),
                    new rs.e.e(npc[0].trim(), index, list(scenario.getProperty("npc." + index + ".actions", "Attack"))));
            String[] hp = scenario.getProperty("npc." + index + ".hp", "0,0").split(",");
            actor.U = Integer.parseInt(hp[0].trim());
            actor.V = Integer.parseInt(hp[1].trim());
            npcs.add(actor);
        }
        client.aN = npcs.toArray(new Actor[0]);
        items(3214, scenario.getProperty("inventory", ""), 4, null, 28);
        items(5064, scenario.getProperty("inventory", ""), 4, list("Deposit-1|Deposit-5|Deposit-10|Deposit-All"), 28);
        items(5382, scenario.getProperty("bank", ""), 8, list("Withdraw-1|Withdraw-5|Withdraw-10|Withdraw-All"), 8);
        items(1688, scenario.getProperty("equipment", ""), 14, list("Remove"), 14);
        for (String key : scenario.stringPropertyNames()) {
            if (!key.startsWith("widget.")) continue;
            String[] parts = key.split("\\.");
            int id = Integer.parseInt(parts[1]);
            String value = scenario.getProperty(key);
            f widget = widget(id);
            switch (parts[2]) {
                case "items" -> items(id, value, number(scenario, "widget." + id + ".columns", 4),
                        scenario.getProperty("widget." + id + ".actions") == null ? null : list(scenario.getProperty("widget." + id + ".actions")), 0);
                case "actions" -> widget.actions = list(value);
                case "text" -> widget.ar = value;
                case "name" -> widget.P = value;
                case "tooltip" -> widget.tooltip = value;
                case "type" -> widget.L = Integer.parseInt(value.trim());
                case "hidden" -> widget.aQ = Boolean.parseBoolean(value.trim());
                case "width" -> widget.O = Integer.parseInt(value.trim());
                case "height" -> widget.aR = Integer.parseInt(value.trim());
                case "children" -> {
                    String[] ids = value.split(",");
                    widget.aj = new int[ids.length];
                    for (int child = 0; child < ids.length; child++) {
                        widget.aj[child] = Integer.parseInt(ids[child].trim());
                        widget(widget.aj[child]);
                    }
                    widget.ak = new int[ids.length];
                    widget.bc = new int[ids.length];
                }
                case "script" -> {
                    String[] script = value.split(",");
                    widget.W = new int[][]{{Integer.parseInt(script[0].trim()), Integer.parseInt(script[1].trim())}};
                }
                default -> { }
            }
        }
        client.cN = number(scenario, "root", -1);
        client.gO = number(scenario, "dialogue", -1);
        client.eJ = number(scenario, "chatbox", -1);
        for (int tab = 0; tab < client.fv.length; tab++) client.fv[tab] = number(scenario, "tab." + tab, -1);
        for (int index = 0; scenario.getProperty("object." + index) != null; index++) {
            String[] object = scenario.getProperty("object." + index).split(",");
            int id = Integer.parseInt(object[1].trim());
            int localX = Integer.parseInt(object[2].trim()) - client.originX;
            int localY = Integer.parseInt(object[3].trim()) - client.originY;
            rs.e.r.definitions.put(id, new rs.e.r(object[0].trim(), list(scenario.getProperty("object." + index + ".actions", ""))));
            Tile tile = client.dU.i[client.dK][localX][localY];
            if (tile == null) tile = client.dU.i[client.dK][localX][localY] = new Tile();
            tile.o[index % tile.o.length] = new SceneObject(localX | localY << 7 | id << 14, id);
        }
        for (String key : scenario.stringPropertyNames()) {
            if (key.startsWith("varp.")) client.varps[Integer.parseInt(key.substring(5))] = number(scenario, key, 0);
        }
        for (int index = 0; scenario.getProperty("chat." + index) != null; index++) client.chat(0, "", scenario.getProperty("chat." + index));
        rs.m.d.aw.bJ = number(scenario, "category", 0);
    }
}
