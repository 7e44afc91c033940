/*
 * Runs Rock crab combat training as a background run. start resets the shared static state and
 * launches runLoop, which validates setup and then hands CombatLoop a Routine whose callbacks go
 * home, teleport with ::train, or fight. teleportToArea records an anchor tile. Every target, path
 * step and respawn-search spot is then filtered through isSafeSpot against that anchor, and
 * resetAnchor voids it whenever the player moves away or goes home. A kill limit copied at start
 * ends the run once that many confirmed kills are recorded.
 */
package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

final class CrabTrainingAgent {

    /**
     * The panel and saved settings both use 0 to 100000, and 0 means unlimited. A run works from
     * the killLimitAtStart copy, and the spinner only writes this field while no run is active.
     */
    static volatile int killLimit;
    /**
     * True only between a settled ::train landing and the next resetAnchor. While it is false,
     * isSafeSpot checks walkability alone.
     */
    static volatile boolean anchored;

    private static final CombatRules.XpTracker tracker = new CombatRules.XpTracker();
    private static final CombatBoost trainingPlan = CombatBoost.forPreset("training");
    private static volatile Point anchorPoint;
    private static volatile int anchorPlane;
    /**
     * The held target and its engagement state are set together in fightTarget and cleared
     * together by clearTarget. reportProgress reads them too, so both readers copy them to locals
     * first.
     */
    private static volatile SpawnActions.NearbyEntity targetNpc;
    private static volatile CombatRules.Engagement targetState;
    /**
     * Keyed by entity identity, each entry holds the time until which findTargets ignores that
     * NPC. SKIP adds 15-second entries, and expired ones are pruned during scans.
     */
    private static final java.util.Map<Object,Long> skipUntil = new java.util.IdentityHashMap<>();
    /**
     * Set by a RESUPPLY safety result or by an escape. The Routine's needsHome reports it, and
     * goHome clears it.
     */
    private static boolean needsHome;
    /**
     * Start of the current respawn wait, or 0 when not waiting. It is cleared when a target is
     * picked and after each landing.
     */
    private static long waitStart;
    private static long nextScanTime;
    /**
     * Rotating index into the offset table in waitForRespawn. It is reset to 0 by start.
     */
    private static int spotIndex;
    private static int killLimitAtStart;

    private CrabTrainingAgent() {}

    static JPanel buildPanel() {
        JPanel panel = ControlPanel.createColumn();
        panel.add(ControlPanel.createWrappedText("Uses ::train and your current equipment and attack style. Equip a suitable weapon and select the skill to train before Play. Fists are allowed. No saved loadout or stat preset is spawned.", 5));
        panel.add(ControlPanel.createWrappedText("The shared AFK Patrol Guard handler stays active during combat, walking, waiting and healing. After a guard teleport or home Heal, Training returns automatically. Food and restores are used when carried; otherwise low supplies trigger home Heal.", 6));
        // The spinner uses the same 0 to 100000 range as loadSettings. Changes made during a run
        // are ignored, so the active run's limit stays fixed.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(killLimit, 0, 100000, 1));
        spinner.setName("training.killLimit");
        spinner.addChangeListener(event -> { if (!ThievingAgent.running) killLimit = ((Number) spinner.getValue()).intValue(); });
        panel.add(ControlPanel.createMutedLabel("Confirmed kill limit (0 = keep training)")); panel.add(spinner);
        return panel;
    }

    static void loadSettings(java.util.Properties properties) {
        killLimit = ScriptSelector.readBoundedInt(properties, "training.killLimit", 0, 0, 100000);
    }

    static void saveSettings(java.util.Properties properties) { properties.setProperty("training.killLimit", Integer.toString(killLimit)); }

    /**
     * Does nothing if any run is active. Otherwise it claims the shared ThievingAgent flags for
     * training mode, clears all per-run state and takes a new run id. Every callback checks that
     * id through checkRunning or isRunCurrent.
     */
    static void start() {
        if (ThievingAgent.running) return;
        ThievingAgent.mode = "training"; ThievingAgent.running = true; ThievingAgent.dailyDeadline = 0L;
        killLimitAtStart = killLimit; tracker.reset(); resetAnchor(); skipUntil.clear(); needsHome = false;
        nextScanTime = 0L; waitStart = 0L; spotIndex = 0; trainingPlan.reset(); long runId = ThievingAgent.runCounter.incrementAndGet();
        ScriptControl.launch(runId, () -> runLoop(runId));
        ThievingAgent.requestUiRefresh();
    }private static void runLoop(long runId) {
        try {
            ThievingAgent.prepareInput(); validateSetup(runId);
            CombatLoop.runLoop(new CombatLoop.Routine() {
                @Override public boolean active() { return ThievingAgent.isRunCurrent(runId); }
                @Override public void checkpoint() throws Exception {
                    // Each checkpoint also refreshes XP through verifyInventory, so gains are
                    // recorded continuously and not only on kills.
                    ThievingAgent.checkRunning(runId); verifyInventory();
                }
                @Override public boolean needsHome() {
                    // A due scheduled break also counts as a reason to go home.
                    return needsHome || BreakScheduler.isBreakDue(runId);
                }
                @Override public void home() throws Exception { goHome(runId); }
                @Override public boolean inArea() throws Exception { return isAtAnchor(); }
                @Override public void enter() throws Exception { teleportToArea(runId); }
                @Override public void fight() throws Exception { fightTarget(runId); }
                // Any safety interrupt drops the target. A PATROL result is counted by the
                // tracker, a RESUPPLY result queues a home trip, and any movement voids the anchor
                // so the area must be re-entered.
                @Override public void attention(SharedSafety.SafetyInterrupt interrupt) throws Exception {
                    SharedSafety.SafetyInterrupt result = SharedSafety.handleSafetyInterrupt(runId, interrupt);
                    clearTarget();
                    if (result.action == SharedSafety.SafetyAction.PATROL) {
                        tracker.patrol(); ThievingAgent.log("Training: shared AFK Patrol Guard handled; moved=" + result.moved);
                    }
                    if (result.action == SharedSafety.SafetyAction.RESUPPLY) needsHome = true;
                    if (result.moved) resetAnchor();
                }
                @Override public void pause() throws Exception { ThievingAgent.pause2(runId, 150); }
            });
        } catch (ThievingAgent.NotRunningException | ScriptControl.SchedulerException | ScriptControl.SchedulerTimeout e) {
        } catch (SharedSafety.EscapeSignal escaped) {
            // The anchor is voided and a home trip is queued before the emergency run. A failure
            // there stops the run only if this run id is still current.
            resetAnchor(); needsHome = true;
            try {
                SharedSafety.runEmergencyHome(runId, () -> ThievingAgent.stopWithMessage("Training: home after a safety escape; preparing to return to Rock crabs."));
            } catch (Exception e) { if (ThievingAgent.isRunCurrent(runId)) ThievingAgent.stopWithMessage(ThievingAgent.describeError(e)); }
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            if (ThievingAgent.isRunCurrent(runId)) ThievingAgent.finishRun("Training setup: " + invalid.getMessage());
        } catch (Throwable fatal) {
            if (ThievingAgent.isRunCurrent(runId)) ThievingAgent.stopWithMessage("Training recovery: " + ThievingAgent.describeError(fatal));
        } finally { clearTarget(); }
    }

    private static void validateSetup(long runId) throws Exception {
        // The checks run inside the retryable nested safety wrapper. A preset validation failure
        // is rethrown as IllegalArgumentException, so runLoop finishes with a setup message
        // instead of a recovery error.
        SharedSafety.runRetryable(runId, () -> SharedSafety.runNested(() -> {
            ThievingAgent.checkRunning(runId);
            try { trainingPlan.validate(); } catch (ThievingAgent.RunStopException invalid) { throw new IllegalArgumentException(invalid.getMessage()); }
            verifyInventory();
            if (trainingPlan.prayer != CombatBoost.PrayerMode.MANUAL) {
                // Required level for statValue(5) by protection mode: MELEE needs 43, MAGIC needs
                // 37, and any other non-manual mode needs 40. MANUAL skips the check.
                int needed = trainingPlan.prayer == CombatBoost.PrayerMode.MELEE ? 43
                        : trainingPlan.prayer == CombatBoost.PrayerMode.MAGIC ? 37 : 40;
                if (SpawnActions.statValue(5) < needed) throw new IllegalArgumentException("The selected protection needs Prayer " + needed + ". Choose Keep current prayer for a low-level account.");
            }
        }), () -> {});
    }

    private static void verifyInventory() throws Exception {
        // XP is read and applied to the tracker on the game thread.
        GameThreadDispatcher.runOnGameThread(() -> tracker.updateXp(GameReflection.readXp(ThievingAgent.client)));
    }

    static String progress() {
        return tracker.summary();
    }

    static void reportProgress() {
        // Acts only during an active training run with gameState 30. Target and state are copied
        // to locals so both null checks and the HP update use the same pair, and read errors are
        // swallowed.
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("training") || ThievingAgent.gameState != 30) return;
        SpawnActions.NearbyEntity currentTarget = targetNpc; CombatRules.Engagement currentState = targetState;
        if (currentTarget == null || currentState == null) return;
        try {
            if (SpawnActions.isStillPresent(currentTarget)) currentState.observeHp(
                    ThievingAgent.toInt(ThievingAgent.getField2(currentTarget.entity, "M")),
                    ThievingAgent.toInt(ThievingAgent.getField2(currentTarget.entity, "N")), ThievingAgent.nowMillis());
        } catch (Exception ignored) {}
    }

    private static void clearTarget() { targetNpc = null; targetState = null; }

    private static void resetAnchor() {
        anchored = false; anchorPoint = null; clearTarget();
    }

    /**
     * Before anchoring, any walkable spot passes. After anchoring, the spot must also be within
     * attack range of the anchor tile on its plane.
     */
    static boolean isSafeSpot(Point spot, int plane) {
        return CombatRules.isWalkable(spot, plane)
                && (!anchored || CombatRules.inAttackRange(anchorPoint, anchorPlane, spot, plane));
    }

    /**
     * Needs an anchor, a position away from home, and the player within attack range of the
     * anchor. fightTarget resets the anchor whenever this is false.
     */
    private static boolean isAtAnchor() throws Exception {
        return anchored && !ThievingAgent.isAtHome() && CombatRules.inAttackRange(anchorPoint, anchorPlane, ThievingAgent.playerTile(), ThievingAgent.plane());
    }

    /**
     * The anchor is dropped first, so the area must be re-entered with ::train afterwards. Inside
     * the nested wrapper, a pending threat is cleared and ::home is sent only when not already
     * home, followed by a 25 s arrival wait, a settle wait and a heal. It then waits up to 5 s for
     * currentStat(5) to reach statValue(5). Finally a break may start, the home flag clears and
     * all skip entries are dropped.
     */
    private static void goHome(long runId) throws Exception {
        resetAnchor(); ThievingAgent.setStatus("Training: home Heal, keeping current equipment and combat XP...");
        SharedSafety.runNested(() -> {
            if (SharedSafety.planEscapeForThreat(runId) != null) { tracker.patrol(); ThievingAgent.log("Training: pending AFK guard cleared before home Heal."); }
            BankHelper.closeBankPrompt(runId); if (!SharedSafety.isHomeArrived()) {
                SpawnActions.sendGameCommand(runId, "::home"); ThievingAgent.waitUntil(runId, SharedSafety::isHomeArrived, 25000, "Training home arrival was not confirmed.");
            } WalkController.waitForSettledArrival(runId, true, 0, 15000); HomeHeal.healHome(runId);
            ThievingAgent.waitUntil(runId, () -> SpawnActions.currentStat(5) >= SpawnActions.statValue(5), 5000, "Training home Heal did not restore Prayer."); });
        BreakScheduler.tryStartBreak(runId); needsHome = false; skipUntil.clear();
    }

    private static void teleportToArea(long runId) throws Exception {
        resetAnchor(); ThievingAgent.setStatus("Training: teleporting to Rock crabs with ::train...");
        // resetAnchor has just run, so isSafeSpot here tests walkability only. sameArea is true
        // when the player already stands on a walkable non-home tile with crabs or rocks in view.
        // In that case any loaded, walkable, non-home position counts as arrival. Otherwise
        // RegularSlayer.shouldWalkTo must also accept the move from the snapshot taken just before
        // the command.
        BankHelper.closeBankPrompt(runId); boolean sameArea = !ThievingAgent.isAtHome() && CombatRules.isWalkable(ThievingAgent.playerTile(), ThievingAgent.plane()) && (!findTargets(false).isEmpty() || !findNearbyTargets().isEmpty());
        LocalPlayer.Entity previous = LocalPlayer.snapshot(); SpawnActions.sendGameCommand(runId, "::train");
        ThievingAgent.waitUntil(runId, () -> {
            LocalPlayer.Entity candidate = LocalPlayer.current();
            return candidate.isLoaded() && !candidate.home() && CombatRules.isWalkable(candidate.tile, candidate.plane)
                    && (sameArea || RegularSlayer.shouldWalkTo(previous, candidate));
        }, 25000, "::train did not reach a confirmed safe Rock crab area.");
        WalkController.waitForSettledArrival(runId, false, 500, 15000);
        // The anchor is taken only after the position settles. Clearing the scan and wait timers
        // lets the first respawn wait start fresh.
        anchorPoint = ThievingAgent.playerTile(); anchorPlane = ThievingAgent.plane(); anchored = true; nextScanTime = 0; waitStart = 0;
        ThievingAgent.log("Training landing confirmed at " + anchorPoint.x + "," + anchorPoint.y + "," + anchorPlane + "; current gear/style retained.");
    }

    /**
     * Keeps Rock crabs on safe spots. With staleCheck it also drops NPCs whose N is above 0 while
     * M is 0, NPCs whose m fails isOpenRegion against the client's di, and NPCs still listed in
     * skipUntil. Any read error drops the NPC.
     */
    private static List<SpawnActions.NearbyEntity> findTargets(boolean staleCheck) throws Exception {
        List<SpawnActions.NearbyEntity> entities = SpawnActions.findNearbyUnbounded(null);
        int currentRegion = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
        skipUntil.entrySet().removeIf(entry -> entry.getValue() < ThievingAgent.nowMillis());
        entities.removeIf(npc -> {
            try {
                if (!CombatRules.isRockCrab(npc.name) || !isSafeSpot(npc.location, ThievingAgent.plane())) return true;
                if (staleCheck && ((ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N")) > 0 && ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")) == 0) || !CombatRules.isOpenRegion(ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "m")), currentRegion)
                        || skipUntil.getOrDefault(npc.entity, 0L) > ThievingAgent.nowMillis())) return true;
                return false;
            } catch (Exception e) { return true; }
        });
        int interactingIndex = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"), "m"));
        Point spot = ThievingAgent.playerTile();
        // The NPC whose index matches the client's interacting index sorts first, then the rest by
        // distance. For example, an interacting crab 6 tiles away still comes before another crab
        // 2 tiles away.
        entities.sort(Comparator.<SpawnActions.NearbyEntity>comparingInt(npc -> npc.index == interactingIndex ? 0 : 1)
                .thenComparingDouble(npc -> npc.location.distance(spot)));
        return entities;
    }

    /**
     * One combat pass. If no target is held, the first stale-checked candidate is taken, or the
     * respawn wait runs when none exist. The Engagement then chooses the action from presence,
     * clickability, selection, the M, N and m fields, the client's di and the player's distance.
     */
    private static void fightTarget(long runId) throws Exception {
        // Off the anchor, the anchor is voided and nothing else happens. isAtAnchor then stays
        // false until teleportToArea sets a new one.
        if (!isAtAnchor()) { resetAnchor(); return; }
        // MANUAL prayer passes null to the boost step. Any other mode passes its label.
        BankHelper.closeBankPrompt(runId); trainingPlan.runBoostStep(runId, trainingPlan.prayer == CombatBoost.PrayerMode.MANUAL ? null : trainingPlan.prayer.label);
        if (targetNpc == null) {
            List<SpawnActions.NearbyEntity> options = findTargets(true); if (options.isEmpty()) { waitForRespawn(runId); return; }
            waitStart = 0; targetNpc = options.get(0); targetState = new CombatRules.Engagement(ThievingAgent.nowMillis());
        }
        SpawnActions.NearbyEntity currentTarget = targetNpc; CombatRules.Engagement currentState = targetState;
        // clickable requires persistent, so a vanished target is never treated as clickable.
        boolean persistent = SpawnActions.isStillPresent(currentTarget), clickable = persistent && CampCheck.isValidNpc(currentTarget);
        CombatRules.Action next = currentState.decide(new CombatRules.Situation(persistent, clickable, persistent && SpawnActions.isSelected(currentTarget),
                ThievingAgent.toInt(ThievingAgent.getField2(currentTarget.entity, "M")), ThievingAgent.toInt(ThievingAgent.getField2(currentTarget.entity, "N")), ThievingAgent.toInt(ThievingAgent.getField2(currentTarget.entity, "m")), ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di")), ThievingAgent.playerTile().distance(ThievingAgent.entityTile(currentTarget.entity))), ThievingAgent.nowMillis());
        ThievingAgent.setStatus("Rock crab training: " + progress() + ". AFK Patrol Guard checks active.");
        switch (next) {
            // Each DONE counts one kill. With a start limit above 0, reaching it finishes the run;
            // with a limit of 50, the 50th DONE ends it.
            case DONE -> { tracker.recordKill(); clearTarget(); if (killLimitAtStart > 0 && tracker.getKills() >= killLimitAtStart) ThievingAgent.finishRun("Training: completed " + tracker.getKills() + " confirmed Rock crab kills; XP +" + tracker.getXp() + "."); }
            case SKIP -> { skipUntil.put(currentTarget.entity, ThievingAgent.nowMillis() + 15000); clearTarget(); }
            case APPROACH -> { if (!approachTarget(runId, currentTarget)) currentState.abandon(); }
            // A failed attack falls back to an approach, and only when that also fails is the
            // engagement abandoned.
            case ATTACK -> { boolean attacked = SpawnActions.tryActionGuarded(runId, currentTarget, "Attack", () -> {}, () -> canAttack(currentTarget)); currentState.recordAttempt(attacked, ThievingAgent.nowMillis()); if (!attacked && !approachTarget(runId, currentTarget)) currentState.abandon(); }
            case WAIT -> {}
            default -> throw new AssertionError(next);
        }
    }
    /**
     * Repeats the staleCheck filters of findTargets except skipUntil, on the entity's live tile.
     * It also requires the anchor check and CampCheck validity.
     */
    private static boolean canAttack(SpawnActions.NearbyEntity candidate) throws Exception {
        return isAtAnchor() && CombatRules.isRockCrab(candidate.name) && CampCheck.isValidNpc(candidate)
                && isSafeSpot(ThievingAgent.entityTile(candidate.entity), ThievingAgent.plane()) && CombatRules.isOpenRegion(ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "m")), ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di")))
                && (ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "N")) <= 0 || ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "M")) != 0);
    }

    private static boolean approachTarget(long runId, SpawnActions.NearbyEntity candidate) throws Exception {
        return moveNextToTarget(runId, candidate, false);
    }

    /**
     * On the game thread, finds a safe-tile path to a square of S tiles (clamped to 1..8) at the
     * target's tile, in coordinates relative to the player's base. The goal is the eighth step or
     * the last one if shorter: a 12-step route walks to index 7, and a 3-step route to index 2. In
     * immediate mode the target must be a valid safe rocks NPC and the walk is precise. Otherwise
     * canAttack must hold.
     */
    private static boolean moveNextToTarget(long runId, SpawnActions.NearbyEntity candidate, boolean immediate) throws Exception {
        Point[] best = {null};
        GameThreadDispatcher.runOnGameThread(() -> {
            ThievingAgent.checkRunning(runId);
            if (!(immediate ? isAtAnchor() && CombatRules.isRocks(candidate.name) && CampCheck.isValidNpc(candidate) && isSafeSpot(ThievingAgent.entityTile(candidate.entity), ThievingAgent.plane()) : canAttack(candidate))) return;
            LocalPlayer.Entity player = LocalPlayer.snapshot(); Point entityTile = ThievingAgent.entityTile(candidate.entity);
            int size = Math.max(1, Math.min(8, ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "S"))));
            List<Point> route = PathFinder.findPathAroundRectangle(WalkController.getCollisionMap(), new Point(player.tile.x - player.baseX, player.tile.y - player.baseY), new Rectangle(entityTile.x - player.baseX, entityTile.y - player.baseY, size, size), spot -> isSafeSpot(new Point(spot.x + player.baseX, spot.y + player.baseY), player.plane));
            if (!route.isEmpty()) { Point raw = route.get(Math.min(7, route.size() - 1)); best[0] = new Point(raw.x + player.baseX, raw.y + player.baseY); }
        });
        // With no goal, success means already being within 2 tiles. A diagonal neighbour, about
        // 1.41 tiles away, passes.
        if (best[0] == null) return ThievingAgent.playerTile().distance(ThievingAgent.entityTile(candidate.entity)) <= 2.0;
        try { if (immediate) WalkController.walkToPrecise(runId, best[0]); else WalkController.walkTo(runId, best[0]); return true; } catch (WalkController.WalkBlocked blocked) { return false; }
    }

    /**
     * After 90 s of waiting the anchor is voided. The first 4 s are passive, and scans then run at
     * most every 6 s. A rocks NPC within 24 tiles is approached directly. Otherwise the next
     * offset from the anchor is walked to, cycling through the table: the first call uses (10,0),
     * the third (-10,0), the seventh the anchor itself.
     */
    private static void waitForRespawn(long runId) throws Exception {
        long now = ThievingAgent.nowMillis(); if (waitStart == 0) waitStart = now;
        ThievingAgent.setStatus("Training: waiting for Rock crabs to respawn; AFK Patrol Guard checks active. " + progress());
        if (now - waitStart >= 90000) { resetAnchor(); return; }
        if (now < nextScanTime || now - waitStart < 4000) return; nextScanTime = now + 6000;
        List<SpawnActions.NearbyEntity> rocks = findNearbyTargets();
        if (!rocks.isEmpty() && ThievingAgent.playerTile().distance(rocks.get(0).location) <= 24) { moveNextToTarget(runId, rocks.get(0), true); return; }
        int[][] offsets = {{10,0},{0,10},{-10,0},{0,-10},{7,7},{-7,-7},{0,0}}; int[] offset = offsets[spotIndex++ % offsets.length];
        Point spot = new Point(anchorPoint.x + offset[0], anchorPoint.y + offset[1]);
        // Unsafe offsets are skipped, and a blocked walk is ignored until the next scan.
        if (isSafeSpot(spot, ThievingAgent.plane())) try { WalkController.walkTo(runId, spot); } catch (WalkController.WalkBlocked ignored) {}
        skipUntil.entrySet().removeIf(entry -> entry.getValue() < ThievingAgent.nowMillis());
    }

    private static List<SpawnActions.NearbyEntity> findNearbyTargets() throws Exception {
        List<SpawnActions.NearbyEntity> nearby = SpawnActions.findNearbyMatching(CombatRules::isRocks);
        nearby.removeIf(npc -> !isSafeSpot(npc.location, currentPlane()));
        return nearby;
    }

    /**
     * A plane read failure yields -1, which is passed to isSafeSpot in place of a real plane.
     */
    private static int currentPlane() { try { return ThievingAgent.plane(); } catch (Exception e) { return -1; } }
}
