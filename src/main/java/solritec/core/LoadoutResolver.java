/*
 * Finds one saved loadout entry by its name, ignoring case, across every folder of the client's
 * store, copies its worn and carried items into a SavedLoadout, and can make that entry the
 * selected one in the loadout window. findLoadout is the shared search. resolveLoadout rejects a
 * blank name before calling it. selectLoadout runs it against the window's own store, then
 * compares that store's selected entry by identity before and after invoking the selection.
 * listLoadouts reaches the same kind of store through the launcher and reports which names are
 * unique and which are saved more than once. Every failure is raised as a RunStopException
 * carrying a readable message.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads the client's saved loadouts. The store is `rs.gui.Launcher.n().k().f()`: a Map from folder
 * key to the List of saved entries in that folder, whose `c()` is the selected entry. An entry
 * (`rs.gui.b.a`) holds its name in `f`, the seven stored levels in `c`, the inventory in `d` and the
 * worn items in `e` (arrays by slot) and the spellbook in `g`; each item (`rs.gui.b.f`) holds its
 * id in `a` and its quantity in `b`. Call these on the client thread.
 */
final class LoadoutResolver {

    /** One saved entry, read when this is built; `entry` stays the live native object. */
    static final class SavedLoadout {
        /** The folder key the entry is saved under (also the name of its file). */
        final String loadoutName;
        /** Position of the entry in its folder. */
        final int index;
        /**
         * Kept by reference so selectLoadout can compare it with == against the store's selected
         * entry.
         */
        final Object entry;
        /**
         * Built through String.valueOf, so a null name becomes the text "null".
         */
        final String displayName;
        /** Worn item id by equipment slot. */
        final Map<Integer, Integer> equipmentIds;
        /** Carried item id by inventory slot. */
        final Map<Integer, Integer> slotItemIds;
        /** Total carried quantity by item id. */
        final Map<Integer, Long> itemQuantities;

        /**
         * Everything is read eagerly by reflection, and a reflective failure propagates out of the
         * constructor, so no partly read loadout is ever returned.
         */
        SavedLoadout(String loadoutName, int index, Object entry) throws Exception {
            this.loadoutName = loadoutName;
            this.index = index;
            this.entry = entry;
            displayName = String.valueOf(ThievingAgent.invokeGetter(entry, "f"));
            // Worn items pass no quantity map, so only their ids are kept and hasRequiredItems
            // checks that they are present, not how many there are.
            equipmentIds = Collections.unmodifiableMap(readSlots(ThievingAgent.invokeGetter(entry, "e"), null));
            // readSlots fills this map while it reads the inventory slots, and the TreeMap keeps
            // the totals ordered by item id.
            Map<Integer, Long> quantities = new TreeMap<>();
            slotItemIds = Collections.unmodifiableMap(readSlots(ThievingAgent.invokeGetter(entry, "d"), quantities));
            itemQuantities = Collections.unmodifiableMap(quantities);
        }

        /** True when the inventory holds at least the saved quantities and every saved item is worn. */
        boolean hasRequiredItems(List<BarrowsLootTracker.LootEntry> inventory,
                                 List<SpawnActions.InventoryItem> worn) {
            // Inventory rows are summed by id first, so one item split over several rows counts as
            // a single total; rows of 3 and 2 of one id satisfy a saved quantity of 5.
            Map<Integer, Long> carried = new HashMap<>();
            for (BarrowsLootTracker.LootEntry item : inventory) carried.merge(item.itemId, item.quantity, Long::sum);
            for (Map.Entry<Integer, Long> wanted : itemQuantities.entrySet()) {
                // An id missing from the inventory counts as 0, which fails any saved quantity,
                // since readSlots makes every saved quantity at least 1.
                if (carried.getOrDefault(wanted.getKey(), 0L) < wanted.getValue()) return false;
            }
            // Worn items are matched by id only, so the saved equipment slot is not compared; each
            // saved id scans the whole worn list.
            for (int itemId : equipmentIds.values()) {
                if (worn.stream().noneMatch(item -> item.itemId == itemId)) return false;
            }
            return true;
        }

        /**
         * Maps slot to item id, skipping null slots and ids below 0. When quantities is given,
         * each item's amount is also added to its id's total. A value that is not an Object[]
         * gives an empty map rather than an error.
         */
        private static Map<Integer, Integer> readSlots(Object slots, Map<Integer, Long> quantities) throws Exception {
            Map<Integer, Integer> ids = new TreeMap<>();
            if (!(slots instanceof Object[] items)) return ids;
            for (int slot = 0; slot < items.length; slot++) {
                if (items[slot] == null) continue;
                int itemId = ThievingAgent.toInt(ThievingAgent.invokeGetter(items[slot], "a"));
                if (itemId < 0) continue;
                ids.put(slot, itemId);
                if (quantities != null) {
                    // Amounts below 1 are raised to 1, so every saved item demands at least one; a
                    // stored 0 becomes 1, and two slots of 5 of one id give 10.
                    quantities.merge(itemId, (long) Math.max(1, ThievingAgent.toInt(
                            ThievingAgent.invokeGetter(items[slot], "b"))), Long::sum);
                }
            }
            return ids;
        }
    }

    /** Unique entry names, and the names saved more than once (compared ignoring case). */
    static final class LoadoutNames {
        final List<String> names;
        final List<String> duplicateNames;

        LoadoutNames(List<String> names, List<String> duplicateNames) {
            // List.copyOf makes both lists unmodifiable and rejects null elements.
            this.names = List.copyOf(names);
            this.duplicateNames = List.copyOf(duplicateNames);
        }
    }

    private LoadoutResolver() {}

    /**
     * The one entry named `name`, ignoring case. No match, or more than one, stops the run, since
     * spawning the wrong one of two same-named presets cannot be undone.
     */
    static SavedLoadout findLoadout(Object savedLoadouts, String name) throws Exception {
        // A store that is not a Map, null included, stops the run instead of being read as having
        // no matches.
        if (!(savedLoadouts instanceof Map<?, ?> folders)) {
            throw new ThievingAgent.RunStopException("The saved SpawnPK loadouts are unavailable.");
        }
        SavedLoadout found = null;
        for (Map.Entry<?, ?> folder : folders.entrySet()) {
            // Folder values that are not Lists are skipped without error.
            if (!(folder.getValue() instanceof List<?> entries)) continue;
            for (int index = 0; index < entries.size(); index++) {
                Object entry = entries.get(index);
                // A null name matches nothing, so it ends in the not-found stop below.
                if (entry == null || name == null
                        || !name.equalsIgnoreCase(String.valueOf(ThievingAgent.invokeGetter(entry, "f")))) continue;
                // The search continues after the first match, so a second match anywhere, even in
                // another folder, stops the run before anything is selected.
                if (found != null) {
                    throw new ThievingAgent.RunStopException("Several saved loadouts are named '" + name
                            + "'. Rename the duplicates first.");
                }
                // The index is the entry's position within this folder only; selectLoadout passes
                // it to a(int).
                found = new SavedLoadout(String.valueOf(folder.getKey()), index, entry);
            }
        }
        if (found == null) {
            throw new ThievingAgent.RunStopException("The saved loadout '" + name + "' was not found.");
        }
        return found;
    }

    /** Like findLoadout, naming the activity when no loadout name was chosen. */
    static SavedLoadout resolveLoadout(Object savedLoadouts, String targetName, String activity) throws Exception {
        // A blank name stops here with an activity-specific message; otherwise the name is
        // trimmed, so surrounding spaces never prevent a match.
        if (targetName == null || targetName.isBlank()) {
            throw new ThievingAgent.RunStopException("Choose the saved " + activity + " loadout before Play.");
        }
        return findLoadout(savedLoadouts, targetName.trim());
    }

    /**
     * Selects the named entry in the loadout window (`a(int)` by its folder index, then `d()` to
     * refresh) and checks that the store now reports it as selected.
     */
    static SavedLoadout selectLoadout(Object loadoutGui, String name) throws Exception {
        // The store is read from the window itself, so the lookup and the selection act on the
        // same object.
        Object store = ThievingAgent.invokeGetter(loadoutGui, "f");
        SavedLoadout loadout = findLoadout(store, name);
        // The comparison is by identity, and the selection calls are skipped when the entry is
        // already selected.
        if (ThievingAgent.invokeGetter(store, "c") != loadout.entry) {
            loadoutGui.getClass().getMethod("a", int.class).invoke(loadoutGui, loadout.index);
            ThievingAgent.invokeGetter(loadoutGui, "d");
        }
        // The selection is read again after the calls, so a call that did not take effect stops
        // the run instead of going on with another loadout.
        if (ThievingAgent.invokeGetter(store, "c") != loadout.entry) {
            throw new ThievingAgent.RunStopException("The saved loadout '" + name + "' could not be selected.");
        }
        return loadout;
    }

    /** Names of the saved entries in the client's store. */
    static LoadoutNames listLoadouts() throws Exception {
        // Loads the launcher class through the client's class loader without initialising it, then
        // calls its static n(); this reaches the store by a different path than selectLoadout
        // does.
        Object launcher = Class.forName("rs.gui.Launcher", false, ThievingAgent.clientLoader)
                .getMethod("n").invoke(null);
        Object store = ThievingAgent.invokeGetter(ThievingAgent.invokeGetter(launcher, "k"), "f");
        if (!(store instanceof Map<?, ?> folders)) {
            throw new ThievingAgent.RunStopException("The saved SpawnPK loadouts are unavailable.");
        }
        // The keys ignore case, so "Mage" and "mage" merge into one count of 2 and are both
        // treated as duplicates.
        Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Keeps the first spelling met for each lower-cased name, and that spelling is the one
        // reported.
        Map<String, String> spelling = new HashMap<>();
        for (Object folder : folders.values()) {
            if (!(folder instanceof List<?> entries)) continue;
            for (Object entry : entries) {
                if (entry == null) continue;
                String name = String.valueOf(ThievingAgent.invokeGetter(entry, "f"));
                counts.merge(name, 1, Integer::sum);
                // Locale.ROOT keeps the lower-casing independent of the default locale, so the
                // lookup below finds the same key.
                spelling.putIfAbsent(name.toLowerCase(java.util.Locale.ROOT), name);
            }
        }
        // counts iterates in case-insensitive order, so names comes out sorted that way; a count
        // of 1 is unique, and any higher count goes to duplicates.
        List<String> names = new ArrayList<>();
        TreeSet<String> duplicates = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            String name = spelling.get(count.getKey().toLowerCase(java.util.Locale.ROOT));
            if (count.getValue() == 1) names.add(name);
            else duplicates.add(name);
        }
        return new LoadoutNames(names, new ArrayList<>(duplicates));
    }
}
