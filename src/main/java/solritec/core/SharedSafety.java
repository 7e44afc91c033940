package solritec.core;

import java.awt.GridLayout;
import java.awt.Point;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import solritec.core.ReactionTiming.ReactionPlan;
import solritec.core.ReactionTiming.ReactionScheduler;

final class SharedSafety {
    private static final ThreadLocal<Boolean> inSafeScope = ThreadLocal.withInitial(() -> false);

    private static final ThreadLocal<Boolean> inEscapeScope = ThreadLocal.withInitial(() -> false);

    private static final ThreadLocal<Boolean> inRecheckScope = ThreadLocal.withInitial(() -> false);

    private static final ThreadLocal<Integer> nestingDepth = ThreadLocal.withInitial(() -> 0);

    private static final ScheduledExecutorService sharedExecutor = Executors
            .newSingleThreadScheduledExecutor(runnable -> {

                Thread scheduler = new Thread(runnable, "RSPSMate-SharedSafety");
                scheduler.setDaemon(true); // Do not keep the JVM alive after the client exits.
                return scheduler;
            });

    private static final AtomicBoolean escapeActive = new AtomicBoolean(false);

    private static final AtomicBoolean emergencyHomePending = new AtomicBoolean(false);

    private static final ReactionScheduler threatTracker = new ReactionScheduler();

    static final TeleblockState teleblockState = new TeleblockState();

    private static final TimedObjectMemory pathTracker = new TimedObjectMemory();

    private static volatile List<Point> targetPoints = Collections.emptyList();

    private static Object lastBotState;

    private static final ChatParser teleblockTracker = new ChatParser();

    private static final AtomicLong generation = new AtomicLong(); // Invalidates stale emergency callbacks.

    private static volatile long activeTaskId = -1; // Exactly one global task may own preemption.

    private static volatile long homeCommandTaskId = -1; // Clears only this task's shared ::home sentinel.

    private static volatile Thread ownerThread; // The thread running the guarded task.

    private static volatile String escapeReason = "";

    private static volatile boolean playerTargeting;

    private static volatile long lastEatTime;

    private static volatile long lastRestoreTime;

    private static volatile long lastSafetyTime;
    private static volatile long lastPatrolCheck;

    private static volatile long escapeStartTime;

    private static volatile long firstEmergencyTime;

    private static volatile long emergencyDispatchTime;

    private static volatile int emergencyAttempts;

    private static volatile boolean teleportRejected;

    private static volatile int lastFoodCount = -1;

    private static volatile long lastSafetyPoll;

    private static boolean schedulerStarted;

    static volatile int eatPercent = 65;

    static volatile int restorePrayerPercent = 25;

    static volatile boolean optionalChatEnabled = true;

    static List<Point> getTargetPoints() { return targetPoints; }

    static boolean isSafeScope() { return inSafeScope.get(); }

    static boolean isEscapeScope() { return inEscapeScope.get(); }

    private static void runInEscapeScope(ThievingAgent.AgentContext action) throws Exception
    {

        boolean old = inEscapeScope.get();
        inEscapeScope.set(true);
        try { runInSafeScope(action); } finally { inEscapeScope.set(old); }
    }

    static boolean isRecheckScope() { return inRecheckScope.get(); }

    static void runInSafeScope(ThievingAgent.AgentContext action) throws Exception
    {

        boolean old = inSafeScope.get();
        inSafeScope.set(true);
        try { action.run(); } finally { inSafeScope.set(old); }
    }

    static void runInRecheckScope(ThievingAgent.AgentContext action) throws Exception
    {

        boolean old = inRecheckScope.get();
        inRecheckScope.set(true);
        try { runInSafeScope(action); } finally { inRecheckScope.set(old); }
    }

    static void runWithScopes(ThievingAgent.AgentContext action, boolean safe, boolean recheck) throws Exception {

        // Both scopes are restored to the caller's values afterwards.
        boolean oldSafe = inSafeScope.get(), oldRecheck = inRecheckScope.get();
        inSafeScope.set(safe);
        inRecheckScope.set(recheck);
        try { action.run(); }
        finally { inSafeScope.set(oldSafe); inRecheckScope.set(oldRecheck); }
    }

    static void runWithEscapeAndScopes(ThievingAgent.AgentContext action, boolean safe,
                                       boolean recheck, boolean escape) throws Exception
    {

        boolean oldEscape = inEscapeScope.get();
        inEscapeScope.set(escape);
        try { runWithScopes(action, safe, recheck); } finally { inEscapeScope.set(oldEscape); }
    }

    static boolean needsEscape(
            boolean danger, boolean alreadyEscaping,
            int health, int maxHealth, int prayer, boolean hasHome
    ) {

        return danger && !alreadyEscaping && hasHome
                && health * 100L / Math.max(1, maxHealth) > 20 && prayer > 5;
    }

    private static void checkPkRecheck() throws Exception
    {
        if (ThievingAgent.client == null || ThievingAgent.gameState != 30) return;
        if (!isEscapeScope() && ThievingAgent.findAfkGuard() != null
                && needsEscape(true, false, SpawnActions.currentStat(3), SpawnActions.statValue(3),
                        SpawnActions.currentStat(5), true))
            throw new SafetyInterrupt(SafetyAction.RECHECK, 0, false, true);
    }

    static void runNested(ThievingAgent.AgentContext action) throws Exception
    {

        nestingDepth.set(nestingDepth.get() + 1);
        try { action.run(); } finally {
            nestingDepth.set(nestingDepth.get() - 1);
        }
    }

    static void runGuarded(long taskId, ThievingAgent.AgentContext action) {

        CanvasInput.clearState();
        synchronized (SharedSafety.class) {
            generation.incrementAndGet(); threatTracker.reset(); activeTaskId = taskId; ownerThread = Thread.currentThread();
            escapeActive.set(false); emergencyHomePending.set(false); teleblockTracker.reset(); teleportRejected = false;
            emergencyAttempts = 0; emergencyDispatchTime = 0; playerTargeting = false; escapeReason = "";
            lastFoodCount = -1; firstEmergencyTime = escapeStartTime = lastPatrolCheck = lastRestoreTime = lastEatTime = 0;
        }
        if (!schedulerStarted) {

            schedulerStarted = true;
            // Poll for threats every 50 ms on the shared scheduler thread.
            sharedExecutor.scheduleWithFixedDelay(SharedSafety::scanThreats, 0, 50, TimeUnit.MILLISECONDS);

        }
        try {
            action.run();
        } catch (ThievingAgent.NotRunningException | ScriptControl.SchedulerException
                | ScriptControl.SchedulerTimeout e) {

            // Stop and scheduler signals end the task without an error message.
        } catch (Throwable e) {

            ThievingAgent.log("Shared safety/task error: " + ThievingAgent.describeError(e));
            if (ThievingAgent.isRunCurrent(taskId))

                ThievingAgent.stopWithMessage(
                        e.getMessage() == null
                                ? "Task stopped; check the client."
                                : e.getMessage()
                );
        } finally {

            clearHomeCommand(taskId);
            // A superseded generation must not release the replacement task's owner generation.
            synchronized (SharedSafety.class) {
                if (activeTaskId == taskId) {
                    generation.incrementAndGet(); threatTracker.reset();
                    activeTaskId = -1; ownerThread = null; escapeActive.set(false);
                    emergencyHomePending.set(false);
                }

            }
        }
    }

    static <T> T retryOnSafety(long taskId, Callable<T> action,
        ThievingAgent.AgentContext recover) throws Exception
    {

        for (int attempts = 0; attempts < 12; attempts++) {
            try { return action.call(); }
            catch (SafetyInterrupt e) {
                SafetyInterrupt next = handleSafetyInterrupt(taskId, e);
                if (next.action == SafetyAction.RESUPPLY) {

                    throw new ThievingAgent.RunStopException(
                            "Food or prayer supplies are missing. Select a suitable loadout before restarting.");
                }
                if (next.action == SafetyAction.PATROL && next.moved) recover.run();
                if (!ThievingAgent.isRunCurrent(taskId)) throw new ThievingAgent.NotRunningException();
            }
        }
        throw new ThievingAgent.RunStopException("Too many safety interruptions during setup; check the client.");
    }

    static void runRetryable(long taskId, ThievingAgent.AgentContext action,
        ThievingAgent.AgentContext recover) throws Exception
    {

        retryOnSafety(taskId, () -> { action.run(); return null; }, recover);
    }

    static SafetyInterrupt handleSafetyInterrupt(
        long taskId, SafetyInterrupt error) throws Exception
    {

        return resolveInterrupt(error, () -> performSafetyCheck(taskId, true));
    }

    static SafetyInterrupt resolveInterrupt(
        SafetyInterrupt error, ThievingAgent.AgentContext check) throws Exception
    {

        if (!error.needsRecheck) return error;
        try { check.run(); return new SafetyInterrupt(SafetyAction.RECHECK, 0, false); }
        catch (SafetyInterrupt recheck) { return recheck; }
    }

    static boolean isEscapeActive() { return escapeActive.get(); }

    static boolean isTaskRunning() { return activeTaskId >= 0 && ThievingAgent.isRunCurrent(activeTaskId) && !ScriptControl.paused;
    }

    static String getEscapeReason() { return escapeReason; }

    static void checkSafety(long taskId) throws Exception
    {

        if (taskId != activeTaskId) return;  // A replaced task cannot perform queued work.
        if (!isRecheckScope()) ScriptControl.checkpoint();
        waitForSafe(taskId);
        if (escapeActive.get() && !isRecheckScope()) throw new EscapeSignal();
        if (ThievingAgent.mode.equals("cox") && Thread.currentThread() == ownerThread)
            CoxRoutine.runRoomWatch(taskId);
        TheatreRaid.escapeHazard(taskId, Thread.currentThread() == ownerThread);
        AraxyteHazards.guardHazards(taskId, Thread.currentThread() == ownerThread);
        if (isSafeScope()) {

            checkPkRecheck();
        } else if (BreakScheduler.isBreakRunning() && Thread.currentThread() != ownerThread) {

            throw new SafetyInterrupt(SafetyAction.RECHECK, 0, false, true);
        } else if (Thread.currentThread() != ownerThread && ThievingAgent.findAfkGuard() != null)
            throw new SafetyInterrupt(SafetyAction.RECHECK, 0, false, true);
        else {

            if (ThievingAgent.mode.equals("barrows")) BarrowsAgent.checkSafety(taskId);
            if (Thread.currentThread() == ownerThread) checkSafetyQuietly(taskId);
        }
    }

    static void checkSafetyQuietly(long taskId) throws Exception
    {

        try { performSafetyCheck(taskId, false); }
        catch (LocalPlayer.StaleStateException ignored) { }
    }

    private static void performSafetyCheck(
        long taskId, boolean force) throws Exception
    {

        if (Thread.currentThread() != ownerThread || taskId != activeTaskId || !ThievingAgent.isRunCurrent(taskId))
            return;  // A replaced generation may not emit input.
        waitForSafe(taskId);
        if (escapeActive.get() && !isRecheckScope()) throw new EscapeSignal();
        AraxyteHazards.guardHazards(taskId, true);
        if (isSafeScope()) { checkPkRecheck(); return; }
        ThievingAgent.refreshGameState();
        if (ThievingAgent.gameState == 30 && ThievingAgent.mode.equals("barrows"))
            BarrowsAgent.checkSafety(taskId);
        if (!force && ThievingAgent.nowMillis() - lastPatrolCheck < 150) return;
        lastPatrolCheck = ThievingAgent.nowMillis();
        if (ThievingAgent.gameState != 30 || Boolean.getBoolean("solritec.readOnly")) return;
        long started = ThievingAgent.nowMillis();
        int health = SpawnActions.currentStat(3),
                maxHealth = SpawnActions.statValue(3),
                prayer = SpawnActions.currentStat(5),
                maxPrayer = SpawnActions.statValue(5);
        if (health <= 0) {

            if (hasCombatMode()) throw new ReplanSignal();
            throw new ThievingAgent.RunStopException("The player died; all task actions have stopped.");
        }

        boolean nested = nestingDepth.get() > 0 && !isAtDangerZone();
        List<SpawnActions.InventoryItem> inventory = SpawnActions.items(3214);
        SpawnActions.InventoryItem food = firstEdible(inventory), restore = findRestore(inventory);

        ThievingAgent.AfkGuard guard = ThievingAgent.findAfkGuard();
        boolean zulrahCombat = ThievingAgent.mode.equals("zulrah")
                && ZulrahTrip.isInCombat();

        if (zulrahCombat && !nested && guard == null) {

            boolean[] zulrahRecovery = { false };
            runInSafeScope(() -> {
                ZulrahTrip.refreshForm(taskId);
                zulrahRecovery[0] = LoadoutSwitcher.attemptTrip(taskId);
            });
            if (zulrahRecovery[0])
                throw new SafetyInterrupt(SafetyAction.RECHECK,
                        ThievingAgent.nowMillis()
                                - started, false
                );

        }
        if (ThievingAgent.mode.equals("cox") && !nested && guard == null) {
            boolean[] potionRefresh = { false };
            runInSafeScope(() -> potionRefresh[0] = CoxPotions.runPotionCycle(taskId));

            if (potionRefresh[0])

                throw new SafetyInterrupt(SafetyAction.RECHECK, ThievingAgent.nowMillis() - started, false);

        }
        boolean tobCombat = ThievingAgent.mode.equals("tob")
                && TheatreRaid.raidActive;
        if (tobCombat && !nested && guard == null) {

            boolean[] raidRecovery = { false };
            runInSafeScope(() -> { TheatreRaid.refreshProtection(taskId);
                        raidRecovery[0] = TobSupplyRestorer.restoreSupplies(taskId); });
            if (raidRecovery[0])
                throw new SafetyInterrupt(SafetyAction.RECHECK,
                                ThievingAgent.nowMillis() - started, false);
        }

        Planner.Decision decision = Planner.decide(
                false, isAtDangerZone(), guard != null, health, maxHealth, prayer, maxPrayer,
                food != null || ((zulrahCombat || tobCombat) && CoxPotions.findBrewDose(inventory) != null), restore != null,
                ThievingAgent.mode.equals("cox") || zulrahCombat || tobCombat ? 85 : eatPercent, restorePrayerPercent
        );
        if (zulrahCombat && (decision == Planner.Decision.EAT
                                 || decision == Planner.Decision.RESTORE))
            decision = Planner.Decision.CONTINUE;

        if (zulrahCombat
                && ZulrahTrip.isLooting()
                && decision == Planner.Decision.RESUPPLY
                && ExpendableChooser.isAbovePercent(
                                health, maxHealth))

            decision = Planner.Decision.CONTINUE;

        if (tobCombat && (decision == Planner.Decision.EAT
                                  || decision == Planner.Decision.RESTORE))
            decision = Planner.Decision.CONTINUE;
        // Nested loops only react to patrol decisions.
        if (nested && decision != Planner.Decision.PATROL) return;

        if (ThievingAgent.mode.equals("magearena") && MageArena.isArenaActive()
            && (decision == Planner.Decision.ESCAPE
                    || decision == Planner.Decision.RESUPPLY)) {
            MageArena.requestBankTrip(
                            "Food or prayer supplies require restocking"
                    );
            decision = Planner.Decision.CONTINUE;

        } else if (ThievingAgent.mode.equals("magearena")
            && MageArena.isTripActive()
            && (decision == Planner.Decision.ESCAPE
                    || decision == Planner.Decision.RESUPPLY))
            decision = Planner.Decision.CONTINUE;

        if (decision == Planner.Decision.ESCAPE) {
            escape("Critical HP/prayer or missing wilderness supplies", false);

            throw new EscapeSignal();
        } else if (decision == Planner.Decision.RESUPPLY) {

            throw new SafetyInterrupt(SafetyAction.RESUPPLY, 0, false);

        } else if (decision == Planner.Decision.EAT
                && ThievingAgent.nowMillis() - lastEatTime >= 1800) {
            runInSafeScope(() -> {
                    BankHelper.closeBankPrompt(taskId);
                    SpawnActions.useItem(taskId, food, "Eat");
                    lastEatTime = ThievingAgent.nowMillis();
                    ThievingAgent.pause2(taskId, 350);
                   });
            throw new SafetyInterrupt(SafetyAction.RECHECK, ThievingAgent.nowMillis() - started, false);
        } else if (decision == Planner.Decision.RESTORE
                && ThievingAgent.nowMillis() - lastRestoreTime >= 2000) {
            runInSafeScope(() -> {
                    BankHelper.closeBankPrompt(taskId);
                    SpawnActions.useItem(taskId, restore, "Drink");
                    lastRestoreTime = ThievingAgent.nowMillis();
                    ThievingAgent.waitUntil(taskId,
                            () -> SpawnActions.currentStat(5) > prayer,
                            2500, "Prayer restore was not confirmed.");
                   });
            throw new SafetyInterrupt(SafetyAction.RECHECK, ThievingAgent.nowMillis() - started, false);
        }
        else if (decision == Planner.Decision.PATROL)
            throw startPatrol(taskId, guard, started);
        else if (BreakScheduler.isBreakRunning()) return;
        else if (isAtDangerZone() && prayer > 0 && maxPrayer >= 25
            && !SpawnActions.isProtectItemActive()) {
            runInSafeScope(() -> {
                    BankHelper.closeBankPrompt(taskId);
                    SpawnActions.enableProtectItem(taskId);
                   });
            throw new SafetyInterrupt(SafetyAction.RECHECK,
                    ThievingAgent.nowMillis() - started, false);
        }
        // Enable the protection prayer that the active mode asks for.
        String protectionPrayer = getModeQueue();


        if (protectionPrayer != null && prayer > 0 && !SpawnActions.isPrayerActive(protectionPrayer)) {
            runInSafeScope(() -> {
                    BankHelper.closeBankPrompt(taskId);
                    SpawnActions.enablePrayer(taskId, protectionPrayer);
                   });
            throw new SafetyInterrupt(SafetyAction.RECHECK,
                    ThievingAgent.nowMillis() - started, false);
        }

        // Modes with combat activity keep their heart boost active.
        if ((ThievingAgent.mode.equals("barrows")
                    || (ThievingAgent.mode.equals("implings")
                            && (ImplingTask.tripActive
                                    || HexedDemonHunter.active()))
                    || (ThievingAgent.mode.equals("reavers")
                            && BloodReaverBot.active)
                    || (ThievingAgent.mode.equals("zulrah")
                            && ZulrahTrip.fighting)
                    || (ThievingAgent.mode.equals("cox")
                            && CoxRoutine.isReadyForBrews()))
                || tobCombat) {
            boolean[] hearted = { false };
            runInSafeScope(() -> hearted[0] = CombatBoost.forPreset(ThievingAgent.mode).activateHeart(taskId));
            if (hearted[0]) throw new SafetyInterrupt(SafetyAction.RECHECK, ThievingAgent.nowMillis() - started, false);

        }
    }

    static SafetyInterrupt planEscapeForThreat(long taskId) throws Exception
    {

        ThievingAgent.AfkGuard guard = ThievingAgent.findAfkGuard();
        return guard == null ? null : startPatrol(taskId, guard, ThievingAgent.nowMillis());
    }

    private static SafetyInterrupt startPatrol(long taskId, ThievingAgent.AfkGuard guard,
                                    long started) throws Exception
    {

        Point playerTile = ThievingAgent.playerTile();
        int plane = ThievingAgent.plane();

        runInEscapeScope(() -> { try { BankHelper.closeBankPrompt(taskId); ThievingAgent.handleAfkGuard(taskId, guard); }
            catch (LocalPlayer.StaleStateException invalidated) {

                // The guard interaction changed region; wait for the new scene to load.
                ThievingAgent.waitUntil(taskId, () -> {
                    ThievingAgent.refreshGameState();
                    return ThievingAgent.gameState == 30;

                    }, 10000, "The AFK region change did not finish loading.");

                if (ThievingAgent.isGuardValid(guard)) ThievingAgent.handleAfkGuard(taskId, guard);
                else ThievingAgent.patrolVisible = false;
            }

        });
        return new SafetyInterrupt(SafetyAction.PATROL, ThievingAgent.nowMillis() - started, plane != ThievingAgent.plane()
                        || playerTile.distance(ThievingAgent.playerTile()) > 8);
    }

    static String getModeQueue() { return

            ThievingAgent.mode.equals("magearena") ? MageArena.protectPrayerName() :

                ThievingAgent.mode.equals("undead") ? UndeadAgent.activePrayer() :
            ThievingAgent.mode.equals("dailycombat") ? DailyCombat.protectionPrayer() :
        ThievingAgent.mode.equals("implings") ? ImplingTask.requiredPrayer() :
        ThievingAgent.mode.equals("reavers") ? BloodReaverBot.activeMode() :
        ThievingAgent.mode.equals("zulrah") ? ZulrahTrip.getProtectPrayer() :
                ThievingAgent.mode.equals("cerberus") ? CerberusDailies.attackTarget() :
                        ThievingAgent.mode.equals("tob") ? TheatreRaid.currentProtectPrayer() : null;
    }

    static boolean isAtDangerZone() throws Exception {
        Point home = ThievingAgent.playerTile(); int plane = ThievingAgent.plane();
         return Planner.isInBarrows(home.x, home.y, plane) || (
                 (ThievingAgent.mode.equals("implings") && ImplingTask.tripActive && !ImplingTeleports.isShallowTrip())
                         || (ThievingAgent.mode.equals("reavers") && BloodReaverBot.active)) && !ThievingAgent.isAtHome();

    }

    private static boolean hasCombatMode() { return

            ThievingAgent.mode.equals("undead") || ThievingAgent.mode.equals("dailycombat")
            || ThievingAgent.mode.equals("implings") || ThievingAgent.mode.equals("reavers")
                    || ThievingAgent.mode.equals("zulrah")
                    || ThievingAgent.mode.equals("cerberus")
                    || ThievingAgent.mode.equals("tob");
    }

    private static boolean isModeComplete()
    {

        return ThievingAgent.mode.equals("undead") && UndeadAgent.respawning
                || ThievingAgent.mode.equals("dailycombat") && DailyCombat.respawnPending
                || ThievingAgent.mode.equals("implings") && ImplingTask.respawnWaiting
                || ThievingAgent.mode.equals("reavers") && BloodReaverBot.recovering
                || ThievingAgent.mode.equals("zulrah") && ZulrahTrip.awaitingRespawn
                || ThievingAgent.mode.equals("cerberus") && CerberusDailies.recovering
                || ThievingAgent.mode.equals("tob") && TheatreRaid.recovering;
    }

    private static void waitForSafe(long taskId) throws Exception
    {

        while (taskId == activeTaskId && ThievingAgent.isRunCurrent(taskId)) {
            if (ThievingAgent.gameState != 30 || ThievingAgent.client == null) {
                threatTracker.reset(); return; }
            if (hasCombatMode() && !isModeComplete() && SpawnActions.currentStat(3) <= 0)
                throw new ReplanSignal();
            if (isModeComplete()) {

                if (isRecheckScope()) return;
                throw new ReplanSignal();
            } else if (isRecheckScope()) return;
            else if (ThievingAgent.mode.equals("magearena")
                && MageArena.isArenaActive()) {
                MageArena.handleSafetyLogout(taskId, Thread.currentThread() == ownerThread); threatTracker.reset(); return;
            } else {

                if (escapeActive.get()) throw new EscapeSignal();
                if (!isAtDangerZone()) { threatTracker.reset(); return; }
                ThreatState threat = buildThreatState();
                ReactionPlan reaction = evaluateThreat(threat);
                if (!reaction.active) return;
                if (reaction.ready) {
                    escape(threat.description + "; " + reaction.describe(
                                    ThievingAgent.nowMillis()
                            ), false
                    );
                    throw new EscapeSignal();
                } if (Thread.currentThread() != ownerThread)
                    throw new SafetyInterrupt(SafetyAction.RECHECK, 0, false, true);
                else {

                    ScriptControl.checkpoint();
                    Thread.sleep(Math.max(1, Math.min(20, reaction.plannedMs - ThievingAgent.nowMillis())));
                    ScriptControl.checkpoint(); ThievingAgent.refreshGameState();
                }
                if (ThievingAgent.gameState != 30) { threatTracker.reset(); throw new LocalPlayer.StaleStateException();
                }
            }
        }
        throw new ThievingAgent.NotRunningException();
    }

    private static ReactionPlan evaluateThreat(ThreatState threat) throws Exception
    {

        ReactionPlan reaction = threatTracker.plan(
                ThievingAgent.client, ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"),
                LocalPlayer.snapshot(), threat.threatInfo,
                SpawnActions.currentStat(3), SpawnActions.statValue(3),
                ThievingAgent.nowMillis()
        );
        if (reaction.changed && !reaction.ready) {

            ThievingAgent.log("Shared preventive PK reaction started: " + threat.description + "; plannedMs="
                            + (
                                    reaction.plannedMs - reaction.startMs
                            )
            );
            ThievingAgent.setStatus("Checking player threat: " + threat.threatInfo.kind.label + " | preventive reaction "
                            + (
                                    reaction.plannedMs - reaction.startMs
                            ) + " ms"
            );
        } return reaction;

    }

    // Clears all safety state for the given task.
    static synchronized void resetState(long taskId) {

        if (taskId != activeTaskId) return;
        teleblockState.reset(); threatTracker.reset(); pathTracker.reset(); targetPoints = Collections.emptyList(); generation.incrementAndGet();
        escapeActive.set(false); playerTargeting = false; escapeReason = "";
        emergencyHomePending.set(false); teleportRejected = false; emergencyAttempts = 0;
        emergencyDispatchTime = 0;
        teleblockTracker.reset(); lastFoodCount = -1; lastRestoreTime = lastEatTime = lastPatrolCheck = firstEmergencyTime = escapeStartTime = 0; clearHomeCommand(taskId);
    }

    // Scan for player threats.
    private static void scanThreats() {

        long taskId = activeTaskId;
        if (taskId < 0 || !ThievingAgent.isRunCurrent(taskId) || ScriptControl.paused
            || JailGuard.blocked() || Boolean.getBoolean("solritec.readOnly")
            || ThievingAgent.client == null) { threatTracker.reset(); return; }
        try {

            ThievingAgent.refreshGameState();
            if (ThievingAgent.gameState != 30 || !Boolean.TRUE.equals(
                    ThievingAgent.getField2(ThievingAgent.client, "fc")
            )) { threatTracker.reset(); return;
            } if (ThievingAgent.mode.equals("thieving") && WalkController.isPlayerOutOfBounds()) {
                escape(
                        "Thieving crossed the permitted home/shops area or has an unsafe pending route: "
                                + LocalPlayer.snapshot().describe(), false
                );
                return;
            } int health = SpawnActions.currentStat(3); if (hasCombatMode() && (
                    health <= 0 || isModeComplete()
            )) {}
            else {

                boolean danger = isAtDangerZone(); ThreatState threat = buildThreatState();
                if (ThievingAgent.mode.equals("magearena")
                    && MageArena.isArenaActive()) {

                    if (threat.hasCombatTarget) MageArena.requestLogout(threat.description);
                    threatTracker.reset(); return;
                } boolean foodLost = lastFoodCount > health && health > 0 && threat.hasCombatTarget;
                lastFoodCount = health; if (foodLost) playerTargeting = true; if (foodLost) escape(
                        threat.description, true
                );
                else if (danger && escapeActive.get()) {

                    if (threat.danger) escape(threat.description, false);

                }


                else if (danger) {

                    ReactionPlan reaction = evaluateThreat(threat);
                    if (reaction.ready) escape(
                            threat.description + "; " + reaction.describe(ThievingAgent.nowMillis()), false
                    );
                } else threatTracker.reset();

                if (escapeActive.get())

                {

                    checkEmergencyHome(taskId); return;

                }
            if (danger && !ThievingAgent.mode.equals("magearena"))

                queueHomeTeleport(taskId);
            else clearHomeCommand(taskId);
        }
        }
        catch (LocalPlayer.StaleStateException ignored) { threatTracker.reset(); }
        catch (LocalPlayer.ClientStopException e) { ThievingAgent.stopWithMessage(
                e.getMessage()
        );

        }
        catch (Exception e) {

            if (ThievingAgent.mode.equals("thieving")) {
                escape("Thieving movement safety state is unreadable", false);
                return;
            }
            try {

                if (isAtDangerZone()) escape("Wilderness safety state is unreadable", false);
            }
            catch (Exception ignoredReactionFailure)
            {  }
        }
    }

    static void throttledScan() { if (ThievingAgent.nowMillis() - lastSafetyPoll < 20) return;
        lastSafetyPoll = ThievingAgent.nowMillis(); scanThreats();
    }

    static boolean isDanger() throws Exception { return buildThreatState().danger;

    }

    static ClickModel.Observation getThreatInfo() throws Exception { return buildThreatState().threatInfo;
    }

    static int countNearbyPlayers() throws Exception
    {

        Object players = ThievingAgent.getField2(ThievingAgent.client, "do");
        Object local = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
        Object scene = ThievingAgent.invokeGetter(ThievingAgent.client, "aK");
        int count = 0;
        int downtown = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
        int plane = ThievingAgent.plane();
        int localX = ThievingAgent.toInt(ThievingAgent.getField2(local, "ac"));
        int localY = ThievingAgent.toInt(ThievingAgent.getField2(local, "ad"));
        Point localTile = ThievingAgent.playerTile();
        int localCombat = ClickModel.combatLevel(local);
        int localWild = ClickModel.wildernessLevel(localTile.x, localTile.y, plane);
        SceneObjectIndex sceneObjects = new SceneObjectIndex(scene, plane);
        for (int i = 0; players != null && i < Array.getLength(players); i++) {

                                Object player = Array.get(players, i);
            if (player == null || player == local || i == downtown
                    || !Boolean.TRUE.equals(ThievingAgent.invokeGetter(player, "l")))
                continue;
            if (!ImplingTypes.isSkulled(
                            ThievingAgent.toInt(ThievingAgent.getField2(player, "bf"))
                    ))

                continue;
            if (FriendListSync.isFriend(String.valueOf(
                            ThievingAgent.getField2(player, "aZ")
                    )))

                continue;
            Object type = ThievingAgent.invokeGetter(player, "g");
            int pX = ThievingAgent.toInt(ThievingAgent.getField2(player, "ac"));
            int pY = ThievingAgent.toInt(ThievingAgent.getField2(player, "ad"));
            int interaction = ThievingAgent.toInt(ThievingAgent.getField2(player, "m"));

            if (type != null && ThievingAgent.toInt(
                            ThievingAgent.invokeGetter(type, "g")

                    ) == plane
                    && Planner.isWithinRange(localX, localY, pX, pY, 24)
                    && ClickModel.canAttack(
                        localCombat, ClickModel.combatLevel(player), localWild,
                        ClickModel.wildernessLevel(
                                                ThievingAgent.toInt(
                                        ThievingAgent.invokeGetter(type, "e")

                                ),
                                ThievingAgent.toInt(
                                        ThievingAgent.invokeGetter(type, "f")
                                ), plane
                        ),
                        Planner.isPackedIndex(
                                                interaction, downtown
                                )
                )

                    && !sceneObjects.isBlocked(pathTracker, player, i,
                            interaction, pX, pY, ThievingAgent.nowMillis()))
                count++;

        }
        return count;
    }

    // Build detailed context for the current threat.
    private static ThreatState buildThreatState() throws Exception
    {

        Object players = ThievingAgent.getField2(ThievingAgent.client, "do");
        Object local = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
        Object target = ThievingAgent.getField2(ThievingAgent.client, "x"); Object scene = ThievingAgent.invokeGetter(ThievingAgent.client, "aK");
        if (players == null || local == null) throw new ThievingAgent.RunStopException("Player state is unreadable.");
        Object targetRaw = target == null ? null : ThievingAgent.getField2(target, "G"); String targetName = normalizeName(targetRaw == null ? "" : String.valueOf(targetRaw));
        int downtown = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di")); int plane = ThievingAgent.plane();
        ThreatState state = new ThreatState();
        SceneObjectIndex sceneObjects = new SceneObjectIndex(scene, plane);
        Point localTile = ThievingAgent.playerTile(); int localCombat = ClickModel.combatLevel(local); int localWild = ClickModel.wildernessLevel(localTile.x, localTile.y, plane);
        if (lastBotState != ThievingAgent.client) {

            lastBotState = ThievingAgent.client;
            pathTracker.reset();
            targetPoints = Collections.emptyList();
        }
        List<Point> builtTargets = new ArrayList<>();
        int nearbyDangerousSkullCount = 0;
        boolean respondToHostilePlayers = ImplingTask.escapeFromPlayers
                && ThievingAgent.mode.equals("implings")
                && ImplingTask.tripActive
                && !ImplingTask.respawnWaiting
                && isTaskRunning()
                && Planner.isInBarrows(localTile.x, localTile.y, plane);
        int localX = ThievingAgent.toInt(
                ThievingAgent.getField2(local, "ac")
        );
        int localY = ThievingAgent.toInt(
                ThievingAgent.getField2(local, "ad")
        );

        for (int i = 0; i < Array.getLength(players); i++) {

            Object player = Array.get(players, i); if (player == null || player == local || i == downtown
            || !Boolean.TRUE.equals(ThievingAgent.invokeGetter(player, "l"))
                    || FriendListSync.isFriend(String.valueOf(
                                    ThievingAgent.getField2(player, "aZ")
                            )))
                continue;

            Object type = ThievingAgent.invokeGetter(player, "g");
            if (type == null || ThievingAgent.toInt(
                            ThievingAgent.invokeGetter(type, "g")
                    ) != plane)
                continue;
            int player_Interaction_Type = ThievingAgent.toInt(
                    ThievingAgent.getField2(player, "m")
            );

            boolean interacts = Planner.isPackedIndex(
                    player_Interaction_Type, downtown
            );
            state.hasCombatTarget |= interacts;
            int diamondSkull = ThievingAgent.toInt(ThievingAgent.getField2(player, "bf"));
            int pX = ThievingAgent.toInt(ThievingAgent.getField2(player, "ac"));
            int pY = ThievingAgent.toInt(ThievingAgent.getField2(player, "ad"));
            int pCombat = ClickModel.combatLevel(player);
            int playerWild = ClickModel.wildernessLevel(ThievingAgent.toInt(ThievingAgent.invokeGetter(type, "e")), ThievingAgent.toInt(ThievingAgent.invokeGetter(type, "f")), plane);
            String playerName = DailyLogic.clean(String.valueOf(
                    ThievingAgent.getField2(player, "aZ")
            ));
            boolean targeted = !targetName.isEmpty() && normalizeName(playerName).equals(targetName);
            boolean nearby = respondToHostilePlayers && Planner.isWithinRange(localX, localY, pX, pY, 24);
            if (!interacts && !targeted && !ImplingTypes.isSkulled(diamondSkull)
                 && !nearby && (!ThievingAgent.mode.equals("implings")
                            || !ImplingTask.tripActive || !isTaskRunning())) continue;
            boolean interactionEngaged = false;


            if (!interacts && !targeted) interactionEngaged = sceneObjects.isBlocked(pathTracker, player, i, player_Interaction_Type, pX, pY, ThievingAgent.nowMillis());


            if (targeted) {
                boolean unconfirmed = !interacts && sceneObjects.isBlocked(pathTracker, player, i, player_Interaction_Type, pX, pY, ThievingAgent.nowMillis());
                BountyTeleport.recordSighting(playerName, interacts, unconfirmed,
                        Math.max(Math.abs(pX - localX), Math.abs(pY - localY)) / 128.0);

                BountyTeleport.recordMovement(playerName, new Point(
                                ThievingAgent.toInt(ThievingAgent.invokeGetter(type, "e")),
                                ThievingAgent.toInt(ThievingAgent.invokeGetter(type, "f"))
                        ), localTile, unconfirmed
                );

            }
            if (interacts || targeted) {
                pathTracker.rememberRoute(player, player_Interaction_Type, null, -1, false, false, ThievingAgent.nowMillis());
            }

            if (interactionEngaged) builtTargets.add(new Point(localTile.x + (pX - localX) / 128,
                        localTile.y + (pY - localY) / 128
                ));
            else if (ClickModel.canAttack(localCombat, pCombat, localWild, playerWild, interacts))
            {

                if (ImplingTypes.isSkulled(diamondSkull)
                        && Planner.isWithinRange(
                        localX, localY, pX, pY, 24
                ))
                    nearbyDangerousSkullCount++;
                ClickModel.ObservationKind kind = ClickModel.classify(
                        player_Interaction_Type, downtown,
                        targeted, diamondSkull, nearby, interactionEngaged
                );
                if (ClickModel.severity(kind) > ClickModel.severity(state.threatInfo.kind)) {

                    state.danger = true;
                    state.description = kind.label + ": " + playerName + "; index=" + i + " distance="
                            + Math.round(Math.max(Math.abs(pX - localX), Math.abs(pY - localY)) / 128.0)
                            + " tiles skull=" + diamondSkull + " interaction=" + player_Interaction_Type + " combat=" + localCombat + "/" + pCombat + " wilderness="
                            + localWild + "/" + playerWild;
                    ClickModel.Observation observation = new ClickModel.Observation(kind, player, i,
                            state.description, ClickModel.isUrgent(kind, Math.max(Math.abs(pX - localX),
                                            Math.abs(pY - localY)) / 128.0));
                    state.threatInfo = observation;

                }
            }


        }
        // Two or more skulled players nearby mark the strongest threat as a group threat.
        if (nearbyDangerousSkullCount >= 2 && state.danger) {
            state.description += "; nearby skull group=" + nearbyDangerousSkullCount;
            state.threatInfo = new ClickModel.Observation(
                    state.threatInfo.kind, state.threatInfo.player, state.threatInfo.index,
                    state.description, true
            );
        }
        targetPoints = Collections.unmodifiableList(builtTargets);
        return state;
    }

    private static String normalizeName(String raw) {

        return DailyLogic.clean(raw).replace('_', ' ')
                .replaceFirst("(?i)^target\\s*:\\s*", "").trim()
                .toLowerCase(Locale.ROOT);
    }

    private static boolean isHomeIdle() throws Exception { return ThievingAgent.toInt(
            ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0
                && ThievingAgent.toInt(
            ThievingAgent.getField2(ThievingAgent.client, "gp")
        ) == -1
                && ThievingAgent.getField2(ThievingAgent.client, "dl") == null;
    }

    private static void queueHomeTeleport(long taskId) throws Exception {
        if (homeCommandTaskId == taskId && String.valueOf(ThievingAgent.getField2(ThievingAgent.client, "dk")).equals("::home"))
            return;
        long snapshot = generation.get();
        GameThreadDispatcher.runPriority(() -> {
                if (!ThievingAgent.isRunCurrent(taskId) || ScriptControl.paused
                    || activeTaskId != taskId || snapshot != generation.get()
                    || escapeActive.get() || ImplingTask.respawnWaiting
                    || Boolean.getBoolean("solritec.readOnly"))
                return; if (!isAtDangerZone() || !isHomeIdle())
                return;


                // Never overwrite a different pending command.
                String command = String.valueOf(ThievingAgent.getField2(
                            ThievingAgent.client, "dk"));
                if (!command.isEmpty()
                    && !command.equals("::home"))
                return;
                ThievingAgent.setField(ThievingAgent.client, "dk", "::home");
                ThievingAgent.setField(ThievingAgent.client, "fM", true);
                homeCommandTaskId = taskId;
               }
        );
    }

    // Initiate the escape sequence with its trigger reason.
    static synchronized void escape(String reason, boolean pkSwitched) {
        long taskId = activeTaskId; if (taskId < 0 || !ThievingAgent.isRunCurrent(taskId))
            return; if (JailGuard.blocked() || Boolean.getBoolean("solritec.readOnly")) return;

        if (ThievingAgent.mode.equals("magearena") && MageArena.isArenaActive() && !MageArena.isAtMageBank()) {
            MageArena.requestLogout(reason);
            return;

        }
        playerTargeting |= pkSwitched;
        // Keep the first reason unless a player threat replaces a reason that was not one.
        if (!escapeActive.compareAndSet(false, true)) {
            if (GameStateCheck.isPlayerThreat(reason) && !GameStateCheck.isPlayerThreat(escapeReason)) {
            escapeReason = reason; if (
                            ThievingAgent.mode.equals("implings")
                    )

                    ImplingTeleports.recordReturn(reason);

            }

            return;
        }
        playerTargeting = pkSwitched || reason.startsWith("Player targeting you");
        threatTracker.reset();
        escapeReason = reason; if (ThievingAgent.mode.equals("implings")) ImplingTeleports.recordReturn(reason);
        escapeStartTime = ThievingAgent.nowMillis(); emergencyDispatchTime = 0; firstEmergencyTime = 0;

        emergencyAttempts = 0; teleportRejected = false; GameStateCheck.onEscapeStart(taskId);
        dispatchEmergencyHome(taskId, generation.get());

    }

    private static synchronized void dispatchEmergencyHome(long taskId, long snapshot){
        if (JailGuard.blocked()) return;
        if (!emergencyHomePending.compareAndSet(false, true)) return;
        ThievingAgent.AgentContext dispatch = () -> runInRecheckScope(() -> {


            synchronized (SharedSafety.class) { try {
                if (!escapeActive.get() || !ThievingAgent.isRunCurrent(taskId) || activeTaskId != taskId
                        || snapshot != generation.get() || ScriptControl.paused || JailGuard.blocked() || Boolean.getBoolean("solritec.readOnly"))
                return; LocalPlayer.Entity local = LocalPlayer.snapshot(); if (
                        !local.isLoaded() || SpawnActions.currentStat(3) <= 0
                ) return;  if (local.home()
                    && (
                    !ThievingAgent.mode.equals("thieving")
                            || !WalkController.isStateOutOfBounds(local)
            ))
                return; if (
                        teleblockState.isActive(ThievingAgent.nowMillis())
                                && !teleblockState.allowsRetry(
                        ThievingAgent.nowMillis(), !Planner.isInBarrows(local.tile.x, local.tile.y, local.plane)
                )
                ) return; if (ThievingAgent.mode.equals("reavers") && BloodReaverBot.isOverLimit())
                return; HomeState.resetHomeState(ThievingAgent.client);

                CameraController.releaseAllKeys(); emergencyDispatchTime = ThievingAgent.nowMillis(); if (firstEmergencyTime == 0)
                    firstEmergencyTime = emergencyDispatchTime; emergencyAttempts++;

                try { ThievingAgent.setField(ThievingAgent.client,
                        "dj", false
                );

                    WalkController.clearScenePick(); }
                catch (Exception error) { ThievingAgent.log(
                        "Emergency home queued; scene cleanup: " + ThievingAgent.describeError(error)
                ); }
                ThievingAgent.log("Shared emergency home queued: " + escapeReason + "; attempt="
                        + emergencyAttempts + " dispatchDelayMs=" + (
                                emergencyDispatchTime - escapeStartTime
                        ) + " HP="
                        + SpawnActions.currentStat(3) + " "
                        + local.describe());
                ThievingAgent.setStatus("Escaping home: " + escapeReason + " | attempt " + emergencyAttempts + (
                                teleportRejected ? " | server rejected teleport" : ""
                        )
                );

            } finally {

                if (snapshot == generation.get()) emergencyHomePending.set(false);

            }
            }
        });
        if (GameThreadDispatcher.onGameThread()) { try { dispatch.run(); }
            catch (Exception exception) { ThievingAgent.log("Immediate emergency home: "
                    + ThievingAgent.describeError(exception)
                    );

            }
        } else GameThreadDispatcher.runPriority(dispatch);

    }

    // Check if the emergency ::home teleport should be dispatched again.
    private static synchronized void checkEmergencyHome(long taskId) throws Exception
    {

        LocalPlayer.Entity local = LocalPlayer.snapshot();
        if (teleblockState.isActive(ThievingAgent.nowMillis()) || (
                ThievingAgent.mode.equals("reavers") && BloodReaverBot.isOverLimit()
        ) || JailGuard.blocked())
            return; if (!escapeActive.get() || !ActionRules.isReadyToAct(escapeStartTime,
                emergencyDispatchTime, ThievingAgent.nowMillis(), local.isLoaded(),
                local.home(), SpawnActions.currentStat(
                                3
                        ),
                HomeState.isHomeUnset(ThievingAgent.client), emergencyHomePending.get()
        ))
            return;
        dispatchEmergencyHome(taskId, generation.get());

    }

    static void checkTeleblocks() {

        long taskId = activeTaskId;
        if (ThievingAgent.client == null) return; try { for (ChatParser.ChatMessage message
            : BarrowsProgress.collectItems(
                ThievingAgent.client, teleblockTracker
        ))

        {

            if (teleblockState.update(message, ThievingAgent.nowMillis())) {
                ThievingAgent.log("Native teleblock state: "
                        + SlayerTasks.clean(message.text));
            if (teleblockState.isActive(ThievingAgent.nowMillis())) ThievingAgent.setStatus("Teleblocked: retreating south; teleport retries paused.");

            }

            if (taskId < 0 || !ThievingAgent.isRunCurrent(taskId) || JailGuard.blocked()) continue;
            String reply = ActionRules.teleportBlockReason(message);
            if (reply != null && (escapeActive.get() || isAtDangerZone())) {

                if (!escapeActive.get()) escape("Player teleport restriction reported by the server", false);
                teleportRejected = true; ThievingAgent.log("Home teleport server reply: "+ reply);
                ThievingAgent.setStatus("Escape home unconfirmed: " + reply + " | monitoring and defensive supplies remain active.");

            }
        } } catch (Exception ex){ ThievingAgent.log("Escape reply check: " + ThievingAgent.describeError(ex));

        }
    }

    static void runEmergencyHome(long taskId, ThievingAgent.AgentContext recenter) throws Exception {
        runInRecheckScope(() -> { GameThreadDispatcher.runOnGameThread(() -> { });
            // Queue the first home command once the map is loaded.
            if (firstEmergencyTime == 0 && !isHomeArrived()) { ThievingAgent.waitUntil(taskId, () -> ThievingAgent.gameState == 30
                        && ThievingAgent.invokeGetter(ThievingAgent.client, "aJ") != null,
                                10000, "The map did not finish loading for the emergency home command.");
                GameThreadDispatcher.runOnGameThread(() -> dispatchEmergencyHome(taskId, generation.get()));

            } ThievingAgent.waitUntil(taskId, () -> HomeState.isHomeUnset(ThievingAgent.client),
                    2500, "The native loop did not consume the emergency home command; take over control."
            );
            ThievingAgent.log("Shared emergency home command consumed; elapsedMs="
                        + (
                                ThievingAgent.nowMillis() - escapeStartTime
                        )
            );
            long deadline = ThievingAgent.nowMillis() + 60000;

            long nextAutomaticTeleblockRetreat = 0;
            while (ThievingAgent.isRunCurrent(taskId) && ThievingAgent.nowMillis() < deadline
                    && !isHomeArrived()) { ThievingAgent.refreshGameState();
            if (ThievingAgent.gameState == 25) {

                ThievingAgent.pause2(taskId, 100);
                continue;
            }
            try {

                ThievingAgent.checkRunning(taskId);
                checkEmergencyHome(taskId);
                if (ActionRules.isLowRisk(emergencyDispatchTime,
                        ThievingAgent.nowMillis(),
                        SpawnActions.currentStat(3), SpawnActions.statValue(3),
                        SpawnActions.currentStat(5), teleportRejected
                ))
                    restockSupplies(taskId);
                // While teleports are blocked, walk out of danger and keep retrying.
                if (teleblockState.isActive(ThievingAgent.nowMillis()) || (
                        ThievingAgent.mode.equals("reavers")
                            && BloodReaverBot.isOverLimit()
                )) { deadline = Math.max(deadline, ThievingAgent.nowMillis() + 600000);

                    PrayerHelper.runCycle(taskId);
                    LocalPlayer.Entity currentLocation = LocalPlayer.snapshot();
                    if (!Planner.isInBarrows(currentLocation.tile.x, currentLocation.tile.y, currentLocation.plane))
                        GameThreadDispatcher.runOnGameThread(() -> dispatchEmergencyHome(taskId, generation.get()));
                    else if (currentLocation.isSettled() && ThievingAgent.nowMillis() >= nextAutomaticTeleblockRetreat) {
                        nextAutomaticTeleblockRetreat = ThievingAgent.nowMillis() + 800;
                        ThievingAgent.setStatus("Teleport restricted: retreating south | " + PrayerHelper.overrideOrDefault("Protect from Melee"));
                        Point[] retreatTarget = { null };
                        GameThreadDispatcher.runOnGameThread(() -> { LocalPlayer.Entity fresh = LocalPlayer.snapshot(); if (
                                    currentLocation.samePosition(fresh)
                            )
                                retreatTarget[0] = BestStepFinder.findBestStep(WalkController.getCollisionMap(), fresh.tile, fresh.plane,
                                        fresh.baseX, fresh.baseY, new Point(ThievingAgent.homeStallX, ThievingAgent.homeStallY));

                        });
                        if (retreatTarget[0] != null) try {  WalkController.walkToNoReplan(taskId, retreatTarget[0]);

                            }
                        catch (WalkController.WalkBlocked blocked) { ThievingAgent.log("Teleblock retreat changed; defending before the next collision-checked replan."); }
                            else ThievingAgent.setStatus(
                                    "Teleblocked: no free neighbouring route; defending and rechecking..."
                            );

                    }
                    if (!Planner.isInBarrows(
                                currentLocation.tile.x, currentLocation.tile.y, currentLocation.plane
                        )

                            && currentLocation.isSettled()
                            && !isHomeArrived()
                            && HomeState.isHomeUnset(ThievingAgent.client)
                            && ThievingAgent.nowMillis()
                            - emergencyDispatchTime >= 600
                    )

                        for (Point destination : BestStepFinder.candidateStops(currentLocation.tile,
                                currentLocation.plane, currentLocation.baseX, currentLocation.baseY,
                                new Point(ThievingAgent.homeStallX,
                                                ThievingAgent.homeStallY))) {
                            try { WalkController.walkToNoReplan(taskId, destination);
                                break;
                            }
                            catch (WalkController.WalkBlocked blocked)
                            { ThievingAgent.log(
                                    "Safe-area route back to Edgeville blocked; trying the next checked bearing.");

                        }
                        }
                    if (playerTargeting || escapeReason.startsWith("Player targeting you"))
                    GameStateCheck.duringEscape(taskId);
                    }
            }
            catch (LocalPlayer.StaleStateException staleState)
            {  ThievingAgent.pause2(taskId, 100); continue; }
                ThievingAgent.pause2(taskId, 200);
            }
            if (!isHomeArrived()) throw new ThievingAgent.RunStopException("Home teleport failed or the unsafe walking queue is still active. Task stopped; " + "take over control.");

            ThievingAgent.log("Shared emergency home arrival confirmed; " + "elapsedMs=" + (
                    ThievingAgent.nowMillis() - escapeStartTime
            ) + " " + LocalPlayer.snapshot().describe());
            clearHomeCommand(taskId); restockSupplies(taskId); teleblockState.reset(); if (GameStateCheck.isPlayerThreat(escapeReason)) GameStateCheck.afterEscape(taskId);

            escapeActive.set(false);
        }); recenter.run();


    }

    static boolean isHomeArrived() throws Exception
    {

        LocalPlayer.Entity local = LocalPlayer.snapshot();
        return ThievingAgent.gameState == 30 && local.home()
                && local.isSettled() && (
                        !ThievingAgent.mode.equals("thieving")
                                || !WalkController.isStateOutOfBounds(local)
        );
    }

    private static void restockSupplies(long taskId) throws Exception
    {

        if (ThievingAgent.mode.equals("cox"))
            runInSafeScope(() -> CoxPotions.runPotionCycle(taskId));
        else if (ThievingAgent.mode.equals("zulrah")) runInSafeScope(() -> LoadoutSwitcher.attemptTrip(taskId));
        else {

                List<SpawnActions.InventoryItem> inventory = SpawnActions.items(
                        3214
                ); SpawnActions.InventoryItem food = firstEdible(inventory), restore = findRestore(inventory);
                int requiredFood = ThievingAgent.mode.equals("cox") ? 85
                        : eatPercent;
                if (SpawnActions.currentStat(3) * 100L / Math.max(
                            1, SpawnActions.statValue(3)

                    ) <= requiredFood && food != null && ThievingAgent.nowMillis() - lastEatTime >= 1800)
                {

                    BankHelper.closeBankPrompt(taskId);
                    SpawnActions.useItem(taskId, food, "Eat"); lastEatTime = ThievingAgent.nowMillis();

                }
                int preRestorePrayer = SpawnActions.currentStat(5);
                if (preRestorePrayer <= restorePrayerPercent
                        && preRestorePrayer < SpawnActions.statValue(5) && restore != null && ThievingAgent.nowMillis() - lastRestoreTime >= 2000) {
                    BankHelper.closeBankPrompt(taskId);
                    SpawnActions.useItem(taskId, restore, "Drink");
                    lastRestoreTime = ThievingAgent.nowMillis();

                }
            }
    }

    static void clearHomeCommand(long taskId) {

        if (homeCommandTaskId != taskId) return; GameThreadDispatcher.runPriority(() -> { if (homeCommandTaskId != taskId)
                    return; if (ThievingAgent.client != null && String.valueOf(ThievingAgent.getField2(ThievingAgent.client, "dk")).equals("::home")) {
                        ThievingAgent.setField(ThievingAgent.client, "dk", "");
                        ThievingAgent.setField(ThievingAgent.client, "fM", true);
                    } homeCommandTaskId = -1;

                });

    }

    static SpawnActions.InventoryItem firstEdible(List<SpawnActions.InventoryItem> items) { return

            items.stream().filter(SpawnActions.InventoryItem::isEatable).findFirst().orElse(null);

    }

    static SpawnActions.InventoryItem findRestore(List<SpawnActions.InventoryItem> items) {
        return items.stream().filter(item -> Planner.isDeathWarning(item.name))
                .findFirst().orElse(null);

    }

    // Settings panel for the shared eat, restore and chat options.
    static JPanel buildSettingsPanel() {

        JPanel panel = ControlPanel.createColumn();
        JSpinner eat = new JSpinner(new SpinnerNumberModel(eatPercent, 10, 95, 5));
        JSpinner restore = new JSpinner(
                new SpinnerNumberModel(restorePrayerPercent, 1, 99, 1)
        );
        eat.addChangeListener(e -> { if (!ThievingAgent.running) eatPercent = ((Number) eat.getValue())
                    .intValue();
                else eat.setValue(eatPercent); });
        restore.addChangeListener(e -> { if (!ThievingAgent.running) restorePrayerPercent = ((Number) restore.getValue()).intValue();
                    else restore.setValue(restorePrayerPercent);

                });
        JPanel grid = new JPanel(
                new GridLayout(0, 2, 6, 7)
        );

        grid.setOpaque(false);
        JCheckBox chat = new JCheckBox("Optional chat during/after PK escape",
                optionalChatEnabled
        );
        chat.setToolTipText(
                "Often silent; at most one message per escape. Teleport, food, prayer and movement take priority; manual chat drafts are preserved."
        );
        chat.addActionListener(e -> { if (!ThievingAgent.running) optionalChatEnabled = chat.isSelected();
            else chat.setSelected(optionalChatEnabled); }
        );
        grid.add(ControlPanel.createMutedLabel("Eat at HP %"));
        grid.add(eat); grid.add(ControlPanel.createMutedLabel("Restore at prayer"));

        grid.add(restore); panel.add(grid); panel.add(Box.createVerticalStrut(8));
        panel.add(chat);
        panel.add(Box.createVerticalStrut(8));
        panel.add(ControlPanel.createWrappedText("All tasks share supplies and AFK Patrol checks. Wilderness threats trigger home first. Carry food and restores when needed.", 3));
        return panel;
    }

    private SharedSafety() { }

    enum SafetyAction { RECHECK, PATROL, RESUPPLY }

    // Interrupts a task so it can recheck, patrol or resupply.
    static final class SafetyInterrupt extends Exception { private static final long serialVersionUID = 1; final SafetyAction action; final long delayMs; final boolean moved; final boolean needsRecheck;


        SafetyInterrupt(SafetyAction action, long delayMs, boolean moved)
         { this(action, delayMs, moved, false);
        }

        SafetyInterrupt(SafetyAction action, long delayMs, boolean moved, boolean needsRecheck)

        {

            this.action = action;
            this.delayMs = delayMs; this.moved = moved; this.needsRecheck = needsRecheck;

        }
    }

    // Signals that the task must yield to an emergency escape.
    static final class EscapeSignal extends Exception { private static final long serialVersionUID = 1; }

    // Signals that the task must replan, e.g. after death in a combat mode.
    static final class ReplanSignal extends Exception { private static final long serialVersionUID = 1; }

    private static final class ThreatState {

        boolean danger;
        boolean hasCombatTarget; String description = "Player threat detected"; ClickModel.Observation threatInfo
        = ClickModel.Observation.
            NONE;

    }
}
