package solritec.core;

/**
 * Takes reward items one at a time and confirms each take before starting the next.
 */
final class RewardTaker {
    static final int REWARD_WIDGET_ID = 34470;
    static final int REWARD_ITEM_WIDGET_ID = 34474;

    RaidBot.InventoryItem pendingItem;
    long takeStartedAt;
    int countBeforeTake;
    int attempts;

    void reset() {
        pendingItem = null; takeStartedAt = 0; attempts = 0; countBeforeTake = 0;
    }

    static boolean hasRewardInterface(RaidBot.Snapshot snapshot) {
        return snapshot.widgets.stream().anyMatch(widget ->
                widget.group == REWARD_WIDGET_ID && widget.child == REWARD_ITEM_WIDGET_ID);
    }

    static int countItems(RaidBot.Snapshot snapshot, int itemId) {
        int total = 0;
        for (RaidBot.InventoryItem item : snapshot.inventory) {
            if (item.itemId == itemId) total += item.quantity;
        }
        return total;
    }

    boolean handleRewards(RaidBot bot, RaidBot.Snapshot snapshot) throws Exception {
        // Once the reward interface is gone, all take state is cleared.
        if (!hasRewardInterface(snapshot)) { reset(); return false; }
        if (pendingItem != null) {
            RaidBot.InventoryItem observed = null;
            for (RaidBot.InventoryItem candidate : snapshot.shopItems) {
                if (candidate.containerId == REWARD_ITEM_WIDGET_ID && candidate.slot == pendingItem.slot &&
                        candidate.itemId == pendingItem.itemId) observed = candidate;
            }
            // A take is confirmed only when the inventory count rose above the pre-take count and
            // the reward slot emptied or shrank.
            boolean inventoryIncreased = countItems(snapshot, pendingItem.itemId) > countBeforeTake;
            boolean rewardRemovedOrDecreased = observed == null || observed.quantity < pendingItem.quantity;
            if (inventoryIncreased && rewardRemovedOrDecreased) {
                pendingItem = null; attempts = 0; bot.lastProgress = snapshot.now;
            } else if (snapshot.now - takeStartedAt < 3_500L) {
                bot.note = "Waiting for the reward item to reach inventory...";
                bot.nextActionAt = snapshot.now + 120L; return true;
            } else if (attempts >= 3) {
                bot.stopWith("Reward Take was not confirmed. Remaining loot is preserved in the reward container.");
                return true;
            } else { pendingItem = null; }
        }
        // Only the first non-empty item is handled per tick. The method returns true even if
        // interact failed, so it retries next tick.
        for (RaidBot.InventoryItem item : snapshot.shopItems) {
            if (item.containerId != REWARD_ITEM_WIDGET_ID || item.quantity <= 0) continue;
            if (bot.perform2(snapshot, RaidBot.ActionType.ITEM, "Take", item, 400L)) {
                pendingItem = item; countBeforeTake = countItems(snapshot, item.itemId);
                takeStartedAt = snapshot.now; attempts++;
                bot.note = "Taking raid reward: " + item.name + " x" + item.quantity;
            }
            return true;
        }
        if (!bot.rewardCounted) {
            bot.note = "Reward container is empty. Waiting for the inventory receipt before leaving...";
            bot.nextActionAt = snapshot.now + 150L; return true;
        }
        // This waits 600 ms after the last confirmed take before closing.
        if (snapshot.now - bot.lastProgress < 600L) { bot.nextActionAt = snapshot.now + 100L; return true; }
        if (bot.perform2(snapshot, RaidBot.ActionType.CLOSE, "Close", null, 400L)) {
            bot.note = "Rewards received. Closing the empty reward interface before leaving.";
        }
        return true;
    }
}
