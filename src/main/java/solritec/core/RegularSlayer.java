/*
 * Drives a regular Slayer loop: start() resets the shared static state and launches runRegularTask
 * under a fresh run id, which hands SlayerRun callbacks for restocking, getting an assignment,
 * reaching the training zone, spawning monsters and fighting. Restocking teleports home, banks
 * through BankAllStep, restores the saved loadout and heals, while task requests and confirmations
 * talk to a Slayer master at home. The static fields (spot, spawned task, active and last tracker)
 * are shared by these callbacks, so spawnTask depends on goToTrainingZone having set the spot and
 * on lastFight to skip respawning. The while loops check isRunCurrent(runId) and the waits take
 * the run id.
 */
package solritec.core;

import static solritec.core.ThievingAgent.*;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class RegularSlayer {
    /**
     * One tracker for the whole class; start() resets it, and its completed count feeds the status
     * text and progressText.
     */
    private static final SlayerRun tracker = new SlayerRun();
    /**
     * Both kill fields stay -1 until an assignment is confirmed, and progressText treats a
     * negative killsLeft as not started; volatile so reads on other threads see the latest value.
     */
    static volatile int initialKills = -1;
    static volatile int killsLeft = -1;

    private static String loadoutName;
    private static String spawnedTask;
    private static int taskGoal;
    private static Point trainingSpot;
    private static int trainingPlane;
    /**
     * activeFight is the tracker being fought, and lastFight is the tracker the spawner was last
     * used for. spawnTask skips respawning only when both are the same object and spawned targets
     * remain; bankAndRestore and goToTrainingZone clear lastFight to force a new spawn.
     */
    private static SlayerRun.TaskTracker activeFight;
    private static SlayerRun.TaskTracker lastFight;

    /**
     * Built from the "slayer" preset; its prayer mode decides whether potions are required in the
     * loadout checks and which prayer label runBoostStep receives.
     */
    private static final CombatBoost config = CombatBoost.forPreset("slayer");

    // Regular Slayer takes no action on these messages.
    static void ignore(String message) {}

    static void start() {
        // A second start while running does nothing; otherwise each launch takes a new id from
        // runCounter and passes it to every step.
        if (running) return;
        ImplingRadar.prepare();
        mode = "slayer";
        running = true;
        dailyDeadline = 0;
        long runId = runCounter.incrementAndGet();
        // Clears per-run state so nothing carries over from the previous run; taskGoal is read
        // from SlayerPanel.taskLimit only here.
        RegularSlayer.tracker.reset(); SlayerCompat.reset(); loadoutName = null; spawnedTask = null; trainingSpot = null; lastFight = null; activeFight = null; taskGoal = SlayerPanel.taskLimit; killsLeft = -1; initialKills = -1; RegularSlayer.config.reset();
        ScriptControl.launch(runId, () -> runRegularTask(runId));
        ThievingAgent.requestUiRefresh();
   }

    /**
     * Body launched by start(): SlayerRun.run calls the callbacks below and reads the live counter
     * through SlayerCompat::getCounter. Stop and scheduler exceptions end quietly, a
     * SetupException finishes the run with its message, an EscapeSignal runs the emergency home
     * routine and then stops, and any other Throwable is logged, writes the compatibility report
     * and stops with its message or a pointer to slayer-compatibility.txt.
     */
    private static void runRegularTask(long runId) {
        try {
            ThievingAgent.prepareInput(); 
            RegularSlayer.tracker.run(new SlayerRun.SlayerRunActions() {
                public boolean active() { return isRunCurrent(runId); }
                public void restock() throws Exception { runGuarded(runId, () -> bankAndRestore(runId)); }
                public SlayerTasks.Assignment assignment(SlayerTasks.Assignment previous) throws Exception {
                    // On the first call (previous is null) a running counter with kills left is
                    // reused without visiting the master; on later calls requestTask always runs.
                    // The lookup goes through SharedSafety.retryOnSafety.
                    final SlayerTasks.Assignment current = SharedSafety.retryOnSafety(runId, () -> { checkRunning(runId); SlayerTasks.Assignment bar = SlayerCompat.findCounter(); return previous == null && bar != null && bar.count > 0 ? bar : requestTask(runId); }, () -> {});
                    initialKills = killsLeft = current.count;
                    ThievingAgent.log("Regular Slayer assignment confirmed: " + current.name + " remaining=" + current.count + " tasks=" + RegularSlayer.tracker.getCompleted());
                    return current;
                }
                // Records the tracker before walking so that isFightFinished, which spawnTask
                // calls, can see it.
                public void enterSpawner() throws Exception { activeFight = RegularSlayer.tracker.getCurrent(); runGuarded(runId, () -> goToTrainingZone(runId)); }
                public void spawn(SlayerTasks.Assignment current) throws Exception { runGuarded(runId, () -> spawnTask(runId, current.name)); }
                // Unlike the other steps this is not wrapped in runGuarded; safety interrupts are
                // caught inside runTrainingLoop.
                public void fight(SlayerRun.TaskTracker current) throws Exception { activeFight = current; runTrainingLoop(runId, current); }
                public void completed(int completed) {
                    killsLeft = 0; activeFight = null; ThievingAgent.log("Regular Slayer assignment completed; tasks=" + completed);
                    // With taskGoal 3, the third completion finishes the run; a goal of 0 or less
                    // never ends the run on count.
                    if (taskGoal > 0 && completed >= taskGoal) { finishRun("Slayer: completed the configured " + completed + " regular tasks."); return; }
                    setStatus("Regular task completed. Requesting the next task...");
                }
            }, SlayerCompat::getCounter);
        } catch (NotRunningException | ScriptControl.SchedulerException | ScriptControl.SchedulerTimeout ignored) {
        } catch (SetupException e) { if (isRunCurrent(runId)) ThievingAgent.finishRun("Slayer setup: " + e.getMessage()); }
        catch (SharedSafety.EscapeSignal ignored) { try { SharedSafety.runEmergencyHome(runId, () -> stopWithMessage("Slayer is home after a safety escape; recovering the regular task.")); } catch (Exception e) { if (isRunCurrent(runId)) stopWithMessage(e.getMessage()); } }
        catch (Throwable t) { log("Slayer recovery: " + describeError(t)); SlayerCompat.writeCompatibilityReport(); if (isRunCurrent(runId)) stopWithMessage(t.getMessage() == null ? "Slayer needs attention; see slayer-compatibility.txt." : t.getMessage()); }
    }

    /**
     * Runs the action through SharedSafety.runRetryable with an empty recovery step.
     */
    private static void runGuarded(long runId, Action action) throws Exception { SharedSafety.runRetryable(runId, action, () -> {}); }

    /**
     * Resolves and checks the loadout once per run: once loadoutName is set, later calls return at
     * once. The name comes from the panel or, when the panel is blank, from the launcher's stored
     * target; findLoadout's RunStopException is rethrown as SetupException so runRegularTask
     * reports it as a setup problem.
     */
    private static void loadEquipmentSetup(long runId) throws Exception {
        if (loadoutName != null) return;
        runOnClient(() -> {
            checkRunning(runId); Object launcher = invokeGetter(Class.forName("rs.gui.Launcher", false, clientLoader).getMethod("n").invoke(null), "k"); Object settings = invokeGetter(launcher, "f"); Object target = invokeGetter(settings, "c"); if (SlayerPanel.loadout.isBlank() && target == null) throw new SetupException("Select and save a combat loadout in Slayer Configuration before Play."); String selected = SlayerPanel.loadout.isBlank() ? String.valueOf(invokeGetter(target, "f")) : SlayerPanel.loadout; try { LoadoutResolver.findLoadout(settings, selected); loadoutName = selected; } catch (RunStopException e) { throw new SetupException(e.getMessage()); }
        });
        // Reads the saved loadout on the client thread, then checks it on the game thread;
        // saved[0] carries the result between the two lambdas.
        final LoadoutResolver.SavedLoadout[] saved = {null}; runOnClient(() -> saved[0] = LoadoutResolver.findLoadout(invokeGetter(invokeGetter(Class.forName("rs.gui.Launcher", false, clientLoader).getMethod("n").invoke(null), "k"), "f"), loadoutName)); GameThreadDispatcher.runOnGameThread(() -> {
            // Each slot entry becomes an InventoryItem of item id, slot and native name. The check
            // fails when equipment slot 3 is empty, its item is not usable per
            // SlayerTasks.isUsableItem, or hasNoBlockingItems returns true for the names;
            // config.checkLoadout then checks the list.
            LoadoutResolver.SavedLoadout value = saved[0]; List<SpawnActions.InventoryItem> items = new ArrayList<>(); for (Map.Entry<Integer, Integer> entry : value.slotItemIds.entrySet()) items.add(new SpawnActions.InventoryItem(entry.getValue(), entry.getKey(), SpawnActions.loadNativeItem(entry.getValue()).name)); Integer weapon = value.equipmentIds.get(3); if (weapon == null || !SlayerTasks.isUsableItem(SpawnActions.loadNativeItem(weapon).name) || SlayerTasks.hasNoBlockingItems(itemNames(items), RegularSlayer.config.prayer != CombatBoost.PrayerMode.MANUAL)) throw new SetupException("Loadout '" + loadoutName + "' needs a worn combat weapon, food and prayer restores when protection is enabled."); try { RegularSlayer.config.checkLoadout(items); } catch (RunStopException e) { throw new SetupException(e.getMessage()); }
        });
    }

    /**
     * Order matters: loadout checks first, then ::home only when not at home with a 25 s wait for
     * gameState 30 at home, a settled arrival, bank-all, a possible break and the loadout spawn.
     * loadoutReady is polled every 150 ms for up to 12 s; a stop becomes NotRunningException and a
     * timeout a SetupException. After healing and validating, lastFight and spawnedTask are
     * cleared so the next spawnTask spawns again.
     */
    private static void bankAndRestore(long runId) throws Exception {
        SharedSafety.runNested(() -> { loadEquipmentSetup(runId); setStatus("Slayer: banking at home and restoring '" + loadoutName + "'..."); BankHelper.closeBankPrompt(runId); if (!ThievingAgent.isAtHome()) { SpawnActions.sendGameCommand(runId, "::home"); waitUntil(runId, () -> gameState == 30 && ThievingAgent.isAtHome(), 25000, "The home teleport for Slayer was not confirmed."); } WalkController.waitForSettledArrival(runId, true, 0, 15000); BankAllRoutine.runBankAll(new BankAllStep(runId)); BreakScheduler.requestBreak(runId); SpawnActions.spawnLoadoutOrSelect(runId, loadoutName, () -> {}, false); long deadline = nowMillis() + 12000; while (isRunCurrent(runId) && nowMillis() < deadline && !loadoutReady()) pause2(runId, 150); if (!isRunCurrent(runId)) throw new NotRunningException(); if (!loadoutReady()) throw new SetupException("Loadout '" + loadoutName + "' was not restored with its weapon, food and prayer supplies. Check the saved preset and bank stock before Play."); HomeHeal.healHome(runId); RegularSlayer.config.validate(); lastFight = null; spawnedTask = null; });
    }

    private static boolean loadoutReady() throws Exception {
        // True only when slot 3 of items(1688) holds a usable item, items(3214) has food, a potion
        // is present unless prayer is MANUAL, and statValue(3) is at least 20.
        List<SpawnActions.InventoryItem> equipment = SpawnActions.items(1688), inventory = SpawnActions.items(3214); return equipment.stream().anyMatch(item -> item.slot == 3 && SlayerTasks.isUsableItem(item.name)) && inventory.stream().anyMatch(item -> SlayerTasks.isFood(item.name)) && (RegularSlayer.config.prayer == CombatBoost.PrayerMode.MANUAL || inventory.stream().anyMatch(item -> SlayerTasks.isPotion(item.name))) && SpawnActions.statValue(3) >= 20;
    }

    /**
     * Returns hasNoBlockingItems for the current items(3214) names; when true, requestTask and the
     * training loop call bankAndRestore first.
     */
    private static boolean inventoryMatchesLoadout() throws Exception { return SlayerTasks.hasNoBlockingItems(itemNames(SpawnActions.items(3214)), RegularSlayer.config.prayer != CombatBoost.PrayerMode.MANUAL); }
    private static List<String> itemNames(List<SpawnActions.InventoryItem> items) { List<String> names = new ArrayList<>(); for (SpawnActions.InventoryItem item : items) names.add(item.name); return names; }
    /**
     * Keeps the reachable ids of the given spellbook that SlayerTasks accepts as Slayer master
     * ids, in order; goToTrainingTeleport tries them one by one.
     */
    static List<Integer> usableSpellIds(int book) throws Exception { List<Integer> ids = new ArrayList<>(); for (int id : BankHelper.collectReachable(book)) if (SlayerTasks.isSlayerMasterId(id)) ids.add(id); return ids; }

    private static void goToTrainingTeleport(long runId) throws Exception {
        // The snapshot taken before teleporting lets arrived() compare positions.
        // SpawnerTeleport.selectSpawner uses the host below; afterwards the method waits for a
        // settled arrival and checks the safe area again.
        LocalPlayer.Entity player = LocalPlayer.snapshot(); SpawnerTeleport.selectSpawner(new SpawnerTeleport.SpawnerHost() {
            public boolean active() { return isRunCurrent(runId); } public long time() { return nowMillis(); } public void checkpoint() throws Exception { checkRunning(runId); RegularSlayer.ensureSafeArea(); }
            // Tries each usable spell until tryInteract confirms one; if none does, the run stops
            // naming the spellbook id.
            public void open() throws Exception { BankHelper.closeBankPrompt(runId); SpawnActions.openTab(runId, "magic"); int book = BankHelper.getTableId(); for (int spell : usableSpellIds(book)) if (BankHelper.tryInteract(runId, book, spell, ignored -> true, (action, slot, param, opcode, id) -> SlayerTasks.isSlayerMasterAt(spell, slot), () -> {})) return; throw new RunStopException("Training teleport is unavailable in spellbook " + book + ". See slayer-compatibility.txt."); }
            public boolean visible() throws Exception { return BankHelper.getPrimaryId() == SpawnerTeleport.SPAWNER_INTERFACE_ID; }
            public String selected() throws Exception { return BankHelper.getItemName(SpawnerTeleport.SPAWNER_BUTTON_ID); }
            // Clicks the first item in the spawner id range whose name is a spawner zone; returns
            // false when none qualifies.
            public boolean choose() throws Exception { for (int item : BankHelper.collectReachable(SpawnerTeleport.SPAWNER_INTERFACE_ID)) if (SpawnerTeleport.inSpawnerIdRange(item) && SlayerTasks.isSpawnerZone(BankHelper.getItemName(item))) return BankHelper.clickItem(runId, SpawnerTeleport.SPAWNER_INTERFACE_ID, item, SlayerTasks::isSpawnerZone); return false; }
            // Accepts only a "teleport" action on the spawner script id at slot 315 while the
            // selected button names a spawner zone.
            public boolean teleport() throws Exception { return BankHelper.tryInteract(runId, SpawnerTeleport.SPAWNER_INTERFACE_ID, SpawnerTeleport.SPAWNER_SCRIPT_ID, action -> SlayerTasks.normalize(action).equals("teleport"), (action, slot, widget, opcode, id) -> id == SpawnerTeleport.SPAWNER_SCRIPT_ID && slot == 315 && SlayerTasks.isSpawnerZone(BankHelper.getItemName(SpawnerTeleport.SPAWNER_BUTTON_ID)), () -> {}); }
            // Needs both interfaces closed, an orb within reach and shouldWalkTo true against the
            // pre-teleport snapshot, so a player who has not moved is not counted as arrived.
            public boolean arrived() throws Exception { return BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1 && !findSpawnOrbs().isEmpty() && shouldWalkTo(player, LocalPlayer.snapshot()); }
            public void pace() throws Exception { pause2(runId, 150); }
        }); WalkController.waitForSettledArrival(runId, false, 600, 15000); ensureSafeArea();
    }

    private static void goToMaster(long runId) throws Exception {
        // Returns at once when already home with a master nearby; otherwise teleports home, waits
        // up to 25 s for arrival and up to 8 s for a master to load. Clearing trainingSpot makes
        // atTrainingSpot false until goToTrainingZone sets a new spot.
        ensureSafeArea(); if (ThievingAgent.isAtHome() && !SpawnActions.findNearbyMatching(RegularSlayer::isSlayerMaster).isEmpty()) return; BankHelper.closeBankPrompt(runId); SpawnActions.sendGameCommand(runId, "::home"); waitUntil(runId, () -> gameState == 30 && ThievingAgent.isAtHome(), 25000, "Home arrival for the Slayer master was not confirmed."); WalkController.waitForSettledArrival(runId, true, 0, 15000); trainingSpot = null; waitUntil(runId, () -> !SpawnActions.findNearbyMatching(RegularSlayer::isSlayerMaster).isEmpty(), 8000, "The regular Slayer master was not loaded after teleporting.");
    }

    private static void goToTrainingZone(long runId) throws Exception {
        // Teleports only when no orb is within reach or the player is at home. The current tile
        // position and plane become the spot. Clearing lastFight makes the next spawnTask spawn
        // again.
        BreakScheduler.tryStartBreak(runId); ensureSafeArea(); if (atTrainingSpot()) return; if (findSpawnOrbs().isEmpty() || ThievingAgent.isAtHome()) goToTrainingTeleport(runId); trainingSpot = playerTile(); trainingPlane = plane(); lastFight = null;
    }

    /**
     * Within 30 tiles (Point.distance, straight-line) on the same plane counts as at the spot;
     * false while no spot is set.
     */
    private static boolean atTrainingSpot() throws Exception { return trainingSpot != null && plane() == trainingPlane && playerTile().distance(trainingSpot) < 30; }
    /**
     * Throws when SlayerTasks.isPointFree rejects the current tile and plane; called before
     * movement, spawning and attacks.
     */
    private static void ensureSafeArea() throws Exception { if (!SlayerTasks.isPointFree(playerTile(), plane())) throw new RunStopException("Regular Slayer does not fight or walk in the Wilderness."); }

    private static SlayerTasks.Assignment requestTask(long runId) throws Exception {
        // Banks first when inventoryMatchesLoadout is true, goes to the master and records the
        // counter before clicking Talk-to on the first master found.
        if (inventoryMatchesLoadout()) bankAndRestore(runId); goToMaster(runId); BankHelper.closeBankPrompt(runId); SlayerTasks.Assignment before = SlayerCompat.findCounter();
        SpawnActions.NearbyEntity master = SpawnActions.findNearbyMatching(RegularSlayer::isSlayerMaster).get(0); walkTo(runId, master.location); setStatus("Slayer master: requesting a Regular task..."); if (!SpawnActions.tryAction(runId, master, "Talk-to")) throw new RunStopException("No confirmed Talk-to action on the regular Slayer master.");
        // RegularTaskFinder gets the before counter and this context to pick the Regular option,
        // click through dialogue and read the new counter; chooseRegular returns the clicked
        // label, or an empty string when nothing matched.
        return RegularTaskFinder.findRegularTask(before, new RegularTaskFinder.TaskContext() {
            public boolean active() { return isRunCurrent(runId); } public long time() { return nowMillis(); } public SlayerTasks.Assignment counter() throws Exception { checkRunning(runId); return SlayerCompat.findCounter(); } public SlayerTasks.Assignment dialogue() throws Exception { return SlayerCompat.findActiveCounter(); }
            public String chooseRegular() throws Exception { final String[] chosen = {""}; return BankHelper.clickInAny(runId, label -> { if (!SlayerTasks.isRequest(label)) return false; chosen[0] = label; return true; }) ? chosen[0] : ""; }
            public boolean continueDialogue() throws Exception { return BankHelper.dismissContinue(runId); } public void pace() throws Exception { pause2(runId, 150); }
        });
    }

    static boolean isNewAssignment(SlayerTasks.Assignment before, SlayerTasks.Assignment after, SlayerTasks.Assignment highestObserved) {
        // after needs a positive count. It counts as new when before is missing or at 0,
        // after.extra is set and != before.extra, the task name or count changed, or
        // highestObserved has the same name and count. Example: before Goblins 20, after Goblins
        // 20, highestObserved null gives false; after Goblins 35 gives true.
        return after != null && after.count > 0 && (before == null || before.count == 0 || after.extra != null && after.extra != before.extra || !SlayerTasks.sameTask(before.name, after.name) || before.count != after.count || highestObserved != null && highestObserved.count == after.count && SlayerTasks.sameTask(highestObserved.name, after.name));
    }
    /**
     * Compares normalized names: excluded names never match; otherwise the configured
     * slayer.master.name (default "Slayer master"), "slayer master" or one of four fixed names
     * match.
     */
    static boolean isSlayerMaster(String name) { String normalized = SlayerTasks.normalize(name); if (SlayerTasks.isExcluded(normalized)) return false; String configuredName = SlayerTasks.normalize(ThievingAgent.settings.getProperty("slayer.master.name", "Slayer master")); return normalized.equals(configuredName) || normalized.equals("slayer master") || Arrays.asList("vannaka", "duradel", "turael", "nieve").contains(normalized); }
    /**
     * Example: a loaded snapshot in the same region 4 tiles away gives true, 3 tiles gives false,
     * and an unloaded one always gives false.
     */
    static boolean shouldWalkTo(LocalPlayer.Entity player, LocalPlayer.Entity curtain) { return curtain.isLoaded() && (!player.sameRegion(curtain) || player.tile.distance(curtain.tile) > 3); }
    static List<SpawnActions.NearbyEntity> findTargets(String task) throws Exception {
        // Drops NPCs whose "N" field is above 0 while "M" is 0, and those isNotInstanced rejects
        // for the client's "di" value; a reflection error also drops the target.
        List<SpawnActions.NearbyEntity> targets = SpawnActions.findNearbyMatching(name -> SlayerTasks.sameTask(task, name)); int plane = toInt(getField2(client, "di")); targets.removeIf(target -> { try { return toInt(getField2(target.entity, "N")) > 0 && toInt(getField2(target.entity, "M")) == 0 || !SlayerTasks.isNotInstanced(toInt(getField2(target.entity, "m")), plane); } catch (Exception e) { return true; } }); return targets;
    }
    /**
     * Only orbs within 32 tiles of the player count.
     */
    private static List<SceneTargets.Target> findSpawnOrbs() throws Exception { List<SceneTargets.Target> orbs = SceneTargets.findTargets(SlayerTasks::isSpawnerOrb); Point playerTile = ThievingAgent.playerTile(); orbs.removeIf(orb -> playerTile.distance(orb.worldTile) > 32); return orbs; }

    private static void spawnTask(long runId, String task) throws Exception {
        // Returns early when the tracked fight is finished. If the spawner was already used for
        // this fight and targets remain, it only closes prompts. Otherwise, unless interface 41000
        // is already open, it walks to the first orb listed, clicks Spawn and waits up to 6 s for
        // 41000.
        if (isFightFinished()) return; ensureSafeArea(); if (!atTrainingSpot()) goToTrainingZone(runId); if (lastFight == activeFight && spawnedTask != null && !findTargets(spawnedTask).isEmpty()) { BankHelper.closeBankPrompt(runId); return; } if (BankHelper.getPrimaryId() != 41000) {
            BankHelper.closeBankPrompt(runId); List<SceneTargets.Target> orbs = findSpawnOrbs(); if (orbs.isEmpty()) throw new RunStopException("The Monster spawn orb was not found in the training zone. See slayer-compatibility.txt."); SceneTargets.Target orb = orbs.get(0); walkTo(runId, orb.worldTile); if (!SceneTargets.tryInteract(runId, orb, "Spawn")) throw new RunStopException("No confirmed Spawn action on the Monster spawn orb."); waitUntil(runId, () -> BankHelper.getPrimaryId() == 41000, 6000, "The Monster Spawner window did not open.");
        }
        // spawnedTask keeps the name SpawnerSelector returned, which findTargets and canAttack use
        // instead of the task name; lastFight = activeFight marks this fight as spawned.
        setStatus("Monster Spawner: selecting " + task + " and activating five spawns..."); spawnedTask = SpawnerSelector.spawnMonster(runId, task); log("Slayer spawner: task=" + task + " selected=" + spawnedTask); lastFight = activeFight;
    }

    private static void runTrainingLoop(long runId, SlayerRun.TaskTracker assignment) throws Exception {
        // Polls every 150 ms until the tracker reports completion. known holds the lowest count
        // seen, and a drop resets progressAt and the target. No drop for 120 s stops the run; so
        // do 25 s with no change in the target's "M" and no acknowledged attack. Re-attacks are
        // 1800 ms apart, and needing a fourth one stops the run.
        String name = assignment.getTask().name; int known = assignment.getTask().count; long progressAt = nowMillis(), unavailableAt = 0, damageAt = nowMillis(), lastAttack = 0, nextAttack = 0; SpawnActions.NearbyEntity target = null; int lastDamage = -1, retries = 0;
        while (isRunCurrent(runId)) {
            try {
                // update returning true means the task is done; a null count falls through to the
                // confirmation branch.
                checkRunning(runId); SlayerTasks.Assignment count = SlayerCompat.assignment(assignment.getTask()); if (assignment.update(count, SlayerCompat.getCounter())) return; if (count != null) { unavailableAt = 0;
                // Banking or leaving the spot both lead back to the zone and a respawn, then
                // restart the loop with fresh timers.
                if (assignment.getTask().count < known) { known = assignment.getTask().count; progressAt = nowMillis(); target = null; } killsLeft = assignment.getTask().count; setStatus("Regular Slayer: " + name + " - " + killsLeft + " remaining. Tasks completed: " + tracker.getCompleted() + "."); if (inventoryMatchesLoadout()) { bankAndRestore(runId); goToTrainingZone(runId); spawnTask(runId, name); target = null; progressAt = nowMillis(); continue; } if (!atTrainingSpot()) { goToTrainingZone(runId); spawnTask(runId, name); target = null; progressAt = nowMillis(); continue; } ensureSafeArea(); BankHelper.closeBankPrompt(runId); config.runBoostStep(runId, config.prayer == CombatBoost.PrayerMode.MANUAL ? null : config.prayer.label); if (nowMillis() - progressAt > 120000) throw new RunStopException("No Slayer counter progress for two minutes. Check gear and required Slayer items.");
                // A new target is needed when none is held, it has gone, or it shows the same "N"
                // above 0 with "M" at 0 test that findTargets filters out.
                if (target == null || !SpawnActions.isStillPresent(target) || toInt(getField2(target.entity, "N")) > 0 && toInt(getField2(target.entity, "M")) == 0) {
                    // With no candidates it spawns again; otherwise it attacks the first one with
                    // canAttack as the guard, and a failed first attack stops the run.
                    List<SpawnActions.NearbyEntity> candidates = findTargets(spawnedTask); if (candidates.isEmpty()) { spawnTask(runId, name); continue; } target = candidates.get(0); walkTo(runId, target.location); final SpawnActions.NearbyEntity chosen = target; if (!SpawnActions.tryActionGuarded(runId, target, "Attack", () -> {}, () -> canAttack(assignment, chosen))) throw new RunStopException("No confirmed Attack action for " + target.name + "."); lastDamage = toInt(getField2(target.entity, "M")); retries = 0; lastAttack = damageAt = nowMillis(); nextAttack = nowMillis() + 1800;
                } else { int damage = toInt(getField2(target.entity, "M")); if (damage != lastDamage) { lastDamage = damage; damageAt = nowMillis(); } if (nowMillis() >= nextAttack && !SpawnActions.isSelected(target)) { if (retries >= 3) throw new RunStopException("Attack on " + target.name + " was not acknowledged after three retries."); final SpawnActions.NearbyEntity attacked = target; if (SpawnActions.tryActionGuarded(runId, target, "Attack", () -> {}, () -> canAttack(assignment, attacked))) { lastAttack = nowMillis(); retries++; } nextAttack = nowMillis() + 1800; }
                if (nowMillis() - damageAt > 25000 && nowMillis() - lastAttack > 25000) throw new RunStopException("The monster is taking no damage. Check gear or a required Slayer item."); } pause2(runId, 150);
                } else { target = null; setStatus("Slayer counter is unavailable; checking task confirmation..."); if (unavailableAt == 0) unavailableAt = nowMillis(); if (nowMillis() - unavailableAt < 1800) { pause2(runId, 100); continue; } count = confirmTask(runId); if (count == null) { assignment.markComplete(); return; } if (!assignment.update(count, SlayerCompat.getCounter())) { unavailableAt = 0; goToTrainingZone(runId); spawnTask(runId, name); progressAt = nowMillis(); continue; } return; }
            } catch (SharedSafety.SafetyInterrupt interrupt) { SharedSafety.SafetyInterrupt result = SharedSafety.handleSafetyInterrupt(runId, interrupt); target = null; damageAt = progressAt = nowMillis(); if (result.action == SharedSafety.SafetyAction.RESUPPLY || result.moved) runGuarded(runId, () -> { bankAndRestore(runId); goToTrainingZone(runId); spawnTask(runId, name); }); }
        }
        // Reached only after the run has stopped being current.
        throw new NotRunningException();
    }

    /**
     * Talks to the master and, for up to 9 s, returns null if the fight is finished or a no-task
     * message shows, otherwise the first counter found, clicking continue between checks. A
     * timeout stops the run without counting a completion.
     */
    private static SlayerTasks.Assignment confirmTask(long runId) throws Exception { goToMaster(runId); BankHelper.closeBankPrompt(runId); SpawnActions.NearbyEntity master = SpawnActions.findNearbyMatching(RegularSlayer::isSlayerMaster).get(0); walkTo(runId, master.location); if (!SpawnActions.tryAction(runId, master, "Talk-to")) throw new RunStopException("The regular Slayer master could not verify this task."); long deadline = nowMillis() + 9000; while (isRunCurrent(runId) && nowMillis() < deadline) { if (isFightFinished()) return null; SlayerTasks.Assignment count = SlayerCompat.findCounter(); if (count != null) return count; if (SlayerTasks.isNoTaskMessage(BankHelper.getAllNames(BankHelper.getOpenId()))) return null; SlayerTasks.Assignment active = SlayerCompat.findActiveCounter(); if (active != null) return active; BankHelper.dismissContinue(runId); pause2(runId, 150); } throw new RunStopException("The server has not confirmed task completion; no completion was counted."); }
    static String progressText() { return killsLeft < 0 ? "Regular Slayer has not started yet" : killsLeft + " kills left - " + tracker.getCompleted() + " regular tasks completed"; }
    /**
     * A null activeFight counts as not finished.
     */
    static boolean isFightFinished() throws Exception { return activeFight != null && (activeFight.complete() || activeFight.update(SlayerCompat.assignment(activeFight.getTask()), SlayerCompat.getCounter())); }
    /**
     * Guard for each Attack: also false once update reports the task done, or when the target's
     * name no longer matches spawnedTask.
     */
    private static boolean canAttack(SlayerRun.TaskTracker assignment, SpawnActions.NearbyEntity target) throws Exception { return atTrainingSpot() && SlayerTasks.isPointFree(playerTile(), plane()) && !assignment.update(SlayerCompat.assignment(assignment.getTask()), SlayerCompat.getCounter()) && spawnedTask != null && SlayerTasks.sameTask(spawnedTask, target.name) && SlayerTasks.isNotInstanced(toInt(getField2(target.entity, "m")), toInt(getField2(client, "di"))); }
    /**
     * Refuses a point that isPointFree rejects, then clicks it every 100 ms until within 5 tiles,
     * for up to 20 s, rechecking the safe area after each click.
     */
    private static void walkTo(long runId, Point point) throws Exception { ensureSafeArea(); if (!SlayerTasks.isPointFree(point, plane())) throw new RunStopException("A regular Slayer target outside the safe training area was blocked."); long deadline = nowMillis() + 20000; while (isRunCurrent(runId) && playerTile().distance(point) > 5) { if (nowMillis() > deadline) throw new RunStopException("The regular Slayer target is unreachable."); SpawnActions.clickAt(runId, point); pause2(runId, 100); ensureSafeArea(); } }
    /**
     * Setup problems use this subtype so runRegularTask finishes the run instead of stopping it
     * for attention.
     */
    private static final class SetupException extends RunStopException { SetupException(String message) { super(message); } }
    private RegularSlayer() {}
}
