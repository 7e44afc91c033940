package solritec.core;

import java.awt.Point;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class FairyTreeTeleporter {
    static final class FoundTree {
        final Method lookupMethod;
        final long hash;
        final int objectId;
        final Point tile;

        FoundTree(Method lookupMethod, long hash, int objectId, Point tile) {
            this.lookupMethod = lookupMethod;
            this.hash = hash;
            this.objectId = objectId;
            this.tile = tile;
        }
    }

    final ImpactTrainerBridge client;
    final Class<?> widgetClass;
    final Class<?> widgetNodeClass;
    final Class<?> actionClass;
    final Field widgetsField;
    final Field rootIndexField;
    final Field planeField;
    final Field menuField;
    final Field idsField;
    final Method objectIdMethod;
    final Method objectDefMethod;
    final Method teleportInvoke;
    final Method actionInvoke;
    final Method[] scanMethods = new Method[4];
    FoundTree found;
    long lastScanAt;
    String lastTab = "";

    FairyTreeTeleporter(ImpactTrainerBridge client) throws Exception {
        this.client = client;
        ClassLoader loader = client.target.getClass().getClassLoader();
        widgetClass = ClientCompat.loadMappedClass("a.hs", false, loader);
        widgetNodeClass = ClientCompat.loadMappedClass("a.Mp", false, loader);
        actionClass = ClientCompat.loadMappedClass("a.AL", false, loader);
        widgetsField = ImpactTrainerBridge.findField(widgetClass, "M",
                Array.newInstance(widgetClass, 0).getClass());
        rootIndexField = ImpactTrainerBridge.findField(client.target.getClass(), "O", int.class);
        planeField = ImpactTrainerBridge.findField(client.target.getClass(), "w", int.class);
        menuField = ImpactTrainerBridge.findField(client.target.getClass(), "M", widgetNodeClass);
        idsField = ImpactTrainerBridge.findField(client.target.getClass(), "O", int[].class);
        objectIdMethod = ImpactTrainerBridge.findMethod(
                ClientCompat.loadMappedClass("a.AR", false, loader),
                "M", int.class, long.class);
        objectDefMethod = ImpactTrainerBridge.findMethod(actionClass, "M", actionClass, int.class);
        teleportInvoke = ImpactTrainerBridge.findMethod(client.target.getClass(), "M", void.class,
                String.class, int.class, int.class, int.class, int.class, long.class);
        actionInvoke = ImpactTrainerBridge.findMethod(client.target.getClass(), "M", void.class,
                int.class, widgetClass, int.class, int.class, int.class);
        String[] names = {"M", "h", "Z", "E"};
        for (int i = 0; i < names.length; i++) {
            scanMethods[i] = ImpactTrainerBridge.findMethod(widgetNodeClass, names[i],
                    long.class, int.class, int.class, int.class);
        }
    }

    static String cleanText(Object value) {
        return ReflectUtil.cleanText(value).replaceAll("@[a-zA-Z0-9]{3}@", "").trim();
    }

    Object widgetAt(int index) throws Exception {
        Object[] widgets = (Object[]) widgetsField.get(null);
        return widgets != null && index >= 0 && index < widgets.length ? widgets[index] : null;
    }

    Object getField(Object object, String name, Class<?> type) throws Exception {
        return ImpactTrainerBridge.findField(object.getClass(), name, type).get(object);
    }

    void setField(Object object, String name, Class<?> type, Object value) throws Exception {
        ImpactTrainerBridge.findField(object.getClass(), name, type).set(object, value);
    }

    List<Integer> openWidgetIds() throws Exception {
        ArrayList<Integer> ids = new ArrayList<>();
        collectWidgets(rootIndexField.getInt(null), new HashSet<>(), ids);
        return ids;
    }

    void collectWidgets(int index, Set<Integer> visited, List<Integer> ids) throws Exception {
        Object widget = widgetAt(index);
        if (widget == null || visited.size() > 2000 || !visited.add(index)
                || Boolean.TRUE.equals(getField(widget, "M", boolean.class))) {
            return;
        }
        ids.add(index);
        int[] children = (int[]) getField(widget, "Z", int[].class);
        if (children != null) {
            for (int child : children) {
                collectWidgets(child, visited, ids);
            }
        }
    }

    String widgetText(Object widget) throws Exception {
        return (cleanText(getField(widget, "h", String.class)) + " "
                + cleanText(getField(widget, "M", String.class)) + " "
                + cleanText(getField(widget, "Z", String.class))).trim();
    }

    boolean open() throws Exception {
        for (int index : openWidgetIds()) {
            if (widgetText(widgetAt(index)).toLowerCase(Locale.ROOT)
                    .contains("choose destination")) {
                return true;
            }
        }
        return false;
    }

    boolean findFairyTree(Point near) throws Exception {
        if (near == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastScanAt < 700L) {
            return found != null;
        }
        lastScanAt = now;
        found = null;
        Object menu = menuField.get(client.target);
        int plane = planeField.getInt(client.target);
        if (menu == null || plane < 0 || plane > 3) {
            return false;
        }

        // Scan the tiles within 15 of the given position for the nearest tree offering "Teleport".
        double best = Double.MAX_VALUE;
        Set<Long> checkedHashes = new HashSet<>();
        int minX = Math.max(1, near.x - 15);
        int maxX = Math.min(102, near.x + 15);
        int minY = Math.max(1, near.y - 15);
        int maxY = Math.min(102, near.y + 15);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (Method scanMethod : scanMethods) {
                    long hash = ((Number) scanMethod.invoke(menu, plane, x, y)).longValue();
                    if (hash == 0 || !checkedHashes.add(hash)) {
                        continue;
                    }
                    int objectId = ((Number) objectIdMethod.invoke(null, hash)).intValue();
                    Object definition = objectDefMethod.invoke(null, objectId);
                    if (definition == null) {
                        continue;
                    }
                    if (!cleanText(getField(definition, "M", String.class))
                            .equalsIgnoreCase("Spiritual Fairy Tree")) {
                        continue;
                    }
                    String[] actions = (String[]) getField(definition, "M", String[].class);
                    if (actions == null || Arrays.stream(actions).noneMatch(action ->
                            "teleport".equalsIgnoreCase(cleanText(action)))) {
                        continue;
                    }
                    Point tile = new Point(x, y);
                    if (tile.distanceSq(near) < best) {
                        best = tile.distanceSq(near);
                        found = new FoundTree(scanMethod, hash, objectId, tile);
                    }
                }
            }
        }
        return found != null;
    }

    boolean returnToCrabs() throws Exception {
        return teleportTo("Monsters", "Rock Crabs");
    }

    boolean teleportTo(String tab, String destination) throws Exception {
        client.checkGameThread();
        if (open()) {
            if (!lastTab.equals(tab)) {
                if (!select(tab)) {
                    return false;
                }
                lastTab = tab;
                return true;
            }
            return select(destination);
        }
        lastTab = "";

        Point playerPosition = client.readPosition(client.loginNameField.get(null));
        if (!findFairyTree(playerPosition)) {
            return false;
        }
        FoundTree tree = found;
        Object menu = menuField.get(client.target);
        int plane = planeField.getInt(client.target);
        // The cached tree is only used while the same object still stands on its tile.
        long currentHash = ((Number) tree.lookupMethod.invoke(
                menu, plane, tree.tile.x, tree.tile.y)).longValue();
        if (currentHash != tree.hash) {
            return false;
        }

        Object definition = objectDefMethod.invoke(null, tree.objectId);
        String[] actions = (String[]) getField(definition, "M", String[].class);
        int[] menuActionIds = {502, 900, 113, 872, 1062};
        int selectedRow = -1;
        for (int i = 0; i < Math.min(menuActionIds.length, actions.length); i++) {
            if (cleanText(actions[i]).equalsIgnoreCase("Teleport")) {
                selectedRow = i;
                break;
            }
        }
        if (selectedRow < 0) {
            return false;
        }

        int rowsBefore = client.menuCount.getInt(client.target);
        try {
            teleportInvoke.invoke(client.target, "Teleport @cya@Spiritual Fairy Tree",
                    menuActionIds[selectedRow], tree.objectId, tree.tile.x, tree.tile.y,
                    tree.hash);
            if (client.menuCount.getInt(client.target) != rowsBefore + 1) {
                return false;
            }
            client.menuOptionMethod.invoke(client.target, rowsBefore);
            client.drawTileMarker(tree.tile, "Teleport");
            return true;
        } finally {
            client.menuCount.setInt(client.target, rowsBefore);
        }
    }

    static boolean matchesOption(String entry, String option) {
        String clean = cleanText(entry).toLowerCase(Locale.ROOT);
        String expected = option.toLowerCase(Locale.ROOT);
        return clean.equals(expected) || clean.equals("select " + expected);
    }

    boolean select(String option) throws Exception {
        for (int widgetIndex : openWidgetIds()) {
            if (!widgetText(widgetAt(widgetIndex)).toLowerCase(Locale.ROOT)
                    .contains(option.toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (selectOption(widgetIndex, option)) {
                return true;
            }
        }
        return false;
    }

    boolean selectOption(int index, String option) throws Exception {
        Object widget = widgetAt(index);
        Object blueprint = widgetClass.getConstructor().newInstance();
        setField(blueprint, "c", int.class, -2);
        setField(blueprint, "P", int.class, 1000);
        setField(blueprint, "i", int.class, 1000);
        setField(blueprint, "Z", int[].class, new int[] {index});
        setField(blueprint, "E", int[].class, new int[] {0});
        setField(blueprint, "V", int[].class, new int[] {0});

        int actionCount = ((Number) getField(widget, "P", int.class)).intValue();
        int optionCount = ((Number) getField(widget, "i", int.class)).intValue();
        if (actionCount <= 0 || optionCount <= 0) {
            return false;
        }

        // Build the widget's menu rows, pick the matching one, then restore the menu row count.
        int rowsBefore = client.menuCount.getInt(client.target);
        try {
            actionInvoke.invoke(client.target, 0, blueprint, Math.min(4, actionCount - 1), 0,
                    Math.min(4, optionCount - 1));
            String[] options = (String[]) client.optionsArray.get(client.target);
            int[] ids = (int[]) idsField.get(client.target);
            int[] actions = (int[]) client.menuActions.get(client.target);
            int rowCount = Math.min(client.menuCount.getInt(client.target),
                    Math.min(options.length, Math.min(ids.length, actions.length)));
            for (int row = rowsBefore; row < rowCount; row++) {
                if (ids[row] != index) {
                    continue;
                }
                if (matchesOption(options[row], option)
                        && actions[row] > 0 && actions[row] < 2000) {
                    client.menuOptionMethod.invoke(client.target, row);
                    return true;
                }
            }
            return false;
        } finally {
            client.menuCount.setInt(client.target, rowsBefore);
        }
    }
}
