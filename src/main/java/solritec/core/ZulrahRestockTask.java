/*
 * Drives a bank-side restock, one step per tick, that keeps the captured pairs of item IDs charged
 * and the bolt stack topped up. captureItems records what to maintain and restarts the stages.
 * runRestock is then called every tick: it returns true when it acted, waited or failed, and false
 * when it is done or has nothing to do. The stage field carries progress between ticks. Stage 0
 * re-reads the bank in a fixed order: bolts first, then each captured item and its scales, then
 * depositing leftover scales, then re-equipping bolts. Every failure goes through failTask, which
 * stops the bot.
 */
package solritec.core;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Stages: 0 bank checks, 1 remove worn item, 2 use scales, 3 charge, 4 await charge receipt,
// 5 await withdrawal, 6 await removal, 7 equip replenished bolts.
final class ZulrahRestockTask {
    static final int SCALES_ID = 12934;
    /**
     * Maps the first ID of each pair to the second; findItem matches either ID, and remapItem
     * moves references from the second to the first.
     */
    final java.util.LinkedHashMap<Integer, Integer> capturedItems = new java.util.LinkedHashMap<>();
    /**
     * Keys confirmed charged in this run; the stage-0 loop skips them.
     */
    final Set<Integer> chargedItems = new HashSet<>();
    /**
     * Holds chat message IDs already examined; being identity-based, entries match only the same
     * object, not equal values.
     */
    final Set<Object> seenEntries = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * chargeBefore is the count taken before an action (scales before charging, or the item or
     * bolts before a withdrawal), and quantity is the number typed into a prompt.
     */
    int boltItemId = -1, boltTarget = 1_000, stage, attempts, currentItemId, chargeBefore, quantity;
    long stageStartedAt;
    String note = "", error = "";
    boolean done, quantityEntered;

    /**
     * Rebuilds the capture from scratch; when several items qualify as bolts, the last one scanned
     * sets boltItemId. It ends with reset(), so the stages restart at 0.
     */
    void captureItems(RaidBot.Snapshot s) {
        capturedItems.clear();
        boltItemId = -1;
        for (RaidBot.InventoryItem item : RaidBot.allItems(s)) {
            if (item.itemId == 12931 || item.itemId == 12929) capturedItems.put(12931, 12929);
            if (item.itemId == 12899 || item.itemId == 12900) capturedItems.put(12899, 12900);
            if (item.containerId == 1688 && item.slot == 13 && item.nameContains("bolt")) boltItemId = item.itemId;
        }
        reset();
    }

    /**
     * Clears per-run progress only; the captured IDs, boltItemId and the chargeBefore and quantity
     * values survive.
     */
    void reset() {
        chargedItems.clear();
        seenEntries.clear();
        attempts = stage = 0;
        stageStartedAt = 0;
        quantityEntered = done = false;
        error = "";
    }

    // Matches the item ID or its paired ID from capturedItems.
    RaidBot.InventoryItem findItem(RaidBot.Snapshot s, int itemId) {
        for (RaidBot.InventoryItem item : RaidBot.allItems(s)) {
            if (item.itemId == itemId || item.itemId == capturedItems.getOrDefault(itemId, -1)) {
                return item;
            }
        }
        return null;
    }

    /**
     * For current 12931 the previous ID is 12929: the saved budget under 12929 moves to 12931, and
     * 12929 is replaced in every switch list that holds it.
     */
    void remapItem(RaidBot bot, int current) {
        int previous = capturedItems.getOrDefault(current, -1);
        if (previous < 0) return;
        Integer budget = bot.savedItems.remove(previous);
        // If 12931 already had a budget, the larger of the two is kept.
        if (budget != null) bot.savedItems.merge(current, budget, Math::max);
        for (Map.Entry<RaidBot.CombatStyle, java.util.List<Integer>> group : bot.config.switches.entrySet()) {
            if (group.getValue().contains(previous)) {
                // Each list is replaced with an edited copy rather than changed in place.
                java.util.List<Integer> copy = new java.util.ArrayList<>(group.getValue());
                copy.replaceAll(item -> item == previous ? current : item);
                group.setValue(copy);
            }
        }
    }

    int countBolts(RaidBot.Snapshot s) {
        int count = 0;
        for (RaidBot.InventoryItem item : RaidBot.allItems(s)) {
            if (item.itemId == boltItemId) count += item.quantity;
        }
        return count;
    }

    int countItem(RaidBot.Snapshot s, int itemId) {
        int count = 0;
        // Sums quantities across all items.
        for (RaidBot.InventoryItem item : RaidBot.allItems(s)) if (item.itemId == itemId) count += item.quantity;
        return count;
    }

    boolean hasCapturedItems() {
        return boltItemId >= 0 || !capturedItems.isEmpty();
    }

    /**
     * Publishes this task's note to the bot, so callers set note first. It also delays the bot's
     * next action by 180 ms. The result of client.perform decides whether a stage advances.
     */
    boolean performAction(RaidBot bot, RaidBot.Snapshot s, RaidBot.ActionType type, String option, Object target) throws Exception {
        bot.note = note;
        bot.nextActionAt = s.now + 180L;
        return bot.client.perform(new RaidBot.Action(type, option, target, bot.actionSerial));
    }

    /**
     * Returns true so that runRestock reports the tick as used.
     */
    boolean failTask(RaidBot bot, String reason) {
        error = reason;
        bot.stopWith("Restock required: " + reason + " Remaining safely at Home/bank.");
        return true;
    }

    /**
     * Stages 5, 6 and 7 are checked first. When 5 or 6 succeeds it falls through in the same tick:
     * stage 0 goes on to the bank logic, and stage 2 goes on to the recharge block.
     */
    boolean runRestock(RaidBot bot, RaidBot.Snapshot s) throws Exception {
        if (done || !hasCapturedItems()) return false;
        if (s.inRaid) return failTask(bot, "gear maintenance cannot run inside a raid.");
        if (stage == 5) {
            // A withdrawal counts as done once the count rises above chargeBefore. Bolts and
            // anything else are counted across all items.
            boolean changed = currentItemId == boltItemId
                    ? countBolts(s) > chargeBefore : countItem(s, currentItemId) > chargeBefore;
            if (changed) {
                stage = 0;
                attempts = 0;
            } else if (!quantityEntered && s.dialogueText.toLowerCase(Locale.ROOT)
                    .matches(".*(?:withdraw|amount|how many).*")) {
                note = "Entering the requested restock quantity.";
                if (performAction(bot, s, RaidBot.ActionType.NUMBER, "Restock quantity", Integer.toString(quantity))) {
                    stageStartedAt = s.now;
                    quantityEntered = true;
                }
                return true;
            } else if (s.now - stageStartedAt < 6_000L) {
                bot.note = "Waiting for bank stock to appear in inventory...";
                bot.nextActionAt = s.now + 150L;
                return true;
            } else {
                return failTask(bot, "bank withdrawal was not confirmed for item " + currentItemId + ".");
            }
        }
        if (stage == 6) {
            RaidBot.InventoryItem current = findItem(s, currentItemId);
            // Removal is confirmed once the item appears in container 3214.
            if (current != null && current.containerId == 3214) {
                stage = 2;
                attempts = 0;
            } else if (s.now - stageStartedAt < 3_000L) {
                bot.note = "Waiting for charged equipment to be removed...";
                bot.nextActionAt = s.now + 150L;
                return true;
            } else {
                return failTask(bot, "equipment removal was not confirmed.");
            }
        }
        if (stage == 7) {
            if (s.bank) {
                note = "Closing the bank to equip replenished bolts.";
                performAction(bot, s, RaidBot.ActionType.CLOSE, "Close", null);
                return true;
            }
            RaidBot.InventoryItem replenished = s.inventoryItem(boltItemId);
            if (replenished == null) {
                // With no stack found but the bolt total already at the target, the task counts as
                // done.
                if (countBolts(s) >= boltTarget) {
                    done = true;
                    return false;
                }
                return failTask(bot, "the replenished bolts were not confirmed equipped.");
            }
            // Allows 1.6 s after each equip action; the fourth attempt fails, so three equips are
            // tried.
            if (stageStartedAt > 0L && s.now - stageStartedAt < 1_600L) {
                bot.note = "Waiting for the bolts to be equipped...";
                bot.nextActionAt = s.now + 100L;
                return true;
            }
            if (++attempts > 3) return failTask(bot, "bolts equipment was not confirmed.");
            String option = LoadoutValidator.equipVerb(replenished);
            if (option == null) return failTask(bot, "the replenished bolts have no native equip action.");
            note = "Equipping the replenished bolts.";
            if (performAction(bot, s, RaidBot.ActionType.ITEM, option, replenished)) stageStartedAt = s.now;
            return true;
        }
        // Stages 1 to 4 run only with the bank closed; each tick that finds it open spends the
        // tick closing it.
        if (stage >= 1 && stage <= 4) {
            if (s.bank) {
                note = "Closing the bank to recharge Zulrah equipment.";
                performAction(bot, s, RaidBot.ActionType.CLOSE, "Close", null);
                return true;
            }
            RaidBot.InventoryItem item = findItem(s, currentItemId);
            RaidBot.InventoryItem scales = s.inventoryItem(SCALES_ID);
            if (item == null) return failTask(bot, "Zulrah equipment disappeared before recharge.");
            if (stage == 1) {
                // An item already in container 3214 needs no removal.
                if (item.containerId == 3214) {
                    stage = 2;
                    return true;
                }
                if (stageStartedAt == 0L) stageStartedAt = s.now;
                note = "Removing " + item.name + " for recharge.";
                if (performAction(bot, s, RaidBot.ActionType.ITEM, "Remove", item)) {
                    stage = 6;
                    stageStartedAt = s.now;
                } else if (s.now - stageStartedAt > 5_000L) {
                    return failTask(bot, "the native equipment Remove action was unavailable.");
                }
                return true;
            }
            // Stage 4 may run with no scales left, since charging can use them all up.
            if (scales == null && stage != 4) return failTask(bot, "Zulrah's scales are missing from inventory.");
            if (stage == 2) {
                note = "Selecting Zulrah's scales for " + item.name + '.';
                if (performAction(bot, s, RaidBot.ActionType.ITEM, "Use", scales)) {
                    stage = 3;
                    stageStartedAt = s.now;
                }
                return true;
            }
            if (stage == 3) {
                note = "Recharging " + item.name + '.';
                // The baseline is this one stack's quantity; stage 4 compares it against the total
                // across all items.
                chargeBefore = scales.quantity;
                // Chat lines present before charging are not taken as a receipt.
                for (RaidBot.ChatLine line : s.chatLines) seenEntries.add(line.msgId);
                if (performAction(bot, s, RaidBot.ActionType.CHARGE, "Use scales", new RaidBot.InventoryItem[]{scales, item})) {
                    stage = 4;
                    stageStartedAt = s.now;
                    quantityEntered = false;
                } else if (s.now - stageStartedAt > 3_000L) {
                    return failTask(bot, "the native item-on-item action was not available.");
                }
                return true;
            }
            // Consumption confirms only when the item found carries the first ID of its pair.
            // Example: 11000 scales before and 0 after confirms the charge.
            if (countItem(s, SCALES_ID) < chargeBefore && item.itemId == currentItemId) {
                remapItem(bot, currentItemId);
                chargedItems.add(currentItemId);
                stage = 0;
                attempts = 0;
                bot.lastProgress = s.now;
                note = "Zulrah equipment recharge confirmed by consumed scales and charged item ID.";
                return true;
            }
            // Only unseen messages are checked. Whitespace is removed before the pattern match, so
            // "Scales: 100% (11000/11000)" matches for 12931. "fully charged", or "maximum"
            // together with "charg", is accepted for either item.
            for (RaidBot.ChatLine line : s.chatLines) {
                if (!seenEntries.add(line.msgId)) continue;
                String text = ReflectUtil.cleanLowerText(line.text);
                String normalized = text.replaceAll("\\s+", "");
                boolean recharged = currentItemId == 12931
                        && normalized.matches(".*scales:100(?:\\.0+)?%-?\\(11000/11000\\).*")
                        || currentItemId == 12899
                        && normalized.matches(".*scales:100(?:\\.0+)?%-?\\(2500/2500\\).*");
                if (item.itemId == currentItemId && (recharged || text.contains("fully charged")
                        || text.contains("maximum") && text.contains("charg"))) {
                    remapItem(bot, currentItemId);
                    chargedItems.add(currentItemId);
                    stage = 0;
                    attempts = 0;
                    bot.lastProgress = s.now;
                    return true;
                }
            }
            if (!quantityEntered && s.dialogueText.toLowerCase(Locale.ROOT)
                    .matches(".*(?:amount|how many|scale|charg).*")) {
                note = "Confirming the Zulrah scale recharge amount.";
                if (performAction(bot, s, RaidBot.ActionType.NUMBER, "Recharge quantity",
                        Integer.toString(currentItemId == 12931 ? 11_000 : 2_500))) {
                    stageStartedAt = s.now;
                    quantityEntered = true;
                }
                return true;
            }
            // The 6 s runs from the charge action or from entering the amount, whichever came
            // last.
            if (s.now - stageStartedAt < 6_000L) {
                bot.note = "Waiting for the recharge receipt...";
                bot.nextActionAt = s.now + 150L;
                return true;
            }
            // A round with no receipt goes back to stage 2 to use the scales again; the third such
            // round fails.
            if (++attempts >= 3) return failTask(bot, "no scale consumption or full-charge receipt was received.");
            stage = 2;
            return true;
        }
        // Stage 0 works only with the bank open; otherwise the caller proceeds.
        if (!s.bank) return false;

        // Bolts come before any item. Example: with a target of 1000 and 400 held, the bank must
        // hold at least 600, and 600 is requested.
        if (boltItemId >= 0 && countBolts(s) < boltTarget) {
            RaidBot.InventoryItem selected = null;
            for (RaidBot.InventoryItem bankItem : s.shopItems) {
                if (bankItem.itemId == boltItemId) { selected = bankItem; break; }
            }
            if (selected == null || selected.quantity < boltTarget - countBolts(s)) {
                return failTask(bot, "keep at least " + (boltTarget - countBolts(s)) + " more of your selected bolts in the bank.");
            }
            note = "Restocking bolts to " + boltTarget + '.';
            quantity = boltTarget - countBolts(s);
            currentItemId = boltItemId;
            chargeBefore = countBolts(s);
            if (performAction(bot, s, RaidBot.ActionType.ITEM, "Withdraw-X", selected)) {
                stage = 5;
                stageStartedAt = s.now;
                quantityEntered = false;
            }
            return true;
        }

        // Keys are taken in the order they were captured, and each tick handles at most one step
        // for one item.
        for (int item : capturedItems.keySet()) {
            if (chargedItems.contains(item)) continue;
            RaidBot.InventoryItem current = findItem(s, item);
            if (current == null) {
                RaidBot.InventoryItem source = null;
                for (RaidBot.InventoryItem bankItem : s.shopItems) {
                    if (bankItem.itemId == item || bankItem.itemId == capturedItems.get(item)) {
                        source = bankItem;
                        break;
                    }
                }
                if (source == null) return failTask(bot, "the captured Zulrah item " + item + " is missing from the bank.");
                note = "Withdrawing Zulrah equipment for recharge.";
                if (performAction(bot, s, RaidBot.ActionType.ITEM, "Withdraw-1", source)) {
                    currentItemId = source.itemId;
                    // The count is taken before the withdrawal lands, so stage 5 confirms on the
                    // rise from it.
                    chargeBefore = countItem(s, currentItemId);
                    quantity = 1;
                    stage = 5;
                    stageStartedAt = s.now;
                    quantityEntered = false;
                }
                return true;
            }
            // 12931 needs 11000 scales and every other key needs 2500; only the shortfall is
            // withdrawn.
            int neededScales = item == 12931 ? 11_000 : 2_500;
            if (countItem(s, SCALES_ID) < neededScales) {
                RaidBot.InventoryItem source = null;
                for (RaidBot.InventoryItem bankItem : s.shopItems) {
                    if (bankItem.itemId == SCALES_ID) { source = bankItem; break; }
                }
                int needed = neededScales - countItem(s, SCALES_ID);
                if (source == null || source.quantity < needed) {
                    return failTask(bot, "keep Zulrah's scales in the bank (up to " + neededScales + " for this item).");
                }
                note = "Withdrawing Zulrah's scales.";
                currentItemId = SCALES_ID;
                chargeBefore = countItem(s, SCALES_ID);
                quantity = needed;
                if (performAction(bot, s, RaidBot.ActionType.ITEM, "Withdraw-X", source)) {
                    stage = 5;
                    stageStartedAt = s.now;
                    quantityEntered = false;
                }
                return true;
            }
            currentItemId = item;
            // An item in container 1688 must be removed first in stage 1; otherwise charging
            // starts at stage 2.
            stage = current.containerId == 1688 ? 1 : 2;
            stageStartedAt = 0L;
            return true;
        }

        // Runs once every item is charged, and repeats each tick until no scales remain.
        RaidBot.InventoryItem leftoverScales = s.inventoryItem(SCALES_ID);
        if (leftoverScales != null) {
            note = "Banking unused Zulrah's scales.";
            performAction(bot, s, RaidBot.ActionType.ITEM, "Deposit-All", leftoverScales);
            return true;
        }
        // Bolts found by inventoryItem lead to stage 7, which equips them.
        if (boltItemId >= 0 && s.inventoryItem(boltItemId) != null) {
            stage = 7;
            stageStartedAt = 0L;
            attempts = 0;
            return true;
        }
        done = true;
        return false;
    }
}
