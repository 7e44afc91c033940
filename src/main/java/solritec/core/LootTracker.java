/*
 * Records a baseline of loot quantities per item id and of item ids per equipment slot, then
 * reports whether anything since then means the loadout must be banked. snapshot replaces the
 * baseline and clears every event flag. The mark methods set those flags as events happen.
 * describeChange then checks a fixed order: no baseline, the four flags, a new loot timestamp or
 * vanished items, changed quantities, changed equipment or missing supplies. Every method is
 * synchronized on the instance, so a reason is always computed from one consistent baseline.
 */
package solritec.core;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Baseline and countable-change ownership for the loot deposit state machine.
 */
final class LootTracker {
		/**
		 * A null map means no baseline exists; isUnset and describeChange test this field alone.
		 */
		private Map<Integer, Long> itemCounts;
	private Map<Integer, Integer> equippedItems;

	/**
	 * describeChange compares the loot timestamp against this value for exact equality, so an
	 * earlier or a later time both count as a change.
	 */
	private long baselineTime;
	private boolean guardianKilled;
	private boolean tokensConfirmed;
	private boolean revenantLooted;
	private boolean demonVisited;

	LootTracker() {
	}

	synchronized boolean isUnset() { return itemCounts == null; }

	synchronized void clearBaseline() {
		itemCounts = null;
		equippedItems = null;
		demonVisited = false;
		revenantLooted = false;
		tokensConfirmed = false;
		guardianKilled = false;
	}

	/**
	 * All four flags are cleared along with the maps, so an event seen before this snapshot never
	 * forces a deposit after it.
	 */
	synchronized void snapshot(List<BarrowsLootTracker.LootEntry> loot, List<SpawnActions.InventoryItem> equipment,
					   long engagementTime) {
		itemCounts = countItems(loot);
		equippedItems = countEquipment(equipment);
		baselineTime = engagementTime;
		demonVisited = false;
		revenantLooted = false;
		tokensConfirmed = false;
		guardianKilled = false;
	}

	synchronized void markGuardianKill() { guardianKilled = true; }

	synchronized void markTokensConfirmed() { tokensConfirmed = true; }

	synchronized void markRevenantLooted() { revenantLooted = true; }

	synchronized void markDemonVisit() { demonVisited = true; }

	/**
	 * Returns why the loadout must be banked, or an empty string when nothing
	 * changed since the baseline.
	 */
	synchronized String describeChange(List<BarrowsLootTracker.LootEntry> loot,
							List<SpawnActions.InventoryItem> equipment,
							long lootReceivedTime, boolean itemsDisappeared,
							boolean supplies) {
		// The first matching check wins; with both a Guardian kill and revenant loot flagged, only
		// the Guardian reason is returned.
		if (itemCounts == null) return "Initial loadout or recovery";
		if (tokensConfirmed) return "Confirmed H'ween tokens; deposit event loot";
		if (guardianKilled) return "Confirmed Guardian kill; deposit its loot";
		if (demonVisited) return "Hexed demon visit finished; bank before resuming";
		if (revenantLooted) return "Blood-revenant loot; deposit before the next trip";
		boolean changedAfterBaseline = lootReceivedTime != baselineTime || itemsDisappeared;
		if (changedAfterBaseline) return "Loot received in the looting bag or inventory";
		// Compare the live stacks against the baseline.
		if (!itemCounts.equals(countItems(loot))) {
			return "Inventory items or quantities changed";
		}
		// A false supplies argument returns this reason even when every slot still holds its
		// baseline item.
		if (!equippedItems.equals(countEquipment(equipment)) || !supplies) {
			return "Equipment or required supplies changed";
		}
		return "";
	}

	/**
	 * Entries with zero or negative quantity are skipped, and repeated ids are summed with
	 * addExact, so an overflow throws ArithmeticException instead of wrapping; entries (5, 3) and
	 * (5, 2) give {5=5}.
	 */
	private static Map<Integer, Long> countItems(List<BarrowsLootTracker.LootEntry> loot) {
		Map<Integer, Long> result = new TreeMap<>();
		for (BarrowsLootTracker.LootEntry entry : loot) {
			if (entry.quantity > 0) result.merge(entry.itemId, entry.quantity, Math::addExact);
		}
		return result;
	}

	/**
	 * A later entry for the same slot replaces the earlier one, so only the last item listed per
	 * slot is compared.
	 */
	private static Map<Integer, Integer> countEquipment(
			List<SpawnActions.InventoryItem> equipment) {
		Map<Integer, Integer> result = new TreeMap<>();
		for (SpawnActions.InventoryItem item : equipment) result.put(item.slot, item.itemId);
		return result;
	}
}
