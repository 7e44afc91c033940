/*
 * Checks carried items and worn equipment against a saved loadout and returns a KitReport of
 * missing and ignored lines. The constructor resolves every counted id and every equipped id
 * through the lookup up front and throws on any unreadable item. This lets evaluate read names
 * from itemsById without null checks. evaluate first compares quantities in id order, then
 * equipment slots in slot order, then fixed requirements: a matching weapon in slot 3, food, a
 * super restore and two free slots. The factory methods choose the weapon predicate, the optional
 * slots and whether looting-bag grouping applies.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

final class CombatKitChecker {
    /**
     * Any wear, wield or equip action rules an item out at once. Next, a summon, call-pet or
     * dismiss action rules it in. Failing both, the name decides: box, scroll, token, food or
     * accessory as whole words exclude it, and pet or yoshi include it.
     */
    static boolean isSummoningItem(LoadoutItem item) {
        for (String action : item.actions) if (action != null && SlayerTasks.normalize(action).matches("wear|wield|equip")) return false;
        for (String action : item.actions) if (action != null && SlayerTasks.normalize(action).matches("summon|call[- ](?:pet|follower)|dismiss")) return true; String name = SlayerTasks.normalize(item.name); if (name.matches(".*\\b(?:box|scroll|token|food|accessory)\\b.*")) return false; return name.matches(".*\\b(?:pet|yoshi)\\b.*"); }
    /**
     * Ignored rows are listed in the report's optional list rather than checked: item id 952,
     * anything named spade, and summoning items.
     */
    static boolean isIgnoredItem(LoadoutItem item) { return item.itemId == 952 || SlayerTasks.normalize(item.name).equals("spade") || isSummoningItem(item); }
    /**
     * REUSE skips supply and death-item rows in evaluate; RECEIPT still requires them.
     */
    enum ReuseMode { REUSE, RECEIPT }
    /**
     * ready is true only when no line is missing. optional holds ignored items and mismatched
     * optional slots, and describe joins the missing lines with "; ".
     */
    static final class KitReport { final List<String> missing; final List<String> optional; KitReport(List<String> missing, List<String> optional) { this.missing = List.copyOf(missing); this.optional = List.copyOf(optional); } boolean ready() { return missing.isEmpty(); } String describe() { return ready() ? "Combat kit ready" : String.join("; ", missing); } }
    static final class LoadoutItem {
        final int itemId; final String name; final String[] actions;
        /**
         * The name is passed through DailyLogic.clean, and the actions are cloned, with null
         * replaced by an empty array, so the action loops never see a null array.
         */
        LoadoutItem(int id, String name, String[] actions) { itemId = id; this.name = DailyLogic.clean(name); this.actions = actions == null ? new String[0] : actions.clone(); }
    }
    @FunctionalInterface interface ItemLookup { LoadoutItem get(int itemId) throws Exception; }
    /**
     * Maps item id to the quantity the loadout saves.
     */
    private final Map<Integer, Long> expectedCounts;
    /**
     * Maps equipment slot to the item id saved for it.
     */
    private final Map<Integer, Integer> equipmentSlots;
    private final Map<Integer, LoadoutItem> itemsById = new HashMap<>();
    private final Predicate<String> nameMatcher;
    private final String weaponRequirement;
    private final Set<Integer> optionalSlots;
    private final boolean lootingBagMode;
    /**
     * The shorter constructors fill in defaults: the usable-item weapon check, no optional slots
     * and looting-bag mode off.
     */
    CombatKitChecker(LoadoutResolver.SavedLoadout loadout, ItemLookup lookup) throws Exception { this(loadout.itemQuantities, loadout.equipmentIds, lookup); }
    CombatKitChecker(Map<Integer, Long> counts, Map<Integer, Integer> slots, ItemLookup lookup) throws Exception { this(counts, slots, lookup, SlayerTasks::isUsableItem, "Equipped combat weapon"); }
    CombatKitChecker(Map<Integer, Long> counts, Map<Integer, Integer> slots, ItemLookup lookup, Predicate<String> weaponMatcher, String weaponRequirement) throws Exception { this(counts, slots, lookup, weaponMatcher, weaponRequirement, Set.of()); }
    private CombatKitChecker(Map<Integer, Long> counts, Map<Integer, Integer> slots, ItemLookup lookup, Predicate<String> weaponMatcher, String weaponRequirement, Set<Integer> optionalSlots) throws Exception { this(counts, slots, lookup, weaponMatcher, weaponRequirement, optionalSlots, false); }
    private CombatKitChecker(Map<Integer, Long> counts, Map<Integer, Integer> slots, ItemLookup lookup, Predicate<String> weaponMatcher, String weaponRequirement, Set<Integer> optionalSlots, boolean lootingBagMode) throws Exception {
        nameMatcher = weaponMatcher; this.weaponRequirement = weaponRequirement;
        this.lootingBagMode = lootingBagMode;
        this.optionalSlots = Set.copyOf(optionalSlots); expectedCounts = Map.copyOf(counts); equipmentSlots = Map.copyOf(slots);
        // Counted ids and equipped ids are merged so that every id evaluate later reads is already
        // resolved.
        Set<Integer> ids = new HashSet<>(counts.keySet()); ids.addAll(slots.values());
        for (int id : ids) { LoadoutItem item = lookup.get(id); if (item == null) throw new IllegalArgumentException("Unreadable loadout item #" + id); itemsById.put(id, item); }
    }
    /**
     * For combat, slot 12 is optional: a mismatch there is reported as optional, not missing.
     */
    static CombatKitChecker forCombat(Map<Integer, Long> counts, Map<Integer, Integer> slots, ItemLookup lookup) throws Exception { return new CombatKitChecker(counts, slots, lookup, SlayerTasks::isUsableItem, "Equipped combat weapon", Set.of(12)); }
    static CombatKitChecker forButterflyNet(Map<Integer, Long> counts, Map<Integer, Integer> slots, ItemLookup lookup) throws Exception { return new CombatKitChecker(counts, slots, lookup, ImplingLoadout::isButterflyNet, "Equipped saved butterfly net", Set.of(), true); }
    /**
     * Slot 3 is the slot evaluate checks for the weapon; -1 means the loadout saves nothing there.
     */
    int weaponId() { return equipmentSlots.getOrDefault(3, -1); }
    /**
     * Removes a trailing dose such as "(4)", so "prayer potion(4)" becomes "prayer potion".
     */
    private static String stripCharges(String name) { return SlayerTasks.normalize(name).replaceFirst("\\s*\\([1-6]\\)$", "").trim(); }
    private static boolean hasCharges(String name) { return SlayerTasks.normalize(name).matches(".*\\([1-6]\\)$"); }

    KitReport evaluate(List<BarrowsLootTracker.LootEntry> carried, List<SpawnActions.InventoryItem> equipped, int occupiedSlots, ReuseMode reuseMode) {
        List<String> missing = new ArrayList<>(); List<String> ignored = new ArrayList<>(); Map<Integer, Long> have = new HashMap<>();
        // Carried quantities are summed per id with addExact, so an overflow throws
        // ArithmeticException; entries with zero or negative quantity are skipped.
        for (BarrowsLootTracker.LootEntry entry : carried) if (entry.quantity > 0) have.merge(entry.itemId, entry.quantity, Math::addExact);
        // Holds both charge families and looting-bag states; the "looting-bag-state:" prefix keeps
        // the two kinds of key apart.
        Set<String> visitedChargeItems = new HashSet<>();
        // Iterating a TreeMap copy walks ids in ascending order, which keeps the missing list in a
        // stable order.
        for (Map.Entry<Integer, Long> entry : new TreeMap<>(expectedCounts).entrySet()) {
            LoadoutItem item = itemsById.get(entry.getKey());
            // Ignored rows are listed and not counted.
            if (isIgnoredItem(item)) { ignored.add(item.name + " (#" + item.itemId + ")"); continue; }
            // When reusing a loadout, supply and death-item rows are not required.
            if (reuseMode == ReuseMode.REUSE && (Planner.isSupplyWarning(item.name) || Planner.isDeathWarning(item.name))) continue;
            // By default the saved count for this id is compared with the carried count for the
            // same id.
            long needed = entry.getValue(); long carriedCount = have.getOrDefault(item.itemId, 0L);
            // Looting bags are counted once per state, summing every saved row of that state.
            if (lootingBagMode && ImplingLoadout.isLootingBag(item.name)) {
                String state = ImplingLoadout.stripLootingBagState(item.name);
                if (!visitedChargeItems.add("looting-bag-state:" + state)) continue;
                needed = 0; for (Map.Entry<Integer, Long> saved : expectedCounts.entrySet()) if (ImplingLoadout.stripLootingBagState(itemsById.get(saved.getKey()).name).equals(state)) needed = Math.addExact(needed, saved.getValue());
                // Carried bags are matched by state name, not id, so any bag in that state counts
                // toward the group.
                carriedCount = 0; for (BarrowsLootTracker.LootEntry value : carried) if (value.quantity > 0 && ImplingLoadout.stripLootingBagState(value.name).equals(state)) carriedCount = Math.addExact(carriedCount, value.quantity);
            } else if (hasCharges(item.name)) {
                String family = stripCharges(item.name);
                // Charged items are counted once per family, summing every saved charge row.
                if (!visitedChargeItems.add(family)) continue;
                // Example: saved rows "prayer potion(4)" x2 and "prayer potion(3)" x1 give needed
                // 3, so carrying three "prayer potion(2)" is enough. Any shortfall is reported
                // under the lowest-id row of the family.
                needed = 0; for (Map.Entry<Integer, Long> saved : expectedCounts.entrySet()) { LoadoutItem sameFamily = itemsById.get(saved.getKey()); if (hasCharges(sameFamily.name) && stripCharges(sameFamily.name).equals(family)) needed = Math.addExact(needed, saved.getValue()); }
                carriedCount = 0; for (BarrowsLootTracker.LootEntry value : carried) if (value.quantity > 0 && hasCharges(value.name) && stripCharges(value.name).equals(stripCharges(item.name))) carriedCount = Math.addExact(carriedCount, value.quantity);
            }
            // Only the shortfall is reported: needed 3 with 1 carried gives "x2".
            if (carriedCount < needed) missing.add(item.name + " x" + (needed - carriedCount) + " (#" + item.itemId + ")");
        }
        for (Map.Entry<Integer, Integer> slot : new TreeMap<>(equipmentSlots).entrySet()) {
            // The first equipped item whose slot matches is used; a slot with nothing in it reads
            // as empty.
            SpawnActions.InventoryItem worn = equipped.stream().filter(item -> item.slot == slot.getKey()).findFirst().orElse(null);
            if (worn != null && worn.itemId == slot.getValue()) continue;
            String detail = "Equipment slot " + slot.getKey() + ": " + itemsById.get(slot.getValue()).name + " (#" + slot.getValue() + "); received " + (worn == null ? "empty" : worn.name + " (#" + worn.itemId + ")");
            if (optionalSlots.contains(slot.getKey())) ignored.add("Optional " + detail); else missing.add(detail);
        }
        // This check runs whether or not the loadout saves slot 3, and it tests the worn item's
        // name, not its id.
        if (equipped.stream().noneMatch(item -> item.slot == 3 && nameMatcher.test(item.name))) missing.add(weaponRequirement);
        // With 28 slots, more than 26 occupied leaves fewer than two free; 27 occupied reports
        // "currently 1".
        if (carried.stream().noneMatch(item -> item.quantity > 0 && Planner.isSupplyWarning(item.name))) missing.add("Usable food"); if (carried.stream().noneMatch(item -> item.quantity > 0 && BarrowsHelper.isSuperRestore(item.name))) missing.add("Usable Super restore flask/potion"); if (occupiedSlots > 26) missing.add("Two free inventory slots (currently " + (28 - occupiedSlots) + ")");
        return new KitReport(missing, ignored);
    }
}
