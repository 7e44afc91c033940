/*
 * Tracks the items gained during each Barrows attempt by comparing later inventory readings
 * against a baseline, and adds them into loot totals kept across attempts. A session starts with
 * the first setBaseline after clearSession, newAttempt or reset. collectNewLoot then reports only
 * increases beyond what was already counted, skipping eaten or drunk items and the spade.
 * completeAtCount or completeIfFinished counts at most one completion per attempt, and only once
 * loot was gained. snapshot returns totals sorted by name, and changes to what it shows bump
 * revision so readers can detect them.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class BarrowsLootTracker {
    static final class LootEntry {
        final int itemId;
        final String name;
        final long quantity;
        LootEntry(int itemId, String name, long quantity) {
            this.itemId = itemId;
            this.name = DailyLogic.clean(name);
            this.quantity = quantity;
        }
    }

    /**
     * The rounds field carries the completion count.
     */
    static final class LootSnapshot {
        final int rounds, attempts, fullBanks;
        final long revision, totalItems;
        final List<LootEntry> items;
        LootSnapshot(int c, int attempts, int banks, long revision, long total, List<LootEntry> items) {
            this.rounds = c; this.attempts = attempts; this.fullBanks = banks;
            this.revision = revision; this.totalItems = total;
            this.items = List.copyOf(items);
        }
    }

    private final Map<Integer, LootEntry> recordedItems = new HashMap<>();
    /**
     * A null baseline means no session is active, so collectNewLoot returns nothing and
     * consumption is not recorded.
     */
    private Map<Integer, LootEntry> baseline;
    /**
     * Per item id, the largest rise over the baseline already counted this session, so reading the
     * same inventory twice adds nothing.
     */
    private final Map<Integer, Long> gainedSoFar = new HashMap<>();
    private final Set<String> consumedNames = new HashSet<>();
    private int completions, attempts, fullBanks;
    private long revision;
    /**
     * Only newAttempt clears rewarded; reset leaves it set, so a rewarded attempt is not completed
     * again until newAttempt runs.
     */
    private boolean rewarded, finished;

    synchronized void reset() {
        recordedItems.clear(); fullBanks = attempts = 0; completions = 0; clearSession(); revision++;
    }
    synchronized void newAttempt() { attempts++; rewarded = false; clearSession(); revision++; }
    synchronized void setBaseline(Collection<LootEntry> items) {
        // Later calls in the same session are ignored, so the baseline stays the inventory taken
        // when the session began.
        if (baseline == null) baseline = indexLoot(items);
    }
    synchronized void clearSession() { baseline = null; gainedSoFar.clear(); consumedNames.clear(); finished = false; }
    /**
     * finished can only be set while a session has a baseline.
     */
    synchronized void markFinished() { if (baseline != null) finished = true; }
    synchronized boolean isFinished() { return finished; }
    /**
     * A chest reward line read from chat (or a dialogue, named by source) confirms the attempt
     * like a confirmed chest action does.
     */
    synchronized void onMessage(String text, String source) { if (BarrowsHelper.isChestReward(text)) markFinished(); }
    synchronized boolean hasBaseline() { return baseline != null; }
    synchronized boolean hasGained() { return !gainedSoFar.isEmpty(); }
    synchronized void recordConsumption(String name, String action) {
        // Only Eat or Drink actions during an active session are recorded, matched ignoring case.
        if (baseline == null || !action.equalsIgnoreCase("Eat") && !action.equalsIgnoreCase("Drink")) return;
        consumedNames.add(normalizeItemName(name));
        // Drinking also excludes the vial and potion flask names from loot.
        if (action.equalsIgnoreCase("Drink")) Collections.addAll(consumedNames, "vial", "empty potion flask", "potion flask");
    }

    synchronized List<LootEntry> collectNewLoot(Collection<LootEntry> after) {
        if (baseline == null) return Collections.emptyList();
        List<LootEntry> gained = new ArrayList<>();
        for (LootEntry entry : indexLoot(after).values()) {
            if (consumedNames.contains(normalizeItemName(entry.name))
                || entry.name.equalsIgnoreCase("Spade")) continue;
            LootEntry initial = baseline.get(entry.itemId);
            // A fall below the baseline clamps to zero, so dropped or used items never count.
            // Example: baseline 100 and now 250 with 100 already counted gives a delta of 150, an
            // increment of 50, and 150 stored.
            long currentDelta = Math.max(0L, entry.quantity - (initial == null ? 0L : initial.quantity));
            long alreadyGained = gainedSoFar.getOrDefault(entry.itemId, 0L);
            if (currentDelta <= alreadyGained) continue;
            long increment = currentDelta - alreadyGained;
            gainedSoFar.put(entry.itemId, currentDelta);
            LootEntry previous = recordedItems.get(entry.itemId);
            // addExact throws ArithmeticException instead of wrapping when a total would overflow
            // a long.
            recordedItems.put(entry.itemId, new LootEntry(entry.itemId, entry.name,
                Math.addExact(increment, previous == null ? 0L : previous.quantity)));
            gained.add(new LootEntry(entry.itemId, entry.name, increment));
        }
        if (!gained.isEmpty()) revision++;
        // Sorting by item id gives callers a stable order whatever order the hash map iterates in.
        gained.sort(Comparator.comparingInt(item -> item.itemId));
        return gained;
    }

    synchronized boolean completeAtCount(int barrowsCount) {
        // A count of 6 means every brother is done. Without any gained loot, the attempt is not
        // counted.
        if (rewarded || barrowsCount != 6 || gainedSoFar.isEmpty()) return false;
        rewarded = true; completions++; revision++; return true;
    }
    synchronized boolean completeIfFinished() {
        if (rewarded || !finished || gainedSoFar.isEmpty()) return false;
        rewarded = true; completions++; revision++; return true;
    }
    synchronized void recordFullBank() { fullBanks++; revision++; }

    synchronized LootSnapshot snapshot() {
        List<LootEntry> items = new ArrayList<>(recordedItems.values());
        items.sort(Comparator.comparing(entry -> entry.name.toLowerCase(Locale.ROOT)));
        // The total is summed with addExact, so an overflow throws instead of giving a wrong
        // negative total.
        long total = 0L; for (LootEntry entry : items) total = Math.addExact(total, entry.quantity);
        return new LootSnapshot(completions, attempts, fullBanks, revision, total, items);
    }

    static int countPositive(int[] values) {
        int count = 0; for (int value : values) if (value > 0) count++; return count;
    }
    /**
     * True when 28 or more entries are positive.
     */
    static boolean isFullInventory(int[] values) { return countPositive(values) >= 28; }
    private static String normalizeItemName(String value) {
        // Removes a trailing (1) to (6) after SlayerTasks.normalize, so different dose counts of
        // one item map to a single name.
        return SlayerTasks.normalize(value).replaceFirst("\\([1-6]\\)$", "");
    }
    private static Map<Integer, LootEntry> indexLoot(Collection<LootEntry> source) {
        Map<Integer, LootEntry> indexed = new HashMap<>();
        for (LootEntry entry : source) {
            // Negative ids and non-positive quantities are dropped, and entries that share an id
            // are summed into one.
            if (entry.itemId >= 0 && entry.quantity > 0L) {
                LootEntry previous = indexed.get(entry.itemId);
                indexed.put(entry.itemId, new LootEntry(entry.itemId, entry.name,
                    Math.addExact(entry.quantity, previous == null ? 0L : previous.quantity)));
            }
        }
        return indexed;
    }
}
