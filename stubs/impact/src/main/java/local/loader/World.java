// Stand-in for the Impact client's world (the real client can't be had here): reads scenario keys into
// the generated a.* objects. Keys (tiles are scene tiles, 0-103):
//   title, username (empty: logged out), player.x, player.y, player.target (interacting index), plane,
//   menuOpen, root (root widget id), level.N=current[,real], varp.N=value, chat.N=type|name|text (0 newest),
//   npc.N=name,x,y[,target] (N is the NPC index; empty value removes it), npc.N.actions=Attack,,,,Examine,
//   item.ID=name, item.ID.actions=Eat,,,,Drop, item.ID.ground=,,Take (the default),
//   inv.SLOT=id,count (widget 3214; empty value clears the slot), ground.N=id,count,x,y,
//   objdef.ID=name, objdef.ID.actions=Teleport,..., object.N=id,x,y,
//   widget.ID.text|action|children (ids)|size (w,h)|offsets (x,y;x,y)|hidden|type|scripts (ints).
package local.loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

final class World {
    static final int INVENTORY = 3214;
    static final int SIZE = 104;
    private static final ConcurrentLinkedQueue<Object[]> pending = new ConcurrentLinkedQueue<>();

    private World() {}

    /** Creates the client's arrays and the world of the scenario. */
    static void create(Object client, Properties scenario) throws Exception {
        Host.set(client, "M", String[].class, new String[500]);
        for (String name : new String[] {"Y", "r", "K", "O"}) {
            Host.set(client, name, int[].class, new int[500]);
        }
        Host.set(client, "L", long[].class, new long[500]);
        Host.set(client, "A", int[].class, new int[100]);
        Host.set(client, "O", String[].class, new String[100]);
        Host.set(client, "Y", String[].class, new String[100]);
        Host.set(client, "Q", int[].class, new int[25]);
        Host.set(client, "X", int[].class, new int[25]);
        Host.set(client, "V", int[].class, new int[2000]);
        Host.set(client, "M", Host.arrayOf("a.AV", 1), java.lang.reflect.Array.newInstance(Host.type("a.AV"), 2048));
        Host.set(client, "M", Host.arrayOf("a.cy", 3), java.lang.reflect.Array.newInstance(Host.type("a.cy"), 4, SIZE, SIZE));
        Object scene = Host.type("a.Mp").getConstructor().newInstance();
        Host.set(scene, "M", long[][][].class, new long[4][SIZE][SIZE]);
        Host.set(client, "M", Host.type("a.Mp"), scene);
        Host.set(Host.type("a.hs"), "M", Host.arrayOf("a.hs", 1), java.lang.reflect.Array.newInstance(Host.type("a.hs"), 70000));
        Host.set(Host.type("a.o"), "O", int.class, -1);
        Object inventory = widget(INVENTORY);
        Host.set(inventory, "h", int[].class, new int[28]);
        Host.set(inventory, "c", int[].class, new int[28]);
        apply(client, scenario);
    }

    /** Queues scenario changes for the game thread and waits until they are applied. */
    static void change(Properties changes) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        pending.add(new Object[] {changes, done});
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    static void applyPending(Object client) {
        Object[] next;
        while ((next = pending.poll()) != null) {
            try {
                apply(client, (Properties) next[0]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ((CountDownLatch) next[1]).countDown();
            }
        }
    }

    /** Applies the keys in order of their depth, so npc.N comes before npc.N.actions. */
    static void apply(Object client, Properties keys) throws Exception {
        List<String> names = new ArrayList<>(keys.stringPropertyNames());
        names.sort(Comparator.comparingInt((String k) -> k.split("\\.").length).thenComparing(k -> k));
        for (String key : names) {
            applyKey(client, key, keys.getProperty(key).trim());
        }
    }

    static void applyKey(Object client, String key, String value) throws Exception {
        String[] part = key.split("\\.");
        Class<?> main = Host.type("a.o");
        switch (part[0]) {
            case "username" -> {
                Object player = null;
                if (!value.isEmpty()) {
                    player = Host.type("a.Mu").getConstructor().newInstance();
                    Host.set(player, "h", String.class, value);
                    Host.set(player, "E", int.class, -1);
                    Object old = Host.get(main, "M", Host.type("a.Mu"));
                    if (old != null) {
                        Host.set(player, "B", int.class, Host.getInt(old, "B"));
                        Host.set(player, "m", int.class, Host.getInt(old, "m"));
                    }
                }
                Host.set(main, "M", Host.type("a.Mu"), player);
            }
            case "player" -> {
                Object player = Host.get(main, "M", Host.type("a.Mu"));
                if (player != null) {
                    int n = Integer.parseInt(value);
                    if (part[1].equals("target")) Host.set(player, "E", int.class, n);
                    else Host.set(player, part[1].equals("x") ? "B" : "m", int.class, n * 128 + 64);
                }
            }
            case "plane" -> Host.set(client, "w", int.class, Integer.parseInt(value));
            case "menuOpen" -> Host.set(client, "v", boolean.class, Boolean.parseBoolean(value));
            case "root" -> Host.set(main, "O", int.class, Integer.parseInt(value));
            case "level" -> {
                int[] n = ints(value, ",");
                ((int[]) Host.get(client, "Q", int[].class))[Integer.parseInt(part[1])] = n[0];
                ((int[]) Host.get(client, "X", int[].class))[Integer.parseInt(part[1])] = n.length > 1 ? n[1] : n[0];
            }
            case "varp" -> ((int[]) Host.get(client, "V", int[].class))[Integer.parseInt(part[1])] = Integer.parseInt(value);
            case "chat" -> {
                String[] line = value.split("\\|", 3);
                int i = Integer.parseInt(part[1]);
                ((int[]) Host.get(client, "A", int[].class))[i] = Integer.parseInt(line[0]);
                ((String[]) Host.get(client, "O", String[].class))[i] = line.length > 1 ? line[1] : "";
                ((String[]) Host.get(client, "Y", String[].class))[i] = line.length > 2 ? line[2] : "";
            }
            case "npc" -> npc(client, Integer.parseInt(part[1]), part.length > 2 ? part[2] : "", value);
            case "item" -> {
                Object definition = Host.itemDefinitions.get(Integer.parseInt(part[1]));
                if (definition == null) {
                    definition = Host.type("a.AY").getConstructor().newInstance();
                    Host.set(definition, "h", int.class, Integer.parseInt(part[1]));
                    Host.set(definition, "Z", String[].class, new String[] {null, null, "Take", null, null});
                    Host.itemDefinitions.put(Integer.parseInt(part[1]), definition);
                }
                if (part.length == 2) Host.set(definition, "M", String.class, value);
                else Host.set(definition, part[2].equals("ground") ? "Z" : "M", String[].class, actions(value));
            }
            case "inv" -> {
                Object inventory = widget(INVENTORY);
                int slot = Integer.parseInt(part[1]);
                int[] n = value.isEmpty() ? new int[] {-1, 0} : ints(value, ",");
                ((int[]) Host.get(inventory, "h", int[].class))[slot] = n[0] + 1;
                ((int[]) Host.get(inventory, "c", int[].class))[slot] = n.length > 1 ? n[1] : 1;
            }
            case "ground" -> {
                int[] n = ints(value, ",");
                Object[][][] lists = (Object[][][]) Host.get(client, "M", Host.arrayOf("a.cy", 3));
                int plane = Host.getInt(client, "w");
                Object list = lists[plane][n[2]][n[3]];
                if (list == null) {
                    list = Host.type("a.cy").getConstructor().newInstance();
                    Object head = Host.type("a.rA").getConstructor().newInstance();
                    Host.set(head, "M", Host.type("a.rA"), head);
                    Host.set(list, "M", Host.type("a.rA"), head);
                    lists[plane][n[2]][n[3]] = list;
                }
                Object head = Host.get(list, "M", Host.type("a.rA"));
                Object item = Host.type("a.rz").getConstructor().newInstance();
                Host.set(item, "M", int.class, n[0]);
                Host.set(item, "Z", int.class, n[1]);
                Host.set(item, "M", Host.type("a.rA"), Host.get(head, "M", Host.type("a.rA")));
                Host.set(head, "M", Host.type("a.rA"), item);
            }
            case "objdef" -> {
                int id = Integer.parseInt(part[1]);
                Object definition = Host.objectDefinitions.get(id);
                if (definition == null) {
                    definition = Host.type("a.AL").getConstructor().newInstance();
                    Host.set(definition, "h", int.class, id);
                    Host.objectDefinitions.put(id, definition);
                }
                if (part.length == 2) Host.set(definition, "M", String.class, value);
                else Host.set(definition, "M", String[].class, actions(value));
            }
            case "object" -> {
                int[] n = ints(value, ",");
                Object scene = Host.get(client, "M", Host.type("a.Mp"));
                ((long[][][]) Host.get(scene, "M", long[][][].class))[Host.getInt(client, "w")][n[1]][n[2]]
                        = Host.objectHash(n[0], n[1], n[2]);
            }
            case "widget" -> widgetKey(widget(Integer.parseInt(part[1])), part.length > 2 ? part[2] : "text", value);
            default -> { }
        }
    }

    static void npc(Object client, int index, String property, String value) throws Exception {
        Object[] npcs = (Object[]) Host.get(client, "M", Host.arrayOf("a.AV", 1));
        if (property.isEmpty() && value.isEmpty()) {
            npcs[index] = null;
            return;
        }
        Object npc = npcs[index];
        if (npc == null) {
            npc = Host.type("a.AV").getConstructor().newInstance();
            Object definition = Host.type("a.rH").getConstructor().newInstance();
            Host.set(definition, "M", String[].class, new String[] {"Attack", null, null, null, "Examine"});
            Host.set(npc, "M", Host.type("a.rH"), definition);
            Host.set(npc, "E", int.class, -1);
            npcs[index] = npc;
        }
        Object definition = Host.get(npc, "M", Host.type("a.rH"));
        if (property.equals("actions")) {
            Host.set(definition, "M", String[].class, actions(value));
            return;
        }
        String[] v = value.split(",");
        Host.set(definition, "h", String.class, v[0].trim());
        Host.set(npc, "B", int.class, Integer.parseInt(v[1].trim()) * 128 + 64);
        Host.set(npc, "m", int.class, Integer.parseInt(v[2].trim()) * 128 + 64);
        if (v.length > 3) Host.set(npc, "E", int.class, Integer.parseInt(v[3].trim()));
    }

    static Object widget(int id) throws Exception {
        Object[] widgets = (Object[]) Host.get(Host.type("a.hs"), "M", Host.arrayOf("a.hs", 1));
        if (widgets[id] == null) {
            Object widget = Host.type("a.hs").getConstructor().newInstance();
            Host.set(widget, "M", short.class, (short) 1);
            Host.set(widget, "P", int.class, 100);
            Host.set(widget, "i", int.class, 20);
            widgets[id] = widget;
        }
        return widgets[id];
    }

    static void widgetKey(Object widget, String property, String value) {
        switch (property) {
            case "text" -> Host.set(widget, "h", String.class, value);
            case "action" -> Host.set(widget, "M", String.class, value);
            case "hidden" -> Host.set(widget, "M", boolean.class, Boolean.parseBoolean(value));
            case "type" -> Host.set(widget, "M", short.class, Short.parseShort(value));
            case "children" -> Host.set(widget, "Z", int[].class, ints(value, ","));
            case "scripts" -> Host.set(widget, "W", int[][].class, new int[][] {ints(value, ",")});
            case "size" -> {
                int[] n = ints(value, ",");
                Host.set(widget, "P", int.class, n[0]);
                Host.set(widget, "i", int.class, n[1]);
            }
            case "offsets" -> {
                String[] pairs = value.split(";");
                int[] xs = new int[pairs.length], ys = new int[pairs.length];
                for (int i = 0; i < pairs.length; i++) {
                    int[] n = ints(pairs[i], ",");
                    xs[i] = n[0];
                    ys[i] = n[1];
                }
                Host.set(widget, "E", int[].class, xs);
                Host.set(widget, "V", int[].class, ys);
            }
            default -> { }
        }
    }

    /** Five action slots from a comma list; empty entries are no action. */
    static String[] actions(String value) {
        String[] slots = Arrays.copyOf(value.split(",", -1), 5);
        for (int i = 0; i < slots.length; i++) {
            slots[i] = slots[i] == null || slots[i].trim().isEmpty() ? null : slots[i].trim();
        }
        return slots;
    }

    static int[] ints(String value, String separator) {
        return value.isEmpty() ? new int[0]
                : Arrays.stream(value.split(separator)).map(String::trim).mapToInt(Integer::parseInt).toArray();
    }
}
