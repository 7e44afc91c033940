package solritec.core;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

final class ReflectClientBot implements VerzikRaidScript.ScriptActions {
    final Object client;
    final ClassLoader clientLoader;
    final Class<?> clientClass;
    Thread clientThread;
    VerzikRaidScript.GameSnapshot lastState;
    boolean dialogOpen;
    long lastPrayerMillis;
    VerzikRaidScript.AttackStyle lastPrayer;
    long lastInventoryMillis;
    String lastInventoryAction = "";
    long walkStartMillis;
    Point walkCanvasPoint;
    Point walkTarget;
    int walkBaseX;
    int walkBaseY;
    int walkPlane;
    int baseX;
    int baseY;
    int plane;
    final Random random = new Random();

    ReflectClientBot(Object client) throws Exception {
        this.client = client;
        clientLoader = client.getClass().getClassLoader();
        clientClass = Class.forName("net.runelite.api.Client", false, clientLoader);
        if (!clientClass.isInstance(client) || !client.getClass().getName().equals("client"))
            throw new IllegalArgumentException("Unsupported Ragnar injected client");
        clientClass.getMethod("menuAction", int.class, int.class, Class.forName("net.runelite.api.MenuAction", false, clientLoader), int.class, int.class, String.class, String.class);
        clientThread = Thread.currentThread();
    }

    static final ClassValue<Map<String, Method>> methodCache = new ClassValue<>() {
        @Override
        protected Map<String, Method> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    static Object invokeClient(Object target, String name, Object... args) throws Exception {
        if (target == null) return null;
        StringBuilder key = new StringBuilder(name);
        for (Object arg : args) key.append('|').append(arg == null ? "null" : arg.getClass().getName());
        Method m = methodCache.get(target.getClass()).get(key.toString());
        if (m != null)
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable c = e.getCause();
                if (c instanceof Exception ex) throw ex;
                throw e;
            }
        outer:
        for (Method candidate : target.getClass().getMethods()) {
            if (!candidate.getName().equals(name) || candidate.getParameterCount() != args.length) continue;
            Class<?>[] parameters = candidate.getParameterTypes();
            for (int i = 0; i < parameters.length; i++)
                if (args[i] != null && !parameters[i].isInstance(args[i])
                        && !(parameters[i] == Integer.TYPE && args[i] instanceof Integer)
                        && !(parameters[i] == Boolean.TYPE && args[i] instanceof Boolean)) continue outer;
            try {
                candidate.setAccessible(true);
                methodCache.get(target.getClass()).put(key.toString(), candidate);
                return candidate.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable c = e.getCause();
                if (c instanceof Exception ex) throw ex;
                throw e;
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Object findEnum(String className, String constant) throws Exception {
        return Enum.valueOf((Class) Class.forName("net.runelite.api." + className, false, clientLoader), constant);
    }

    int toInt(Object value) {
        return value instanceof Number n ? n.intValue() : -1;
    }

    String toText(Object value) {
        return ReflectUtil.cleanText(value);
    }

    Point toPoint(Object value) throws Exception {
        return value == null ? null : new Point(toInt(invokeClient(value, "getX")), toInt(invokeClient(value, "getY")));
    }

    boolean isLoggedIn() {
        try {
            String s = Objects.toString(invokeClient(client, "getGameState"));
            return s.equals("LOGGED_IN") || s.equals("LOADING");
        } catch (Exception e) {
            return false;
        }
    }

    String getLocalPlayerName() {
        try {
            return toText(invokeClient(invokeClient(client, "getLocalPlayer"), "getName"));
        } catch (Exception e) {
            return "";
        }
    }

    void checkClientThread() {
        if (Thread.currentThread() != clientThread)
            throw new IllegalStateException("Ragnar input must run on its client thread");
    }

    Object getCallbacks() throws Exception {
        return invokeClient(client, "getCallbacks");
    }

    void replaceCallbacks(Object current, Object replacement) throws Exception {
        Class<?> callbacks = Class.forName("net.runelite.api.hooks.Callbacks", false, clientLoader);
        for (Field field : client.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == callbacks) {
                field.setAccessible(true);
                if (field.get(client) == current) {
                    field.set(client, replacement);
                    return;
                }
            }
        }
        throw new NoSuchFieldException("Ragnar callback owner");
    }

    List<Object> collectWidgets(boolean visibleOnly) throws Exception {
        List<Object> result = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Object roots = invokeClient(client, "getWidgetRoots");
        if (roots != null)
            for (int i = 0; i < Array.getLength(roots); i++)
                collectWidgetTree(Array.get(roots, i), visibleOnly, seen, result);
        return result;
    }

    static void collectWidgetTree(Object widget, boolean visibleOnly, Set<Object> seen, List<Object> result) throws Exception {
        if (widget == null || seen.size() > 5000 || !seen.add(widget)
                || (visibleOnly && Boolean.TRUE.equals(invokeClient(widget, "isHidden"))))
            return;
        result.add(widget);
        for (String childMethod : List.of("getChildren", "getDynamicChildren", "getStaticChildren", "getNestedChildren")) {
            Object children = invokeClient(widget, childMethod);
            if (children != null)
                for (int i = 0; i < Array.getLength(children); i++)
                    collectWidgetTree(Array.get(children, i), visibleOnly, seen, result);
        }
    }

    static List<Object> listWidgetTree(Object root) throws Exception {
        List<Object> result = new ArrayList<>();
        collectWidgetTree(root, false, Collections.newSetFromMap(new IdentityHashMap<>()), result);
        return result;
    }

    boolean hasBlockingWidget() throws Exception {
        for (Object widget : collectWidgets(true))
            if ((toInt(invokeClient(widget, "getId")) >>> 16) != 162 && BotCheckDetector.isBotCheckMessage(toText(invokeClient(widget, "getText")) + " " + toText(invokeClient(widget, "getName"))))
                return true;
        return false;
    }

    Map<Integer, Long> getItemCounts(int container) throws Exception {
        Object itemContainer = invokeClient(client, "getItemContainer", container);
        if (itemContainer == null) return null;
        Map<Integer, Long> result = new HashMap<>();
        Object items = invokeClient(itemContainer, "getItems");
        if (items != null)
            for (int i = 0; i < Array.getLength(items); i++) {
                Object item = Array.get(items, i);
                if (item == null) continue;
                int id = toInt(invokeClient(item, "getId"));
                int quantity = toInt(invokeClient(item, "getQuantity"));
                if (id >= 0 && quantity > 0) result.merge(id, (long) quantity, Long::sum);
            }
        return result;
    }

    VerzikRaidScript.SceneObject toNpcInfo(Object npc) throws Exception {
        Object composition = invokeClient(npc, "getTransformedComposition");
        if (composition == null) composition = invokeClient(npc, "getComposition");
        if (composition == null) return null;
        Point tile = toPoint(invokeClient(npc, "getWorldLocation"));
        int size = Math.max(1, toInt(invokeClient(composition, "getSize")));
        return new VerzikRaidScript.SceneObject(npc, toInt(invokeClient(npc, "getId")), toInt(invokeClient(npc, "getIndex")), toText(invokeClient(npc, "getName")), tile, new Rectangle(tile.x - size / 2, tile.y - size / 2, size, size), (String[]) invokeClient(composition, "getActions"));
    }

    VerzikRaidScript.SceneObject toObjectInfo(Object object) throws Exception {
        if (object == null) return null;
        int id = toInt(invokeClient(object, "getId"));
        if (id != 32653 && id != 32659 && id != 32660 && id != 32687 && id != 32738 && (id < 32990 || id > 32996))
            return null;
        Object definition = invokeClient(client, "getObjectDefinition", id);
        if (definition == null) return null;
        if (invokeClient(definition, "getImpostorIds") != null) {
            Object impostor = invokeClient(definition, "getImpostor");
            if (impostor != null) definition = impostor;
        }
        Point tile = toPoint(invokeClient(object, "getWorldLocation"));
        return tile == null ? null : new VerzikRaidScript.SceneObject(object, id, -1, toText(invokeClient(definition, "getName")), tile, null, (String[]) invokeClient(definition, "getActions"));
    }

    @Override
    public VerzikRaidScript.GameSnapshot read(long now) throws Exception {
        checkClientThread();
        VerzikRaidScript.GameSnapshot snapshot = new VerzikRaidScript.GameSnapshot();
        snapshot.now = now;
        snapshot.logged = isLoggedIn();
        snapshot.tick = toInt(invokeClient(client, "getTickCount"));
        if (!snapshot.logged) return lastState = snapshot;
        snapshot.loading = "LOADING".equals(Objects.toString(invokeClient(client, "getGameState")));
        if (snapshot.loading) return lastState = snapshot;
        Object player = invokeClient(client, "getLocalPlayer");
        snapshot.playerTile = toPoint(invokeClient(player, "getWorldLocation"));
        if (player == null || snapshot.playerTile == null) {
            snapshot.loading = true;
            return lastState = snapshot;
        }
        snapshot.hp = toInt(invokeClient(client, "getBoostedSkillLevel", findEnum("Skill", "HITPOINTS")));
        snapshot.maxHp = toInt(invokeClient(client, "getRealSkillLevel", findEnum("Skill", "HITPOINTS")));
        snapshot.prayer = toInt(invokeClient(client, "getBoostedSkillLevel", findEnum("Skill", "PRAYER")));
        snapshot.maxPrayer = toInt(invokeClient(client, "getRealSkillLevel", findEnum("Skill", "PRAYER")));
        snapshot.inCombat = invokeClient(player, "getInteracting") != null;
        snapshot.autoRetaliateOn = toInt(invokeClient(client, "getVarpValue", 172)) == 0;
        snapshot.hintTile = toPoint(invokeClient(client, "getHintArrowPoint"));
        baseX = toInt(invokeClient(client, "getBaseX"));
        baseY = toInt(invokeClient(client, "getBaseY"));
        plane = toInt(invokeClient(client, "getPlane"));
        for (Object widget : collectWidgets(true)) {
            if ((toInt(invokeClient(widget, "getId")) >>> 16) != 162 && BotCheckDetector.isBotCheckMessage(toText(invokeClient(widget, "getText")) + " " + toText(invokeClient(widget, "getName"))))
                snapshot.verificationPending = true;
            if ((toInt(invokeClient(widget, "getId")) >>> 16) == 23) snapshot.rewardsOpen = true;
        }
        if (snapshot.verificationPending) dialogOpen = true;
        Object npcs = invokeClient(client, "getNpcs");
        if (npcs instanceof Iterable<?> list)
            for (Object npc : list) {
                if (npc == null) continue;
                VerzikRaidScript.SceneObject info = toNpcInfo(npc);
                if (info == null || snapshot.playerTile == null || info.location.distance(snapshot.playerTile) > 40) continue;
                snapshot.nearbyNpcs.add(info);
                if (VerzikRaidScript.isVerzikPhaseId(info.objectId) && (snapshot.verzik == null || info.location.distanceSq(snapshot.playerTile) < snapshot.verzik.location.distanceSq(snapshot.playerTile)))
                    snapshot.verzik = info;
                if (info.objectId == 8386) snapshot.hazardTiles.add(info.location);
            }
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Object scene = invokeClient(client, "getScene");
        Object tiles = invokeClient(scene, "getTiles");
        if (tiles != null && plane >= 0 && plane < Array.getLength(tiles)) {
            Object levels = Array.get(tiles, plane);
            for (int x = Math.max(0, snapshot.playerTile.x - baseX - 28); x < Math.min(Array.getLength(levels), snapshot.playerTile.x - baseX + 29); x++) {
                Object column = Array.get(levels, x);
                if (column == null) continue;
                for (int y = Math.max(0, snapshot.playerTile.y - baseY - 28); y < Math.min(Array.getLength(column), snapshot.playerTile.y - baseY + 29); y++) {
                    Object tile = Array.get(column, y);
                    if (tile == null) continue;
                    for (String method : List.of("getGameObjects", "getWallObject", "getGroundObject", "getDecorativeObject")) {
                        Object result = invokeClient(tile, method);
                        if (result == null) continue;
                        List<Object> objects = new ArrayList<>();
                        if (result.getClass().isArray())
                            for (int i = 0; i < Array.getLength(result); i++) objects.add(Array.get(result, i));
                        else objects.add(result);
                        for (Object object : objects) {
                            if (object == null || !visited.add(object)) continue;
                            VerzikRaidScript.SceneObject info = toObjectInfo(object);
                            if (info != null) snapshot.nearbyObjects.add(info);
                        }
                    }
                }
            }
        }
        snapshot.nearbyObjects.sort(Comparator.comparingDouble(x -> x.location.distanceSq(snapshot.playerTile)));
        for (VerzikRaidScript.SceneObject object : snapshot.nearbyObjects)
            if ((object.objectId == 32659 || object.objectId == 32660) && snapshot.verzik != null && object.location.distance(snapshot.verzik.location) < 35) {
                snapshot.roomDoor = object;
                break;
            }
        Map<Integer, Long> reward = getItemCounts(612);
        Map<Integer, Long> bank = getItemCounts(95);
        snapshot.bankKnown = reward != null;
        snapshot.bankReady = bank != null;
        if (reward != null) snapshot.rewardCounts.putAll(reward);
        if (bank != null) snapshot.bankCounts.putAll(bank);
        Object inventory = invokeClient(client, "getItemContainer", 93);
        Object inventoryItems = inventory == null ? null : invokeClient(inventory, "getItems");
        if (inventoryItems != null)
            for (int i = 0; i < Array.getLength(inventoryItems); i++) {
                Object item = Array.get(inventoryItems, i);
                int id = toInt(invokeClient(item, "getId"));
                if (id < 0 || toInt(invokeClient(item, "getQuantity")) <= 0) continue;
                Object definition = invokeClient(client, "getItemDefinition", id);
                String[] actions = (String[]) invokeClient(definition, "getInventoryActions");
                if (actions != null && Arrays.stream(actions).anyMatch("Eat"::equalsIgnoreCase))
                    snapshot.foodItems.add(new VerzikRaidScript.InventoryItem(id, i, toText(invokeClient(definition, "getName"))));
                if (actions != null && Arrays.stream(actions).anyMatch("Drink"::equalsIgnoreCase) && toText(invokeClient(definition, "getName")).toLowerCase(Locale.ROOT).matches(".*(?:prayer|restore|sanfew).*"))
                    snapshot.prayerItems.add(new VerzikRaidScript.InventoryItem(id, i, toText(invokeClient(definition, "getName"))));
            }
        Object equipment = invokeClient(client, "getItemContainer", 94);
        Object equipmentItems = equipment == null ? null : invokeClient(equipment, "getItems");
        if (equipmentItems != null && Array.getLength(equipmentItems) > 3) {
            int weapon = toInt(invokeClient(Array.get(equipmentItems, 3), "getId"));
            if (weapon >= 0)
                snapshot.combatStyle = WeaponHelper.classifyStyle(toText(invokeClient(invokeClient(client, "getItemDefinition", weapon), "getName")));
        }
        Object projectiles = invokeClient(client, "getProjectiles");
        int bestProjectileCycles = Integer.MAX_VALUE;
        if (projectiles instanceof Iterable<?> list)
            for (Object projectile : list) {
                int id = toInt(invokeClient(projectile, "getId"));
                if (invokeClient(projectile, "getInteracting") != player) continue;
                int cycles = toInt(invokeClient(projectile, "getRemainingCycles"));
                if (cycles < 0 || cycles >= bestProjectileCycles) continue;
                if (id == 1593 || id == 1580 || id == 1583) {
                    snapshot.styleOverride = VerzikRaidScript.AttackStyle.RANGED;
                    bestProjectileCycles = cycles;
                } else if (id == 1594) {
                    snapshot.styleOverride = VerzikRaidScript.AttackStyle.MAGIC;
                    bestProjectileCycles = cycles;
                }
            }
        Object graphics = invokeClient(client, "getGraphicsObjects");
        if (graphics instanceof Iterable<?> list)
            for (Object object : list) {
                int id = toInt(invokeClient(object, "getId"));
                if (id != 1590 && id != 1599 && id != 1600) continue;
                Point location = toPoint(invokeClient(object, "getLocation"));
                if (location != null) snapshot.hazardTiles.add(new Point(baseX + (location.x >> 7), baseY + (location.y >> 7)));
            }
        return lastState = snapshot;
    }

    boolean allowed() throws Exception {
        checkClientThread();
        return MembershipGate.isAdminActive() && MembershipGate.active() && MembershipGate.isAuthorizedForSelected() && MembershipGate.isAuthorizedAt("ragnar.verzik", System.currentTimeMillis())
                && RagnarBootstrap.run != null && RagnarBootstrap.run.active && !RagnarBootstrap.run.paused
                && "LOGGED_IN".equals(Objects.toString(invokeClient(client, "getGameState")))
                && lastState != null && !lastState.loading && !Boolean.TRUE.equals(invokeClient(client, "isMenuOpen"))
                && !dialogOpen && !hasBlockingWidget();
    }

    void sendMenuAction(int p0, int p1, String action, int identifier, int itemId, String option, String target) throws Exception {
        Object menuAction = findEnum("MenuAction", action);
        clientClass.getMethod("menuAction", int.class, int.class, menuAction.getClass(), int.class, int.class, String.class, String.class)
                .invoke(client, p0, p1, menuAction, identifier, itemId, option, target);
    }

    static int indexOfIgnoreCase(List<String> values, String option) {
        for (int i = 0; i < values.size(); i++) if (option.equalsIgnoreCase(values.get(i))) return i;
        return -1;
    }

    void showClickMarker(Object target, String option) {
        try {
            Object local;
            try {
                local = invokeClient(target, "getCanvasLocation");
            } catch (NoSuchMethodException ignored) {
                Object polygon = invokeClient(target, "getCanvasTilePoly");
                if (!(polygon instanceof Polygon p)) return;
                Rectangle bounds = p.getBounds();
                local = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
            }
            Point point = local instanceof Point p ? p : toPoint(local);
            Component canvas = (Component) invokeClient(client, "getCanvas");
            if (point == null || canvas == null) return;
            Point jittered = new Point(point.x + random.nextInt(7) - 3, point.y + random.nextInt(7) - 3);
            SwingUtilities.invokeLater(() -> ClickOverlay.placeCursor(canvas, jittered, true, option));
        } catch (Exception ignored) { }
    }

    @Override
    public boolean object(VerzikRaidScript.SceneObject info, String option) throws Exception {
        if (!allowed()) return false;
        VerzikRaidScript.SceneObject current = read(System.currentTimeMillis()).nearbyObjects.stream()
                .filter(x -> x.target == info.target && x.objectId == info.objectId).findFirst().orElse(null);
        if (current == null || !current.has(option)) return false;
        int index = indexOfIgnoreCase(current.actions, option);
        String[] actions = {"GAME_OBJECT_FIRST_OPTION", "GAME_OBJECT_SECOND_OPTION", "GAME_OBJECT_THIRD_OPTION", "GAME_OBJECT_FOURTH_OPTION", "GAME_OBJECT_FIFTH_OPTION"};
        if (index < 0 || index >= actions.length) return false;
        Point local = toPoint(invokeClient(current.target, "getLocalLocation"));
        sendMenuAction(local.x >> 7, local.y >> 7, actions[index], current.objectId, -1, option, current.name);
        showClickMarker(current.target, "BOT " + option);
        return true;
    }

    @Override
    public boolean npc(VerzikRaidScript.SceneObject info, String option) throws Exception {
        if (!allowed()) return false;
        Object npcs = invokeClient(client, "getNpcs");
        boolean exists = false;
        if (npcs instanceof Iterable<?> list)
            for (Object npc : list) if (npc == info.target && toInt(invokeClient(npc, "getId")) == info.objectId) exists = true;
        if (!exists) return false;
        VerzikRaidScript.SceneObject current = toNpcInfo(info.target);
        int index = indexOfIgnoreCase(current.actions, option);
        String[] actions = {"NPC_FIRST_OPTION", "NPC_SECOND_OPTION", "NPC_THIRD_OPTION", "NPC_FOURTH_OPTION", "NPC_FIFTH_OPTION"};
        if (index < 0 || index >= actions.length) return false;
        sendMenuAction(0, 0, actions[index], current.variant, -1, option, current.name);
        showClickMarker(current.target, "BOT " + option);
        return true;
    }

    boolean clickWidgetOption(Object widget, String option, boolean checkHidden) throws Exception {
        if (widget == null || (checkHidden && Boolean.TRUE.equals(invokeClient(widget, "isHidden")))) return false;
        String[] actions = (String[]) invokeClient(widget, "getActions");
        int index = actions == null ? -1 : indexOfIgnoreCase(Arrays.asList(actions), option);
        if (index < 0) return false;
        sendMenuAction(toInt(invokeClient(widget, "getIndex")), toInt(invokeClient(widget, "getId")), index >= 5 ? "CC_OP_LOW_PRIORITY" : "CC_OP", index + 1, toInt(invokeClient(widget, "getItemId")), option, toText(invokeClient(widget, "getName")));
        return true;
    }

    @Override
    public boolean retaliate() throws Exception {
        if (!allowed() || toInt(invokeClient(client, "getVarpValue", 172)) == 0) return false;
        int widgetId = Class.forName("net.runelite.api.gameval.InterfaceID$CombatInterface", false, clientLoader).getField("RETALIATE").getInt(null);
        for (Object widget : listWidgetTree(invokeClient(client, "getWidget", widgetId))) {
            String[] actions = (String[]) invokeClient(widget, "getActions");
            if (actions == null) continue;
            for (String action : actions)
                if (action != null && action.toLowerCase(Locale.ROOT).contains("retaliat") && clickWidgetOption(widget, action, false)) return true;
        }
        return false;
    }

    @Override
    public boolean pray(VerzikRaidScript.AttackStyle style) throws Exception {
        if (!allowed()) return false;
        String prayerName = style == VerzikRaidScript.AttackStyle.RANGED ? "PROTECT_FROM_MISSILES"
                : style == VerzikRaidScript.AttackStyle.MELEE ? "PROTECT_FROM_MELEE" : "PROTECT_FROM_MAGIC";
        if (Boolean.TRUE.equals(invokeClient(client, "isPrayerActive", findEnum("Prayer", prayerName)))) return false;
        long now = System.currentTimeMillis();
        if (lastPrayer == style && now - lastPrayerMillis < 1200) return false;
        String fieldName = style == VerzikRaidScript.AttackStyle.MAGIC ? "PRAYER17" : style == VerzikRaidScript.AttackStyle.RANGED ? "PRAYER18" : "PRAYER19";
        int widgetId = Class.forName("net.runelite.api.gameval.InterfaceID$Prayerbook", false, clientLoader).getField(fieldName).getInt(null);
        for (Object widget : listWidgetTree(invokeClient(client, "getWidget", widgetId))) {
            String[] actions = (String[]) invokeClient(widget, "getActions");
            if (actions == null) continue;
            for (String action : actions)
                if (action != null && action.toLowerCase(Locale.ROOT).contains("activate") && clickWidgetOption(widget, action, false)) {
                    lastPrayerMillis = now;
                    lastPrayer = style;
                    return true;
                }
        }
        return false;
    }

    @Override
    public boolean eat(VerzikRaidScript.InventoryItem item) throws Exception {
        return clickInventoryItem(item, "Eat");
    }

    @Override
    public boolean restore(VerzikRaidScript.InventoryItem item) throws Exception {
        return clickInventoryItem(item, "Drink");
    }

    static boolean dispatchMouseMove(Component canvas, ClassLoader loader, Point point, long time) {
        MouseEvent event = new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, time, 0, point.x, point.y, 0, 0, 0, false, MouseEvent.NOBUTTON);
        boolean dispatched = false;
        for (MouseMotionListener listener : canvas.getMouseMotionListeners())
            if (listener.getClass().getClassLoader() == loader && listener instanceof MouseListener) {
                listener.mouseMoved(event);
                dispatched = true;
            }
        return dispatched;
    }

    boolean clickCanvasPoint(Point point, String option) throws Exception {
        if (point == null) return false;
        Component canvas = (Component) invokeClient(client, "getCanvas");
        if (canvas == null || point.x < 0 || point.y < 0 || point.x >= canvas.getWidth() || point.y >= canvas.getHeight())
            return false;
        Point actual = new Point(point);
        if (Boolean.TRUE.equals(invokeClient(client, "isStretchedEnabled"))) {
            Dimension real = (Dimension) invokeClient(client, "getRealDimensions");
            Dimension stretched = (Dimension) invokeClient(client, "getStretchedDimensions");
            if (real != null && stretched != null && real.width > 0 && real.height > 0)
                actual = new Point(point.x * stretched.width / real.width, point.y * stretched.height / real.height);
        }
        if (!dispatchMouseMove(canvas, clientLoader, actual, System.currentTimeMillis())) return false;
        SwingUtilities.invokeLater(() -> ClickOverlay.placeCursor(canvas, point, true, option));
        return true;
    }

    boolean clickMenuOption(String option, int itemId, int p0, int p1) throws Exception {
        Object entries = invokeClient(client, "getMenuEntries");
        if (entries == null) return false;
        for (int i = Array.getLength(entries) - 1; i >= 0; i--) {
            Object entry = Array.get(entries, i);
            if (entry == null || !option.equalsIgnoreCase(toText(invokeClient(entry, "getOption")))) continue;
            int entryP0 = toInt(invokeClient(entry, "getParam0"));
            int entryP1 = toInt(invokeClient(entry, "getParam1"));
            int entryItem = toInt(invokeClient(entry, "getItemId"));
            if (itemId >= 0 && (entryItem != itemId || entryP0 != p0 || entryP1 >>> 16 != p1 >>> 16)) continue;
            if (itemId < 0 && entryP1 != p1) continue;
            Object type = invokeClient(entry, "getType");
            String typeName = Objects.toString(type);
            if (!typeName.equals("CC_OP") && !typeName.equals("CC_OP_LOW_PRIORITY") && !typeName.equals("WIDGET_TYPE_1")) continue;
            clientClass.getMethod("menuAction", int.class, int.class, Class.forName("net.runelite.api.MenuAction", false, clientLoader), int.class, int.class, String.class, String.class)
                    .invoke(client, entryP0, entryP1, type, toInt(invokeClient(entry, "getIdentifier")), entryItem, option, toText(invokeClient(entry, "getTarget")));
            return true;
        }
        return false;
    }

    boolean clickInventoryItem(VerzikRaidScript.InventoryItem item, String option) throws Exception {
        if (!allowed()) return false;
        Object inventory = invokeClient(client, "getItemContainer", 93);
        Object items = inventory == null ? null : invokeClient(inventory, "getItems");
        if (items == null || item.slot >= Array.getLength(items) || toInt(invokeClient(Array.get(items, item.slot), "getId")) != item.itemId) {
            lastInventoryAction = "";
            return false;
        }
        Object definition = invokeClient(client, "getItemDefinition", item.itemId);
        String[] actions = (String[]) invokeClient(definition, "getInventoryActions");
        if (actions == null || indexOfIgnoreCase(Arrays.asList(actions), option) < 0) return false;
        long now = System.currentTimeMillis();
        String key = option + ":" + item.itemId + ":" + item.slot;
        if (!key.equals(lastInventoryAction)) {
            lastInventoryAction = key;
            lastInventoryMillis = now;
        }
        Object inventoryWidget = invokeClient(client, "getWidget", findEnum("widgets.WidgetInfo", "INVENTORY"));
        if (inventoryWidget != null && !Boolean.TRUE.equals(invokeClient(inventoryWidget, "isHidden"))) {
            int inventoryId = toInt(invokeClient(inventoryWidget, "getId"));
            if (clickMenuOption(option, item.itemId, item.slot, inventoryId)) {
                lastInventoryAction = "";
                return true;
            }
            Object itemWidget = null;
            for (Object child : listWidgetTree(inventoryWidget))
                if (toInt(invokeClient(child, "getItemId")) == item.itemId && toInt(invokeClient(child, "getIndex")) == item.slot) {
                    itemWidget = child;
                    break;
                }
            if (itemWidget == null) return false;
            Rectangle bounds = (Rectangle) invokeClient(itemWidget, "getBounds");
            if (bounds != null && bounds.width > 0 && bounds.height > 0)
                clickCanvasPoint(new Point(bounds.x + bounds.width / 2 + random.nextInt(5) - 2, bounds.y + bounds.height / 2 + random.nextInt(5) - 2), "BOT " + option);
            return false;
        }
        // Inventory is closed: open its tab first
        for (String tabName : List.of("FIXED_VIEWPORT_INVENTORY_TAB", "RESIZABLE_VIEWPORT_INVENTORY_TAB", "RESIZABLE_VIEWPORT_BOTTOM_LINE_INVENTORY_TAB")) {
            Object tab = invokeClient(client, "getWidget", findEnum("widgets.WidgetInfo", tabName));
            if (tab == null || Boolean.TRUE.equals(invokeClient(tab, "isHidden"))) continue;
            if (clickMenuOption("Inventory", -1, -1, toInt(invokeClient(tab, "getId")))) {
                lastInventoryMillis = now;
                return false;
            }
            Rectangle bounds = (Rectangle) invokeClient(tab, "getBounds");
            if (bounds != null && bounds.width > 0 && bounds.height > 0) {
                clickCanvasPoint(new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2), "BOT inventory");
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isMenuOpen() {
        return !lastInventoryAction.isEmpty() && System.currentTimeMillis() - lastInventoryMillis < 1500;
    }

    @Override
    public boolean bankAll() throws Exception {
        if (!allowed() || RagnarBootstrap.run.stage != VerzikRaidScript.RaidStage.BANK) return false;
        for (Object widget : collectWidgets(true))
            if ((toInt(invokeClient(widget, "getId")) >>> 16) == 23 && clickWidgetOption(widget, "Bank-all", true)) return true;
        return false;
    }

    @Override
    public boolean closeRewards() throws Exception {
        if (!allowed() || !RagnarBootstrap.run.runDone) return false;
        for (Object widget : collectWidgets(true))
            if ((toInt(invokeClient(widget, "getId")) >>> 16) == 23 && clickWidgetOption(widget, "Close", true)) return true;
        if (lastState != null && lastState.rewardsOpen) {
            sendMenuAction(0, 23 << 16, "WIDGET_CLOSE", 0, -1, "Close", "");
            return true;
        }
        return false;
    }

    @Override
    public boolean exitDialogue() throws Exception {
        if (!allowed() || !RagnarBootstrap.run.runDone) return false;
        for (Object widget : collectWidgets(true)) {
            String text = toText(invokeClient(widget, "getText"));
            if (!text.matches("(?i)(?:yes,? (?:leave|exit)(?: the theatre)?[.!]?|leave(?: the theatre)?[.!]?)")) continue;
            String[] actions = (String[]) invokeClient(widget, "getActions");
            if (actions == null) continue;
            for (String action : actions)
                if (action != null && clickWidgetOption(widget, action, true)) return true;
        }
        return false;
    }

    List<Point> findPath(Point target) throws Exception {
        VerzikRaidScript.GameSnapshot snapshot = lastState;
        if (snapshot == null || snapshot.playerTile == null || snapshot.verzik == null || target.distance(snapshot.playerTile) > 9)
            return List.of();
        Object collisionData = invokeClient(client, "getCollisionMaps");
        if (collisionData == null || plane < 0 || plane >= Array.getLength(collisionData)) return List.of();
        int[][] flags = (int[][]) invokeClient(Array.get(collisionData, plane), "getFlags");
        Point from = new Point(snapshot.playerTile.x - baseX, snapshot.playerTile.y - baseY);
        return PathFinder.findPath(flags, from, new Point(target.x - baseX, target.y - baseY), local -> {
            Point world = new Point(baseX + local.x, baseY + local.y);
            return local.equals(from) || (!snapshot.verzik.bounds.contains(world)
                    && world.distance(snapshot.verzik.location) <= 25
                    && (RagnarBootstrap.run.doorPoint == null || VerzikRaidScript.hasCrossedLine(world, RagnarBootstrap.run.doorPoint, RagnarBootstrap.run.verzikPoint))
                    && snapshot.hazardTiles.stream().noneMatch(x -> x.distance(world) < 2));
        });
    }

    @Override
    public boolean reachable(Point target) throws Exception {
        return !findPath(target).isEmpty();
    }

    @Override
    public boolean walk(Point target) throws Exception {
        if (!allowed() || RagnarBootstrap.run.stage != VerzikRaidScript.RaidStage.FIGHT) return false;
        List<Point> path = findPath(target);
        if (path.isEmpty()) return false;
        Point anchor = path.get(Math.min(path.size() - 1, 11));
        Class<?> localPointClass = Class.forName("net.runelite.api.coords.LocalPoint", false, clientLoader);
        Class<?> perspective = Class.forName("net.runelite.api.Perspective", false, clientLoader);
        Object localPoint = localPointClass.getMethod("fromWorld", clientClass, int.class, int.class)
                .invoke(null, client, baseX + anchor.x, baseY + anchor.y);
        if (localPoint == null) return false;
        Point canvasPoint = toPoint(perspective.getMethod("localToCanvas", clientClass, localPointClass, int.class)
                .invoke(null, client, localPoint, plane));
        Rectangle viewport = new Rectangle(toInt(invokeClient(client, "getViewportXOffset")), toInt(invokeClient(client, "getViewportYOffset")),
                toInt(invokeClient(client, "getViewportWidth")), toInt(invokeClient(client, "getViewportHeight")));
        if (canvasPoint == null || !viewport.contains(canvasPoint) || !clickCanvasPoint(canvasPoint, "BOT avoid danger"))
            return false;
        walkCanvasPoint = new Point(canvasPoint);
        walkTarget = new Point(baseX + anchor.x, baseY + anchor.y);
        walkStartMillis = System.currentTimeMillis();
        walkBaseX = baseX;
        walkBaseY = baseY;
        walkPlane = plane;
        return true;
    }

    @Override
    public boolean isScenePickPending() {
        return walkTarget != null;
    }

    @Override
    public boolean isPositionConfirmed() throws Exception {
        if (walkTarget == null) return false;
        if (!allowed() || RagnarBootstrap.run.stage != VerzikRaidScript.RaidStage.FIGHT
                || walkBaseX != baseX || walkBaseY != baseY || walkPlane != plane
                || System.currentTimeMillis() - walkStartMillis > 1000 || findPath(walkTarget).isEmpty()) {
            walkCanvasPoint = null;
            walkTarget = null;
            return false;
        }
        Point mouse = toPoint(invokeClient(client, "getMouseCanvasPosition"));
        if (mouse == null || mouse.distance(walkCanvasPoint) > 2) return true;
        Point target = walkTarget;
        walkCanvasPoint = null;
        walkTarget = null;
        sendMenuAction(target.x - baseX, target.y - baseY, "WALK", 0, -1, "Walk here", "");
        return true;
    }

    void resetState() {
        lastInventoryAction = "";
        walkCanvasPoint = null;
        walkTarget = null;
    }
}
