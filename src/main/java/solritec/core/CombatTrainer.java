/*
 * Runs a combat-training loop in which each tick reads a fresh snapshot from the host and works
 * through a fixed order of checks: bot verification, death, unconfirmed actions, eating, prayer,
 * combat, scheduled pause, boost potions, target search, travel, full inventory, looting and
 * finally attacking. Most branches start one action, set nextActionAt and return, so the next
 * branch only runs on a later tick. Fields inherited from RockCrabTask link an action started in
 * one tick to its confirmation in a later one: pendingItemId, pendingAmount, pendingAt and
 * pendingReceiptKey. The settings are copied into a TrainingConfig for the parent and kept whole
 * for the checks done here.
 */
package solritec.core;

import java.awt.Point;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import solritec.core.TrainerConfig.BoostLevel;
import solritec.core.TrainerConfig.PrayerLevel;
import solritec.core.TrainerConfig.TrainerSettings;
import solritec.core.TrainingSettings.TrainingConfig;

/**
 * Reuses the parent's pending-action fields, scheduler, dormant-crab handling and counters, and
 * adds travel, camp limits, prayer and boost handling.
 */
final class CombatTrainer extends RockCrabTask {
    /**
     * For each callback, tick treats false as "not yet" and retries after a short delay: 500 ms
     * for travel, 700 ms for attack and 400 ms for protect.
     */
    interface TrainerActions extends TaskHost {
        boolean travel(String category, String destination) throws Exception;
        boolean attackConfigured(Npc target, String expectedName) throws Exception;
        boolean protect(PrayerLevel prayer) throws Exception;
    }
    final TrainerActions actions;
    final TrainerSettings trainerSettings;
    /**
     * Where the player stood when a matching target was first seen after arriving. Loot and
     * targets more than searchRadius + 3 tiles from it are ignored. It is cleared on start and on
     * death, so a new camp is fixed after each respawn.
     */
    Point campCenter;
    /**
     * Set on the first travel tick; once 120 s have passed without a target coming into range, the
     * task stops.
     */
    long travelStartedAt;
    boolean travelling;
    /**
     * Consecutive pending actions whose receipt never arrived. Any confirmed action resets it, and
     * the task stops when it reaches four.
     */
    int repeatedActionCount;

    CombatTrainer(TrainerActions actions, TrainerSettings settings) {
        super(actions, new TrainingConfig(settings.searchRadius, settings.foodName, settings.eatThreshold,
                settings.lootCoins, settings.lootBones, settings.buryBones));
        this.actions = actions;
        this.trainerSettings = settings;
    }

    @Override
    void start(long timestamp) {
        super.start(timestamp);
        // Drops the camp and travel state from an earlier run, so the camp is fixed again from the
        // first target seen.
        campCenter = null;
        travelling = false;
        travelStartedAt = 0L;
        repeatedActionCount = 0;
        note = "Private combat trainer: checking target, travel and supplies.";
    }

    /**
     * Matches a drinkable item whose lowercased name is the label, optionally followed by " flask"
     * or " potion", then an optional space and a dose of 1 to 6 in parentheses. For example "Super
     * restore(4)" matches "super restore", and "Prayer potion(3)" matches "prayer". The label is
     * quoted so it matches literally, and it must already be lowercase because only the item name
     * is lowercased.
     */
    static boolean isPotionNamed(InventoryItem item, String doseLabel) {
        return item.has("Drink")
                && item.name.toLowerCase(Locale.ROOT).matches(Pattern.quote(doseLabel) + "(?: flask| potion)? ?\\([1-6]\\)");
    }

    /**
     * Stores the item's count before the action as pendingAmount; a later tick counts the action
     * as failed if that count is unchanged after 2.5 s. The receipt key is cleared because only
     * ground pickups use it. random.nextInt(200) gives 0 to 199, so the next action comes 700 to
     * 899 ms later. If the host refuses the action, the method returns false and changes no state.
     */
    boolean beginInventoryAction(Snapshot snapshot, InventoryItem item, String menuOption, long timestamp)
            throws Exception {
        if (!actions.consume(item, menuOption)) {
            return false;
        }
        pendingItemId = item.id;
        pendingAmount = countItem(snapshot, item.id);
        pendingAt = timestamp;
        pendingReceiptKey = null;
        nextActionAt = timestamp + 700 + random.nextInt(200);
        note = menuOption + " " + item.name + "; waiting for inventory confirmation.";
        return true;
    }

    @Override
    boolean handleScheduledPause(Snapshot snapshot, long now) throws Exception {
        if (!scheduler.isDue(now)) {
            return false;
        }
        // A pause never starts during combat, with a menu open, while busy or while an inventory
        // action is still unconfirmed.
        if (snapshot.inCombat || snapshot.busy || snapshot.menuOpen || pendingItemId >= 0) {
            return false;
        }
        // The spot counts as safe when crabs are passive or no NPC is within 8 tiles.
        boolean safeToPause = snapshot.crabsPassive || snapshot.npcs.stream()
                .noneMatch(npc -> npc.tile.distance(snapshot.position) < 8);
        // lastProgressAt is refreshed so that time spent paused does not trigger the two-minute
        // no-target stop.
        if (scheduler.evaluate(now, safeToPause)) {
            lastProgressAt = now;
            note = scheduler.getNote();
            nextActionAt = now + 250;
            return true;
        }
        // When the spot is safe but the pause was not started, any earlier clear tile is
        // forgotten, so a new one is chosen the next time the spot is unsafe.
        if (safeToPause) {
            clearTile = null;
            return false;
        }
        // A walk to a clear tile started less than 5 s ago is given time to finish before another
        // tile is tried.
        if (clearTile != null && now - tileStartedAt < 5_000L) {
            note = "Moving clear of NPCs before the scheduled pause.";
            nextActionAt = now + 250;
            return true;
        }
        // Look for a tile 8-14 steps away in a straight line that no NPC is near.
        for (int ring = 8; ring <= 14; ring++) {
            for (int[] direction : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                Point candidate = new Point(
                        snapshot.position.x + direction[0] * ring,
                        snapshot.position.y + direction[1] * ring);
                // The loops try all four directions at distance 8, then at 9, and so on up to 14,
                // and the first walk the host accepts wins. A candidate is skipped if it lies
                // outside 1 to 102 on either axis or within 8 tiles of any NPC.
                if (candidate.x < 1 || candidate.y < 1 || candidate.x > 102 || candidate.y > 102
                        || snapshot.npcs.stream().anyMatch(npc -> npc.tile.distance(candidate) < 8)) {
                    continue;
                }
                if (actions.walk(candidate)) {
                    clearTile = candidate;
                    tileStartedAt = now;
                    scheduler.setPromptAt(now);
                    note = "Combat finished. Moving clear of NPCs before the scheduled pause.";
                    nextActionAt = now + 350;
                    return true;
                }
            }
        }
        // If no clear tile was accepted, the tick is still used up, so no new fight starts while
        // the pause is due.
        note = "Scheduled pause due; waiting for a safe position outside NPC aggression.";
        nextActionAt = now + 500;
        return true;
    }

    @Override
    void tick(long now) throws Exception {
        if (!active) return;
        Snapshot snapshot = actions.snapshot();
        // On a verification screen the task tries to log out. The finally block stops the task
        // with a message that reflects the result, and it does so even if the logout throws.
        if (snapshot.ended) {
            boolean verified = false;
            try {
                verified = actions.logoutForVerification();
            } finally {
                stopWithNote(BotCheckDetector.verificationMessage(verified));
            }
            return;
        }
        if (paused) return;
        if (!snapshot.logged) {
            note = "Waiting for login; no automatic login after verification.";
            return;
        }

        // Since && binds tighter than ||, this reads as "dead, or HP zero with a known maximum".
        // It drops the camp and any pending action and sets travelling, so the travel branch runs
        // once the respawn shows no target. This check runs before the nextActionAt gate.
        if (snapshot.dead || snapshot.hp == 0 && snapshot.maxHp > 0) {
            campCenter = null;
            travelling = true;
            travelStartedAt = now;
            pendingItemId = -1;
            pendingReceiptKey = null;
            nextActionAt = now + 1_500;
            note = "Death confirmed; waiting for respawn and the configured fairy-tree route.";
            return;
        }
        // Every step below this waits for nextActionAt and a known position.
        if (now < nextActionAt || snapshot.position == null) return;
        if (snapshot.menuOpen) {
            note = "Waiting for the open menu to close.";
            return;
        }

        if (pendingItemId >= 0) {
            // Unchanged count, and the looted item still on the ground, means the action was not acknowledged.
            boolean failed = countItem(snapshot, pendingItemId) == pendingAmount
                    && (pendingReceiptKey == null || !snapshot.groundItems.stream()
                    .noneMatch(item -> item.key == pendingReceiptKey));
            // Confirmed: the pending state is cleared and the failure streak resets.
            if (!failed) {
                pendingItemId = -1;
                pendingReceiptKey = null;
                repeatedActionCount = 0;
            } else if (now - pendingAt < 2_500) {
                note = "Waiting for the inventory receipt.";
                return;
            } else {
                // After 2.5 s without confirmation, a pickup's ground item is skipped for 15 s so
                // the same stack is not retried straight away, and the failure counts toward the
                // four-strike stop.
                if (pendingReceiptKey != null) ignoredUntil.put(pendingReceiptKey, now + 15_000L);
                pendingItemId = -1;
                pendingReceiptKey = null;
                repeatedActionCount++;
                if (repeatedActionCount >= 4) {
                    stopWithNote("Repeated inventory actions were not acknowledged. Check items and connection.");
                    return;
                }
            }
        }

        // The check multiplies instead of dividing, which avoids integer division. With maxHp 50
        // and a threshold of 65, hp 32 gives 3200 <= 3250, so it eats; hp 33 gives 3300, so it
        // does not. A blank food name turns eating off.
        if (snapshot.hp > 0 && snapshot.maxHp > 0
                && snapshot.hp * 100 <= snapshot.maxHp * trainerSettings.eatThreshold
                && !trainerSettings.foodName.isEmpty()) {
            InventoryItem food = snapshot.inventory.stream()
                    .filter(item -> item.name.equalsIgnoreCase(trainerSettings.foodName) && item.has("Eat"))
                    .findFirst().orElse(null);
            if (food == null) {
                stopWithNote("Food depleted at low HP. Take over or restock before Play.");
                return;
            }
            // If the host refuses to eat, the tick goes on to the prayer and combat checks.
            if (beginInventoryAction(snapshot, food, "Eat", now)) return;
        }
        if (trainerSettings.prayer != PrayerLevel.NONE) {
            // The restore threshold is a quarter of max prayer but never under 5. With maxPrayer
            // 70 it is 17 by integer division, and with maxPrayer 12 it is 5. A negative reading
            // skips restoring.
            if (snapshot.prayer >= 0 && snapshot.prayer <= Math.max(5, snapshot.maxPrayer / 4)) {
                InventoryItem potion = snapshot.inventory.stream()
                        .filter(item -> isPotionNamed(item, "prayer") || isPotionNamed(item, "super restore"))
                        .findFirst()
                        .orElse(null);
                if (potion == null) {
                    stopWithNote("Prayer supplies depleted. Take over or restock before Play.");
                    return;
                }
                if (beginInventoryAction(snapshot, potion, "Drink", now)) return;
            }
            // Protection is requested on every tick that gets this far, and a false result holds
            // the loop for 400 ms.
            if (!actions.protect(trainerSettings.prayer)) {
                note = "Waiting for the native protection prayer and its active receipt.";
                nextActionAt = now + 400;
                return;
            }
        }
        // While fighting, only the progress time is refreshed, and looting, boosting and new
        // attacks are all skipped.
        if (snapshot.inCombat) {
            lastProgressAt = now;
            note = "Fighting " + trainerSettings.npcName + "; keeping the current target.";
            return;
        }
        if (handleScheduledPause(snapshot, now)) return;
        if (trainerSettings.boost != BoostLevel.NONE && snapshot.levels != null && snapshot.boosts != null) {
            // Skills are visited in the order 0, 2, 1, and the name array uses the same index, so
            // 1 is "defence" and 2 is "strength". A skill is boosted only while its boosted value
            // is not above its base level, and a missing potion is skipped without stopping.
            for (int skill : new int[]{0, 2, 1}) {
                if (skill >= snapshot.levels.length || skill >= snapshot.boosts.length) continue;
                if (snapshot.boosts[skill] <= snapshot.levels[skill]) {
                    String prefix = trainerSettings.boost == BoostLevel.SUPER ? "super " : "";
                    String doseName = prefix + new String[]{"attack", "defence", "strength"}[skill];
                    InventoryItem potion = snapshot.inventory.stream()
                            .filter(item -> isPotionNamed(item, doseName))
                            .findFirst().orElse(null);
                    if (potion != null && beginInventoryAction(snapshot, potion, "Drink", now)) return;
                }
            }
        }

        // Picks the nearest NPC with the configured name, ignoring case, within searchRadius.
        // Squared distance gives the same order as distance.
        Npc nearest = snapshot.npcs.stream()
                .filter(npc -> npc.name.equalsIgnoreCase(trainerSettings.npcName)
                        && npc.tile.distance(snapshot.position) <= trainerSettings.searchRadius)
                .min(java.util.Comparator.comparingDouble(npc -> npc.tile.distanceSq(snapshot.position)))
                .orElse(null);
        // For rock crabs only, when no active crab is in range, the player walks beside the
        // nearest dormant rocks that are not on the skip list. Expired skip entries are pruned
        // after the search, so an entry that expires this tick still blocks it.
        if (nearest == null && (trainerSettings.npcName.equalsIgnoreCase("Rock crab")
                || trainerSettings.npcName.equalsIgnoreCase("Rock crabs"))) {
            Npc dormant = snapshot.npcs.stream()
                    .filter(RockCrabTask::isRocks)
                    .filter(npc -> !dormantSkipUntil.containsKey(npc.key)
                            && npc.tile.distance(snapshot.position) <= trainerSettings.searchRadius)
                    .min(java.util.Comparator.comparingDouble(
                            npc -> npc.tile.distanceSq(snapshot.position)))
                    .orElse(null);
            dormantSkipUntil.entrySet().removeIf(entry -> now >= entry.getValue());
            if (dormant != null && !snapshot.busy) {
                walkBesideDormant(snapshot, dormant, now);
                return;
            }
        }
        // Travel runs only when there is no target and crabs are passive, the player is busy or
        // travel is already under way. In any other case with no target, the tick falls through to
        // looting and the two-minute wait.
        if (nearest == null && (snapshot.crabsPassive || snapshot.busy || travelling)) {
            if (!trainerSettings.travelEnabled) {
                stopWithNote("Target absent. Start next to " + trainerSettings.npcName
                        + " or enable fairy-tree travel.");
                return;
            }
            if (!travelling) {
                travelling = true;
                travelStartedAt = now;
            }
            if (now - travelStartedAt > 120_000L) {
                stopWithNote("Configured teleport/target was not confirmed: "
                        + trainerSettings.teleportCategory + " > " + trainerSettings.teleportDestination
                        + " > " + trainerSettings.npcName);
                return;
            }
            boolean firedTravel = actions.travel(trainerSettings.teleportCategory, trainerSettings.teleportDestination);
            note = firedTravel
                    ? "Travelling: " + trainerSettings.teleportCategory + " > " + trainerSettings.teleportDestination
                    : "Waiting for the configured destination/tree.";
            // A travel call that did not fire is retried sooner than one that did.
            nextActionAt = now + (firedTravel ? 1_200 : 500);
            return;
        }
        if (nearest != null) {
            travelling = false;
            // The camp is fixed only on first sight, so later targets cannot move it.
            if (campCenter == null) campCenter = new Point(snapshot.position);
            lastProgressAt = now;
        }

        // A 28-slot inventory counts as full. One item with a Bury option is buried per tick until
        // space frees up; with none, the task stops and keeps the loot.
        if (snapshot.inventory.size() >= 28) {
            if (trainerSettings.buryBones) {
                InventoryItem bones = snapshot.inventory.stream()
                        .filter(item -> item.has("Bury")).findFirst().orElse(null);
                if (bones != null) {
                    if (beginInventoryAction(snapshot, bones, "Bury", now)) {
                        // Replaces the 700 to 899 ms delay set by beginInventoryAction with
                        // randomDelay().
                        nextActionAt = now + randomDelay();
                    } else {
                        note = "Waiting for the Bury action.";
                        nextActionAt = now + 500;
                    }
                    return;
                }
            }
            stopWithNote("Inventory full. Loot preserved; bank/restock before restarting this admin test.");
            return;
        }
        ignoredUntil.entrySet().removeIf(entry -> now >= entry.getValue());
        Set<String> lootNames = trainerSettings.lootNames();
        // Keeps items whose lowercased name is in lootNames, that are not ignored, that are within
        // searchRadius of the player and, once a camp exists, within searchRadius + 3 of it. The
        // nearest item comes first.
        GroundItem loot = snapshot.groundItems.stream()
                .filter(item -> lootNames.contains(item.name.toLowerCase(Locale.ROOT))
                        && !ignoredUntil.containsKey(item.key)
                        && item.tile.distance(snapshot.position) <= trainerSettings.searchRadius
                        && (campCenter == null
                        || item.tile.distance(campCenter) <= trainerSettings.searchRadius + 3))
                .min(java.util.Comparator.comparingDouble(item -> item.tile.distanceSq(snapshot.position)))
                .orElse(null);
        if (loot != null && actions.take(loot)) {
            // A pickup also stores the ground item's key, so its confirmation checks both the
            // inventory count and whether the stack is gone.
            pendingReceiptKey = loot.key;
            pendingItemId = loot.id;
            pendingAmount = countItem(snapshot, loot.id);
            pendingAt = now;
            nextActionAt = now + 650;
            note = "Taking " + loot.name + ".";
            return;
        }

        if (nearest == null) {
            note = "Waiting for " + trainerSettings.npcName + " within " + trainerSettings.searchRadius + " tiles.";
            // lastProgressAt is refreshed in combat, on seeing a target and on an accepted pause,
            // so the task stops after two minutes with none of these.
            if (now - lastProgressAt > 120_000L) {
                stopWithNote("Configured NPC not found for two minutes. Check teleport and NPC name.");
            }
            nextActionAt = now + 500;
            return;
        }
        // A target outside the camp is not chased; the task waits for one inside instead.
        if (campCenter != null && nearest.tile.distance(campCenter) > trainerSettings.searchRadius + 3) {
            note = "Waiting for targets inside the selected camp.";
            nextActionAt = now + 500;
            return;
        }
        // A 3 s gap after an accepted attack gives the fight time to register before a new target
        // is picked.
        if (actions.attackConfigured(nearest, trainerSettings.npcName)) {
            attacks++;
            target = nearest.key;
            note = "Attacking " + nearest.name + ".";
            nextActionAt = now + 3_000;
        } else {
            note = "Waiting for a verified native Attack action.";
            nextActionAt = now + 700;
        }
    }
}
