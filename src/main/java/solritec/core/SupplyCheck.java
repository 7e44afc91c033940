/*
 * Records the inventory and worn equipment once preparation is done, and later explains, as a
 * reason string, why the current kit no longer matches; an empty string means the difference is
 * only normal supply use. Inventory is summarized into keyed totals: food by id, potions by total
 * doses per base name, vials and flasks pooled together, and everything else by item id.
 * Separately, a retained-heal flag set by retainHeal is what allowsHeal consults.
 */
package solritec.core;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class SupplyCheck {
    private Map<String, Long> preparedBank;
    private Map<Integer, Integer> worn;
    private boolean healRetained;

    synchronized void reset() {
        preparedBank = null;
        worn = null;
        healRetained = false;
    }

    synchronized boolean prepared() {
        return preparedBank != null;
    }

    synchronized void recordSupplies(List<BarrowsLootTracker.LootEntry> inventory,
                               List<SpawnActions.InventoryItem> equipment) {
        preparedBank = summarize(inventory);
        worn = wornSlots(equipment);
    }

    synchronized void clearRetained() {
        healRetained = false;
    }

    synchronized boolean allowsHeal(HomeHeal.HealState heal) {
        // Heal is refused only when a heal has been retained and the given state still reports
        // healed.
        return !healRetained || !heal.isHealed();
    }

    synchronized void retainHeal(HomeHeal.HealState heal) {
        // Only a healed state with no queue may be retained; anything else throws before the flag
        // changes.
        if (!heal.isHealed() || heal.queue != null) {
            throw new IllegalArgumentException("Only a confirmed, consumed Heal can be retained.");
        }
        healRetained = true;
    }

    synchronized String explainChange(List<BarrowsLootTracker.LootEntry> inventory,
                                      List<SpawnActions.InventoryItem> equipment,
                                      boolean requiredLoadoutVisible, boolean reachedChest
    ) {
        // Delegates to the full check with bankedLoot false.
        return explainChange(inventory, equipment, requiredLoadoutVisible, reachedChest, false);
    }

    synchronized String explainChange(List<BarrowsLootTracker.LootEntry> inventory,
                                      List<SpawnActions.InventoryItem> equipment,
                                      boolean requiredLoadoutVisible, boolean reachedChest,
                                      boolean bankedLoot
    ) {
        if (preparedBank == null) {
            return "Initial loadout or recovery";
        }
        // Checks run from broadest to narrowest: no snapshot, loot collected, equipment or loadout
        // changed, then inventory counts.
        if (reachedChest || bankedLoot) {
            return "Collected loot or full inventory/looting bag";
        }
        if (!requiredLoadoutVisible || !worn.equals(wornSlots(equipment))) {
            return "Equipment or required supplies missing";
        }

        Map<String, Long> current = summarize(inventory);
        for (var entry : current.entrySet()) {
            String key = entry.getKey();
            long prepared = preparedBank.getOrDefault(key, 0L);
            // Empty containers are skipped here and judged by the final check against consumed
            // doses.
            if (key.equals("empty containers")) {
                continue;
            }
            // Supplies may fall but never rise, while every other key must match exactly. For
            // example, prepared doses of 12 with 9 now pass, but 13 is treated as loot.
            if ((isSupply(key) ? entry.getValue() > prepared : entry.getValue() != prepared)) {
                return "Inventory gained loot or changed outside normal supply use";
            }
        }
        // Only non-supply items count as missing when they disappear; supplies may be used up
        // entirely.
        for (var entry : preparedBank.entrySet()) {
            if (!isSupply(entry.getKey()) && !entry.getKey().equals("empty containers")
                    && !current.containsKey(entry.getKey())) {
                return "A required inventory item changed";
            }
        }
        long emptyAdded = current.getOrDefault("empty containers", 0L)
                - preparedBank.getOrDefault("empty containers", 0L);
        // Every prepared dose can leave at most one empty container. With 8 prepared doses, a gain
        // of 8 containers passes and a gain of 9 is reported.
        long pendingDrops = preparedBank.entrySet().stream().filter(e -> e.getKey().startsWith("dose:"))
                .mapToLong(java.util.Map.Entry::getValue).sum();
        return emptyAdded > pendingDrops ? "Unexplained empty container gain" : "";
    }

    private static boolean isSupply(String key) {
        return key.startsWith("food:") || key.startsWith("dose:");
    }

    private static Map<String, Long> summarize(List<BarrowsLootTracker.LootEntry> inventory) {
        Map<String, Long> counts = new TreeMap<>();
        for (BarrowsLootTracker.LootEntry item : inventory) {
            // Entries with zero or negative quantity are left out of the summary.
            if (item.quantity <= 0) {
                continue;
            }
            String name = SlayerTasks.normalize(item.name);
            String key = "item:" + item.itemId;
            long value = item.quantity;
            if (Planner.isSupplyWarning(name)) {
                key = "food:" + item.itemId;
            } else if (name.matches(".*\\([1-6]\\)$")) {
                // Potions are counted in doses so that drinking one does not look like a changed item.
                int doses = name.charAt(name.length() - 2) - '0';
                key = "dose:" + name.replaceFirst("\\s*\\([1-6]\\)$", "");
                // multiplyExact here and addExact below throw ArithmeticException on overflow
                // instead of wrapping.
                value = Math.multiplyExact(value, doses);
            } else if (name.matches("vial|empty potion flask|potion flask")) {
                key = "empty containers";
            }
            counts.merge(key, value, Math::addExact);
        }
        return counts;
    }

    private static Map<Integer, Integer> wornSlots(List<SpawnActions.InventoryItem> equipment) {
        Map<Integer, Integer> slots = new TreeMap<>();
        for (SpawnActions.InventoryItem item : equipment) {
            // When two items report the same slot, the later one overwrites the earlier.
            slots.put(item.slot, item.itemId);
        }
        return slots;
    }
}
