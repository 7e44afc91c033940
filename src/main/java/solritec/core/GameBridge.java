/*
 * Reads skill levels, the menu flag, the inventory widget and nearby ground item lists from the
 * client by reflection into a RockCrabTask.Snapshot, and acts on items by adding one native menu
 * row and selecting it. The constructor resolves every class, field and method once, so a missing
 * member fails there rather than during a tick. consume and take first re-check that the slot or
 * tile still holds the item. They then find the action's index in the item definition, map it to
 * an opcode and call select, which restores the menu row count afterwards.
 */
package solritec.core;

import java.awt.Point;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Impact state and item actions behind ImpactTrainerBridge: skills, menu state, inventory and ground
 * items, and the native menu rows that eat, drink, bury and take. Names are the unmapped build's
 * and go through ClientCompat like the rest of the Impact bridge:
 * client int[] Q current levels and X real levels, boolean v menu open, a.cy[][][] M ground item
 * lists per plane and tile; a.cy has its a.rA head M, a.rA its next node M, a.rz (a node) the item
 * id M and stack Z; a.AY.M(int) is the item definition with name M, inventory actions M
 * (String[]) and ground actions Z (String[]); widget 3214 holds item ids plus one in h and the
 * stacks in c (int[]).
 */
final class GameBridge {
    /**
     * Also passed as the last argument of every inventory menu row that consume selects.
     */
    static final int INVENTORY = 3214;
    /** Native opcodes of the five inventory actions and the five ground actions, by index. */
    static final int[] ITEM_OPCODES = {74, 454, 539, 493, 847};
    /**
     * Index i of a definition's ground actions selects GROUND_OPCODES[i]; actionIndex never
     * returns more than 4, so both arrays cover every index it can give.
     */
    static final int[] GROUND_OPCODES = {652, 567, 234, 244, 213};

    final ImpactTrainerBridge game;
    final Class<?> itemDefinitionClass, listClass, nodeClass, groundItemClass;
    final Field currentLevels, realLevels, menuOpen, groundLists;
    final Method itemDefinition, addMenuRow;

    GameBridge(ImpactTrainerBridge game) throws Exception {
        this.game = game;
        Class<?> client = game.target.getClass();
        ClassLoader loader = client.getClassLoader();
        itemDefinitionClass = ClientCompat.loadMappedClass("a.AY", false, loader);
        listClass = ClientCompat.loadMappedClass("a.cy", false, loader);
        nodeClass = ClientCompat.loadMappedClass("a.rA", false, loader);
        groundItemClass = ClientCompat.loadMappedClass("a.rz", false, loader);
        currentLevels = ImpactTrainerBridge.findField(client, "Q", int[].class);
        realLevels = ImpactTrainerBridge.findField(client, "X", int[].class);
        menuOpen = ImpactTrainerBridge.findField(client, "v", boolean.class);
        // The zero-length array made with Array.newInstance exists only to supply the
        // three-dimensional array class that the field lookup matches on.
        groundLists = ImpactTrainerBridge.findField(client, "M",
                Array.newInstance(listClass, 0, 0, 0).getClass());
        itemDefinition = ImpactTrainerBridge.findMethod(itemDefinitionClass, "M",
                itemDefinitionClass, int.class);
        // The last parameter is a long; select always passes 0L for it.
        addMenuRow = ImpactTrainerBridge.findMethod(client, "M", void.class,
                String.class, int.class, int.class, int.class, int.class, long.class);
    }

    /**
     * Invoked with a null receiver, so the resolved method must be static; callers treat a null
     * result as an unknown id and skip the item.
     */
    Object definition(int id) throws Exception {
        return itemDefinition.invoke(null, id);
    }

    String itemName(Object definition) throws Exception {
        // Names are passed through cleanText so they compare the same way as the actions that
        // actionIndex cleans.
        return FairyTreeTeleporter.cleanText(game.gameState.getField(definition, "M", String.class));
    }

    /** Hitpoints is skill 3 and prayer skill 5; levels are the real levels, boosts the current ones. */
    void fillState(RockCrabTask.Snapshot s) throws Exception {
        int[] current = (int[]) currentLevels.get(game.target);
        int[] real = (int[]) realLevels.get(game.target);
        // Indexes 3 and 5 are read, so both arrays need at least six entries; otherwise the level
        // fields of the snapshot are left as they were.
        if (current != null && real != null && current.length > 5 && real.length > 5) {
            s.hp = current[3];
            s.maxHp = real[3];
            s.prayer = current[5];
            s.maxPrayer = real[5];
            // Cloned so that later client updates do not change a snapshot already taken.
            s.levels = real.clone();
            s.boosts = current.clone();
        }
        s.menuOpen = menuOpen.getBoolean(game.target);
        Object inventory = game.gameState.widgetAt(INVENTORY);
        if (inventory != null) {
            int[] ids = (int[]) game.gameState.getField(inventory, "h", int[].class);
            int[] stacks = (int[]) game.gameState.getField(inventory, "c", int[].class);
            if (ids != null && stacks != null) {
                // At most 28 slots, and never beyond the shorter of the two arrays.
                for (int slot = 0; slot < Math.min(28, Math.min(ids.length, stacks.length)); slot++) {
                    if (ids[slot] <= 0 || stacks[slot] <= 0) continue;
                    // The widget stores ids plus one, so 0 marks an empty slot; a stored 996 gives
                    // item id 995.
                    Object definition = definition(ids[slot] - 1);
                    if (definition == null) continue;
                    s.inventory.add(new RockCrabTask.InventoryItem(ids[slot] - 1, slot, stacks[slot],
                            itemName(definition),
                            (String[]) game.gameState.getField(definition, "M", String[].class)));
                }
            }
        }
        Object[][][] lists = (Object[][][]) groundLists.get(game.target);
        int plane = game.gameState.planeField.getInt(game.target);
        // The ground scan depends on s.position being set before fillState is called; without it
        // the snapshot gets no ground items.
        if (lists == null || s.position == null || plane < 0 || plane >= lists.length) return;
        // Ground items within 20 tiles, like the NPC list of the snapshot.
        for (int x = Math.max(0, s.position.x - 20); x <= s.position.x + 20 && x < lists[plane].length; x++) {
            for (int y = Math.max(0, s.position.y - 20); y <= s.position.y + 20 && y < lists[plane][x].length; y++) {
                Object list = lists[plane][x][y];
                if (list == null) continue;
                Object head = game.gameState.getField(list, "M", nodeClass);
                int guard = 0;
                // The list is walked from the head's next node until it comes back to the head or
                // reaches null, and after 500 nodes regardless, so a cycle that skips the head
                // cannot hang the loop.
                for (Object node = head == null ? null : game.gameState.getField(head, "M", nodeClass);
                        node != null && node != head && guard++ < 500;
                        node = game.gameState.getField(node, "M", nodeClass)) {
                    // Other node types can share the list and are skipped.
                    if (!groundItemClass.isInstance(node)) continue;
                    int id = (Integer) game.gameState.getField(node, "M", int.class);
                    Object definition = definition(id);
                    if (definition == null) continue;
                    s.groundItems.add(new RockCrabTask.GroundItem(node, id,
                            (Integer) game.gameState.getField(node, "Z", int.class),
                            itemName(definition), new Point(x, y)));
                }
            }
        }
    }

    /** True while the item is still in the list of its tile on the current plane. */
    boolean listed(RockCrabTask.GroundItem item) throws Exception {
        Object[][][] lists = (Object[][][]) groundLists.get(game.target);
        int plane = game.gameState.planeField.getInt(game.target);
        if (lists == null || plane < 0 || plane >= lists.length || item.tile.x < 0
                || item.tile.x >= lists[plane].length || item.tile.y < 0
                || item.tile.y >= lists[plane][item.tile.x].length) return false;
        // The match below is by identity against the node kept as key at scan time, so an item
        // that was replaced by an equal one counts as gone.
        Object list = lists[plane][item.tile.x][item.tile.y];
        Object head = list == null ? null : game.gameState.getField(list, "M", nodeClass);
        int guard = 0;
        for (Object node = head == null ? null : game.gameState.getField(head, "M", nodeClass);
                node != null && node != head && guard++ < 500;
                node = game.gameState.getField(node, "M", nodeClass)) {
            if (node == item.key) return true;
        }
        return false;
    }

    /** Adds one native menu row for the action at the given index and selects it. */
    boolean select(String option, String name, int opcode, int id, int first, int second) throws Exception {
        // The new row is expected at index rowsBefore, which is the index that menuOptionMethod
        // selects.
        int rowsBefore = game.menuCount.getInt(game.target);
        try {
            addMenuRow.invoke(game.target, option + " @lre@" + name, opcode, id, first, second, 0L);
            // If the count did not grow by exactly one, the row was not added and nothing is
            // selected.
            if (game.menuCount.getInt(game.target) != rowsBefore + 1) return false;
            game.menuOptionMethod.invoke(game.target, rowsBefore);
            return true;
        } finally {
            // Runs even when invoke throws, so the added row never remains in the menu.
            game.menuCount.setInt(game.target, rowsBefore);
        }
    }

    static int actionIndex(String[] actions, String wanted) {
        // Only the first five actions are checked, matching the opcode arrays; null actions give
        // -1, and the comparison ignores case after cleanText.
        for (int i = 0; actions != null && i < Math.min(5, actions.length); i++) {
            if (wanted.equalsIgnoreCase(FairyTreeTeleporter.cleanText(actions[i]))) return i;
        }
        return -1;
    }

    /** The slot must still hold the same item and its definition must offer the action. */
    boolean consume(RockCrabTask.InventoryItem item, String wantedAction) throws Exception {
        game.checkGameThread();
        Object inventory = game.gameState.widgetAt(INVENTORY);
        int[] ids = inventory == null ? null : (int[]) game.gameState.getField(inventory, "h", int[].class);
        // Compared with item.id + 1 because the widget stores ids plus one; a slot that has since
        // changed gives false instead of acting on another item.
        if (ids == null || item.slot < 0 || item.slot >= ids.length || ids[item.slot] != item.id + 1) {
            return false;
        }
        Object definition = definition(item.id);
        int index = definition == null ? -1 : actionIndex(
                (String[]) game.gameState.getField(definition, "M", String[].class), wantedAction);
        // For inventory rows the slot and the inventory widget id fill the two position arguments.
        return index >= 0 && select(wantedAction, item.name, ITEM_OPCODES[index], item.id,
                item.slot, INVENTORY);
    }

    /** Takes a ground item that is still listed; in combat only the configured loot names. */
    boolean take(RockCrabTask.GroundItem item) throws Exception {
        game.checkGameThread();
        // When pendingNames is set, only names in it are taken; names are lowercased with
        // Locale.ROOT, so entries must be lowercase to match.
        if (game.pendingNames != null
                && !game.pendingNames.contains(item.name.toLowerCase(Locale.ROOT))) {
            return false;
        }
        // Nothing is taken while a menu is open or once the node has left its tile list.
        if (menuOpen.getBoolean(game.target) || !listed(item)) return false;
        Object definition = definition(item.id);
        int index = definition == null ? -1 : actionIndex(
                (String[]) game.gameState.getField(definition, "Z", String[].class), "Take");
        // For ground rows the tile coordinates fill the two position arguments.
        if (index < 0 || !select("Take", item.name, GROUND_OPCODES[index], item.id,
                item.tile.x, item.tile.y)) {
            return false;
        }
        // The marker is drawn only after the row was selected.
        game.drawTileMarker(item.tile, "Take");
        return true;
    }
}
