package solritec.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class LootLedger {
    /**
     * TreeMaps keep item ids ascending, so the copies returned by getLootTotals and getRoomLoot
     * list items in id order.
     */
    private final Map<Integer, BarrowsLootTracker.LootEntry> lootById = new TreeMap<>(), roomLootById = new TreeMap<>();
    private final Set<String> acceptedTokens = new HashSet<>(), completedTokens = new HashSet<>();
    private String active = "";
    private int attempts;

    /**
     * Re-setting the current token changes nothing and counts no attempt. Switching to a different
     * token, even one used earlier, counts a new attempt.
     */
    synchronized void setActive(String newActive) {
        if (newActive == null || newActive.isEmpty()) {throw new IllegalArgumentException("Raid token required");}
        if (newActive.equals(active)) {return;}
        active = newActive;
        attempts++;
    }

    /**
     * A token is accepted only while it is active and validated, and only once. A second call for
     * the same token returns false. A null token throws NullPointerException.
     */
    synchronized boolean acceptToken(String token, boolean validated) {
        return validated && token.equals(active) && acceptedTokens.add(token);
    }

    /**
     * Credits only item totals that grew between the two snapshots, once per token. The token must
     * be active, accepted and validated, and not completed yet.
     */
    synchronized boolean creditLootDelta(String token, boolean validatedMatch, Collection<BarrowsLootTracker.LootEntry> before, Collection<BarrowsLootTracker.LootEntry> after) {
        if (!token.equals(active) || !acceptedTokens.contains(token) || !validatedMatch || completedTokens.contains(token)) {return false;}
        Map<Integer, Long> beforeTotals = sumByItem(before), afterTotals = sumByItem(after);
        java.util.List<BarrowsLootTracker.LootEntry> deltas = new java.util.ArrayList<>();
        for (BarrowsLootTracker.LootEntry entry : after) {
            // Deltas are taken from per-item sums, not single entries. Example: before {10×5},
            // after {10×4, 10×3} gives 7 − 5 = 2 for item 10.
            long delta = afterTotals.getOrDefault(entry.itemId, 0L) - beforeTotals.getOrDefault(entry.itemId, 0L);
            if (delta <= 0) {continue;}
            deltas.add(new BarrowsLootTracker.LootEntry(entry.itemId, entry.name, delta));
            // Resetting the after-total to the before-total makes later entries with the same id
            // produce a zero delta, so an item split across entries is credited once.
            afterTotals.put(entry.itemId, beforeTotals.getOrDefault(entry.itemId, 0L));
        }
        // A raid with no gain is not marked completed, so the same token can be credited later.
        if (deltas.isEmpty()) {return false;}
        for (BarrowsLootTracker.LootEntry entry : deltas) {
            BarrowsLootTracker.LootEntry previous = lootById.get(entry.itemId);
            lootById.put(entry.itemId, new BarrowsLootTracker.LootEntry(entry.itemId, entry.name, Math.addExact(entry.quantity, previous == null ? 0 : previous.quantity)));
        }
        completedTokens.add(token);
        return true;
    }

    // Credits coffer-total increases and marks the token both accepted and completed.
    synchronized boolean creditLootDeltaChecked(String token, boolean checkedRaidMatch, boolean validatedMatch, Collection<BarrowsLootTracker.LootEntry> before, Collection<BarrowsLootTracker.LootEntry> after) {
        if (!checkedRaidMatch || !validatedMatch || !token.equals(active) || completedTokens.contains(token)) {return false;}
        // Every new total is computed into deltas before putAll. An addExact overflow therefore
        // throws before lootById changes.
        Map<Integer, Long> beforeTotals = CoxCoffer.toCofferTotals(before), afterTotals = CoxCoffer.toCofferTotals(after); Map<Integer, BarrowsLootTracker.LootEntry> deltas = new TreeMap<>();
        for (BarrowsLootTracker.LootEntry entry : after) {
            long delta = afterTotals.getOrDefault(entry.itemId, 0L) - beforeTotals.getOrDefault(entry.itemId, 0L);
            // The containsKey check credits each item id once when it appears in several after
            // entries.
            if (delta > 0 && !deltas.containsKey(entry.itemId)) {
                BarrowsLootTracker.LootEntry previous = lootById.get(entry.itemId);
                deltas.put(entry.itemId, new BarrowsLootTracker.LootEntry(entry.itemId, entry.name, Math.addExact(delta, previous == null ? 0 : previous.quantity)));
            }
        }
        if (deltas.isEmpty()) {return false;}
        lootById.putAll(deltas);
        acceptedTokens.add(token);
        completedTokens.add(token);
        return true;
    }

    synchronized int getAttempts() {return attempts;}

    synchronized int getAcceptedTokenCount() {return acceptedTokens.size();}

    synchronized int getCompletedTokenCount() {return completedTokens.size();}

    synchronized java.util.List<BarrowsLootTracker.LootEntry> getLootTotals() {return java.util.List.copyOf(lootById.values());}

    synchronized void addRoomLoot(int itemId, String name, long quantity) {
        if (itemId < 0 || quantity <= 0) {throw new IllegalArgumentException("A positive received room-loot amount is required");}
        BarrowsLootTracker.LootEntry previous = roomLootById.get(itemId);
        roomLootById.put(itemId, new BarrowsLootTracker.LootEntry(itemId, name, Math.addExact(quantity, previous == null ? 0 : previous.quantity)));
    }

    synchronized java.util.List<BarrowsLootTracker.LootEntry> getRoomLoot() {return java.util.List.copyOf(roomLootById.values());}

    /**
     * Entries with zero or negative quantity are ignored. Duplicate ids are summed, and addExact
     * throws ArithmeticException on overflow.
     */
    private static Map<Integer, Long> sumByItem(Collection<BarrowsLootTracker.LootEntry> entries) {
        Map<Integer, Long> result = new HashMap<>();
        for (BarrowsLootTracker.LootEntry entry : entries) {if (entry.quantity > 0) {result.merge(entry.itemId, entry.quantity, Math::addExact);}}
        return result;
    }
}
