/*
 * Drives a running game client through reflection, reading widgets, items, actors, scene objects,
 * skill levels and the player's tile from named fields and getters, and acting by invoking the
 * client's own interaction methods. Every action follows one pattern: it must run on the recorded
 * game thread, it opens a Scope that snapshots the client's menu arrays, it builds or narrows a
 * menu, it picks an entry with choose or chooseEntry, and the Scope then restores the menu.
 * Positions are kept as world tiles and turned into local ones by subtracting originX and originY
 * just before a call. Field and method lookups walk up the class hierarchy, so members declared on
 * superclasses are found as well.
 */
package solritec.core;

import java.awt.Component;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * An instance is bound to one client object. gameThread starts as null and is not assigned
 * anywhere in this class, so it must be set before any action can pass checkThread.
 */
final class RxpsClient {
    final Object client;
    final ClassLoader classLoader;
    final Class<?> widgetClass;
    final Method selectMethod;
    final Method interactMethod;
    final Method attackMethod;
    final Method walkMethod;
    /**
     * Compared by identity in checkThread. Every action and every Scope needs the calling thread
     * to be this exact thread.
     */
    Thread gameThread;
    boolean rewardChestLogged;
    /**
     * Holds object ids already logged as having an unusable variant. It lives as long as this
     * instance, so objects() logs each such id only once across all scans.
     */
    final Set<Integer> unavailableRoots = new HashSet<>();
    /**
     * All field types are checked up front, so a client with a different layout fails here instead
     * of partway through an action.
     */
    RxpsClient(Object client) throws Exception {
        this.client = client;
        classLoader = client.getClass().getClassLoader();
        // Classes are loaded through the client's own loader, with initialisation turned off, so
        // that only the lookup takes place here.
        widgetClass = Class.forName("rs.m.f", false, classLoader);
        checkFieldType(client.getClass(), "fg", int[].class);
        checkFieldType(client.getClass(), "gb", String[].class);
        checkFieldType(widgetClass, "ax", int[].class);
        checkFieldType(widgetClass, "aw", int[].class);
        checkFieldType(widgetClass, "ar", String.class);
        // This definition class is only checked here. The lookup of its no-argument method "f" is
        // discarded, but if "f" is missing, construction fails; resolveVariant later calls that
        // same getter.
        Class defClass = Class.forName("rs.e.r", false, classLoader);
        checkFieldType(defClass, "ac", int[].class);
        checkFieldType(defClass, "ar", int.class);
        method(defClass, "f");
        // The selectMethod field is called by choose and chooseEntry with a menu index, and runs
        // the entry stored at that position.
        selectMethod = method(client.getClass(), "G", int.class);
        // Several client methods share the name "a" and differ only in their parameter lists, so
        // each one is resolved from its exact argument types.
        interactMethod = method(client.getClass(), "a", int.class, widgetClass,
                int.class, int.class, int.class, int.class);
        attackMethod = method(client.getClass(), "a",
                Class.forName("rs.e.e", false, classLoader), int.class, int.class, int.class);
        walkMethod = method(client.getClass(), "a", int.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class, boolean.class, int.class);
    }
    /**
     * The check compares exact types, so a subtype or a boxed wrapper counts as a mismatch. If the
     * field is absent, findField throws first, and construction stops in that case too.
     */
    static void checkFieldType(Class<?> type, String name, Class<?> expected) throws Exception {
        if (findField(type, name).getType() != expected)
            throw new IllegalStateException("Unsupported RXPS client layout: " + name);
    }
    /**
     * Walks up from the given class and returns the most specific declared field with that name.
     * It throws only after reaching Object.
     */
    static Field findField(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only the members of one class, including private ones, so the loop
        // climbs the superclasses. The first match wins, so a subclass field hides a superclass
        // field that has the same name.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
    /**
     * When the owner is a Class, the field is read as a static.
     */
    static Object getField(Object owner, String name) throws Exception {
        // For an instance, the lookup starts at its runtime class, so fields declared on
        // subclasses of the expected type are found.
        return findField(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name)
                .get(owner instanceof Class ? null : owner);
    }
    static int getInt(Object owner, String name) throws Exception {
        // Going through Number accepts any numeric field type. A null field value makes intValue
        // throw NullPointerException.
        return ((Number) getField(owner, name)).intValue();
    }
    /**
     * The static or instance rule is the same as in getField. Field.set unboxes wrappers, so
     * writing 0 to the count field stores a plain int.
     */
    static void put(Object owner, String name, Object value) throws Exception {
        findField(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name)
                .set(owner instanceof Class ? null : owner, value);
    }
    /**
     * Parameter types must match exactly. The loop goes up the superclasses in the same way as
     * findField.
     */
    static Method method(Class<?> type, String name, Class<?>... args) throws Exception {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, args);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
    static Object invokeGetter(Object owner, String name) throws Exception {
        // The no-argument getter is looked up again on every call. Nothing is cached, so repeated
        // reads pay for a reflective lookup each time.
        return method(owner.getClass(), name).invoke(owner);
    }
    static String cleanText(Object value) {
        // Null becomes an empty string. Everything between angle brackets is removed, as is any
        // @xyz@ code of three letters or digits; the right single quote becomes an apostrophe, and
        // the result is trimmed. For example, "<col=ff0000>Guard</col> " becomes "Guard", and
        // "@abc@Man" becomes "Man".
        return value == null ? "" : value.toString()
                .replaceAll("<[^>]*>|@[a-zA-Z0-9]{3}@", "")
                .replace('\u2019', '\'').trim();
    }
    /**
     * If gameThread is still null, this always throws, since the current thread is never null.
     */
    void checkThread() {
        if (gameThread != Thread.currentThread())
            throw new IllegalStateException("RXPS action outside its game thread");
    }
    Object getWidget(int id) throws Exception {
        // The widget table is read as a static of widgetClass. A missing table or an index outside
        // it gives null instead of an exception, so every caller tests for null.
        Object[] widgets = (Object[]) getField(widgetClass, "G");
        return widgets == null || id < 0 || id >= widgets.length ? null : widgets[id];
    }
    int currentWidget() throws Exception {
        return getInt(client, "cN");
    }
    /**
     * Uses "gO" when it is non-negative, otherwise "eJ".
     */
    int dialogueWidget() throws Exception {
        int id = getInt(client, "gO");
        return id >= 0 ? id : getInt(client, "eJ");
    }
    List<Integer> childIds(int rootId) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Each call gets a fresh seen set. The root comes first in the list unless it is missing
        // or hidden.
        collectChildren(rootId, new HashSet<>(), ids);
        return ids;
    }
    /**
     * Performs a depth-first pre-order walk. The seen set stops cycles, and the walk stops after
     * about 1500 widgets. A widget whose "aQ" is true is left out together with its whole subtree.
     */
    void collectChildren(int id, Set<Integer> seen, List<Integer> ids) throws Exception {
        Object widget = getWidget(id);
        // A missing widget returns before the seen set is touched. Out-of-range child ids
        // therefore drop out quietly through getWidget.
        if (widget == null || seen.size() > 1500 || !seen.add(id)
                || Boolean.TRUE.equals(getField(widget, "aQ")))
            return;
        ids.add(id);
        // The ids of the child widgets are read from "aj" and visited in array order, which gives
        // the pre-order result.
        int[] children = (int[]) getField(widget, "aj");
        if (children != null)
            for (int child : children)
                collectChildren(child, seen, ids);
    }
    String widgetText(int id) throws Exception {
        Object widget = getWidget(id);
        if (widget == null)
            return "";
        String text = cleanText(getField(widget, "ar"));
        // "P" is used only when "ar" is empty after cleaning. A missing widget gives an empty
        // string rather than null.
        return text.isEmpty() ? cleanText(getField(widget, "P")) : text;
    }
    String subtreeText(int rootId) throws Exception {
        StringBuilder text = new StringBuilder();
        // One line is added per widget in pre-order, including empty lines for widgets without
        // text, so the line count equals the number of widgets visited.
        for (int id : childIds(rootId))
            text.append(widgetText(id)).append('\n');
        return text.toString();
    }
    Point tile() throws Exception {
        // The result is null while the player or its location is not yet available. loggedIn and
        // npcs depend on that null.
        Object player = invokeGetter(client, "aM");
        if (player == null)
            return null;
        Object location = invokeGetter(player, "n");
        return location == null ? null : new Point(
                ((Number) invokeGetter(location, "e")).intValue(),
                ((Number) invokeGetter(location, "f")).intValue());
    }
    int plane() throws Exception {
        return getInt(client, "dK");
    }
    int originX() throws Exception {
        // World coordinates turn into local ones as world minus origin. For example, world x 3222
        // with originX 3200 gives local x 22.
        return ((Number) invokeGetter(client, "aU")).intValue();
    }
    int originY() throws Exception {
        return ((Number) invokeGetter(client, "aV")).intValue();
    }
    int level(int skill) throws Exception {
        // A negative skill index passes the length check and throws ArrayIndexOutOfBoundsException
        // when the array is read.
        int[] levels = (int[]) getField(client, "dM");
        // Throws rather than returning 0 when the array is missing or too short, so callers cannot
        // mistake missing data for a real level.
        if (levels == null || skill >= levels.length)
            throw new IllegalStateException("RXPS skill levels unavailable");
        return levels[skill];
    }
    int maximum(int skill) throws Exception {
        // Nothing is checked here. A missing array throws NullPointerException, and an index
        // outside it throws ArrayIndexOutOfBoundsException.
        return ((int[]) getField(client, "eK"))[skill];
    }
    /**
     * Being logged in requires the "fI" flag, a positive player tile and origin, and a positive
     * level(3). While the world is loading, any of these may still be zero or missing.
     */
    boolean loggedIn() throws Exception {
        if (!Boolean.TRUE.equals(getField(client, "fI")))
            return false;
        Point player = tile();
        // Short-circuiting means originX and level are read only once the tile is known. Because
        // level throws when the array is missing, this method can throw instead of returning
        // false.
        return player != null && player.x > 0 && player.y > 0 && originX() > 0 && level(3) > 0;
    }
    List<Item> items(int widgetId) throws Exception {
        Object widget = getWidget(widgetId);
        List<Item> items = new ArrayList<>();
        // A missing widget or a missing array gives an empty list, never null.
        if (widget == null)
            return items;
        int[] ids = (int[]) getField(widget, "ax");
        int[] quantities = (int[]) getField(widget, "aw");
        if (ids == null || quantities == null)
            return items;
        // The item definition lookup is a static method. It is looked up again on every call and
        // invoked with a null receiver.
        Method findItem = method(Class.forName("rs.e.k", false, classLoader), "f", int.class);
        // Only slots present in both arrays are read.
        for (int slot = 0; slot < Math.min(ids.length, quantities.length); slot++) {
            if (ids[slot] <= 0 || quantities[slot] <= 0)
                continue;
            // Stored ids are one higher than the definition id, and 0 marks an empty slot. For
            // example, a stored 5 looks up definition 4. Slots with a non-positive quantity are
            // skipped as well.
            Object def = findItem.invoke(null, ids[slot] - 1);
            // The item's name comes from the definition's "J" and its actions from "X". The
            // recorded id is the definition id, not the stored value.
            items.add(new Item(ids[slot] - 1, slot, quantities[slot], cleanText(getField(def, "J")),
                    (String[]) getField(def, "X")));
        }
        return items;
    }
    List<Item> inventory() throws Exception {
        // The same widget id is the one that consume clicks in.
        return items(3214);
    }
    /**
     * Keeps only actors whose "m" is true, that are on the player's plane and within 32 tiles
     * (straight-line distance). The result is sorted nearest first. An empty list is returned if
     * the actor array or player tile is missing.
     */
    List<Npc> npcs() throws Exception {
        Object[] actors = (Object[]) invokeGetter(client, "aN");
        List<Npc> result = new ArrayList<>();
        Point player = tile();
        if (actors == null || player == null)
            return result;
        for (int index = 0; index < actors.length; index++) {
            Object npc = actors[index];
            if (npc == null || !Boolean.TRUE.equals(invokeGetter(npc, "m")))
                continue;
            Object location = invokeGetter(npc, "n");
            // plane() is read again for each actor. Actors on any other plane are dropped before
            // their distance is worked out.
            if (location == null || ((Number) invokeGetter(location, "g")).intValue() != plane())
                continue;
            Point tile = new Point(((Number) invokeGetter(location, "e")).intValue(),
                    ((Number) invokeGetter(location, "f")).intValue());
            // Distance is Euclidean. For example, an actor 30 tiles east and 15 north is about
            // 33.5 tiles away, so it is left out.
            if (player.distance(tile) > 32)
                continue;
            // index is the actor's position in the array; attack uses it later to look the actor
            // up again. The values of "U" and "V" become health and maxHealth.
            result.add(new Npc(npc, index, getInt(npc, "U"), getInt(npc, "V"),
                    cleanText(invokeGetter(npc, "u")), tile));
        }
        // Sorting by squared distance gives the same order as by distance, without a square root.
        // List.sort is stable, so actors at equal distance keep their array order.
        result.sort(Comparator.comparingDouble(npc -> player.distanceSq(npc.tile)));
        return result;
    }
    boolean attack(Npc target) throws Exception {
        // The thread check runs before any client state is read or changed.
        checkThread();
        Object[] actors = (Object[]) invokeGetter(client, "aN");
        // An actor slot can hold a different object by now. Acting only when the slot still holds
        // the same instance avoids attacking whatever replaced it.
        if (target.index >= actors.length || actors[target.index] != target.raw)
            return false;
        try (Scope ignored = new Scope()) {
            // Resetting the menu count to zero means the call below builds a menu holding only its
            // own entries, so choose() cannot pick a stale entry. The enclosing Scope restores the
            // real count and arrays afterwards.
            put(client, "fx", 0);
            // Local coordinates are passed y first, then x.
            attackMethod.invoke(client, getField(target.raw, "aC"), target.index,
                    target.tile.y - originY(), target.tile.x - originX());
            // Only an entry for this exact actor index whose label begins with "attack " is
            // accepted.
            boolean selected = choose(entry -> entry.targetId == target.index
                    && entry.text.toLowerCase(Locale.ROOT).startsWith("attack "));
            if (selected)
                markClick(target.tile, "Attack");
            return selected;
        }
    }
    boolean attacking(Npc expected) throws Exception {
        // Only the index is compared, not the actor instance. A null player gives false.
        Object player = invokeGetter(client, "aM");
        return player != null && getInt(player, "u") == expected.index;
    }
    void markClick(Point worldTile, String action) {
        // Projects the tile centre onto the canvas and shows the action there; failures are ignored.
        try {
            Class<?> tileClass = Class.forName("rs.runelite.a", false, classLoader);
            // Tile centres are in units of 128 per tile, plus half a tile. For example, local tile
            // 10 becomes 10*128+64 = 1344.
            Object tile = tileClass.getConstructor(int.class, int.class).newInstance(
                    (worldTile.x - originX()) * 128 + 64, (worldTile.y - originY()) * 128 + 64);
            // The client method takes the tile object and a height argument of 0. It returns the
            // tile's outline on screen, or null.
            Method model = method(client.getClass(), "a", tileClass, int.class);
            Polygon shape = (Polygon) model.invoke(client, tile, 0);
            if (shape != null) {
                Rectangle bounds = shape.getBounds();
                // The overlay point is the centre of the outline's bounding box. For example, a
                // box at x 100 with width 40 gives screen x 120.
                Point screen = new Point(bounds.x + bounds.width / 2,
                        bounds.y + bounds.height / 2);
                ClickOverlay.clickAt((Component) invokeGetter(client, "A"), screen, action);
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * A definition without "ac" needs no variant. A negative "ar" also needs none. Otherwise "ar"
     * must index a non-null entry of rs.e.y.a, and a null definition is never valid.
     */
    static boolean isVariantValid(Object def) throws Exception {
        if (def == null)
            return false;
        if (getField(def, "ac") == null)
            return true;
        int varbit = getInt(def, "ar");
        if (varbit < 0)
            return true;
        // The lookup class is loaded through the definition's own loader. Its static array "a"
        // decides whether the index in "ar" can be resolved.
        Class<?> set = Class.forName("rs.e.y", false, def.getClass().getClassLoader());
        Object[] values = (Object[]) getField(set, "a");
        // The index must lie inside the array and point to a non-null entry. For example, "ar" = 7
        // needs at least eight entries and a value at index 7.
        return values != null && varbit < values.length && values[varbit] != null;
    }
    static Object resolveVariant(Object def) throws Exception {
        // There are three outcomes: null when the variant is invalid, the definition itself when
        // it has no "ac", and otherwise whatever its "f" getter returns.
        return !isVariantValid(def) ? null
                : getField(def, "ac") == null ? def : invokeGetter(def, "f");
    }
    static ObjectInfo makeObjectInfo(Object raw, int tag, int id, Object def, Point tile)
            throws Exception {
        // A null variant makes this return null, which objects() treats as unresolved. Name and
        // actions are then read from the variant, not from the base definition.
        Object variant = resolveVariant(def);
        if (variant == null)
            return null;
        return new ObjectInfo(raw, tag, id, cleanText(getField(variant, "P")),
                (String[]) getField(variant, "aL"), tile);
    }
    List<ObjectInfo> objects(Predicate<String> accepted) throws Exception {
        // A missing region gives an empty list. Only the current plane's grid is scanned, so
        // objects on other planes never appear.
        Object region = getField(client, "dU");
        List<ObjectInfo> result = new ArrayList<>();
        if (region == null)
            return result;
        // Only the grid of the current plane is scanned.
        Object[][] planes = (Object[][]) Array.get(getField(region, "i"), plane());
        Set<Integer> seen = new HashSet<>();
        Method objectDef = method(Class.forName("rs.e.r", false, classLoader), "c", int.class);
        int originX = originX(), originY = originY();
        // Both grid dimensions are walked in plain index order. The final sort decides the order
        // of the result.
        for (Object[] column : planes) {
            if (column == null)
                continue;
            for (Object tile : column) {
                if (tile == null)
                    continue;
                List<Object> entities = new ArrayList<>();
                // Each tile gives its "o" array plus three single entity fields. Null entries from
                // either source are skipped in the loop below.
                Object[] boundaries = (Object[]) getField(tile, "o");
                if (boundaries != null)
                    Collections.addAll(entities, boundaries);
                String[] locationFields = {"l", "j", "k"};
                for (String fieldName : locationFields)
                    entities.add(getField(tile, fieldName));
                for (Object entity : entities) {
                    if (entity == null)
                        continue;
                    // The tag packs the local x in bits 0-6, the local y in bits 7-13, and a
                    // fallback id from bit 14 up. For example, tag (5 << 14) | (20 << 7) | 10
                    // gives tile (originX + 10, originY + 20) and id 5.
                    int tag = getInt(entity, "m");
                    // A zero tag is skipped. Any later entity with a tag already seen is also
                    // dropped, so each tag is reported once per scan.
                    if (tag == 0 || !seen.add(tag))
                        continue;
                    int id = getInt(entity, "a");
                    // The 0x7fff mask keeps bits 14 to 28, so any higher tag bits never reach the
                    // id.
                    if (id <= 0)
                        id = tag >>> 14 & 0x7fff;
                    // A null definition also makes makeObjectInfo return null. That case is
                    // skipped without a log line, because the logging below needs a non-null
                    // definition.
                    Object resolvedDef = objectDef.invoke(null, id);
                    ObjectInfo object = makeObjectInfo(entity, tag, id, resolvedDef,
                            new Point(originX + (tag & 127), originY + (tag >>> 7 & 127)));
                    if (object == null) {
                        // Each unresolvable root is logged only once.
                        if (resolvedDef != null && !isVariantValid(resolvedDef)
                                && unavailableRoots.add(id))
                            ThievingAgent.log("RXPS object variant unavailable; skipped root="
                                    + id + " varbit=" + getInt(resolvedDef, "ar"));
                        continue;
                    }
                    // The name filter runs only after variant resolution, so it tests the active
                    // variant's name. Unresolvable ids are logged even when the filter would have
                    // rejected them.
                    if (!accepted.test(object.name))
                        continue;
                    // Logs once per RxpsClient instance.
                    if (id == 10284 && !rewardChestLogged) {
                        rewardChestLogged = true;
                        ThievingAgent.log("RXPS reward chest resolved: root=" + id
                                + " base=" + cleanText(getField(resolvedDef, "P"))
                                + " active=" + object.name
                                + " actions=" + Arrays.toString(object.actions)
                                + " tile=" + object.tile);
                    }
                    result.add(object);
                }
            }
        }
        // The result is sorted nearest first by squared distance from the player's tile, which is
        // read after the scan.
        Point player = tile();
        result.sort(Comparator.comparingDouble(object -> player.distanceSq(object.tile)));
        return result;
    }
    boolean object(ObjectInfo requested, String expectedAction) throws Exception {
        checkThread();
        // An action that the listed object does not offer is refused before any scan or menu
        // change.
        if (!requested.has(expectedAction))
            return false;
        // The scene is scanned again so that an object which has gone since it was listed is not
        // acted on. Both tag and id must still match.
        List<ObjectInfo> current = objects(name -> name.equals(requested.name));
        if (current.stream().noneMatch(object -> object.tag == requested.tag
                && object.id == requested.id))
            return false;
        // The opcode is chosen by the position of the matching action, and only the first five
        // actions are considered.
        int[] opcodes = {502, 900, 113, 872, 1062};
        // For example, actions {"Open", null, "Search"} with expectedAction "Search" match at
        // index 2 and use opcode 113.
        for (int index = 0; index < Math.min(5, requested.actions.length); index++) {
            if (!expectedAction.equalsIgnoreCase(cleanText(requested.actions[index])))
                continue;
            if (requested.name.toLowerCase(Locale.ROOT).contains("chest"))
                ThievingAgent.log("RXPS chest action: " + expectedAction
                        + " id=" + requested.id + " tag=" + requested.tag
                        + " tile=" + requested.tile + " player=" + tile()
                        + " opcode=" + opcodes[index]);
            // The object's single synthetic entry carries the tag as target, the local x in the
            // slot field, the local y in the widget field and the object id as extra.
            boolean selected = chooseEntry(new MenuEntry(expectedAction + " " + requested.name,
                    opcodes[index], requested.tag, requested.tile.x - originX(),
                    requested.tile.y - originY(), requested.id));
            if (selected)
                markClick(requested.tile, expectedAction);
            return selected;
        }
        // Also reached when the action appears only after the fifth position, because has() checks
        // every action but this loop checks only five.
        return false;
    }
    boolean walk(Point target) throws Exception {
        checkThread();
        Point player = tile();
        int originX = originX(), originY = originY();
        int localX = target.x - originX, localY = target.y - originY;
        // Walking is refused unless the target's local coordinates lie within 1..102 on both axes
        // and the player tile is known.
        if (localX < 1 || localY < 1 || localX > 102 || localY > 102 || player == null)
            return false;
        // Local y values are passed before local x values.
        boolean walked = Boolean.TRUE.equals(walkMethod.invoke(client, 0, 0, 0, 0,
                player.y - originY, 0, 0, localY, player.x - originX, false, localX));
        if (walked)
            markClick(target, "Walk");
        return walked;
    }
    // Opens the menu through a synthetic parent holding only the target widget, then picks a matching entry.
    boolean clickWhere(int widgetId, int slot, Predicate<MenuEntry> accepted)
            throws Exception {
        checkThread();
        Object widget = getWidget(widgetId);
        if (widget == null)
            return false;
        // The synthetic parent is 1000x1000 with the target as its only child at offset 0,0, so
        // the click coordinates below are relative to the target itself.
        Object fake = widgetClass.getConstructor().newInstance();
        put(fake, "aI", 0);
        put(fake, "O", 1000);
        put(fake, "aR", 1000);
        put(fake, "aj", new int[]{widgetId});
        put(fake, "ak", new int[]{0});
        put(fake, "bc", new int[]{0});
        // A slot's click point is the centre of a 32-pixel grid cell plus padding. For example,
        // with 4 columns, "aa" = 10 and "an" = 4, slot 5 gives x = 1*42+16 = 58 and y = 1*36+16 =
        // 52. With slot < 0, the click point is half the widget size, clamped to 1..8.
        int columns = Math.max(1, getInt(widget, "O"));
        int x = slot < 0 ? Math.max(1, Math.min(8, getInt(widget, "O") / 2))
                : (slot % columns) * (32 + getInt(widget, "ab")) + 16;
        int y = slot < 0 ? Math.max(1, Math.min(8, getInt(widget, "aR") / 2))
                : (slot / columns) * (32 + getInt(widget, "an")) + 16;
        if (slot >= 0)
            x = (slot % columns) * (32 + getInt(widget, "aa")) + 16;
        // Per-slot pixel offsets are added only for the first 20 slots, and only where the offset
        // arrays are long enough.
        if (slot >= 0 && slot < 20) {
            int[] xs = (int[]) getField(widget, "J");
            int[] ys = (int[]) getField(widget, "aq");
            if (xs != null && slot < xs.length) x += xs[slot];
            if (ys != null && slot < ys.length) y += ys[slot];
        }
        try (Scope ignored = new Scope()) {
            put(client, "fx", 0);
            // The count is set to zero first, so only the entries that this interaction call adds
            // are candidates for choose.
            interactMethod.invoke(client, 0, fake, x, 0, y, 0);
            return choose(accepted);
        }
    }
    /**
     * Accepts only entries on this same widget that carry one of the listed opcodes.
     */
    boolean click(int widgetId) throws Exception {
        // A slot of -1 clicks near the widget's top-left corner, at half its size clamped to 1..8
        // pixels. A fresh set of the accepted opcodes is built on each call.
        return clickWhere(widgetId, -1, entry -> entry.widgetId == widgetId
                && Set.of(315, 169, 646, 679, 200).contains(entry.opcode));
    }
    boolean chooseInWidget(int rootId, Predicate<String> accepted) throws Exception {
        // Children are visited in pre-order. A child whose text matches but whose click selects
        // nothing is passed over, and the search goes on.
        for (int child : childIds(rootId))
            if (accepted.test(widgetText(child))
                    && click(child))
                return true;
        return false;
    }
    boolean chooseWhere(Predicate<String> accepted) throws Exception {
        int[] footer = (int[]) getField(client, "fv");
        // At least seven footer entries are needed because index 6 is used.
        if (footer == null || footer.length <= 6)
            return false;
        // Each child's "P" text is tested raw-cleaned first, then its widgetText. The first child
        // that matches and whose click selects an entry ends the search.
        for (int child : childIds(footer[6])) {
            Object widget = getWidget(child);
            if ((accepted.test(cleanText(getField(widget, "P")))
                    || accepted.test(widgetText(child))) && click(child))
                return true;
        }
        return false;
    }
    boolean close() throws Exception {
        // Children with "L" equal to 3 are tried first, matching opcodes congruent to 200 modulo
        // 2000. After that the text fallbacks are tried: "close" in the root, then "click here to
        // continue" in the dialog.
        for (int button : childIds(currentWidget())) {
            Object widget = getWidget(button);
            // Only buttons whose "L" equals 3 get a menu built. A button whose menu has no entry
            // with a fitting opcode is passed over.
            if (getInt(widget, "L") == 3 && clickWhere(button, -1,
                    entry -> entry.widgetId == button && entry.opcode % 2000 == 200))
                return true;
        }
        return chooseInWidget(currentWidget(), text -> text.toLowerCase(Locale.ROOT)
                .startsWith("close"))
                || chooseInWidget(dialogueWidget(), text -> text.toLowerCase(Locale.ROOT)
                .contains("click here to continue"));
    }
    boolean consume(Item item, String action) throws Exception {
        // The entry must match widget, item id and slot, and its label must start with the action
        // followed by a space, so a longer action name sharing the prefix is not chosen.
        return clickWhere(3214, item.slot, entry -> entry.widgetId == 3214
                && entry.targetId == item.id && entry.slot == item.slot
                && entry.text.toLowerCase(Locale.ROOT).startsWith(action.toLowerCase(Locale.ROOT) + " "));
    }
    boolean prayer(String name) throws Exception {
        // Only the subtree under widget 5608 is searched, and the name test is a case-insensitive
        // substring match on "P".
        for (int child : childIds(5608)) {
            Object widget = getWidget(child);
            if (!cleanText(getField(widget, "P")).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
                continue;
            int[][] actions = (int[][]) getField(widget, "W");
            // Only prayers whose first action block starts with 5 and has at least two values are
            // considered.
            if (actions == null || actions.length == 0 || actions[0].length < 2 || actions[0][0] != 5)
                continue;
            // The state is read through the client method that takes a widget and an int, which is
            // looked up again each time.
            int state = ((Number) method(client.getClass(), "a", widgetClass, int.class)
                    .invoke(client, widget, 0)).intValue();
            // State 1 means the prayer is already active. State 0 clicks it and returns false, so
            // the caller checks again later. Any other state throws.
            if (state == 1)
                return true;
            if (state != 0)
                throw new IllegalStateException("RXPS prayer state unavailable");
            // The result of click is ignored, and false is returned whether or not an entry was
            // selected.
            click(child);
            return false;
        }
        // Reached when no child's "P" text contains the name.
        throw new IllegalStateException("RXPS prayer not found: " + name);
    }
    /**
     * Snapshots the six menu arrays and the menu count "fx", and restores them on close, so
     * synthetic menus built here leave the client's own menu as it was. It must be created on the
     * game thread. Values are copied back into the same array instances, so the client's
     * references to them stay valid.
     */
    final class Scope implements AutoCloseable {
        final Map<String, Object> saved = new HashMap<>();
        final int savedCount;
        Scope() throws Exception {
            checkThread();
            savedCount = getInt(client, "fx");
            // The names are the six parallel menu arrays that choose reads and chooseEntry writes.
            // Each is copied at its current length.
            for (String name : new String[]{"gb", "fg", "fh", "fd", "fe", "ff"}) {
                Object current = getField(client, name);
                int length = Array.getLength(current);
                Object copy = Array.newInstance(current.getClass().getComponentType(), length);
                System.arraycopy(current, 0, copy, 0, length);
                saved.put(name, copy);
            }
        }
        @Override
        public void close() throws Exception {
            for (Map.Entry<String, Object> entry : saved.entrySet()) {
                Object current = getField(client, entry.getKey());
                // Only as many elements as were saved are written back, into whatever array the
                // field holds now.
                System.arraycopy(entry.getValue(), 0, current, 0, Array.getLength(entry.getValue()));
            }
            // The count is restored last, so the client's menu length matches the restored arrays.
            put(client, "fx", savedCount);
        }
    }
    boolean choose(Predicate<MenuEntry> accepted) throws Exception {
        // All six arrays are read once before the scan, and each index is read from all of them
        // together.
        String[] labels = (String[]) getField(client, "gb");
        int[] opcodes = (int[]) getField(client, "fg");
        int[] targets = (int[]) getField(client, "fh");
        int[] slots = (int[]) getField(client, "fd");
        int[] widgetIds = (int[]) getField(client, "fe");
        int[] extras = (int[]) getField(client, "ff");
        // Scans from the highest index down to zero and selects the first entry the predicate
        // accepts. It returns false without selecting anything when no entry matches.
        for (int index = getInt(client, "fx") - 1; index >= 0; index--)
            if (accepted.test(new MenuEntry(labels[index], opcodes[index], targets[index],
                    slots[index], widgetIds[index], extras[index]))) {
                // The matching index is passed straight to the client's select method while the
                // menu is still in place.
                selectMethod.invoke(client, index);
                return true;
            }
        return false;
    }
    /**
     * Writes the entry into slot 0 and sets the count to 1, so selecting index 0 runs exactly this
     * entry. It returns true whenever the select call does not throw, and the Scope puts the
     * previous menu back.
     */
    boolean chooseEntry(MenuEntry entry) throws Exception {
        try (Scope ignored = new Scope()) {
            ((String[]) getField(client, "gb"))[0] = entry.text;
            ((int[]) getField(client, "fg"))[0] = entry.opcode;
            ((int[]) getField(client, "fh"))[0] = entry.targetId;
            ((int[]) getField(client, "fd"))[0] = entry.slot;
            ((int[]) getField(client, "fe"))[0] = entry.widgetId;
            ((int[]) getField(client, "ff"))[0] = entry.extra;
            put(client, "fx", 1);
            selectMethod.invoke(client, 0);
            return true;
        }
    }
    /**
     * A snapshot of one container slot, built by items(). quantity is always positive there.
     */
    static final class Item {
        final int id;
        final int slot;
        final int quantity;
        final String name;
        final List<String> actions;
        /**
         * An item built this way has no actions, so has() is always false for it.
         */
        Item(int id, int slot, int quantity, String name) {
            this(id, slot, quantity, name, null);
        }
        Item(int id, int slot, int quantity, String name, String[] actions) {
            this.id = id;
            this.slot = slot;
            this.quantity = quantity;
            this.name = name;
            // A null actions array becomes an empty list. Otherwise the list is a fixed-size view
            // over the given array.
            this.actions = actions == null ? Collections.emptyList() : Arrays.asList(actions);
        }
        /**
         * Comparison ignores case and matches the whole action.
         */
        boolean has(String action) {
            return actions.stream().anyMatch(action::equalsIgnoreCase);
        }
    }
    /**
     * A snapshot taken when npcs() ran. raw and index let attack confirm the actor is still in the
     * same slot.
     */
    static final class Npc {
        final Object raw;
        final int index;
        final int health;
        final int maxHealth;
        final String name;
        final Point tile;
        Npc(Object raw, int index, int health, int maxHealth, String name, Point tile) {
            this.raw = raw; this.index = index; this.health = health;
            this.maxHealth = maxHealth; this.name = name; this.tile = tile;
        }
    }
    /**
     * A snapshot of one scene entity. object() matches tag and id against a fresh scan to be sure
     * it still exists.
     */
    static final class ObjectInfo {
        final Object raw;
        final int tag;
        final int id;
        final String name;
        final String[] actions;
        final Point tile;
        ObjectInfo(Object raw, int tag, int id, String name, String[] actions, Point tile) {
            this.raw = raw;
            this.tag = tag;
            this.id = id;
            this.name = name;
            // The array is stored as given, and has() tolerates null. object() reads actions by
            // position to choose an opcode.
            this.actions = actions;
            this.tile = tile;
        }
        /**
         * A null actions array never has an action. Each action is cleaned before a
         * case-insensitive comparison.
         */
        boolean has(String action) {
            return actions != null && Arrays.stream(actions)
                    .anyMatch(value -> action.equalsIgnoreCase(cleanText(value)));
        }
    }
    /**
     * One row of the client's parallel menu arrays. For object actions made by object(), slot and
     * widgetId carry the local x and y.
     */
    static final class MenuEntry {
        final String text;
        final int opcode;
        final int targetId;
        final int slot;
        final int widgetId;
        final int extra;
        MenuEntry(String text, int opcode, int targetId, int slot, int widgetId, int extra) {
            // Labels are cleaned here, so predicates compare against plain text.
            this.text = cleanText(text);
            this.opcode = opcode;
            this.targetId = targetId;
            this.slot = slot;
            this.widgetId = widgetId;
            this.extra = extra;
        }
    }
}
