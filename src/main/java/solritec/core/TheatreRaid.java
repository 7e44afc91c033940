/*
 * Runs an automated Theatre of Blood cycle as a stage machine. start() captures a saved loadout on
 * a worker thread, then on the client thread resets the counters and launches runLoop, which steps
 * through PREPARE, ENTRY, RAID and REWARD and turns each kind of failure into a recovery, a stop
 * or a rethrow. updateState receives scene snapshots and refreshes the shared static state:
 * current target, prayer choice, spawn timing, Bloat anchor and Verzik pillar hits. handleRaid
 * reads that state to pick the per-room attack or movement step, and it advances rooms once a boss
 * is cleared and its floor loot is taken. resetRaidState must run before every new raid so that
 * target, door and pillar bookkeeping does not leak between raids.
 */
package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import solritec.core.LocalPlayer.Entity;
import solritec.core.LocalPlayer.AreaLoadingException;
import solritec.core.CoxCombatTrace.ProjectileSample;
import solritec.core.TobRaidStarter.RaidState;
import solritec.core.TobRaidStarter.RaidStartException;
import solritec.core.GearSwitch.Style;
import solritec.core.GroundLoot.GroundItem;
import solritec.core.RaidRules.AfflictionTier;
import solritec.core.RoomRules.AttackTimers;
import solritec.core.RoomRules.Room;
import solritec.core.RoomRules.RoomState;
import solritec.core.ScriptControl.SchedulerException;
import solritec.core.ScriptControl.SchedulerTimeout;
import solritec.core.SceneTargets.Target;
import solritec.core.SharedSafety.SafetyInterrupt;
import solritec.core.SpawnActions.InventoryItem;
import solritec.core.TobLoadoutSettings.SavedLoadout;
import solritec.core.TobSceneCache.HazardTarget;
import solritec.core.TobSceneCache.SceneSnapshot;
import solritec.core.ThievingAgent.Action;
import solritec.core.ThievingAgent.NotRunningException;
import solritec.core.ThievingAgent.RunStopException;
import solritec.core.WalkController.WalkBlocked;

/**
 * Holds only static state, and the private constructor blocks instances, so one raid run is
 * tracked at a time. updateState, cleared and canAttackTarget lock the class, as do the
 * synchronized blocks around attackTimers and roomTracker. Flags read across threads are volatile.
 */
final class TheatreRaid {
    /**
     * True from start() until the client-thread callback runs or preparation fails. It blocks a
     * second start() in that window.
     */
    static volatile boolean starting;
    /**
     * Gates updateState, escapeHazard and currentProtectPrayer. returnHome, resetRaidState, the
     * death handler and runLoop's exit clear it.
     */
    static volatile boolean raidActive;
    /**
     * True only while the death handler waits for respawn. escapeHazard does nothing during that
     * wait.
     */
    static volatile boolean recovering;
    /**
     * Set each Maiden pass from whether the splat tracker returned a freeze target. The status
     * line shows it in place of the attack style.
     */
    static volatile boolean maidenFrozen;
    /**
     * Shown in the status line. Attacks in Verzik phase 1 set it to MAGIC.
     */
    static volatile Style attackStyle = Style.RANGED;
    /**
     * The prayer that refreshProtection keeps enabled. updateState, enterStage and the Bloat and
     * Nylocas actions overwrite it.
     */
    private static volatile String protectPrayer = "Protect from Magic";
    private static volatile Room currentRoom = Room.LOBBY;

    /**
     * Null until the first successful start(). progress() tests it to choose its short form.
     */
    private static SavedLoadout raidPlan;
    private static Stage phase = Stage.PREPARE;
    /**
     * A fresh RaidState is created on every reset and handed to TobRaidStarter.startRaid at ENTRY.
     */
    private static RaidState supplies;
    /**
     * Session counters that resetRaidState does not touch. Only start() zeroes them, so they add
     * up across repeated raids.
     */
    private static int attempts;
    private static int completed;
    private static int rewards;
    private static int deaths;
    /**
     * Incremented by each generic failure and zeroed only by start() or a confirmed reward. At 3
     * the run stops at home.
     */
    private static int consecutiveFailures;
    /**
     * setupDone, spawned and equipmentChecked make prepare() skip banking, spawning and healing
     * once done. resetRaidState clears all three, so each raid repeats them.
     */
    private static boolean setupDone;
    private static boolean spawned;
    private static boolean equipmentChecked;
    private static boolean chestOpened;
    /**
     * Set after a death so that the next prepare() runs the repair handler before spawning the
     * kit.
     */
    private static boolean needsRestore;
    /**
     * Coffer totals captured once per reset in prepare(). claimReward compares against them to
     * prove that a new reward arrived.
     */
    private static Map<Integer, Long> baselineCoffer;
    /**
     * Per-room combat state built lazily by updateState. cleared() reads it to decide when the
     * room is done.
     */
    private static final EnumMap<Room, RoomState> roomStats =
            new EnumMap<>(Room.class);
    /**
     * Per-NPC attack cooldowns shared by updateState and the attack paths. Every access is made
     * under the class lock.
     */
    private static final AttackTimers attackTimers = new AttackTimers();
    private static long startTime;
    private static long roomStartTime;
    private static long lastTickTime;
    private static long lastAttackTime;
    private static long lastMoveTime;
    private static long lastRepositionTime;
    private static long lastDoorTime;
    private static long lastStatusTime;
    /**
     * Moved by a change in the target's hitCount and by Nylocas fallback attacks. handleRaid stops
     * the run once three minutes pass without a move.
     */
    private static long lastProgressTime;
    /**
     * nyloTargetId is the priority Nylocas id last seen, and nyloSwitchTime is when updateState
     * saw it change.
     */
    private static volatile long nyloSwitchTime;
    private static volatile int nyloTargetId = -1;
    /**
     * The priority NPC id last attacked. Together with attackStamp it stops repeated attacks on
     * the same target until nyloSwitchTime moves.
     */
    private static int attackNpcId = -1;
    private static volatile HazardTarget currentTarget;
    /**
     * The entity of the last Attack click. It is cleared after moves and hold releases. nyloAction
     * treats a non-null value on a different NPC as a hold that must be released first.
     */
    private static Object pendingTarget;
    /**
     * Copy of nyloSwitchTime taken when a priority NPC was attacked. When it equals
     * nyloSwitchTime, no switch has happened since that attack.
     */
    private static long attackStamp;
    /**
     * Bloat timing works as follows: the anchor records where Bloat stands and when that spot was
     * first seen. If Bloat stays on it 2200 ms, bloatWaitStart is set. The next 6500 ms are a
     * melee window, after which bloatChasing turns on and the pillar-cover logic applies.
     */
    private static Point bloatAnchor;
    private static long bloatSeenTime;
    private static long bloatWaitStart;
    private static boolean bloatChasing;
    /**
     * Pillar rectangles found on the first Bloat action and kept until resetRaidState. enterStage
     * does not clear them.
     */
    private static List<Rectangle> bloatPillars = List.of();
    /**
     * activeSpawn is the last non-negative maxHit seen with prayerStyle 0. lastSpawnTime is when
     * it was recorded, and lastSpawnState is the last hitCount seen.
     */
    private static int activeSpawn = -1;
    private static int lastSpawnState = -1;
    private static long lastSpawnTime;
    private static MaidenSplatTracker roomTracker = MaidenSplatTracker.create();
    /**
     * Set when a spawn lands on Maiden or Verzik phase 2, or when the Nylocas target switches
     * during a pending attack. escapeHazard treats it as immediate danger until a walk succeeds.
     */
    private static volatile boolean pendingReposition;
    /**
     * Guards escapeHazard against re-entry while its own walk is running. It is reset in a finally
     * block.
     */
    private static boolean relocating;
    /**
     * The door last clicked and when. moveToRoom waits up to 9 s for the player's position to jump
     * before putting that door on cooldown.
     */
    private static Target pendingDoor;
    private static long doorTime;
    /**
     * Last click time per doorKey. Doors clicked within 20 s are left out of moveToRoom's
     * candidates.
     */
    private static final Map<String, Long> doorCooldowns = new HashMap<>();
    /**
     * The scene at the moment a door was chosen. Comparing it with later scenes reveals whether
     * the player was moved through the door.
     */
    private static Entity lastPosition;
    private static boolean doorOpened;
    private static long chestTime;
    private static String chestAction = "";
    private static boolean lootClaimed;
    /**
     * Zero until the first moveToRoom after a stage change. The 45 s and 60 s transition limits
     * count from it.
     */
    private static long stageStartTime;
    /**
     * Corner of the pillar chosen for Verzik phase 1 cover, or null if none is chosen. Pillars
     * given up on are moved into verzikBlockers and are not picked again until reset.
     */
    private static Point verzikPillar;
    private static final Set<Point> verzikBlockers = new HashSet<>();
    private static long pillarTime;
    private static int pillarHits;
    /**
     * Projectile keys of the form source:startCycle:endCycle. They make each projectile count once
     * toward pillarHits even though it appears in many snapshots.
     */
    private static final Set<String> pillarHitKeys = new HashSet<>();
    private static int verzikPhase;
    /**
     * Prayer carried from one snapshot to the next by RoomRules.protectionPrayer. Rooms without a
     * fixed prayer use it.
     */
    private static String defaultPrayer = "Protect from Missiles";
    /**
     * clearedTime is when cleared() first held in this room. bossCleared becomes true once the 3 s
     * wait and floor-loot collection have both finished.
     */
    private static boolean bossCleared;
    private static long clearedTime;

    /**
     * One-line status for the UI. Before any loadout has been captured it shows only the ready
     * text.
     */
    static String progress() {
        return raidPlan == null ? "ToB / ready"
                : raidPlan.selectedDifficulty.label + " ToB / " + currentRoom
                        + " / attempts " + attempts
                        + " / completed " + completed
                        + " / rewards " + rewards
                        + " / deaths " + deaths;
    }

    static String summaryLine() {
        return currentRoom + " | raids " + completed
                + " | rewards " + rewards
                + " | deaths " + deaths;
    }

    /**
     * Returns null outside an active raid and in the treasure room, so refreshProtection enables
     * nothing there.
     */
    static String currentProtectPrayer() {
        return raidActive && currentRoom != Room.TREASURE ? protectPrayer : null;
    }

    /**
     * Returns at once if a run exists or a start is pending. The heavy loadout capture runs on the
     * executor, and all run state is changed only inside the client-thread callback.
     */
    static void start() {
        if (ThievingAgent.running || starting) return;
        starting = true;
        RepairHandler.reset();
        needsRestore = false;
        // Run counter as it stood at start. If the counter moves during preparation (a stop or
        // another start), the prepared loadout is discarded.
        long generation = ThievingAgent.runCounter.get();
        String profileName = TobLoadoutSettings.loadoutName;
        AfflictionTier selectedDifficulty = TobLoadoutSettings.difficulty;
        boolean repeat = TobLoadoutSettings.repeat;
        ThievingAgent.setStatus("Preparing Theatre of Blood: saved hybrid kit and Ice Barrage.");
        // The settings are read into locals before this point so the worker thread uses the values
        // that were current when start() was called.
        ThievingAgent.executor.execute(() -> {
            try {
                SavedLoadout prepared = TobLoadoutSettings.captureLoadout(
                        profileName, selectedDifficulty, repeat);
                    ThievingAgent.runOnClient(() -> {
                        // Cleared first so that a later start() is possible even when this
                        // callback abandons the prepared loadout.
                        starting = false;
                        // Bails out if a run began in the meantime, or if the counter moved since
                        // start(). Either way the loadout would belong to a stale request.
                        if (ThievingAgent.running || ThievingAgent.runCounter.get() != generation) return;
                        raidPlan = prepared;
                        ThievingAgent.mode = "tob";
                        ThievingAgent.running = true;
                        ThievingAgent.dailyDeadline = 0L;
                        consecutiveFailures = 0;
                        deaths = 0;
                        rewards = 0;
                        completed = 0;
                        attempts = 0;
                        resetRaidState();
                        // The incremented counter becomes this run's id. runLoop checks it with
                        // isRunCurrent on every pass.
                        long runId = ThievingAgent.runCounter.incrementAndGet();
                        ScriptControl.launch(runId,
                                () -> runLoop(runId));
                        ThievingAgent.requestUiRefresh();
                    });
            } catch (Exception e) {
                starting = false;
                ThievingAgent.setStatus("ToB preparation: " + ThievingAgent.describeError(e));
                ThievingAgent.requestUiRefresh();
            }
        });
    }

    /**
     * Clears all per-raid bookkeeping and puts phase back to PREPARE, so the next loop pass begins
     * a fresh preparation. It leaves the session counters, raidPlan and needsRestore alone, so a
     * death's repair request outlives the reset.
     */
    private static void resetRaidState() {
        lastAttackTime = 0;
        chestTime = 0;
        chestAction = "";
        lootClaimed = false;
        ThresholdUtil.SHARED_CACHE.clear();
        bloatPillars = List.of();
        roomTracker = MaidenSplatTracker.create();
        doorOpened = false;
        defaultPrayer = "Protect from Missiles";
        verzikPhase = 0;
        pendingDoor = null;
        phase = Stage.PREPARE;
        maidenFrozen = false;
        raidActive = false;
        bossCleared = false;
        chestOpened = false;
        equipmentChecked = false;
        spawned = false;
        setupDone = false;
        supplies = new RaidState();
        // A null value makes prepare() take a new coffer baseline for the coming raid.
        baselineCoffer = null;
        currentRoom = Room.LOBBY;
        // startTime starts handleRaid's two-hour limit, and roomStartTime and lastProgressTime
        // count from the same moment.
        startTime = ThievingAgent.nowMillis();
        lastProgressTime = lastTickTime = ThievingAgent.nowMillis();
        doorCooldowns.clear();
        pillarHits = 0;
        clearedTime = 0;
        protectPrayer = "Protect from Magic";
        currentTarget = null;
        pendingTarget = null;
        attackNpcId = -1;
        nyloTargetId = -1;
        nyloSwitchTime = 0;
        roomStartTime = startTime;
        lastDoorTime = lastRepositionTime = lastMoveTime = 0;
        bloatAnchor = null;
        bloatWaitStart = bloatSeenTime = 0;
        bloatChasing = false;
        lastSpawnState = -1;
        activeSpawn = -1;
        lastSpawnTime = 0;
        lastPosition = null;
        doorTime = 0;
        verzikPillar = null;
        verzikBlockers.clear();
        pillarHitKeys.clear();
        stageStartTime = 0;
        pendingReposition = false;
        roomStats.clear();
        attackTimers.reset();
        TobSupplyRestorer.reset();
        RoomRouter.reset();
        TobSceneCache.reset();
        CoxPotions.reset();
        PrayerSwitcher.reset();
    }

    /**
     * Runs under the class lock and returns early when no raid is active. Room statistics and the
     * splat tracker are updated even when no target is found, and everything after that needs a
     * nearest hazard.
     */
    static synchronized void updateState(SceneSnapshot snapshot) {
        if (!raidActive) return;
        long now = snapshot.sampledAt;
        HazardTarget target = snapshot.nearestHazard(currentRoom);
        currentTarget = target;
        // Refreshed before the null-target return so Maiden splat tracking keeps up with hazards
        // that disappear.
        roomTracker.refresh(snapshot.hazards, now);
        // Lobby and treasure are skipped, so cleared() stays false there because no stats exist.
        if (currentRoom != Room.LOBBY && currentRoom != Room.TREASURE) {
            roomStats.computeIfAbsent(currentRoom, ignored -> new RoomState())
                    .update(snapshot.hazards, currentRoom, now);
        }
        if (target == null) return;

        defaultPrayer = RoomRules.protectionPrayer(target.hazardName, defaultPrayer);
        // A phase change to 3 resets the carried default to Protect from Missiles. Phases 1 and 2
        // keep whatever protectionPrayer last returned.
        if (currentRoom == Room.VERZIK && verzikPhase != RoomRules.verzikPhaseOf(target.hazard.id)) {
            verzikPhase = RoomRules.verzikPhaseOf(target.hazard.id);
            if (verzikPhase == 3) defaultPrayer = "Protect from Missiles";
        }
        // Maiden and Bloat use fixed prayers and Nylocas follows the style of the nearest NPC. The
        // other rooms use the carried default.
        protectPrayer = currentRoom == Room.MAIDEN ? "Protect from Magic"
                : currentRoom == Room.BLOAT ? "Protect from Missiles"
                        : currentRoom == Room.NYLOCAS ? prayerForNpc(target.hazard.id)
                                : defaultPrayer;
        // In Verzik phase 3 the melee prayer replaces the default when the player is within a tile
        // gap of 1. This holds only if no projectile with a negative id starts within 9 tiles of
        // Verzik's center.
        if (currentRoom == Room.VERZIK && verzikPhase == 3
                && RoomRules.tileGap(snapshot.scene.tile, target.hazard.location, target.footprint) <= 1
                && snapshot.projectiles.stream().noneMatch(p -> p.id < 0
                        && target.center().distance(p.originX, p.originY) <= 9)) {
            protectPrayer = "Protect from Melee";
        }
        // Any change in hitCount counts as combat progress and pushes back the three-minute stall
        // stop in handleRaid.
        if (target.hitCount != lastSpawnState) {
            lastSpawnState = target.hitCount;
            lastTickTime = now;
            lastProgressTime = now;
        }
        // A new maxHit value, or the same value after 2600 ms, counts as a fresh spawn. On Maiden
        // and Verzik phase 2 it marks the player's current tile as hazardous and requests a
        // reposition.
        if (target.maxHit >= 0 && target.prayerStyle == 0) {
            if (target.maxHit != activeSpawn || now - lastSpawnTime > 2600) {
                activeSpawn = target.maxHit;
                lastSpawnTime = now;
                if (currentRoom == Room.MAIDEN
                        || (currentRoom == Room.VERZIK && RoomRules.verzikPhaseOf(target.hazard.id) == 2)) {
                    TobSceneCache.markTile(snapshot.scene.tile);
                    lastRepositionTime = now;
                    pendingReposition = true;
                }
            }
        } else if (target.maxHit < 0) activeSpawn = -1;
        // Only a change of priority NPC id stamps nyloSwitchTime. A reposition is requested only
        // if an attack on the old target is still pending.
        if (currentRoom == Room.NYLOCAS && RoomRules.isPriorityNpc(target.hazard.id)) {
            attackTimers.recordSighting(target.hazard.id, now);
            if (nyloTargetId != target.hazard.id) {
                nyloTargetId = target.hazard.id;
                nyloSwitchTime = now;
                pendingReposition = pendingTarget != null;
            }
        }
        if (currentRoom == Room.BLOAT) {
            // For example, Bloat is first seen at this location at t=0 and updates come every 600
            // ms. At t=2400 the 2200 ms test passes and bloatWaitStart becomes 2400. The melee
            // window then runs to 8900.
            if (bloatAnchor != null && bloatAnchor.equals(target.hazard.location)) {
                if (now - bloatSeenTime >= 2200 && bloatWaitStart == 0) bloatWaitStart = now;
            } else {
                bloatAnchor = new Point(target.hazard.location);
                bloatSeenTime = now;
                bloatWaitStart = 0;
                bloatChasing = false;
            }
        }
        // Counts projectiles that leave within 8 tiles of Verzik's center and land in the 5x5
        // square from pillar corner -1 to +3. Two counted hits retire the pillar in verzikP1Action
        // and escapeHazard.
        if (currentRoom == Room.VERZIK && RoomRules.verzikPhaseOf(target.hazard.id) == 1
                && verzikPillar != null) {
            for (ProjectileSample projectile : snapshot.projectiles) {
                if (target.center().distance(projectile.originX, projectile.originY) > 8
                        || !new Rectangle(verzikPillar.x - 1, verzikPillar.y - 1, 5, 5)
                                .contains(projectile.endX, projectile.endY)) continue;
                if (pillarHitKeys.add(projectile.sourceIndex + ":"
                        + projectile.startCycle + ":" + projectile.endCycle)) pillarHits++;
            }
        }
    }

    /**
     * MELEE maps to melee and RANGED to missiles. Any other result, including null, maps to
     * Protect from Magic.
     */
    private static String prayerForNpc(int id) {
        Style style = RoomRules.nyloStyle(id);
        return style == Style.MELEE ? "Protect from Melee"
                : style == Style.RANGED ? "Protect from Missiles" : "Protect from Magic";
    }

    /**
     * Locked because roomStats is written by updateState. A room with no stats yet reads as not
     * cleared.
     */
    private static synchronized boolean cleared() {
        RoomState stats = roomStats.get(currentRoom);
        return stats != null && stats.isCleared(ThievingAgent.nowMillis());
    }

    /**
     * Enables the wanted prayer only if one applies, currentStat(5) is positive and the prayer is
     * not already on. Otherwise it does nothing.
     */
    static void refreshProtection(long runId) throws Exception {
        String desired = currentProtectPrayer();
        if (desired != null && SpawnActions.currentStat(5) > 0 && !SpawnActions.isPrayerActive(desired)) {
            SpawnActions.enablePrayer(runId, desired);
        }
    }

    /**
     * Moves off danger using the latest cached snapshot. Danger is a hazard on or next to the
     * player's tile, exposure to Bloat outside its melee window, or exposure in Verzik phase 1.
     * With mayMove false it throws a RECHECK interrupt rather than walking.
     */
    static void escapeHazard(long runId, boolean mayMove) throws Exception {
        if (!raidActive || !ThievingAgent.running || !ThievingAgent.mode.equals("tob") || recovering
                || relocating || SharedSafety.isRecheckScope()) return;
        // Snapshots older than 1000 ms, unloaded scenes and the home area are ignored, so no move
        // is based on outdated tiles.
        SceneSnapshot snapshot = TobSceneCache.peekSnapshot();
        if (snapshot == null || ThievingAgent.nowMillis() - snapshot.sampledAt > 1000
                || !snapshot.scene.isLoaded() || snapshot.scene.home()) return;
        boolean immediateDanger = pendingReposition
                || snapshot.hazardTiles.contains(snapshot.scene.tile)
                || Arrays.stream(snapshot.scene.adjacentTiles)
                        .anyMatch(snapshot.hazardTiles::contains);
        HazardTarget target = snapshot.nearestHazard(currentRoom);
        // The pillar test uses the cached bloatPillars. If they are not found yet, Bloat exposure
        // cannot count as danger.
        boolean bloatDanger = currentRoom == Room.BLOAT && target != null
                && (bloatWaitStart == 0 || bloatChasing
                        || ThievingAgent.nowMillis() - bloatWaitStart >= 6500)
                && !bloatPillars.isEmpty() && RoomRules.isInPlainSight(
                        snapshot.scene.tile, bloatPillars, target.center());
        // Verzik phase 1 counts as dangerous once the chosen pillar has taken two hits or is older
        // than 9 s, or when the player can see Verzik past the current pillars.
        boolean verzik1Danger = currentRoom == Room.VERZIK && target != null
                && RoomRules.verzikPhaseOf(target.hazard.id) == 1 && verzikPillar != null
                && (pillarHits >= 2 || ThievingAgent.nowMillis() - pillarTime > 9000
                        || RoomRules.isInPlainSight(snapshot.scene.tile,
                                RoomRouter.findPillars(snapshot, target), target.center()));
        if (!immediateDanger && !bloatDanger && !verzik1Danger) return;
        // Lets callers that must not walk hand the situation to SharedSafety's recheck handling.
        if (!mayMove) throw new SafetyInterrupt(
                SharedSafety.SafetyAction.RECHECK, 0, false, true);
        // Moves are at least 350 ms apart, so repeated calls do not stack walk orders.
        if (ThievingAgent.nowMillis() - lastMoveTime < 350) return;
        relocating = true;
        try {
            // The destination is computed from a fresh snapshot inside the safe scope, because the
            // cached one only decided whether to move.
            SharedSafety.runInSafeScope(() -> {
                SceneSnapshot fresh = TobSceneCache.freshSnapshot();
                Point from = currentTarget == null ? fresh.scene.tile : currentTarget.center();
                Point destination;
                if (currentRoom == Room.BLOAT && target != null
                        && (bloatWaitStart == 0 || bloatChasing
                                || ThievingAgent.nowMillis() - bloatWaitStart >= 6500)
                        && !bloatPillars.isEmpty()) {
                    destination = RoomRouter.pickCoverTile(fresh, target, bloatPillars);
                } else if (currentRoom == Room.VERZIK && target != null
                        && RoomRules.verzikPhaseOf(target.hazard.id) == 1) {
                    List<Rectangle> pillars = RoomRouter.findPillars(fresh, target);
                    // A pillar that triggered the danger is retired before cover is chosen, so the
                    // player is not sent back behind it.
                    if (verzik1Danger && verzikPillar != null) {
                        verzikBlockers.add(verzikPillar);
                        verzikPillar = null;
                    }
                    pillars.removeIf(rect -> verzikBlockers.stream().anyMatch(rect::contains));
                    destination = RoomRouter.pickCoverTile(fresh, target, pillars);
                } else {
                    // With a target the ring runs from max(3, footprint/2+2) out to 16 tiles from
                    // its center. For example, footprint 5 gives 5/2+2 = 4, so tiles 4 to 16 away
                    // qualify. With no target it is 1 to 7 tiles around the player.
                    destination = RoomRouter.findApproachTile(fresh, from, currentTarget == null
                            ? 1 : Math.max(3, currentTarget.footprint / 2 + 2),
                            currentTarget == null ? 7 : 16, tile -> true);
                }
                if (destination == null) throw new RunStopException("ToB has no collision-checked safe escape tile.");
                // Flags are cleared only when the walk reports success. After a failed walk the
                // next call retries the escape.
                if (RoomRouter.walkToTile(runId, destination)) {
                    lastMoveTime = ThievingAgent.nowMillis();
                    pendingReposition = false;
                    pendingTarget = null;
                }
            });
        } finally {
            relocating = false;
        }
    }

    /**
     * Runs the given action with a temporary collision rule that limits where walking may end. The
     * allowed tiles depend on the Verzik phase, and every other case goes to the router's
     * fallback.
     */
    static void moveToSafeTile(ThievingAgent.AgentContext action) throws Exception {
        SceneSnapshot snapshot = TobSceneCache.freshSnapshot();
        HazardTarget target = snapshot.nearestHazard(currentRoom);
        if (target != null && currentRoom == Room.VERZIK
                && RoomRules.verzikPhaseOf(target.hazard.id) == 1) {
            List<Rectangle> pillars = RoomRouter.findPillars(snapshot, target);
            Entity local = LocalPlayer.snapshot();
            // Phase 1 rule: the player's own tile, or an allowed tile that has no clear line to
            // Verzik past the pillars.
            WalkController.runWithTemporaryCollision(ThievingAgent.client, local.baseX, local.baseY, local.plane,
                    tile -> tile.equals(local.tile) || RoomRouter.isAllowedTile(tile, snapshot)
                            && !RoomRules.isInPlainSight(tile, pillars, target.center()), action);
        } else if (target != null && currentRoom == Room.VERZIK
                && RoomRules.verzikPhaseOf(target.hazard.id) == 3) {
            Entity local = LocalPlayer.snapshot();
            // Phase 3 rule: the player's own tile, or an allowed tile at least 3 tiles of gap from
            // Verzik's footprint.
            WalkController.runWithTemporaryCollision(ThievingAgent.client, local.baseX, local.baseY, local.plane,
                    tile -> tile.equals(local.tile)
                            || RoomRouter.isAllowedTile(tile, snapshot)
                                    && RoomRules.tileGap(tile, target.hazard.location, target.footprint) >= 3, action);
        } else {
            RoomRouter.routeFallback(action);
        }
    }

    /**
     * Returns the tiles routing must avoid. Normally these are only the hazard tiles. While pillar
     * cover matters, every exposed tile in the scene is added, unless the player's own tile is
     * itself exposed.
     */
    static Set<Point> blockedTiles(SceneSnapshot snapshot) throws Exception {
        HazardTarget target = snapshot.nearestHazard(currentRoom);
        List<Rectangle> pillars = List.<Rectangle>of();
        // Bloat pillars apply only outside the melee window, using the same wait and chase test as
        // escapeHazard.
        if (target != null && currentRoom == Room.BLOAT
                && (bloatWaitStart == 0 || bloatChasing
                        || ThievingAgent.nowMillis() - bloatWaitStart >= 6500)) {
            pillars = bloatPillars;
        } else if (target != null && currentRoom == Room.VERZIK
                && RoomRules.verzikPhaseOf(target.hazard.id) == 1) {
            pillars = RoomRouter.findPillars(snapshot, target);
        }
        // pillars is non-empty only when target is non-null, so target.center() is only reached
        // with a target. When the player's own tile passes isInPlainSight, only the hazard tiles
        // are returned.
        if (pillars.isEmpty() || RoomRules.isInPlainSight(snapshot.scene.tile, pillars, target.center())) return snapshot.hazardTiles;
        Set<Point> blocked = new HashSet<>(snapshot.hazardTiles);
        // Scans x and y from base+1 to base+102, which is 102 × 102 = 10,404 tiles. Each tile with
        // a clear line to the target center is added.
        for (int x = snapshot.scene.baseX + 1; x < snapshot.scene.baseX + 103; x++) {
            for (int y = snapshot.scene.baseY + 1; y < snapshot.scene.baseY + 103; y++) {
                Point tile = new Point(x, y);
                if (RoomRules.isInPlainSight(tile, pillars, target.center())) blocked.add(tile);
            }
        }
        return blocked;
    }

    /**
     * Each pass runs one step of the current phase and then pauses 90 ms. It continues while runId
     * is current. The catch blocks decide whether a failure leads to recovery, a stop or a
     * rethrow.
     */
    private static void runLoop(long runId) throws Exception {
        try {
            ThievingAgent.checkRunning(runId);
            ThievingAgent.prepareInput();
            while (ThievingAgent.isRunCurrent(runId)) {
                try {
                    switch (phase) {
                        // PREPARE moves on to ENTRY only if prepare() returns normally. If it
                        // throws, the catch blocks run and phase stays unchanged unless recovery
                        // resets it.
                        case PREPARE -> { prepare(runId); phase = Stage.ENTRY; }
                        case ENTRY -> {
                            TobRaidStarter.startRaid(runId, raidPlan, supplies);
                            // attempts grows only after startRaid succeeds, so failed entries are
                            // not counted as attempts.
                            attempts++;
                            currentRoom = Room.LOBBY;
                            roomStartTime = ThievingAgent.nowMillis();
                            phase = Stage.RAID;
                        }
                        // RAID repeats until handleTreasure sets phase to REWARD, or an exception
                        // sends the loop into recovery.
                        case RAID -> handleRaid(runId);
                        case REWARD -> {
                            claimReward(runId);
                            if (!raidPlan.repeatRaid) {
                                ThievingAgent.finishRun("Theatre of Blood completed: " + progress());
                                return;
                            }
                            // Repeat mode resets everything, including phase back to PREPARE, so
                            // the next pass prepares a new raid.
                            resetRaidState();
                        }
                        default -> throw new AssertionError(phase);
                    }
                } catch (SharedSafety.SafetyInterrupt interrupt) {
                    SharedSafety.SafetyInterrupt resolved =
                            SharedSafety.handleSafetyInterrupt(runId, interrupt);
                    // A safety interrupt leads to a full recovery only when it resupplied or moved
                    // the player. Otherwise the same phase continues on the next pass.
                    if (resolved.action == SharedSafety.SafetyAction.RESUPPLY
                            || resolved.moved) {
                        recover(runId, "ToB supplies / safety relocation");
                    }
                } catch (SharedSafety.ReplanSignal replan) {
                    // A replan signal is counted as a death. The flags stop hazard handling and
                    // ask the next prepare() for repairs.
                    deaths++;
                    needsRestore = true;
                    recovering = true;
                    raidActive = false;
                    try {
                        // The respawn wait gets its run check, clock, hitpoints (stat 3), position
                        // and pause from this run.
                        SharedSafety.runInRecheckScope(() -> RespawnWaiter.waitForRespawn(new RespawnWaiter.RespawnHost() {
                            @Override
                            public boolean active() {
                                return ThievingAgent.isRunCurrent(runId);
                            }

                            @Override
                            public long time() {
                                return ThievingAgent.nowMillis();
                            }

                            @Override
                            public int hp() throws Exception {
                                return SpawnActions.currentStat(3);
                            }

                            @Override
                            public Entity position() throws Exception {
                                return LocalPlayer.snapshot();
                            }

                            @Override
                            public void pause(long delay) throws Exception {
                                ThievingAgent.pause2(runId, delay);
                            }
                        }));
                        SharedSafety.resetState(runId);
                    } finally {
                        // Cleared in finally so that an error while waiting does not leave
                        // escapeHazard turned off.
                        recovering = false;
                    }
                    recover(runId, "ToB death; banking, repairing and restoring the kit");
                } catch (AreaLoadingException busy) {
                    ThievingAgent.pause2(runId, 120);
                } catch (RaidStartException failed) {
                    returnHome(runId);
                    ThievingAgent.finishRun("ToB setup: " + failed.getMessage());
                    return;
                } catch (NotRunningException | SchedulerTimeout | SchedulerException e) {
                    throw e;
                } catch (Exception e) {
                    ThievingAgent.log("ToB failure at " + currentRoom + " / " + phase
                            + ": " + ThievingAgent.describeError(e));
                    consecutiveFailures++;
                    TobTrace.logEvent("failure", currentRoom + " " + ThievingAgent.describeError(e));
                    recover(runId, e.getMessage());
                    if (consecutiveFailures >= 3) {
                        ThievingAgent.finishRun("ToB stopped at home after 3 failed attempts: "
                                + ThievingAgent.describeError(e) + ". Local ToB trace saved for diagnosis.");
                        return;
                    }
                }
                ThievingAgent.pause2(runId, 90);
            }
        } finally {
            // The raid flags are cleared only when this run was superseded or stopped. A normal
            // return from a finished run leaves them to the next start.
            if (!ThievingAgent.isRunCurrent(runId)) {
                maidenFrozen = false;
                raidActive = false;
                currentTarget = null;
            }
        }
    }

    /**
     * Readies the player for a raid in a fixed order: home, optional break, loadout check, then
     * the retryable setup steps. The coffer baseline comes last, once the kit is in place.
     */
    private static void prepare(long runId) throws Exception {
        returnHome(runId);
        BreakScheduler.tryStartBreak(runId);
        TobLoadoutSettings.verifyLoadout(raidPlan);
        SharedSafety.runRetryable(runId, () -> SharedSafety.runNested(() -> {
            // Banking happens once per reset, so a retry after a later step fails does not bank
            // again.
            if (!setupDone) {
                BankAllRoutine.bankAllForImplings(runId);
                setupDone = true;
            }
            // Repairs happen only after a death, and needsRestore is cleared only when they
            // succeed.
            if (needsRestore) {
                RepairHandler.performRepairs(runId);
                RepairHandler.reset();
                needsRestore = false;
            }
            // The callback sets spawned when the spawn action completes. The wait then requires
            // items(3214) to be non-empty within 10 s.
            if (!spawned) {
                SpawnActions.spawnLoadoutOrSelect(runId,
                        raidPlan.loadout.displayName, () -> spawned = true, false);
                ThievingAgent.waitUntil(runId, () -> !SpawnActions.items(3214).isEmpty(), 10_000,
                        "The ToB preset did not arrive.");
            }
            // Builds a union of item ids from items(3214) and items(1688). Only ids are compared,
            // so quantities are not checked.
            Set<Integer> owned = new HashSet<>();
            for (InventoryItem item : SpawnActions.items(3214)) owned.add(item.itemId);
            for (InventoryItem item : SpawnActions.items(1688)) owned.add(item.itemId);
            if (!owned.containsAll(raidPlan.layout.inventory.items())
                    || !owned.containsAll(raidPlan.layout.equipment.items())) {
                throw new RaidStartException("The saved ToB loadout is incomplete after Spawn Loadout. Check bank stock and saved gear.");
            }
            // Healing at home happens once per reset, just like banking.
            if (!equipmentChecked) {
                HomeHeal.healHome(runId);
                equipmentChecked = true;
            }
            CoxPreparation.selectStandardPrayerBook(runId);
            CoxPreparation.disableAutoRetaliate(runId);
            GearLoader.validateSavedKit(runId);
            // Ranged is equipped as the starting style before the raid.
            GearLoader.equipLoadoutStyle(runId, raidPlan, Style.RANGED, false);
        }), () -> { });

        if (baselineCoffer == null) {
            baselineCoffer = CoxCoffer.toCofferTotals(CoxCoffer.snapshotCoffer(runId));
        }
        ThievingAgent.log("ToB ready: " + raidPlan.loadout.displayName + " / "
                + raidPlan.selectedDifficulty.label + " / zero afflictions");
        ThievingAgent.setStatus("ToB: opening a private " + raidPlan.selectedDifficulty.label
                + " raid.");
    }

    /**
     * Clears the raid flags before travelling. An active escape goes through the emergency home
     * path, and otherwise the ::home command is sent only if the player is not already home.
     */
    private static void returnHome(long runId) throws Exception {
        raidActive = false;
        maidenFrozen = false;
        if (SharedSafety.isEscapeActive()) {
            SharedSafety.runEmergencyHome(runId, () -> { });
            return;
        }
        SharedSafety.runInRecheckScope(() -> {
            BankHelper.closeBankPrompt(runId);
            if (!SharedSafety.isHomeArrived()) {
                SpawnActions.sendGameCommand(runId, "::home");
                // The run fails if arrival at home is not confirmed within 25 s.
                ThievingAgent.waitUntil(runId, SharedSafety::isHomeArrived, 25_000,
                        "ToB home arrival is unconfirmed.");
            }
        });
    }

    /**
     * Always travels home first, then resets all raid state. Since the reset sets phase to
     * PREPARE, the next pass restarts preparation.
     */
    private static void recover(long runId, String reason) throws Exception {
        ThievingAgent.setStatus("ToB recovery: " + reason + "; returning home before retry.");
        returnHome(runId);
        resetRaidState();
        ThievingAgent.pause2(runId, 1500);
    }

    /**
     * Resets per-room state when a room is confirmed entered. Xarpus starts on Protect from
     * Missiles and every other room on Protect from Magic, until updateState overrides it.
     */
    private static void enterStage(Room room) {
        maidenFrozen = false;
        stageStartTime = 0;
        verzikPhase = 0;
        defaultPrayer = "Protect from Missiles";
        currentRoom = room;
        roomStartTime = ThievingAgent.nowMillis();
        lastProgressTime = lastTickTime = ThievingAgent.nowMillis();
        lastSpawnState = -1;
        activeSpawn = -1;
        bossCleared = false;
        clearedTime = 0;
        pendingTarget = null;
        pendingDoor = null;
        doorTime = 0;
        doorOpened = false;
        pendingReposition = false;
        protectPrayer = room == Room.XARPUS ? "Protect from Missiles"
                : "Protect from Magic";
        TobTrace.logEvent("stage", room.name());
        ThievingAgent.log("ToB stage: " + room);
    }

    /**
     * One RAID step, handled in priority order. It stops on home or after two hours, deals with
     * open interfaces, then lobby entry, treasure, a cleared room, a stall, and finally the
     * per-room combat action.
     */
    private static void handleRaid(long runId) throws Exception {
        ThievingAgent.checkRunning(runId);
        if (LocalPlayer.snapshot().home()) throw new RunStopException(
                "The player returned home before the ToB reward receipt.");
        SceneSnapshot snapshot = TobSceneCache.freshSnapshot();
        TobTrace.logFrame(snapshot, currentRoom);
        if (ThievingAgent.nowMillis() - startTime > 7_200_000L) {
            throw new RunStopException("ToB made no complete round within two hours.");
        }
        if (ThievingAgent.nowMillis() - lastStatusTime > 1200) {
            lastStatusTime = ThievingAgent.nowMillis();
            ThievingAgent.setStatus("ToB: " + currentRoom + " / "
                    + (maidenFrozen ? "freeze Maiden healers" : attackStyle)
                    + " / supplies and hazard protection active.");
        }
        // A dialogue is resolved as a door confirmation, then as a continue prompt. If neither
        // applies the run stops, so the raid never plays on under an unknown dialogue.
        if (BankHelper.getOpenId() != -1) {
            if (handleDialogue(runId)) return;
            if (BankHelper.dismissContinue(runId)) return;
            throw new RunStopException("Unexpected ToB dialogue: "
                    + BankHelper.getAllNames(BankHelper.getOpenId()));
        }
        if (BankHelper.getPrimaryId() != -1) {
            // In the treasure room, after the chest is opened, the reward interface is clicked
            // with options such as "claim", "collect all" or "claim rewards". Any other primary
            // interface is closed.
            if (currentRoom == Room.TREASURE && chestOpened && !lootClaimed) {
                String option = SlayerTasks.normalize(
                        BankHelper.getAllNames(BankHelper.getPrimaryId()));
                if ((option.contains("reward") || option.contains("treasure"))
                        && BankHelper.clickInRoot(runId, BankHelper.getPrimaryId(),
                                value -> SlayerTasks.normalize(value)
                                        .matches("(?:claim|collect)(?: (?:all|loot|rewards?))?"))) {
                    lootClaimed = true;
                    chestTime = ThievingAgent.nowMillis();
                    return;
                }
            }
            BankHelper.closeBankPrompt(runId);
            return;
        }

        // Stands in the lobby until a Maiden hazard within 28 tiles can be entered. Otherwise it
        // keeps routing toward Maiden.
        if (currentRoom == Room.LOBBY) {
            HazardTarget visibleDoor = snapshot.hazards.stream()
                    .filter(value -> RoomRules.roomOf(value.hazard.id) == Room.MAIDEN
                            && snapshot.scene.tile.distance(value.hazard.location) < 28)
                    .findFirst().orElse(null);
            if (visibleDoor != null && RoomRouter.canEnter(snapshot, visibleDoor)) enterStage(Room.MAIDEN);
            else moveToRoom(runId, Room.MAIDEN);
            return;
        }
        if (currentRoom == Room.TREASURE) {
            handleTreasure(runId);
            return;
        }
        // The first cleared tick records clearedTime, and a Verzik clear counts as a completed
        // raid. Leaving the room waits 3 s and until collectFloorLoot reports that everything was
        // taken.
        if (cleared()) {
            if (clearedTime == 0) {
                clearedTime = ThievingAgent.nowMillis();
                if (currentRoom == Room.VERZIK) completed++;
                TobTrace.logEvent("boss-clear", currentRoom.name());
            }
            if (!bossCleared) {
                if (ThievingAgent.nowMillis() - clearedTime < 3000) return;
                if (!collectFloorLoot(runId)) return;
                bossCleared = true;
            }
            // After Xarpus the skeleton is searched until item 21_652 is held, and only then does
            // the raid move on.
            if (currentRoom == Room.XARPUS && !hasDawnbringer()) {
                searchSkeleton(runId);
                return;
            }
            // The next room is the following Room constant, so this depends on Room's declaration
            // order. Verzik leads to TREASURE.
            moveToRoom(runId, currentRoom == Room.VERZIK ? Room.TREASURE
                    : Room.values()[currentRoom.ordinal() + 1]);
            return;
        }
        // lastProgressTime moves only on a hitCount change or a Nylocas fallback attack. Three
        // minutes without either stops the run.
        if (ThievingAgent.nowMillis() - lastProgressTime > 180_000L) {
            throw new RunStopException("ToB " + currentRoom
                    + " has had no confirmed combat progress for three minutes.");
        }
        HazardTarget target = snapshot.nearestHazard(currentRoom);
        // Protection is refreshed and any escape runs before attacking, so the attack helpers
        // start from a safe tile.
        refreshProtection(runId);
        escapeHazard(runId, true);
        if (currentRoom == Room.MAIDEN) {
            // If the splat tracker picks a freeze target, it is attacked with magic and ice.
            // Otherwise the nearest hazard is attacked with ranged.
            HazardTarget frozen = roomTracker.pickTarget(snapshot, target, ThievingAgent.nowMillis());
            maidenFrozen = frozen != null;
            if (frozen != null) attackTarget(runId, frozen, Style.MAGIC, true);
            else {
                maidenFrozen = false;
                if (target != null) attackTarget(runId, target, Style.RANGED, false);
            }
        } else if (currentRoom == Room.BLOAT && target != null) {
            bloatAction(runId, snapshot, target);
        } else if (currentRoom == Room.NYLOCAS) {
            nyloAction(runId, snapshot, target);
        } else if (currentRoom == Room.XARPUS && target != null) {
            xarpusAction(runId, snapshot, target, false);
        } else if (currentRoom == Room.VERZIK && target != null) {
            // Phase 1 has its own pillar routine, and phases 2 and 3 reuse the Xarpus spacing
            // logic, with phase 3 allowing the too-close check.
            int verzikPhase = RoomRules.verzikPhaseOf(target.hazard.id);
            if (verzikPhase == 1) verzikP1Action(runId, snapshot, target);
            else xarpusAction(runId, snapshot, target, verzikPhase == 3);
        }
    }

    /**
     * Checks item id 21_652 in both the gear pouch and items(3214).
     */
    private static boolean hasDawnbringer() throws Exception {
        return GearLoader.hasPouchItem(21_652)
                || SpawnActions.items(3214).stream()
                        .anyMatch(item -> item.itemId == 21_652);
    }

    /**
     * Inside the melee window Bloat is attacked with melee. After it, pillars must exist, and the
     * player moves behind cover only when exposed or when an attack is pending.
     */
    private static void bloatAction(long runId,
            SceneSnapshot snapshot, HazardTarget target) throws Exception {
        protectPrayer = "Protect from Missiles";
        if (bloatPillars.isEmpty()) {
            bloatPillars = List.copyOf(RoomRouter.findPillars(snapshot, target));
        }
        List<Rectangle> pillars = bloatPillars;
        // For example, if bloatWaitStart is 2400, melee attacks continue until 8900. From then on
        // bloatChasing is set and stays set until Bloat moves.
        if (bloatWaitStart > 0 && !bloatChasing
                && ThievingAgent.nowMillis() - bloatWaitStart < 6500) {
            attackTarget(runId, target, Style.MELEE, false);
            return;
        }
        if (bloatWaitStart > 0) bloatChasing = true;
        if (pillars.isEmpty()) throw new RunStopException(
                "Bloat's central solid pillar could not be identified from collision; refusing an exposed chase.");
        // An unexposed player with no pending attack stays put, so cover is not re-picked on every
        // step.
        if (pendingTarget == null && !RoomRules.isInPlainSight(snapshot.scene.tile,
                pillars, target.center())) return;
        Point tile = RoomRouter.pickCoverTile(snapshot, target, pillars);
        if (tile == null) throw new RunStopException("Bloat has no reachable pillar cover.");
        RoomRouter.walkToTile(runId, tile);
        pendingTarget = null;
    }

    /**
     * Fights the nearest priority Nylocas when one is found, releasing any hold on a different NPC
     * first. Otherwise it attacks the best non-priority threat, ranked by attack-style index and
     * then squared distance.
     */
    private static void nyloAction(long runId,
            SceneSnapshot snapshot, HazardTarget target) throws Exception {
        if (target != null) {
            Style style = RoomRules.nyloStyle(target.hazard.id);
            protectPrayer = prayerForNpc(target.hazard.id);
            if (pendingTarget != null && attackNpcId != target.hazard.id) {
                if (RoomRouter.releaseHold(runId)) pendingTarget = null;
                return;
            }
            // Skips an NPC already attacked since the last target switch, because attackStamp
            // still matches nyloSwitchTime.
            if (attackNpcId == target.hazard.id && attackStamp == nyloSwitchTime) return;
            boolean allowed;
            // The 1700 ms per-NPC cooldown is checked and claimed under the class lock, since
            // updateState also writes attackTimers.
            synchronized (TheatreRaid.class) {
                allowed = attackTimers.tryAttack(target.hazard.id,
                        style, ThievingAgent.nowMillis(), 1700);
            }
            if (allowed) attackTarget(runId, target, style, false);
            return;
        }
        HazardTarget fallback = snapshot.hazards.stream()
                .filter(value -> RoomRules.roomOf(value.hazard.id) == Room.NYLOCAS
                        && !RoomRules.isPriorityNpc(value.hazard.id))
                .filter(HazardTarget::isThreat)
                .min(Comparator.comparingInt((HazardTarget value) ->
                        RoomRules.attackStyleIndex(value.hazard.id))
                        .thenComparingDouble(value -> snapshot.scene.tile
                                .distanceSq(value.hazard.location)))
                .orElse(null);
        // Fallback attacks count as progress for the stall check and use Protect from Magic.
        if (fallback == null) return;
        lastProgressTime = ThievingAgent.nowMillis();
        protectPrayer = "Protect from Magic";
        attackTarget(runId, fallback, RoomRules.nyloStyle(fallback.hazard.id), false);
    }

    /**
     * Keeps the player between 3 and 9 tiles of gap from the boss and off hazard tiles, walking
     * away from fresh projectiles. It then attacks with ranged.
     */
    private static void xarpusAction(long runId, SceneSnapshot snapshot,
            HazardTarget target, boolean verzik3) throws Exception {
        int distance = RoomRules.tileGap(snapshot.scene.tile, target.hazard.location, target.footprint);
        // In Verzik phase 3 the player is too close while hitCount is at most 22% of stepsLeft.
        // For example, stepsLeft 10 allows hitCount up to 2 (200 ≤ 220).
        boolean tooClose = verzik3 && target.stepsLeft > 0
                && target.hitCount * 100L <= target.stepsLeft * 22L;
        boolean bad = tooClose || snapshot.hazardTiles.contains(snapshot.scene.tile)
                || distance < 3 || distance > 9;
        // A projectile that starts within 9 tiles of the boss in the last 6 cycles forces a move,
        // but only if the previous move is over 650 ms old.
        if (snapshot.projectiles.stream().anyMatch(p -> target.center()
                .distance(p.originX, p.originY) <= 9
                && p.startCycle >= snapshot.cycle - 6) && ThievingAgent.nowMillis() - lastMoveTime > 650) {
            bad = true;
        }
        if (bad && ThievingAgent.nowMillis() - lastMoveTime > 450) {
            // The retreat ring is footprint/2+4 to footprint/2+8. For example, footprint 3 gives
            // tiles 5 to 9 away.
            Point tile = RoomRouter.findApproachTile(snapshot, target.center(),
                    target.footprint / 2 + 4, target.footprint / 2 + 8, point -> true);
            if (tile != null && RoomRouter.walkToTile(runId, tile)) {
                lastMoveTime = ThievingAgent.nowMillis();
                pendingTarget = null;
                return;
            }
        }
        // While too close and idle, the player holds fire if an attack was made in the last 2.4 s.
        if (tooClose && !snapshot.scene.isInteracting()
                && ThievingAgent.nowMillis() - lastAttackTime < 2400) return;
        attackTarget(runId, target, Style.RANGED, false);
    }

    /**
     * Requires item 21_652 and keeps exactly one chosen pillar between the player and Verzik. The
     * pillar is retired after two hits, after 9 s, or once no pillar rectangle still contains its
     * corner.
     */
    private static void verzikP1Action(long runId, SceneSnapshot snapshot,
            HazardTarget target) throws Exception {
        if (!hasDawnbringer()) throw new RunStopException(
                "Verzik P1: Dawnbringer is missing.");
        List<Rectangle> pillars = RoomRouter.findPillars(snapshot, target);
        if (verzikPillar != null) {
            boolean weakened = pillarHits >= 2
                    || ThievingAgent.nowMillis() - pillarTime > 9000;
            boolean destroyed = pillars.stream().noneMatch(rect -> rect.contains(verzikPillar));
            if (weakened || destroyed) {
                verzikBlockers.add(verzikPillar);
                verzikPillar = null;
                pendingTarget = null;
            }
        }
        // Retired pillars are removed, so an empty list means no usable cover is left and the run
        // stops.
        pillars.removeIf(rect -> verzikBlockers.stream().anyMatch(rect::contains));
        if (pillars.isEmpty()) throw new RunStopException(
                "Verzik P1 has no intact supporting pillar left; refusing typeless exposure.");
        if (verzikPillar == null) {
            Point tile = RoomRouter.pickCoverTile(snapshot, target, pillars);
            if (tile == null) throw new RunStopException(
                    "No safe Verzik supporting-pillar route.");
            // Stores the pillar whose rectangle the line from the cover tile to Verzik crosses.
            // orElseThrow raises NoSuchElementException when none does, which runLoop counts as a
            // failure.
            Rectangle selected = pillars.stream()
                    .filter(rect -> RoomRules.segmentCrossesRect(tile, target.center(), rect))
                    .findFirst().orElseThrow();
            verzikPillar = new Point(selected.x, selected.y);
            pillarTime = ThievingAgent.nowMillis();
            pillarHits = 0;
            pillarHitKeys.clear();
            RoomRouter.walkToTile(runId, tile);
            return;
        }
        // An exposed player first walks back to cover. Attacks happen only from a covered tile.
        if (RoomRules.isInPlainSight(snapshot.scene.tile, pillars, target.center())) {
            RoomRouter.walkToTile(runId, RoomRouter.pickCoverTile(snapshot, target, pillars));
            return;
        }
        // The full saved loadout is equipped rather than one style set, and Verzik phase 1 is
        // attacked with magic.
        GearLoader.equipLoadout(runId, raidPlan);
        attackTarget(runId, target, Style.MAGIC, false);
    }

    /**
     * Issues one attack at most every 900 ms. It walks in range (1 tile for melee, 8 otherwise),
     * except in Verzik phase 1, equips gear and refreshes the prayer. It then casts ice or clicks
     * Attack, and for priority NPCs it waits for a client value to change before releasing the
     * hold.
     */
    private static void attackTarget(long runId, HazardTarget target,
            Style style, boolean ice) throws Exception {
        if (style == null || !target.isThreat()
                || ThievingAgent.nowMillis() - lastAttackTime < 900) return;
        boolean verzik1 = currentRoom == Room.VERZIK
                && RoomRules.verzikPhaseOf(target.hazard.id) == 1;
        if (!verzik1 && !RoomRouter.walkNear(runId, target.hazard.location,
                target.footprint, style == Style.MELEE ? 1 : 8)) return;
        if (verzik1) {
            attackStyle = Style.MAGIC;
            GearLoader.equipLoadout(runId, raidPlan);
        } else GearLoader.equipLoadoutStyle(runId, raidPlan, style, ice);
        ThievingAgent.checkRunning(runId);
        refreshProtection(runId);
        if (ice) {
            // The freeze level comes from currentStat(6). The callback records splats under the
            // class lock using a fresh snapshot.
            int healers = GearLoader.freezeMagicLevel(SpawnActions.currentStat(6));
            IceSpellCaster.castIceOnHazard(runId, target, () -> {
                lastAttackTime = ThievingAgent.nowMillis();
                pendingTarget = null;
                synchronized (TheatreRaid.class) {
                    roomTracker.recordSplats(TobSceneCache.freshSnapshot().hazards,
                            target, healers, ThievingAgent.nowMillis());
                }
            });
            return;
        }
        // Priority NPCs must pass the shared cooldown before the click is even tried.
        if (RoomRules.isPriorityNpc(target.hazard.id) && !canAttackTarget(target, style)) return;
        // Records a client value read through the getter and field named here. After the click,
        // the wait loop compares it against this reading.
        Object camera = ThievingAgent.getField2(ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"), "F");
        int from = ThievingAgent.toInt(camera);
        // The first lambda records the pending attack. The second returns false to refuse the
        // click when the NPC is gone or its id changed, the cooldown blocks, or Bloat is outside
        // its melee window. It also refuses when the player stands on a hazard tile or is exposed
        // in Verzik phase 1.
        if (!SpawnActions.tryActionGuarded(runId, target.hazard, "Attack", () -> {
            pendingTarget = target.hazard.entity;
            lastAttackTime = ThievingAgent.nowMillis();
            if (RoomRules.isPriorityNpc(target.hazard.id)) {
                attackNpcId = target.hazard.id;
                attackStamp = nyloSwitchTime;
            }
        }, () -> {
            if (!SpawnActions.isStillPresent(target.hazard)
                    || ThievingAgent.toInt(ThievingAgent.invokeGetter(target.hazard.entity, "n")) != target.hazard.id
                    || ThievingAgent.toInt(ThievingAgent.getField2(target.hazard.entity, "N")) > 0
                            && ThievingAgent.toInt(ThievingAgent.getField2(target.hazard.entity, "M")) <= 0) return false;
            if (RoomRules.isPriorityNpc(target.hazard.id) && !canAttackTarget(target, style)) return false;
            if (currentRoom == Room.BLOAT
                    && (bloatChasing || bloatWaitStart == 0
                            || ThievingAgent.nowMillis() - bloatWaitStart >= 6500)) return false;
            SceneSnapshot fresh = TobSceneCache.freshSnapshot();
            return !fresh.hazardTiles.contains(LocalPlayer.snapshot().tile)
                    && (!verzik1 || !RoomRules.isInPlainSight(fresh.scene.tile,
                            RoomRouter.findPillars(fresh, target), target.center()));
        })) return;
        if (RoomRules.isPriorityNpc(target.hazard.id)) {
            // Wait up to 1.3s for the frame value to change before releasing the hold.
            long deadline = ThievingAgent.nowMillis() + 1300;
            while (ThievingAgent.nowMillis() < deadline) {
                ThievingAgent.checkRunning(runId);
                if (!SpawnActions.isStillPresent(target.hazard) || ThievingAgent.toInt(ThievingAgent.invokeGetter(target.hazard.entity, "n")) != target.hazard.id) break;
                int currentFrame = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"), "F"));
                // The wait continues while the value is negative, or while it is unchanged and the
                // attack is at most 250 ms old. Any other reading ends the wait early.
                if (currentFrame < 0 || currentFrame == from
                        && ThievingAgent.nowMillis() - lastAttackTime <= 250) {
                    ThievingAgent.pause2(runId, 40); continue;
                }
                break;
            }
            // The hold is released whether the wait ended by change, by timeout or because the NPC
            // left.
            RoomRouter.releaseHold(runId);
            pendingTarget = null;
        }
    }

    /**
     * Requires the entity's id to still match and the 1700 ms cooldown to allow the style. A
     * successful check claims the cooldown slot.
     */
    private static synchronized boolean canAttackTarget(HazardTarget target, Style style)
            throws Exception {
        return ThievingAgent.toInt(ThievingAgent.invokeGetter(target.hazard.entity, "n")) == target.hazard.id
                && attackTimers.tryAttack(target.hazard.id, style, ThievingAgent.nowMillis(), 1700);
    }

    /**
     * Frees a slot first, so the search has room for its item. It then waits up to 7 s for item
     * 21_652 to appear, and fails the run if the skeleton cannot be found.
     */
    private static void searchSkeleton(long runId) throws Exception {
        clearInventorySlot(runId);
        SceneSnapshot snapshot = TobSceneCache.freshSnapshot();
        Target skeleton = snapshot.npcs.stream()
                .filter(value -> SlayerTasks.normalize(value.name).equals("skeleton")
                        && RoomRules.findAction(value, "Search") != null)
                .findFirst().orElseThrow(() -> new RunStopException(
                        "The Dawnbringer Skeleton was not loaded after Xarpus."));
        if (!RoomRouter.walkNear(runId, skeleton.worldTile, 1, 5)) return;
        if (SceneTargets.tryInteract(runId, skeleton, "Search")) {
            ThievingAgent.waitUntil(runId, TheatreRaid::hasDawnbringer, 7000,
                    "Searching the Skeleton did not supply Dawnbringer.");
        }
    }

    /**
     * Makes up to 8 attempts while items(3214) holds 28 or more entries. Each attempt drops or
     * eats an item chosen by FloorLoot, or failing that drinks a brew dose. The run stops if none
     * is available or the list is still full afterwards.
     */
    private static void clearInventorySlot(long runId) throws Exception {
        for (int attempt = 0; attempt < 8 && SpawnActions.items(3214).size() >= 28; attempt++) {
            InventoryItem loot = FloorLoot.pickEssentialItem(SpawnActions.items(3214));
            if (loot == null) {
                InventoryItem potion = CoxPotions.findBrewDose(SpawnActions.items(3214));
                if (potion == null) throw new RunStopException(
                        "ToB needs one free inventory slot; gear was retained.");
                CoxPotions.drinkDoseSimply(runId, potion);
            } else {
                // Success is confirmed by the entry count falling within 4 s. A drink is not
                // confirmed this way.
                int before = SpawnActions.items(3214).size();
                SpawnActions.useItem(runId, loot, FloorLoot.isEmptyContainer(
                        loot.itemId, loot.name) ? "Drop" : "Eat");
                ThievingAgent.waitUntil(runId, () -> SpawnActions.items(3214).size() < before,
                        4000, "ToB loot slot was not freed.");
            }
        }
        if (SpawnActions.items(3214).size() >= 28) throw new RunStopException(
                "ToB could not free the Dawnbringer/loot slot.");
    }

    /**
     * Picks up lootable drops within 18 tiles while the room stays cleared. A false return means a
     * step is unfinished and handleRaid tries again on a later tick. Returning true lets the room
     * be left.
     */
    private static boolean collectFloorLoot(long runId) throws Exception {
        SceneSnapshot snapshot = TobSceneCache.freshSnapshot();
        List<GroundItem> drops = GroundLoot.allLootNear(
                snapshot.scene.tile, snapshot.scene.plane, 18);
        for (GroundItem drop : drops) {
            ThievingAgent.checkRunning(runId);
            if (!cleared() || !FloorLoot.isLootableItem(
                    SpawnActions.loadNativeItem(drop.itemId))) continue;
            // Drops still being processed 40 s after the clear stop the run, so a missed pickup
            // cannot stall the raid forever.
            if (ThievingAgent.nowMillis() - clearedTime > 40_000L) {
                throw new RunStopException(
                        "ToB floor loot was not confirmed within its collection window: "
                                + drop.itemName);
            }
            if (!RoomRouter.walkNear(runId, drop.tile, 1, 3)) return false;
            clearInventorySlot(runId);
            // Local tile coordinates relative to the drop's base are projected to screen points
            // for the clicks.
            int localX = drop.tile.x - drop.baseX;
            int localY = drop.tile.y - drop.baseY;
            boolean picked = false;
            long before = lootCount(drop.itemId);
            for (Point point : GroundLoot.tileProjections(localX, localY,
                    ThievingAgent.groundHeight(localX, localY), ThievingAgent::project)) {
                ThievingAgent.moveMouseHumanly(runId, point); ThievingAgent.pause2(runId, 100);
                if (ClickVerifier.takeItemWith(runId, drop, point,
                        () -> ThievingAgent.checkRunning(runId), () -> cleared()
                                && GroundLoot.stillPresent(drop), RoomRouter::routeFallback)) {
                    picked = true;
                    break;
                }
            }
            // If no projected point worked, the camera turns toward the tile center. That is
            // local*128+64 in fine units, for example tile 10 gives 1344, and 24 units above
            // ground height.
            if (!picked) {
                CameraController.adjustTowardPoint(runId, drop.itemName,
                        localX * 128 + 64, localY * 128 + 64,
                        ThievingAgent.groundHeight(localX, localY) - 24, 1);
                return false;
            }
            // Waits up to 5 s for the held count of the item to rise or for the drop to vanish.
            long deadline = ThievingAgent.nowMillis() + 5000L;
            while (ThievingAgent.nowMillis() < deadline && GroundLoot.stillPresent(drop)
                    && lootCount(drop.itemId) <= before) ThievingAgent.pause2(runId, 80);
            long gained = lootCount(drop.itemId) - before;
            TobTrace.logEvent("floor-loot", drop.itemId + " x" + Math.max(0, gained));
            // A drop that is still present with no gain counts as a failed pickup and is retried.
            // A vanished drop counts as done even without a gain.
            if (gained <= 0 && GroundLoot.stillPresent(drop)) return false;
        }
        return true;
    }

    /**
     * Adds quantities over all matching stacks, so stackable and split items both count.
     */
    private static long lootCount(int itemId) throws Exception {
        return SpawnActions.inventoryQuantities().stream()
                .filter(item -> item.itemId == itemId)
                .mapToLong(item -> item.quantity).sum();
    }

    /**
     * Keys a door by kind and world tile, so two doors of the same kind stay separate.
     */
    private static String doorKey(Target target) {
        return target.kind + ":" + target.worldTile.x + ":" + target.worldTile.y;
    }

    /**
     * Advances to the given room through three checks: a visible target-room hazard after a door
     * click, a position jump after a click, and, for treasure, a nearby chest. Failing those, it
     * clicks the best uncooled entrance, and it stops after 60 s without confirmation.
     */
    private static void moveToRoom(long runId, Room room) throws Exception {
        SceneSnapshot snapshot = TobSceneCache.freshSnapshot();
        if (stageStartTime == 0) stageStartTime = ThievingAgent.nowMillis();
        HazardTarget visibleGate = snapshot.hazards.stream()
                .filter(value -> RoomRules.roomOf(value.hazard.id) == room
                        && snapshot.scene.tile.distance(value.hazard.location) < 25)
                .findFirst().orElse(null);
        // Entering needs a door already clicked, over 400 ms since that click, and an enterable
        // hazard of the target room within 25 tiles.
        if (visibleGate != null && doorOpened
                && ThievingAgent.nowMillis() - lastDoorTime > 400
                && RoomRouter.canEnter(snapshot, visibleGate)) {
            enterStage(room);
            return;
        }
        if (pendingDoor != null && doorTime > 0) {
            // The door counts as used when the player left the remembered area. It also counts
            // when the player is interacting, has moved over 12 tiles and is over 8 tiles from the
            // door. The treasure room is entered at once and other rooms wait for their hazard
            // check.
            if (lastPosition != null && (!lastPosition.isNear(snapshot.scene) || snapshot.scene.isInteracting() && lastPosition.tile.distance(snapshot.scene.tile) > 12 && pendingDoor.worldTile.distance(snapshot.scene.tile) > 8)) {
                pendingDoor = null;
                doorTime = 0;
                if (room == Room.TREASURE) { enterStage(room); return; }
                ThievingAgent.pause2(runId, 400);
                return;
            }
            // An unconfirmed door is given 9 s, and after that it goes on cooldown so that a
            // different door is tried.
            if (ThievingAgent.nowMillis() - doorTime < 9000) return;
            doorCooldowns.put(doorKey(pendingDoor), ThievingAgent.nowMillis());
            pendingDoor = null;
            doorTime = 0;
        }
        if (room == Room.TREASURE && doorOpened) {
            for (Target value : snapshot.npcs) {
                if (RoomRules.isTreasure(value) && value.worldTile.distance(snapshot.scene.tile) < 12) {
                    enterStage(room);
                    return;
                }
            }
        }
        if (ThievingAgent.nowMillis() - stageStartTime > 60_000L) throw new RunStopException("ToB could not confirm its next room within one minute; returning home before a blind route loop.");
        List<Target> candidates = new ArrayList<>();
        for (Target gate : snapshot.npcs) {
            // The -60000 default makes a door never clicked always eligible. A clicked door
            // returns to the candidates 20 s after its last click.
            if (RoomRules.isEntrance(gate)
                    && RoomRules.findAction(gate, "Enter", "Quick-enter", "Pass-through", "Pass", "Open", "Quick-pass") != null
                    && ThievingAgent.nowMillis() - doorCooldowns.getOrDefault(doorKey(gate), -60_000L) > 20_000)
                candidates.add(gate);
        }
        candidates.sort(Comparator.comparingDouble(value -> {
            // A lower score is better. Each candidate scores its distance, plus twice its distance
            // to the visible gate, minus 1000 for "treasure room" when heading there, plus 40 for
            // lobby doors south of the player. For example, 6 tiles away and 5 from the gate gives
            // 6 + 10 = 16.
            double score = snapshot.scene.tile.distance(value.worldTile);
            String name = SlayerTasks.normalize(value.name);
            if (visibleGate != null) score += value.worldTile.distance(visibleGate.hazard.location) * 2;
            if (room == Room.TREASURE && name.equals("treasure room")) score -= 1000;
            if (currentRoom == Room.LOBBY && value.worldTile.y < snapshot.scene.tile.y) score += 40;
            return score;
        }));
        if (candidates.isEmpty()) {
            if (ThievingAgent.nowMillis() - stageStartTime > 45_000L) throw new RunStopException("No native ToB room exit was found; transition stopped before guessing a click.");
            return;
        }
        Target gate = candidates.get(0);
        String action = RoomRules.findAction(gate, "Enter", "Quick-enter", "Pass-through", "Pass", "Open", "Quick-pass");
        pendingDoor = gate;
        lastPosition = snapshot.scene;
        // A blocked walk puts the door on cooldown at once and drops it as pending. A walk that
        // simply has not arrived yet keeps it pending.
        try { if (!RoomRouter.walkNear(runId, gate.worldTile, 1, 5)) return; }
        catch (WalkBlocked blocked) {
            doorCooldowns.put(doorKey(gate), ThievingAgent.nowMillis());
            pendingDoor = null;
            return;
        }
        // The callback marks the door as clicked, which starts the 400 ms entry delay, the 9 s
        // confirmation window and the 20 s cooldown.
        if (SceneTargets.interactWith(runId, gate, action, () -> {
            doorOpened = true;
            doorTime = ThievingAgent.nowMillis();
            lastDoorTime = ThievingAgent.nowMillis();
            doorCooldowns.put(doorKey(gate), ThievingAgent.nowMillis());
        })) {
            TobTrace.logEvent("door", currentRoom + " -> " + room + " id=" + gate.kind
                    + " tile=" + gate.worldTile);
        } else {
            doorCooldowns.put(doorKey(gate), ThievingAgent.nowMillis());
            pendingDoor = null;
        }
    }

    /**
     * Answers a door confirmation only within 12 s of a door click, and only if the text contains
     * "enter", "pass" or "ready". It clicks options such as "yes", "yes, …", "enter" or
     * "continue".
     */
    private static boolean handleDialogue(long runId) throws Exception {
        if (pendingDoor == null || doorTime == 0
                || ThievingAgent.nowMillis() - doorTime > 12_000) return false;
        String speaker = SlayerTasks.normalize(BankHelper.getAllNames(BankHelper.getOpenId()));
        if (!speaker.contains("enter") && !speaker.contains("pass")
                && !speaker.contains("ready")) return false;
        if (BankHelper.clickInAny(runId, value -> SlayerTasks
                .normalize(value).matches("yes(?:,.*)?|enter|continue"))) return true;
        return false;
    }

    /**
     * Opens the treasure chest with the lowest x among those offering Search, Open or Claim, then
     * waits 1.8 s. An "Open" chest gets one more Search or Claim before phase becomes REWARD.
     */
    private static void handleTreasure(long runId) throws Exception {
        SceneSnapshot snapshot = TobSceneCache.freshSnapshot();
        Target chest = snapshot.npcs.stream()
                .filter(value -> RoomRules.isTreasure(value) && RoomRules.findAction(value, "Search", "Open", "Claim") != null)
                .min(Comparator.comparingInt(value -> value.worldTile.x))
                .orElse(null);
        if (!chestOpened) {
            // With no chest in view, the treasure-room routing runs again.
            if (chest == null) { moveToRoom(runId, Room.TREASURE); return; }
            if (!RoomRouter.walkNear(runId, chest.worldTile, 1, 5)) return;
            chestAction = RoomRules.findAction(chest, "Search", "Open", "Claim");
            if (!SceneTargets.interactWith(runId, chest, chestAction, () -> {
                chestOpened = true;
                chestTime = ThievingAgent.nowMillis();
            })) throw new RunStopException("ToB treasure chest action unavailable.");
            return;
        }
        if (ThievingAgent.nowMillis() - chestTime < 1800) return;
        // The follow-up claim succeeds at most once, because lootClaimed then blocks it.
        // Afterwards the next pass waits out another 1.8 s.
        if (chestAction.equalsIgnoreCase("Open") && !lootClaimed && chest != null && RoomRules.findAction(chest, "Search", "Claim") != null && SceneTargets.interactWith(runId, chest, RoomRules.findAction(chest, "Search", "Claim"), () -> { lootClaimed = true; chestTime = ThievingAgent.nowMillis(); })) return;
        phase = Stage.REWARD;
    }

    /**
     * Compares the coffer at home with the baseline. A reward counts only when a baseline exists,
     * the chest was opened and the totals increased. Otherwise the run stops rather than counting
     * an unconfirmed reward.
     */
    private static void claimReward(long runId) throws Exception {
        returnHome(runId);
        Map<Integer, Long> after = CoxCoffer.toCofferTotals(CoxCoffer.snapshotCoffer(runId));
        if (baselineCoffer == null || !chestOpened
                || !RoomRules.hasIncrease(baselineCoffer, after)) {
            throw new RunStopException("Verzik/chest completed, but no fresh coffer reward was confirmed. Check the local ToB trace and coffer.");
        }
        rewards++;
        // Zeroing the counter here means the three-failure limit only covers failures since the
        // last confirmed reward.
        consecutiveFailures = 0;
        TobTrace.logEvent("reward", Integer.toString(rewards));
        ThievingAgent.log("ToB complete with fresh coffer receipt: " + progress());
    }

    private TheatreRaid() { }

    /**
     * runLoop handles the stages in this order. Any other value reaching the switch raises an
     * AssertionError.
     */
    enum Stage { PREPARE, ENTRY, RAID, REWARD }
}
