/*
 * Runs one combat loop on static state that start resets each time. While protecting is false the
 * loop prepares (checks the saved loadout, returns home, banks or spawns it, heals) and teleports,
 * then records the landing scene, region base, plane and centre tile as the camp anchor and turns
 * on Protect from Melee. While protecting, each pass loots first, then fights the nearest eligible
 * target. Leaving camp, a due restock, two idle minutes or a safety signal clears protecting and
 * prepared so the next pass starts over, and the kill, loot and bank counters feed progress.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.swing.JPanel;

final class UndeadAgent {
    /**
     * Editable setting; start copies its trimmed value into loadoutName, which the loop uses for
     * every lookup.
     */
    static String loadout = "";
    private static String loadoutName;
    private static final LoadoutState loadoutState = new LoadoutState();
    static volatile boolean protecting, respawning;
    static int kills, lootPickups, banks;
    private static Point campCentre;
    /**
     * Camp anchor set on a confirmed teleport landing; isAtCamp and clickWithinCamp require the
     * player to still match all of it.
     */
    private static int campPlane, baseX, baseY;
    private static Object source;
    /**
     * Ground-item key mapped to the time before which that item is skipped after a failed pickup.
     */
    private static final Map<String,Long> retryAfterByKey = new HashMap<>();
    /**
     * Per-entity block expiry; weak keys let entries go once the entity objects are no longer
     * referenced elsewhere.
     */
    private static final Map<Object,Long> targetBlockedUntil = new WeakHashMap<>();
    private static boolean prepared;
    /**
     * Time the loop first saw no target; 0 means not idle.
     */
    private static long idleSince;

    static JPanel buildPanel() {
        JPanel p = ControlPanel.createColumn();
        p.add(new LoadoutPanel(loadout, value -> {
            // Edits arriving while a run is active are dropped.
            if (!ThievingAgent.running) loadout = value;
        }, () -> ThievingAgent.running));
        p.add(ControlPanel.createWrappedText("Choose a named saved loadout before Play. Include a combat weapon, super restore flasks and free loot space. Uses Protect from Melee. Loots everything except bones; banks at full inventory or when flask doses run out, then restores this same loadout and returns.", 7));
        return p;
    }
    static void loadSettings(Properties p){ loadout = p.getProperty("undead.loadout",""); }
    static void saveSettings(Properties p){ p.setProperty("undead.loadout",loadout); }

    static String progress() { return kills + " kills / " + lootPickups + " loot pickups / " + banks + " banks"; }
    static String activePrayer() { return protecting && !respawning ? "Protect from Melee" : null; }

    static void start() {
        if (ThievingAgent.running) return;
        if (loadout.isBlank()) { ThievingAgent.setStatus("Choose a named Undead Pkers loadout in Configure before Play."); return; }
        loadoutName = loadout.trim();
        // Clears counters, flags, the camp centre and both retry maps; with campCentre null,
        // isNearCamp is false until a new landing.
        ThievingAgent.mode = "undead"; prepared = false; respawning = protecting = false; campCentre = null; idleSince = 0; banks = lootPickups = kills = 0; loadoutState.reset(); retryAfterByKey.clear(); targetBlockedUntil.clear();
        ThievingAgent.running = true; ThievingAgent.dailyDeadline = 0;
        // The new run id is passed to runLoop and on to every check and wait it makes.
        long run = ThievingAgent.runCounter.incrementAndGet();
        ScriptControl.launch(run, () -> runLoop(run));
        ThievingAgent.requestUiRefresh();
    }

    /**
     * Euclidean distance, so an offset of (15, 20) from the centre is exactly 25 tiles and
     * outside, while (15, 19) is about 24.2 and inside.
     */
    static boolean isNearCamp(Point p, int plane) { return campCentre != null && p != null && plane == campPlane && p.distance(campCentre) <= 24; }
    static void clickWithinCamp(ThievingAgent.AgentContext action) throws Exception {
        LocalPlayer.Entity p = LocalPlayer.snapshot();
        // Re-checks the full anchor right before input and stops the run rather than clicking from
        // anywhere else.
        if (!protecting || p.scene != source || p.baseX != baseX || p.baseY != baseY || !isNearCamp(p.tile, p.plane))
            throw new ThievingAgent.RunStopException("Undead Pkers camp changed before input.");
        WalkController.runWithTemporaryCollision(ThievingAgent.client, baseX, baseY, campPlane, (point) -> UndeadAgent.isNearCamp(point, UndeadAgent.campPlane), action);
    }

    /**
     * Each entry's value goes to SpawnActions.loadNativeItem and its key becomes the second argument
     * to createItem. Definitions are loaded on the game thread.
     */
    private static List<SpawnActions.InventoryItem> buildTargets(Map<Integer,Integer> quantities)
            throws Exception {
        List<SpawnActions.InventoryItem> items = new ArrayList<>();
        GameThreadDispatcher.runOnGameThread(() -> {
            for (Map.Entry<Integer,Integer> entry : quantities.entrySet()) {
                CombatKitChecker.LoadoutItem definition = SpawnActions.loadNativeItem(entry.getValue());
                // the third argument comes from the client's own item class, loaded reflectively
                items.add(SpawnActions.readItem(definition.itemId, entry.getKey(),
                    Class.forName("rs.d.k", false, ThievingAgent.clientLoader).getMethod("f", int.class)
                        .invoke(null, definition.itemId)));
            }
        });
        return items;
    }

    private static LoadoutResolver.SavedLoadout checkLoadoutBeforeBank(long run) throws Exception {
        LoadoutResolver.SavedLoadout entry = SpawnActions.findLoadout(run, loadoutName);
        // Runs before deactivate, so a broken preset or a Prayer level below 43 stops the run
        // before any trip home or bank.
        List<String> missing = PrerequisiteChecks.missingRequirements(buildTargets(entry.slotItemIds), buildTargets(entry.equipmentIds));
        if (!missing.isEmpty())
            throw new ThievingAgent.RunStopException("Before banking, fix Undead Pkers loadout '" + loadoutName + "': " + String.join(", ", missing) + ".");
        if (SpawnActions.statValue(5) < 43) throw new ThievingAgent.RunStopException("Undead Pkers needs Prayer 43 for Protect from Melee.");
        return entry;
    }

    private static void deactivate(long run) throws Exception { protecting = false; DailyActivities.returnHome(run); }

    private static void prepare(long run) throws Exception {
        LoadoutResolver.SavedLoadout entry = checkLoadoutBeforeBank(run);
        deactivate(run);
        // Hands the preset's quantities and equipment to loadoutState ahead of its needsRecovery
        // and isPreSpawn checks.
        loadoutState.updateSnapshot(entry.itemQuantities, entry.equipmentIds);
        SharedSafety.runNested(() -> {
            // Order matters: bank first when recovery is needed, then spawn from the preset, then
            // wait up to 15 s for the required items before equipment is checked again.
            if (loadoutState.needsRecovery(true)) { ImplingLoadout.bankAtHome(run, "Undead Pkers"); loadoutState.markBanked(); banks++; }
            if (loadoutState.isPreSpawn()) SpawnActions.spawnLoadoutOrSelect(run, loadoutName, loadoutState::markSpawned, false);
            ThievingAgent.waitUntil(run, () -> entry.hasRequiredItems(SpawnActions.inventoryQuantities(), SpawnActions.items(1688)), 15000, "Undead Pkers loadout is incomplete. Keeping the bank/spawn receipt; check the saved preset.");
            List<String> missingEquipment = PrerequisiteChecks.missingRequirements(SpawnActions.items(3214), SpawnActions.items(1688));
            if (!missingEquipment.isEmpty()) throw new ThievingAgent.RunStopException("Restored Undead Pkers loadout needs " + String.join(", ", missingEquipment) + ".");
            HomeHeal.healHome(run);
            BankHelper.closeBankPrompt(run); loadoutState.ready();
        });
        BreakScheduler.requestBreak(run);
        // Set last, so a failure anywhere above leaves prepared false and the next pass prepares
        // again.
        prepared = true;
    }

    private static void teleportToActivity(long run) throws Exception {
        BreakScheduler.startPrepared(run, value -> {});
        LocalPlayer.Entity before = LocalPlayer.snapshot();
        BankHelper.closeBankPrompt(run);
        ImplingTask.openMoneyMaking(run);
        ImplingTask.selectMoneyActivity(run, "Undead pkers");
        // The teleport click goes through landing, so a recheck raised by the arrival itself is
        // tolerated.
        landing(() -> ThievingAgent.clickWidget(run, 55012, "teleport"));
        // Polls for up to 25 s; each pass either confirms arrival or answers an open prompt.
        long stop = ThievingAgent.nowMillis() + 25000;
        while (ThievingAgent.isRunCurrent(run) && ThievingAgent.nowMillis() < stop) {
            landing(() -> ThievingAgent.checkRunning(run));
            LocalPlayer.Entity p = LocalPlayer.current();
            // Arrival needs a loaded player away from home, a move RegularSlayer.shouldWalkTo
            // accepts against the pre-teleport snapshot, and at least one matching target nearby.
            if (p.isLoaded() && !p.home() && RegularSlayer.shouldWalkTo(before,p)
                && !SpawnActions.findNearbyMatching(PrerequisiteChecks::target).isEmpty()) {
                // These fields become the camp anchor that every later camp check compares
                // against; scene is compared by reference.
                source = p.scene; baseX = p.baseX; baseY = p.baseY; campPlane = p.plane;
                campCentre = new Point(p.tile); protecting = true; prepared = false; idleSince = 0;
                BankHelper.closeBankPrompt(run);
                WalkController.waitForSettledArrival(run, false, 600, 15000);
                SpawnActions.enablePrayer(run, "Protect from Melee");
                return;
            }
            String names = BankHelper.getAllNames(BankHelper.getOpenId());
            // Otherwise clicks an option in the open interface that LootRules.isWildernessAnswer
            // accepts among its listed names, then waits 100 ms.
            landing(() -> BankHelper.clickInRoot(run, BankHelper.getOpenId(), name -> LootRules.isWildernessAnswer(name, names)));
            landing(() -> ThievingAgent.pause2(run, 100));
        }
        throw new ThievingAgent.RunStopException("Undead Pkers activity teleport was not confirmed; no guessed destination was used.");
    }

    /** A safety recheck once the teleport has landed (Protect Item switched on there) leaves the arrival to be confirmed. */
    private static void landing(ThievingAgent.AgentContext step) throws Exception {
        try { step.run(); }
        catch (SharedSafety.SafetyInterrupt recheck) {
            // Swallows only a RECHECK that did not move the player and left them away from home;
            // any other interrupt, or one at home, rethrows.
            if (recheck.moved || recheck.action != SharedSafety.SafetyAction.RECHECK || LocalPlayer.current().home()) throw recheck;
        }
    }

    private static boolean isAtCamp() throws Exception {
        LocalPlayer.Entity p = LocalPlayer.snapshot();
        return p.scene == source && p.baseX == baseX && p.baseY == baseY && isNearCamp(p.tile, p.plane);
    }

    private static void runLoop(long run) throws Exception {
        ThievingAgent.prepareInput();
        // The try sits inside the while, so each handled signal ends only the current pass.
        while (ThievingAgent.isRunCurrent(run)) try {
            ThievingAgent.checkRunning(run);
            if (!protecting) {
                if (!prepared) prepare(run);
                // If preparation did not end at home, go home again and redo preparation before
                // teleporting.
                if (!SharedSafety.isHomeArrived()) { deactivate(run); prepared = false; continue; }
                teleportToActivity(run);
            }
            // Drifting off camp clears both flags so the next pass prepares and teleports afresh;
            // the player is not walked back.
            if (!isAtCamp()) { protecting = false; prepared = false; continue; }
            // When canRestock holds the player goes home to re-prepare; takeNearbyLoot applies the
            // same test, so nothing is looted then.
            if (PrerequisiteChecks.canRestock(SpawnActions.items(3214))) { deactivate(run); prepared = false; continue; }
            // Loot is taken before any new fight; a true result restarts the pass.
            if (takeNearbyLoot(run)) continue;
            List<SpawnActions.NearbyEntity> targets = SpawnActions.findNearbyMatching(PrerequisiteChecks::target);
            int instance = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
            // Drops targets outside camp, still blocked, failing SlayerTasks.isNotInstanced
            // against the client's di value, or matching the N and M field test; any read error
            // drops the target too.
            targets.removeIf(target -> {
                try { return !isNearCamp(target.location,campPlane)
                    || targetBlockedUntil.getOrDefault(target.entity,0L) > ThievingAgent.nowMillis()
                    || !SlayerTasks.isNotInstanced(ThievingAgent.toInt(ThievingAgent.getField2(target.entity,"m")), instance)
                    || (ThievingAgent.toInt(ThievingAgent.getField2(target.entity,"N")) > 0
                        && ThievingAgent.toInt(ThievingAgent.getField2(target.entity,"M")) <= 0); }
                catch (Exception ignored) { return true; }});
            // Nearest to the player first, by squared distance.
            Point playerTile = ThievingAgent.playerTile(); targets.sort(Comparator.comparingDouble(target -> target.location.distanceSq(playerTile)));
            if (targets.isEmpty()) {
                // The idle clock starts on the first empty pass and resets once a target appears;
                // after more than 120000 ms (two minutes) with no target the agent goes home and
                // re-prepares.
                if (idleSince == 0) idleSince = ThievingAgent.nowMillis();
                if (ThievingAgent.nowMillis() - idleSince > 120000) { deactivate(run); prepared = false; continue; }
                ThievingAgent.setStatus("Undead Pkers: waiting for a free target. " + progress());
                ThievingAgent.pause2(run, 400); continue;
            }
            idleSince = 0;
            SpawnActions.NearbyEntity target = targets.get(0);
            try { fightTarget(run,target); }
            catch (WalkController.WalkBlocked ignored) { targetBlockedUntil.put(target.entity, ThievingAgent.nowMillis() + 30000); }
        } catch (SharedSafety.SafetyInterrupt escape) {
            SharedSafety.SafetyInterrupt resolved = SharedSafety.handleSafetyInterrupt(run, escape);
            // A handled interrupt that moved the player or asked for resupply forces a trip home
            // and a full re-prepare; otherwise the next pass resumes with the camp checks.
            if (resolved.moved || resolved.action == SharedSafety.SafetyAction.RESUPPLY) { deactivate(run); prepared = false; }
        } catch (SharedSafety.EscapeSignal ignored) {
            deactivate(run); prepared = false;
        } catch (SharedSafety.ReplanSignal respawn) {
            // During respawn protecting is false and respawning true, so activePrayer returns
            // null; the wait lasts up to 30 s for gameState 30 and currentStat(3) above 0, and
            // finally clears respawning even when that wait throws.
            protecting = false; prepared = false; respawning = true;
            try { SharedSafety.runInRecheckScope(() -> ThievingAgent.waitUntil(run, () -> { ThievingAgent.refreshGameState(); return ThievingAgent.gameState == 30 && SpawnActions.currentStat(3) > 0; }, 30000, "Undead Pkers respawn was not confirmed.")); }
            finally { respawning = false; }
            deactivate(run);
        }
    }

    private static void fightTarget(long run, SpawnActions.NearbyEntity target) throws Exception {
        FightTimer.DeathTracker timeout = new FightTimer.DeathTracker();
        // Each fight is capped at 180000 ms (three minutes); lastClick spaces attack clicks and
        // attacked records whether this call clicked at all.
        long end = ThievingAgent.nowMillis() + 180000, lastClick = 0; boolean attacked = false;
        while (ThievingAgent.isRunCurrent(run) && ThievingAgent.nowMillis() < end) {
            ThievingAgent.checkRunning(run);
            if (!isAtCamp()) { protecting = false; return; }
            if (PrerequisiteChecks.canRestock(SpawnActions.items(3214))) { deactivate(run); prepared = false; return; }
            boolean exists = SpawnActions.isStillPresent(target);
            // Health fields reach the tracker only while the target is present; confirmDeath then
            // decides from presence and time.
            if (exists) timeout.setHealth(ThievingAgent.toInt(ThievingAgent.getField2(target.entity,"M")), ThievingAgent.toInt(ThievingAgent.getField2(target.entity,"N")));
            if (timeout.confirmDeath(exists, ThievingAgent.nowMillis())) {
                // Only targets this call attacked count as kills.
                if (attacked) kills++;
                long pickups = ThievingAgent.nowMillis() + 1800;
                while (ThievingAgent.isRunCurrent(run) && ThievingAgent.nowMillis() < pickups) {
                    ThievingAgent.checkRunning(run);
                    // The loot window starts at 1800 ms and restarts at 400 ms after each true
                    // takeNearbyLoot, e.g. a pickup ending 1000 ms in moves the end to 1400 ms.
                    if (takeNearbyLoot(run)) pickups = ThievingAgent.nowMillis() + 400;
                    else ThievingAgent.pause2(run, 100);
                }
                return;
            }
            // A vanished target the tracker already counts as dead keeps polling toward
            // confirmation; otherwise the fight ends without a kill.
            if (!exists) { if (timeout.dead()) ThievingAgent.pause2(run,100); else return; continue; }
            if (timeout.dead()) { ThievingAgent.pause2(run,100); continue; }
            // Attacks only when the target is not selected and at least 1800 ms have passed since
            // the last click; the guard re-checks protection, the NPC and its camp position at
            // click time.
            if (!SpawnActions.isSelected(target) && ThievingAgent.nowMillis() - lastClick >= 1800
                    && SpawnActions.tryActionGuarded(run, target, "Attack", () -> {},
                    () -> protecting && CampCheck.isValidNpc(target) && isNearCamp(ThievingAgent.entityTile(target.entity), ThievingAgent.plane()))) { lastClick = ThievingAgent.nowMillis(); attacked = true; }
            ThievingAgent.setStatus("Undead Pkers: fighting with melee protection. " + progress());
            ThievingAgent.pause2(run, 150);
        }
        // Reached only on timeout or a stale run: the target is blocked for 30 s so the next pick
        // differs.
        targetBlockedUntil.put(target.entity, ThievingAgent.nowMillis() + 30000);
    }

    private static boolean takeNearbyLoot(long run) throws Exception {
        // No looting once a restock is due, so runLoop's restock branch runs next.
        if (PrerequisiteChecks.canRestock(SpawnActions.items(3214))) return false;
        // Candidates within 12 tiles of the player, then limited to the camp radius, useful drops
        // and items past their retry time, nearest first.
        List<GroundLoot.GroundItem> items = GroundLoot.allLootNear(ThievingAgent.playerTile(), campPlane, 12);
        items.removeIf(item -> !isNearCamp(item.tile,item.plane) || !PrerequisiteChecks.isUsefulDrop(item.itemName)
            || retryAfterByKey.getOrDefault(item.toKey(),0L) > ThievingAgent.nowMillis());
        Point playerTile = ThievingAgent.playerTile(); items.sort(Comparator.comparingDouble(item -> item.tile.distanceSq(playerTile)));
        if (items.isEmpty()) return false;
        GroundLoot.GroundItem item = items.get(0);
        if (!GroundLoot.stillPresent(item)) return true;
        ThievingAgent.setStatus("Undead Pkers: taking " + item.itemName + ". " + progress());
        // Walks first when the item is more than 4 tiles from the player.
        if (playerTile.distance(item.tile) > 4) { clickWithinCamp(() -> WalkController.walkTo(run,item.tile)); WalkController.waitForSettledArrival(run,false,0,8000); }
        List<BarrowsLootTracker.LootEntry> before = SpawnActions.inventoryQuantities(); boolean clicked = false;
        // Converts the world tile to coordinates relative to the item's region base for
        // projection.
        int local = item.tile.x-item.baseX; int relativeY = item.tile.y-item.baseY;
        // Tries each on-screen projection of the tile in turn; the first verified click ends the
        // search.
        for (Point projection : GroundLoot.tileProjections(local,relativeY,ThievingAgent.groundHeight(local,relativeY),ThievingAgent::project)) {
            ThievingAgent.checkRunning(run);
            if (!ThievingAgent.isInViewport(projection)) continue;
            ThievingAgent.moveMouseHumanly(run,projection); ThievingAgent.pause2(run,75);
            if (ClickVerifier.takeItemWith(run,item,projection,() -> ThievingAgent.checkRunning(run),
                    () -> protecting && isNearCamp(item.tile,item.plane) && GroundLoot.stillPresent(item),
                    UndeadAgent::clickWithinCamp)) { clicked = true; break; }
        }
        if (clicked) {
            long pickupEnd = ThievingAgent.nowMillis() + 3500;
            while (ThievingAgent.isRunCurrent(run) && ThievingAgent.nowMillis() < pickupEnd) {
                ThievingAgent.checkRunning(run); List<BarrowsLootTracker.LootEntry> now = SpawnActions.inventoryQuantities();
                // Success is a rise in the summed quantity of that item id within 3500 ms; the
                // item leaving the ground also ends the wait but is not counted.
                if (sumLootValue(now,item.itemId) > sumLootValue(before,item.itemId)) { lootPickups++; return true; }
                if (!GroundLoot.stillPresent(item)) return true;
                ThievingAgent.pause2(run,75);
            }
        }
        // A failed or unconfirmed pickup blocks that item key for 10 s; once the map tops 500
        // keys, expired entries are pruned.
        retryAfterByKey.put(item.toKey(), ThievingAgent.nowMillis()+10000);
        if (retryAfterByKey.size() > 500) retryAfterByKey.entrySet().removeIf(entry -> entry.getValue()<ThievingAgent.nowMillis());
        return true;
    }

    private static long sumLootValue(List<BarrowsLootTracker.LootEntry> quantities, int itemId) {
        // Adds every entry with the id, so stacks of 5 and 3 give 8.
        long total = 0; for (BarrowsLootTracker.LootEntry item : quantities) if (item.itemId == itemId) total += item.quantity; return total;
    }

    private UndeadAgent() {}
}
