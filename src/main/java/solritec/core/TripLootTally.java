/*
 * Counts loot and kills over a session. beginTrip snapshots inventory and bank, then
 * recordInventory, updateBag and onMessage feed increases into the loot map. Bank and chat gains
 * for one item are reconciled through flushItem so they are not counted twice. Kill, bank, trip
 * and event counters run alongside, and summary() and report() read them all. reset() wipes the
 * session, while clearState() and onBankClosed() end only the trip, so nothing counts again until
 * beginTrip.
 */
package solritec.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tallies valuable loot per trip from three sources: inventory growth, bank growth and looting-bag
 * chat lines. Mutators are synchronized, and full and fullPending are volatile so their
 * unsynchronized getters see the latest write.
 */
final class TripLootTally {
    /**
     * The quantity must start with a nonzero digit and is at most 16 characters including commas,
     * so "x1,250" reads as 1250 and the parsed value always fits in a long.
     */
    private static final Pattern LOOT_PATTERN = Pattern.compile("you collected x([1-9][0-9,]{0,15}) (.+) in your looting bag[.!]*");

    /**
     * A TreeMap keeps the report() lines in alphabetical item order.
     */
    private final Map<String, Long> loot = new TreeMap<>();
    /**
     * Last inventory counts per normalized name; recordInventory compares against it and then
     * replaces it.
     */
    private final Map<String, Long> baselineInventory = new HashMap<>();
    /**
     * Bank counts taken at beginTrip; they are not moved forward during the trip.
     */
    private final Map<String, Long> baselineBank = new HashMap<>();
    /**
     * The highest bank gain per item over the baseline during this trip.
     */
    private final Map<String, Long> bankedCounts = new HashMap<>();
    /**
     * The running chat total per item during this trip.
     */
    private final Map<String, Long> messageCounts = new HashMap<>();
    /**
     * How much of each item flushItem has already added to loot during this trip.
     */
    private final Map<String, Long> reportedCounts = new HashMap<>();
    /**
     * Weak keys drop a kill record once the NPC object is no longer referenced elsewhere, so the
     * set does not grow for the whole session.
     */
    private final Set<Object> seenMessages =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Normalized names that recordInventory skips; recordItemAction fills it.
     */
    private final Set<String> ignoredItems = new HashSet<>();
    /**
     * False between trips, and the inventory, bag, chat and drink recorders return early while it
     * is false.
     */
    private boolean tracking;
    /**
     * Set by addLoot and cleared only by clearState, so hasNewLoot reports loot added since the
     * last trip start or bank visit.
     */
    private boolean lootChanged;
    private int reavers;
    private int malice;
    private int banks;
    private int trips;
    private int events;
    private volatile boolean full;
    private volatile boolean fullPending;

    /**
     * Clears session totals and kill records as well as the per-trip state.
     */
    synchronized void reset() {
        loot.clear();
        seenMessages.clear();
        events = trips = banks = malice = reavers = 0;
        clearState();
    }

    /**
     * Inventory and bank are snapshotted as baselines, so only later increases count as loot.
     */
    synchronized void beginTrip(List<BarrowsLootTracker.LootEntry> inventory, List<BarrowsLootTracker.LootEntry> bank) {
        // Clearing first drops the previous trip's counts and ignored items before the new
        // baselines are taken.
        clearState();
        baselineInventory.putAll(countItems(inventory));
        baselineBank.putAll(countItems(bank));
        tracking = true;
        trips++;
    }

    synchronized void clearState() {
        lootChanged = false;
        tracking = false;
        baselineInventory.clear();
        baselineBank.clear();
        bankedCounts.clear();
        messageCounts.clear();
        reportedCounts.clear();
        ignoredItems.clear();
        // Both full flags go false, so a looting-bag-full flag does not outlive the trip.
        fullPending = full = false;
    }

    /**
     * After a Drink, that potion in every dose and the vial and flask names stop counting as
     * inventory gains for the rest of the trip.
     */
    synchronized void recordItemAction(String item, String action) {
        if (tracking && action.equalsIgnoreCase("Drink")) {
            ignoredItems.add(normalizeName(item));
            ignoredItems.add("vial");
            ignoredItems.add("empty potion flask");
            ignoredItems.add("potion flask");
        }
    }

    /**
     * Only increases over the last snapshot count, and the snapshot then moves forward. For
     * example, baseline 5 and current 8 adds 3, and 8 becomes the new baseline.
     */
    synchronized void recordInventory(List<BarrowsLootTracker.LootEntry> inventory) {
        if (!tracking) return;
        Map<String, Long> current = countItems(inventory);
        current.forEach((name, quantity) -> {
            long previous = baselineInventory.getOrDefault(name, 0L);
            long gained = quantity - previous;
            // Names here were already normalized by countItems; normalizeName also strips a dose
            // suffix before the ignored check.
            if (gained > 0 && !ignoredItems.contains(normalizeName(name))) addLoot(name, gained);
        });
        // Decreases move the baseline down too, so a count that falls from 8 to 5 and then returns
        // to 8 adds 3.
        baselineInventory.clear();
        baselineInventory.putAll(current);
    }

    synchronized void updateBag(List<BarrowsLootTracker.LootEntry> bank) {
        if (!tracking) return;
        countItems(bank).forEach((name, quantity) -> {
            // Counts gains only; an item now below its bank baseline gives 0.
            long removed = Math.max(0L, quantity - baselineBank.getOrDefault(name, 0L));
            // The highest bank gain seen is kept, so a later lower reading cannot shrink it.
            bankedCounts.merge(name, removed, Math::max);
            flushItem(name);
        });
    }

    synchronized void onMessage(ChatParser.ChatMessage message) {
        if (!tracking || !message.isGameMessage()) return;
        // A full looting bag sets both flags, while a full inventory sets only full, which
        // applyFullPending can later clear.
        if (LootRules.isLootingBagFull(message)) {
            full = true;
            fullPending = true;
        } else if (LootRules.isInventoryFull(message))
            full = true;
        Matcher matcher = LOOT_PATTERN.matcher(SlayerTasks.normalize(message.text));
        if (!matcher.matches()) return;
        // The name is cut from the normalized text and trimmed before it is used as a map key.
        String itemName = matcher.group(2).trim();
        // At most 16 digits remain once commas are removed, so parseLong cannot overflow.
        long quantity = Long.parseLong(matcher.group(1).replace(",", ""));
        // addExact throws ArithmeticException instead of wrapping if a running total overflows.
        messageCounts.merge(itemName, quantity, Math::addExact);
        flushItem(itemName);
    }

    /**
     * Bank gains and chat totals describe the same items, so the larger one is taken and only the
     * excess over what was already reported is added. For example, chat 30, bank 25 and reported
     * 25 adds 5.
     */
    private void flushItem(String itemName) {
        long observed = Math.max(bankedCounts.getOrDefault(itemName, 0L), messageCounts.getOrDefault(itemName, 0L));
        long reported = reportedCounts.getOrDefault(itemName, 0L);
        if (observed > reported) {
            addLoot(itemName, observed - reported);
            // Storing the observed total keeps an unchanged reading from adding the same amount
            // again.
            reportedCounts.put(itemName, observed);
        }
    }

    private void addLoot(String name, long quantity) {
        // Zero quantities never reach the map, and the valuable check is made with item id 0 and
        // the name.
        if (quantity > 0 && LootRules.isValuable(0, name)) {
            loot.merge(name, quantity, Math::addExact);
            lootChanged = true;
        }
    }

    synchronized boolean hasNewLoot() {
        return lootChanged;
    }

    /**
     * Each NPC object is counted once, and only for types 8017 and 8218. It is split between
     * malice and reavers.
     */
    synchronized boolean recordKill(Object npc, int npcType) {
        // A null NPC, another type, or an already recorded object returns false and changes no
        // counter.
        if (npc == null || (npcType != 8017 && npcType != 8218) || !seenMessages.add(npc)) return false;
        // Any accepted type that LootRules.isMalice rejects counts as a reaver.
        if (LootRules.isMalice(npcType)) malice++;
        else reavers++;
        return true;
    }

    /**
     * A bank visit ends tracking until beginTrip is called again.
     */
    synchronized void onBankClosed() {
        banks++;
        clearState();
    }

    boolean full() { return full; }
    /**
     * Sets both flags together, unlike onMessage, which can set full alone.
     */
    synchronized void setFull(boolean value) { full = fullPending = value; }
    boolean getFullPending() { return fullPending; }
    /**
     * full falls back to the looting-bag flag. An inventory-full state clears, but a bag-full
     * state stays.
     */
    synchronized void applyFullPending() { full = fullPending; }
    synchronized void recordEvent() { events++; }

    synchronized String summary() {
        return "Reavers " + reavers + " / Malice " + malice + " / Events " + events + " / Banks " + banks;
    }

    synchronized long getLoot(String itemName) {
        // The query is normalized, matching how loot keys are built.
        return loot.getOrDefault(SlayerTasks.normalize(itemName), 0L);
    }

    synchronized String report() {
        // Starts with the summary() line and the trip count, then adds one "item: quantity" line
        // per item, or " none yet".
        StringBuilder builder = new StringBuilder(summary()).append("\nTrips: ").append(trips).append("\nLoot received:");
        if (loot.isEmpty()) builder.append(" none yet");
        else loot.forEach((item, quantity) -> builder.append('\n').append(item).append(": ").append(quantity));
        return builder.toString();
    }

    /**
     * Quantities are summed per normalized name, so several stacks of one item merge. Empty stacks
     * and items LootRules does not count as valuable are skipped.
     */
    private static Map<String, Long> countItems(List<BarrowsLootTracker.LootEntry> entries) {
        Map<String, Long> counts = new HashMap<>();
        for (BarrowsLootTracker.LootEntry entry : entries) {
            // addExact makes a sum past Long.MAX_VALUE throw rather than wrap.
            if (entry.quantity > 0 && LootRules.isValuable(entry.itemId, entry.name))
                counts.merge(SlayerTasks.normalize(entry.name), entry.quantity, Math::addExact);
        }
        return counts;
    }

    private static String normalizeName(String name) {
        // A trailing dose marker such as " (3)" is removed, so all doses share one name.
        return SlayerTasks.normalize(name).replaceFirst("\\s*\\([1-6]\\)$", "");
    }
}
