package solritec.core;

import static solritec.core.BattleScapeActivities.norm;

import java.util.List;

import solritec.core.BattleScapeActivities.Act;
import solritec.core.BattleScapeActivities.Cycle;
import solritec.core.BattleScapeActivities.Frame;
import solritec.core.BattleScapeActivities.Item;
import solritec.core.BattleScapeActivities.Settings;

/**
 * Per-run state for repeat monster trips: restore the named loadout at Home, fight until food runs
 * out, escape Home, bank, then repeat.
 */
final class LoadoutStep {
        boolean needsLoadout = true, returningHome, presetLoadRequested;
        HomeBankRoutine tripState;
        long loadSentAt, lastMessageId = -1, settleStart;
        int escapeAttempts;
        String lastSnapshot = "", pendingSnapshot = "";
        int attempts;

    static String stateSignature(Frame frame) {
        // Fingerprint of inventory and equipment, used to detect a loadout change. Each entry gets
        // a "/" prefix. Inventory slot 0 with id 10 ×5 plus equipment slot 3 with id 20 gives
        // "/0:10:5|/3:20".
        return frame.inventory.stream().map(item -> item.slot + ":" + item.id + ":" + item.quantity).reduce("", (a, b) -> a + "/" + b) + "|" + frame.equipment.stream().map(item -> item.slot + ":" + item.id).reduce("", (a, b) -> a + "/" + b);
    }

    static boolean hasFoodInInventory(Frame frame, Settings settings) {
        return frame.inventory.stream().anyMatch(item -> item.has("Eat") && norm(item.name).equals(norm(settings.foodName)));
    }

    static Item findEscapeItem(Frame frame) {
        return frame.inventory.stream()
                .filter(item -> (norm(item.name).equals("royal seed pod") && (item.has("Commune") || item.has("Teleport")))
                        || (norm(item.name).matches("home (?:tele(?:port|portation)(?: tablet)?|tele ?tab)") && item.has("Break")))
                .findFirst().orElse(null);
    }

    List<Act> nextAct(Frame frame, Cycle cycle) {
        // Death discards every step of the trip, so after respawn the loadout is restored from
        // scratch.
        if (frame.dead || frame.hp <= 0) {
            needsLoadout = true;
            returningHome = false;
            tripState = null;
            settleStart = 0;
            loadSentAt = 0;
            escapeAttempts = 0;
            attempts = 0;
            return cycle.waitFor("Waiting for respawn before restoring the monster-fighter loadout.");
        }
        // While banking is active it drives every action. A null result means banking finished,
        // which ends the trip.
        if (tripState != null) {
            List<Act> tripAction = tripState.nextAction(frame, cycle);
            if (tripAction != null) return tripAction;
            tripState = null;
            needsLoadout = true;
            returningHome = false;
            settleStart = 0;
            loadSentAt = 0;
            escapeAttempts = 0;
            attempts = 0;
            cycle.pauseReady = true;
            if (!cycle.settings.repeat) {
                cycle.done = true;
                return cycle.waitFor("Monster trip loot banked.");
            }
            return cycle.waitFor("Loot banked. Preparing the saved loadout for the next trip.");
        }
        if (returningHome) {
            if (frame.home) {
                tripState = new HomeBankRoutine(frame, false, false, true);
                return tripState.nextAction(frame, cycle);
            }
            Item escape = findEscapeItem(frame);
            if (escape == null)
                return cycle.fail("Escape item disappeared. Add a Royal seed pod or usable Home teleport tablet to the saved loadout.");
            // Gives the teleport three tries. If the player is still not Home on the next check,
            // the run fails.
            List<Act> escapeAct = cycle.one(frame, Act.item(escape, escape.has("Break") ? "Break" : (escape.has("Commune") ? "Commune" : "Teleport")), "Returning Home with the trip's loot.", 5500L);
            if (!escapeAct.isEmpty() && ++escapeAttempts > 3)
                return cycle.fail("Home teleport was not confirmed after three attempts. Check the escape item and the server message.");
            return escapeAct;
        }
        if (!needsLoadout) {
            if (frame.ui.contains("preset:" + norm(cycle.settings.preset)) && frame.ui.contains("close"))
                return cycle.ui(frame, "close", "Closing the loadout interface before combat.");
            // Head Home when the inventory is full with no food, or when there is no food and HP
            // is below max(20, 40% of max HP). Max HP 99 gives a threshold of 39, and max HP 40
            // gives 20.
            if ((frame.free == 0 && !hasFoodInInventory(frame, cycle.settings)) || (!hasFoodInInventory(frame, cycle.settings) && frame.hp < Math.max(20, frame.maxHp * 40 / 100))) {
                returningHome = true;
                // Re-enters with returningHome set, so the escape item is used on this same tick.
                return nextAct(frame, cycle);
            }
            // Null hands control back to the combat logic.
            return null;
        }
        cycle.stage = "SAVED LOADOUT";
        if (cycle.settings.preset.isBlank())
            return cycle.fail("Choose a saved loadout name in Configuration before using Repeat monster trips.");
        if (!frame.home) return cycle.home(frame);
        if (frame.bank) return cycle.ui(frame, "close", "Closing the bank before restoring the saved loadout.");
        // A load is in flight. It counts as done on a new "loadout … loaded/equipped/restored"
        // message or on any change to the inventory/equipment fingerprint.
        if (loadSentAt > 0) {
            boolean confirmed = frame.messages.stream().anyMatch(m -> m.id > lastMessageId && norm(m.text).contains("loadout") && norm(m.text).matches(".*(?:loaded|equipped|restored).*"));
            String current = stateSignature(frame);
            if (confirmed || !current.equals(lastSnapshot)) {
                // Each new fingerprint restarts the 600 ms settle window. Checks run only after
                // the items stop changing.
                if (!current.equals(pendingSnapshot)) {
                    pendingSnapshot = current;
                    settleStart = frame.now;
                }
                if (frame.now - settleStart < 600) return cycle.waitFor("Waiting for the saved inventory and equipment to settle.");
                if (frame.weapon() == null)
                    return cycle.fail("The selected loadout did not equip a weapon.");
                if (findEscapeItem(frame) == null)
                    return cycle.fail("The loaded preset must contain a usable Royal seed pod or Home teleport tablet. No combat or travel was started.");
                needsLoadout = false;
                settleStart = 0;
                loadSentAt = 0;
                if (frame.ui.contains("close"))
                    return cycle.ui(frame, "close", "Loadout confirmed. Closing the interface before teleporting.");
                return cycle.waitFor("Loadout and escape item confirmed. Starting the next monster trip.");
            }
            // Some interfaces need a separate "load" click after the preset is chosen. It is sent
            // once per preset selection.
            if (!presetLoadRequested && frame.ui.contains("load-selected-preset")) {
                presetLoadRequested = true;
                loadSentAt = frame.now;
                return cycle.ui(frame, "load-selected-preset", "Loading the selected, named preset.");
            }
            // With no change after 10 s, the attempt lapses and the preset is chosen again below.
            if (frame.now - loadSentAt < 10000) return cycle.waitFor("Waiting for the saved loadout's server inventory receipt.");
            loadSentAt = 0;
        }
        // Opening the panel and selecting the preset both count as attempts, so the limit covers
        // the whole sequence.
        if (attempts >= 3)
            return cycle.fail("Saved loadout was not confirmed: " + cycle.settings.preset + ". Check Quest tab > Loadouts and its exact name.");
        String presetCommand = "preset:" + norm(cycle.settings.preset);
        if (frame.ui.contains(presetCommand)) {
            // Records the state and the newest message id before loading, so only later changes
            // and messages count as confirmation.
            lastSnapshot = stateSignature(frame);
            pendingSnapshot = "";
            lastMessageId = frame.messages.stream().mapToLong(m -> m.id).max().orElse(-1);
            loadSentAt = frame.now;
            presetLoadRequested = false;
            attempts++;
            return cycle.ui(frame, presetCommand, "Loading saved setup: " + cycle.settings.preset + ".");
        }
        if (frame.ui.contains("open-loadouts")) {
            List<Act> open = cycle.ui(frame, "open-loadouts", "Opening Quest tab > Loadouts.");
            if (!open.isEmpty()) attempts++;
            return open;
        }
        return cycle.fail("Loadout control or preset is unavailable: " + cycle.settings.preset + ". Open Quest tab > Loadouts and check the exact preset name before restarting.");
    }
}
