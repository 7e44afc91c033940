// Stand-in for the Impact client's behaviour (the real client can't be had here): the bodies of the
// generated a.* methods. Menu rows are added to the client's arrays and a chosen row, a walk or a login
// is printed as one ACTION line; nothing moves, fights or changes on its own (no game rules).
package local.loader;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Host {
    /** NPC menu opcodes of the five definition actions, by index. */
    static final int[] NPC_OPCODES = {20, 412, 225, 965, 478};
    /** Opcode of a widget button row. */
    static final int BUTTON_OPCODE = 315;
    /** Item and object definitions by id (a.AY, a.AL instances), from the scenario. */
    public static final Map<Integer, Object> itemDefinitions = new ConcurrentHashMap<>();
    public static final Map<Integer, Object> objectDefinitions = new ConcurrentHashMap<>();
    public static volatile long cycles;
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    private Host() {}

    public static void action(String text) {
        System.out.println("ACTION " + text);
    }

    public static String clean(String text) {
        return text == null ? "" : text.replaceAll("@[a-zA-Z0-9]{3}@|<[^>]*>", "").trim();
    }

    // ---- field access by name and type (the a.* classes reuse names) ----

    public static Class<?> type(String name) {
        try {
            return Class.forName(name, false, Launcher.loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The class of an array of the named a.* class with the given number of dimensions. */
    public static Class<?> arrayOf(String name, int dimensions) {
        return Array.newInstance(type(name), new int[dimensions]).getClass();
    }

    public static Field field(Class<?> owner, String name, Class<?> type) {
        return FIELDS.computeIfAbsent(owner.getName() + '.' + name + ':' + type.getName(), key -> {
            for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name) && f.getType() == type) {
                        f.setAccessible(true);
                        return f;
                    }
                }
            }
            throw new IllegalArgumentException("No field " + key);
        });
    }

    /** Reads a field; a Class owner means a static field of that class. */
    public static Object get(Object owner, String name, Class<?> type) {
        try {
            return owner instanceof Class<?> c ? field(c, name, type).get(null)
                    : field(owner.getClass(), name, type).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object owner, String name, Class<?> type, Object value) {
        try {
            if (owner instanceof Class<?> c) {
                field(c, name, type).set(null, value);
            } else {
                field(owner.getClass(), name, type).set(owner, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(Object owner, String name) {
        return (Integer) get(owner, name, int.class);
    }

    // ---- bodies of the generated methods ----

    /** a.o.Z(): one game cycle. Scenario changes from a test are applied here, on the game thread. */
    public static void cycle(Object client, String notReady) {
        if (Launcher.loader == null) {
            throw new IllegalStateException(notReady);
        }
        cycles++;
        World.applyPending(client);
        if (cycles % 10 == 0 && Launcher.canvas != null) {
            Launcher.canvas.repaint();
        }
    }

    /** a.rM.M(): an NPC's definition name or a player's name. */
    public static String actorName(Object actor) {
        if (actor.getClass().getName().equals("a.AV")) {
            Object definition = get(actor, "M", type("a.rH"));
            return definition == null ? null : (String) get(definition, "h", String.class);
        }
        return (String) get(actor, "h", String.class);
    }

    public static long sceneObject(Object scene, int plane, int x, int y) {
        long[][][] hashes = (long[][][]) get(scene, "M", long[][][].class);
        return hashes == null || plane < 0 || plane >= hashes.length || x < 0 || x >= hashes[plane].length
                || y < 0 || y >= hashes[plane][x].length ? 0L : hashes[plane][x][y];
    }

    public static long sceneEmpty(Object scene, int plane, int x, int y) {
        return 0L;
    }

    /** An object hash holds the object id above bit 17 and the tile below it. */
    public static long objectHash(int id, int x, int y) {
        return ((long) id << 17) | (1L << 14) | ((long) y << 7) | x;
    }

    public static int objectId(long hash) {
        return (int) (hash >>> 17);
    }

    public static Object objectDefinition(int id) {
        return objectDefinitions.get(id);
    }

    public static Object itemDefinition(int id) {
        return itemDefinitions.get(id);
    }

    public static int tileHeight(int plane, int x, int y) {
        return 0;
    }

    /** a.o.M(String,int,int,int,int,long): appends one menu row. */
    public static void addMenuRow(Object client, String text, int opcode, int id, int first, int second, long hash) {
        int row = getInt(client, "p");
        String[] texts = (String[]) get(client, "M", String[].class);
        if (row < 0 || row >= texts.length) {
            return;
        }
        texts[row] = text;
        ((int[]) get(client, "Y", int[].class))[row] = opcode;
        ((int[]) get(client, "r", int[].class))[row] = id;
        ((int[]) get(client, "K", int[].class))[row] = first;
        ((int[]) get(client, "O", int[].class))[row] = second;
        ((long[]) get(client, "L", long[].class))[row] = hash;
        set(client, "p", int.class, row + 1);
    }

    /** a.o.M(a.rH,a.AV,int,int,int): the rows of an NPC's actions ("Attack @yel@Rock crab"). */
    public static void npcMenu(Object client, Object definition, Object npc, int index, int x, int y) {
        String[] actions = (String[]) get(definition, "M", String[].class);
        String name = (String) get(definition, "h", String.class);
        for (int i = 0; actions != null && i < Math.min(5, actions.length); i++) {
            if (actions[i] != null && !actions[i].isEmpty()) {
                addMenuRow(client, actions[i] + " @yel@" + name, NPC_OPCODES[i], index, x, y, 0L);
            }
        }
    }

    /**
     * a.o.M(int,a.hs,int,int,int): the rows of the widgets under the mouse point, children of the
     * given widget placed at x0/y0 by its child offsets E/V. A widget's row is its action, or its text
     * when it has no action; the row's second argument is the widget id.
     */
    public static void widgetMenu(Object client, int x0, Object widget, int mouseX, int y0, int mouseY) {
        Object[] widgets = (Object[]) get(type("a.hs"), "M", arrayOf("a.hs", 1));
        int[] children = (int[]) get(widget, "Z", int[].class);
        int[] xs = (int[]) get(widget, "E", int[].class);
        int[] ys = (int[]) get(widget, "V", int[].class);
        for (int k = 0; children != null && widgets != null && k < children.length; k++) {
            int index = children[k];
            Object child = index >= 0 && index < widgets.length ? widgets[index] : null;
            if (child == null || (Boolean) get(child, "M", boolean.class)) {
                continue;
            }
            int x = x0 + (xs != null && k < xs.length ? xs[k] : 0);
            int y = y0 + (ys != null && k < ys.length ? ys[k] : 0);
            if (mouseX < x || mouseY < y || mouseX >= x + getInt(child, "P") || mouseY >= y + getInt(child, "i")) {
                continue;
            }
            String action = clean((String) get(child, "M", String.class));
            String text = clean((String) get(child, "h", String.class));
            if (!action.isEmpty() || !text.isEmpty()) {
                addMenuRow(client, action.isEmpty() ? text : action, BUTTON_OPCODE, 0, 0, index, 0L);
            }
            widgetMenu(client, x, child, mouseX, y, mouseY);
        }
    }

    /** a.o.P(int): the client runs a menu row; the stand-in prints it. */
    public static void menuAction(Object client, int row) {
        int count = getInt(client, "p");
        String[] texts = (String[]) get(client, "M", String[].class);
        if (row < 0 || row >= count || row >= texts.length) {
            action("menu row=" + row + " (no such row)");
            return;
        }
        action("menu \"" + clean(texts[row]) + "\" op=" + ((int[]) get(client, "Y", int[].class))[row]
                + " id=" + ((int[]) get(client, "r", int[].class))[row]
                + " a=" + ((int[]) get(client, "K", int[].class))[row]
                + " b=" + ((int[]) get(client, "O", int[].class))[row]);
    }

    /** a.o.M(boolean,String,String,String): the login screen's submit. */
    public static void login(Object client, boolean reconnect, String username, String password, String code) {
        action("login user=" + username);
    }

    /** a.o.M(9 ints, boolean, int): a walk from the player's tile (e, i) to the tile (k, h). */
    public static boolean walk(Object client, int a, int b, int c, int d, int startY, int f, int g, int endY,
            int startX, boolean flag, int endX) {
        action("walk x=" + endX + " y=" + endY);
        return true;
    }

    /** a.o.Z(x,height,y,z): projects a local point to the canvas into hX/hA (top-down, 16 px a tile). */
    public static void project(Object client, int x, int height, int y, int z) {
        Object player = get(type("a.o"), "M", type("a.Mu"));
        int px = player == null ? x : getInt(player, "B");
        int py = player == null ? y : getInt(player, "m");
        set(client, "hX", int.class, 382 + (x - px) / 8);
        set(client, "hA", int.class, 251 - (y - py) / 8);
    }
}
