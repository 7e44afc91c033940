/*
 * Runs a repeating boss-raid loop as a state machine. Each tick reads a fresh GameSnapshot through
 * ScriptActions, runs survival and safety checks (verification, logout, death, eating, prayer
 * restore, protection prayer, hazard dodging, stage timeout), and only then the branch for the
 * current RaidStage. Stages go ENTER, START, FIGHT, TREASURE, LOOT, BANK, EXIT and back to ENTER,
 * and a visible reward container jumps to BANK from any stage. Most stage clicks pass through
 * cooldownElapsed and markActionSent, so they share one lastActionAt gap. begin must run before
 * tick does anything.
 */
package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Conservative Ragnar-compatible Verzik raid state machine. */
final class VerzikRaidScript {
    /**
     * Minimum spacing between stage actions, and separately between eats and between prayer
     * restores.
     */
    private static final long CLICK_GAP_MS = 1_800L;
    /**
     * After phase 3 has been seen, the boss must be missing from the snapshot this long before the
     * treasure stage starts.
     */
    private static final long DANGER_DWELL_MS = 1_000L;
    /**
     * Object and NPC ids matched against snapshot lists; phaseOf and isVerzikPhaseId work on the
     * inclusive range ENCOUNTER to LAST_VERZIK_ID, and chest ids are the inclusive range CHEST_MIN
     * to CHEST_MAX.
     */
    private static final int ENTER_VERZIK = 32_653, ENCOUNTER = 8_369, LAST_VERZIK_ID = 8_375,
        TREASURE_ENTER = 32_738, CHEST_MIN = 32_990,
        CHEST_MAX = 32_994, EXIT_CLIMB = 32_995, EXIT_USE = 32_996;

    enum RaidStage { ENTER, START, FIGHT, TREASURE, LOOT, BANK, EXIT }
    /**
     * Protection style picked by attackStyleFor and handed to ScriptActions.pray.
     */
    enum AttackStyle { MAGIC, RANGED, MELEE }

    static final class FoodConfig {
        final String foodName; final int eatPercent; final boolean prayerEnabled;
        FoodConfig(String foodName, int eatPercent, boolean prayerEnabled) {
            this.foodName = ReflectUtil.cleanText(foodName);
            // Rejects a cleaned name over 64 characters or a threshold outside 25 to 90 inclusive;
            // an empty name makes tick accept the first food item of any name.
            if (this.foodName.length() > 64 || eatPercent < 25 || eatPercent > 90)
                throw new IllegalArgumentException(
                    "Choose food and an eat threshold between 25 and 90%.");
            this.eatPercent = eatPercent; this.prayerEnabled = prayerEnabled;
        }
    }

    /**
     * Immutable view of one scene object or NPC; location, bounds and the actions array are
     * copied, so later changes to the caller's objects do not reach it.
     */
    static final class SceneObject {
        final Object target; final int objectId, variant; final String name;
        final Point location; final Rectangle bounds; final List<String> actions;
        SceneObject(Object target, int objectId, int variant, String name,
                Point location, Rectangle bounds, String[] actions) {
            this.target = target; this.objectId = objectId; this.variant = variant;
            this.name = ReflectUtil.cleanText(name); this.location = new Point(location);
            // A null bounds becomes a 1 by 1 rectangle at the location; location itself must be
            // non-null or the Point copy throws.
            this.bounds = bounds == null ? new Rectangle(location.x, location.y, 1, 1)
                : new Rectangle(bounds);
            this.actions = actions == null ? List.of() : Arrays.asList(actions.clone());
        }
        boolean has(String wanted) {
            // Exact, case-insensitive match on a whole action name; a null entry in actions never
            // matches.
            return actions.stream().anyMatch(a -> wanted.equalsIgnoreCase(a));
        }
    }

    static final class InventoryItem {
        final int itemId, slot; final String name;
        InventoryItem(int itemId, int slot, String name) {
            this.itemId = itemId; this.slot = slot; this.name = name;
        }
    }

    /**
     * Mutable per-tick state filled by ScriptActions.read; tick rejects a snapshot with a null
     * playerTile or non-positive maxHp before any stage logic uses it.
     */
    static final class GameSnapshot {
        long now; int tick, hp, maxHp, prayer, maxPrayer;
        boolean logged, loading, verificationPending, autoRetaliateOn, inCombat,
            rewardsOpen, bankKnown, bankReady, closed;
        Point playerTile, hintTile; SceneObject verzik, roomDoor;
        WeaponHelper.AttackStyle combatStyle = WeaponHelper.AttackStyle.MELEE;
        AttackStyle styleOverride;
        final List<SceneObject> nearbyObjects = new ArrayList<>(),
            nearbyNpcs = new ArrayList<>();
        final List<Point> hazardTiles = new ArrayList<>();
        final List<InventoryItem> foodItems = new ArrayList<>(),
            prayerItems = new ArrayList<>();
        final Map<Integer, Long> rewardCounts = new HashMap<>(), bankCounts = new HashMap<>();
        /**
         * Priority follows the order of the ids given, not scene order: for findObject(a, b) an
         * object with id a wins even if a b comes first in nearbyObjects.
         */
        SceneObject findObject(int... ids) {
            for (int id : ids)
                for (SceneObject object : nearbyObjects) if (object.objectId == id) return object;
            return null;
        }
    }

    /**
     * Each boolean result says whether the action was actually sent; the defaults for the three
     * query methods return false, so an implementation that skips them never blocks tick.
     */
    interface ScriptActions {
        GameSnapshot read(long now) throws Exception;
        boolean object(SceneObject object, String action) throws Exception;
        boolean npc(SceneObject npc, String action) throws Exception;
        boolean retaliate() throws Exception;
        boolean pray(AttackStyle style) throws Exception;
        boolean eat(InventoryItem item) throws Exception;
        boolean restore(InventoryItem item) throws Exception;
        default boolean isMenuOpen() { return false; }
        default boolean isScenePickPending() { return false; }
        default boolean isPositionConfirmed() throws Exception { return false; }
        boolean bankAll() throws Exception;
        boolean closeRewards() throws Exception;
        boolean exitDialogue() throws Exception;
        boolean walk(Point destination) throws Exception;
        boolean reachable(Point destination) throws Exception;
    }

    final ScriptActions actions;
    final FoodConfig foodConfig;
    /**
     * Started by begin and stopped by halt; tick consults it only once a run is finished and the
     * stage is EXIT.
     */
    final BreakController scheduler = new BreakController();
    volatile boolean active, paused;
    volatile String note =
        "Ready. Start outside your Verzik room with combat gear and Auto Retaliate.";
    volatile long startedAt; volatile int completed, attacks;
    RaidStage stage = RaidStage.ENTER;
    /**
     * Millisecond timestamps on the same clock as the now passed to tick; zero means never, so the
     * first cooldown check passes at once for any now of 1800 or more.
     */
    long stageStartedAt, lastActionAt, lastEatAt, lastPrayerAt, lastMoveAt, pausedAt;
    /**
     * Negative while the boss is visible; otherwise the time it was first seen missing.
     */
    long dangerSince = -1L;
    /**
     * doorPoint and verzikPoint are recorded when entering through the door and later keep dodge
     * targets on the room side of that line.
     */
    Point moveTarget, doorPoint, verzikPoint; Object lastTarget;
    boolean attackSent, fightResumed, phaseThreeSeen, bankSent, runDone;
    int bankTick;
    /**
     * Reward and bank counts copied when Bank-all was sent, used to confirm the deposit.
     */
    Map<Integer, Long> bankedRewards = Map.of(), bankedCounts = Map.of();

    VerzikRaidScript(ScriptActions actions, FoodConfig foodConfig) {
        this.actions = actions; this.foodConfig = foodConfig;
    }
    static boolean isVerzikPhaseId(int id) {
        return id >= ENCOUNTER && id <= LAST_VERZIK_ID;
    }
    // Maps each Verzik NPC id to its fight phase (0 when not Verzik).
    static int phaseOf(int id) {
        return id == ENCOUNTER || id == 8_370 || id == 8_371 ? 1 : id == 8_372 || id == 8_373 ? 2
            : id == 8_374 || id == LAST_VERZIK_ID ? 3 : 0;
    }
    /**
     * True only for an NPC in the boss id range that offers an "Attack" action; null gives false.
     */
    static boolean canAttack(SceneObject v) {
        return v != null && isVerzikPhaseId(v.objectId) && v.has("Attack");
    }
    /**
     * Uses the dominant axis of a to b and asks whether tile lies at least one tile past a toward
     * b. With a=(10,10) and b=(10,20), tile (12,11) gives 1 * (11 - 10) = 1, so true, while
     * (12,10) gives 0, so false; when a equals b the sign is 0 and the result is always false.
     */
    static boolean hasCrossedLine(Point tile, Point a, Point b) {
        if (tile == null || a == null || b == null) return false;
        int dx = b.x - a.x, dy = b.y - a.y;
        return Math.abs(dx) >= Math.abs(dy)
            ? Math.signum(dx) * (tile.x - a.x) >= 1
            : Math.signum(dy) * (tile.y - a.y) >= 1;
    }
    /**
     * With an empty expected map the answer is always false. An empty reward container on a known
     * bank counts as success; otherwise each item's bank count must have grown by at least the
     * reward amount, so reward {X:5}, before {X:10} and now {X:14} fails because 4 is less than 5.
     */
    static boolean rewardsBanked(Map<Integer, Long> rewards, Map<Integer, Long> before,
            GameSnapshot latest) {
        if (rewards.isEmpty()) return false;
        if (latest.bankKnown && latest.rewardCounts.isEmpty()) return true;
        if (!latest.bankReady) return false;
        for (Map.Entry<Integer, Long> reward : rewards.entrySet())
            if (latest.bankCounts.getOrDefault(reward.getKey(), 0L)
                    - before.getOrDefault(reward.getKey(), 0L) < reward.getValue())
                return false;
        return true;
    }
    /**
     * Order matters: an override wins, phase 1 is always RANGED, standing inside the boss bounds
     * gives MELEE, and everything else gives MAGIC. playerTile must be non-null, which tick checks
     * first.
     */
    static AttackStyle attackStyleFor(GameSnapshot s) {
        if (s.styleOverride != null) return s.styleOverride;
        if (s.verzik != null && phaseOf(s.verzik.objectId) == 1) return AttackStyle.RANGED;
        if (s.verzik != null && s.verzik.bounds.contains(s.playerTile))
            return AttackStyle.MELEE;
        return AttackStyle.MAGIC;
    }

    /**
     * Resets all per-session and per-run state so a restart never inherits flags, counters or
     * banked snapshots from an earlier session.
     */
    void begin(long now) {
        active = true; paused = false; stageStartedAt = startedAt = now;
        attacks = completed = 0; stage = RaidStage.ENTER; runDone = bankSent =
            phaseThreeSeen = fightResumed = attackSent = false; lastTarget = null;
        dangerSince = -1L; lastMoveAt = lastPrayerAt = lastEatAt = lastActionAt = 0L;
        moveTarget = null; bankedRewards = bankedCounts = Map.of(); verzikPoint = doorPoint = null;
        scheduler.start(Activities.forServer(Server.RAGNAR), now);
        note = "Identifying your Verzik entrance and current phase.";
    }
    void pause(long now) {
        if (active && !paused) { paused = true; pausedAt = now; }
    }
    /**
     * Shifts stageStartedAt forward by the paused time so the stage timeouts ignore it: start
     * 10000, pause at 50000, resume at 80000 gives 40000.
     */
    void resume(long now) {
        if (active && paused) {
            if (pausedAt > 0) stageStartedAt += Math.max(0L, now - pausedAt);
            pausedAt = 0L; paused = false;
        }
    }
    /**
     * Unlike pause, this clears active, so only begin can restart.
     */
    void halt(String why) {
        active = paused = false; scheduler.stop(); note = why;
    }
    void changeStage(RaidStage next, long now, String message) {
        // Zeroing lastActionAt lets the new stage act on its first tick instead of waiting out the
        // gap left by the previous stage.
        stage = next; stageStartedAt = now; lastActionAt = 0L; note = message;
        ThievingAgent.log("Ragnar Verzik: " + next + " — " + message);
    }
    /**
     * Returns sent unchanged so callers can chain it in conditions; only a sent action restarts
     * the cooldown and the scheduler's prompt time.
     */
    boolean markActionSent(long now, boolean sent) {
        if (sent) { lastActionAt = now; scheduler.setPromptAt(now); }
        return sent;
    }
    boolean cooldownElapsed(long now) { return now - lastActionAt >= CLICK_GAP_MS; }

    void tick(long now) throws Exception {
        if (!active || paused) return;
        // The checks below run in priority order, and each return ends the tick, so at most one
        // action is sent per call.
        GameSnapshot s = actions.read(now);
        if (s.verificationPending) { halt("Verification required. Complete it manually; the script stays stopped."); return; }
        if (!s.logged) { halt("Ragnar disconnected or logged out. Log in and press Play manually."); return; }
        if (s.loading || s.playerTile == null || s.maxHp <= 0) {
            note = "Waiting for the native player/scene frame."; return;
        }
        if (s.hp <= 0) { halt("Death detected. Current gear and stage were preserved for manual recovery."); return; }
        // After a banked run the scheduler may claim the tick, for example for a break, and only
        // while out of combat.
        if (stage == RaidStage.EXIT && runDone
                && scheduler.evaluate(now, !s.inCombat)) {
            note = scheduler.getNote(); return;
        }
        // Long arithmetic avoids overflow; with hp 40, maxHp 99 and threshold 50, 4000 < 4950
        // triggers eating.
        if (s.hp * 100L < (long) s.maxHp * foodConfig.eatPercent
                && now - lastEatAt >= CLICK_GAP_MS) {
            InventoryItem food = s.foodItems.stream().filter(i ->
                    foodConfig.foodName.isEmpty() || i.name.equalsIgnoreCase(foodConfig.foodName))
                .findFirst().orElse(null);
            if (food != null && actions.eat(food)) { lastEatAt = now; return; }
            if (actions.isMenuOpen()) { note = "Waiting for the genuine native food menu."; return; }
            // Below 20% with no edible food sent, this pauses rather than halts, so resume picks
            // up the same stage.
            if (s.hp * 100L < s.maxHp * 20L) {
                pause(now);
                note = "Critical HP with no configured edible food. Manual help needed; no new raid will start.";
                return;
            }
        }
        // Restores prayer below 35% using the first listed restore item, spaced by the click gap.
        if (foodConfig.prayerEnabled && s.maxPrayer > 0
                && s.prayer * 100L < s.maxPrayer * 35L
                && now - lastPrayerAt >= CLICK_GAP_MS && !s.prayerItems.isEmpty()) {
            if (actions.restore(s.prayerItems.get(0))) { lastPrayerAt = now; return; }
        }
        if (actions.isMenuOpen()) { note = "Waiting for the genuine native supply menu."; return; }

        // Runs on every tick while the boss is attackable; a sent prayer consumes that tick.
        if (foodConfig.prayerEnabled && canAttack(s.verzik) && s.prayer > 0
                && actions.pray(attackStyleFor(s))) return;

        if (stage == RaidStage.FIGHT && actions.isScenePickPending()
                && actions.isPositionConfirmed()) {
            note = "Confirming native scene-picking position before movement.";
            return;
        }
        // Dodging only runs in FIGHT and only when prayer use is enabled.
        if (foodConfig.prayerEnabled && stage == RaidStage.FIGHT
                && moveOutOfDanger(s)) return;

        // Every stage but FIGHT has a three-minute limit; FIGHT uses its own 20-minute cap below.
        if (now - stageStartedAt > 180_000L && stage != RaidStage.FIGHT) {
            pause(now);
            note = "No native receipt for " + stage + ". Check the interface; no guessed action or new raid was sent.";
            return;
        }

        // Visible rewards override the current stage so loot is banked even if LOOT was skipped or
        // missed.
        if (s.rewardsOpen && !s.rewardCounts.isEmpty() && stage != RaidStage.BANK)
            changeStage(RaidStage.BANK, now, "Reward container visible; depositing loot directly to the bank.");

        switch (stage) {
            case ENTER: {
                if (s.verzik != null) {
                    // Crossing from the door toward the boss confirms entry; the door keeps being
                    // clicked every gap until then.
                    if (s.roomDoor != null) {
                        doorPoint = new Point(s.roomDoor.location); verzikPoint = new Point(s.verzik.location);
                        if (hasCrossedLine(s.playerTile, doorPoint, verzikPoint)) {
                            changeStage(RaidStage.START, now, "Physical Verzik-room entry confirmed."); return;
                        }
                        if (cooldownElapsed(now))
                            markActionSent(now, actions.object(s.roomDoor, "Enter"));
                        note = "Entering the actual Verzik room door."; return;
                    }
                    // Without a door but already fighting an attackable boss, the fight is adopted
                    // as resumed so no new P1 attack is sent.
                    if (s.inCombat && canAttack(s.verzik)) {
                        changeStage(RaidStage.FIGHT, now, "Resuming native Verzik combat.");
                        attackSent = true; fightResumed = true; return;
                    }
                    note = "Verzik is visible, but room entry is not confirmed. Waiting for its door."; return;
                }
                SceneObject entrance = s.findObject(ENTER_VERZIK);
                if (entrance != null && entrance.has("Verzik Only")) {
                    if (cooldownElapsed(now))
                        markActionSent(now, actions.object(entrance, "Verzik Only"));
                    note = "Choosing Ragnar's native Verzik Only entrance."; return;
                }
                // Chests found at the entrance point mean the treasure room is already reached.
                if (s.findObject(CHEST_MIN, 32_991, 32_992, 32_993, CHEST_MAX) != null) {
                    changeStage(RaidStage.LOOT, now, "Resuming the actual treasure room."); return;
                }
                note = "Start beside your Verzik room entrance or Theatre of Blood door."; return;
            }
            case START: {
                if (s.verzik == null) { note = "Waiting for Verzik to finish loading."; return; }
                if (!s.autoRetaliateOn) {
                    if (cooldownElapsed(now)) markActionSent(now, actions.retaliate());
                    note = "Enabling native Auto Retaliate before starting the fight."; return;
                }
                // This id is started by talking, preferring "Quick-start" when offered.
                if (s.verzik.objectId == ENCOUNTER) {
                    if (cooldownElapsed(now))
                        markActionSent(now, actions.npc(s.verzik,
                            s.verzik.has("Quick-start") ? "Quick-start" : "Talk-to"));
                    note = "Starting Lady Verzik Vitur."; return;
                }
                if (canAttack(s.verzik) && phaseOf(s.verzik.objectId) == 1) {
                    if (cooldownElapsed(now)
                            && markActionSent(now, actions.npc(s.verzik, "Attack"))) {
                        attackSent = true; lastTarget = s.verzik.target; attacks++;
                        changeStage(RaidStage.FIGHT, now,
                            "P1 Attack sent; Auto Retaliate handles subsequent combat.");
                        // changeStage has just zeroed lastActionAt; restoring it stops FIGHT's
                        // 2.5-second retry from re-sending Attack on the very next tick.
                        lastActionAt = now;
                    }
                    return;
                }
                // A later phase seen in START is treated as a fight already under way.
                if (canAttack(s.verzik) && phaseOf(s.verzik.objectId) > 1) {
                    fightResumed = attackSent = true;
                    changeStage(RaidStage.FIGHT, now, "Resuming a later Verzik phase.");
                }
                return;
            }
            case FIGHT: {
                if (now - stageStartedAt > 1_200_000L) {
                    pause(now);
                    note = "No Verzik completion after 20 minutes. Check the encounter; no new raid was sent.";
                    return;
                }
                // While phase 1 shows no combat, Attack is retried every 2.5 seconds, and after 20
                // seconds in FIGHT the script pauses.
                if (!fightResumed && canAttack(s.verzik) && phaseOf(s.verzik.objectId) == 1
                        && !s.inCombat) {
                    if (now - stageStartedAt > 20_000L) {
                        pause(now);
                        note = "P1 Attack was not confirmed by native targeting. Check your gear and room position.";
                        return;
                    }
                    if (now - lastActionAt >= 2_500L
                            && markActionSent(now, actions.npc(s.verzik, "Attack")))
                        attacks++;
                }
                if (s.inCombat) fightResumed = true;
                if (s.verzik != null && phaseOf(s.verzik.objectId) == 3) phaseThreeSeen = true;
                // While any boss phase is visible the absence timer stays reset, so brief gaps
                // between phases do not add up.
                if (s.verzik != null && isVerzikPhaseId(s.verzik.objectId)) {
                    dangerSince = -1L;
                    note = "Verzik phase " + phaseOf(s.verzik.objectId)
                        + " — Auto Retaliate / " + completed + " rewards banked.";
                    return;
                }
                if (dangerSince < 0) dangerSince = now;
                // Treasure needs all three: phase 3 seen, one second of absence, and the treasure
                // entrance present.
                if (phaseThreeSeen && now - dangerSince >= DANGER_DWELL_MS
                        && s.findObject(TREASURE_ENTER) != null) {
                    changeStage(RaidStage.TREASURE, now,
                        "Verzik is gone and her native Treasure room entrance is present.");
                    return;
                }
                note = "Waiting for the native Verzik phase/death transition; no premature loot or repeat.";
                return;
            }
            case TREASURE: {
                SceneObject entrance = s.findObject(TREASURE_ENTER);
                if (entrance != null && cooldownElapsed(now))
                    markActionSent(now, actions.object(entrance, "Enter"));
                // Arrival is confirmed by a chest with the boss gone; entrance clicks repeat every
                // gap until then.
                if (s.findObject(CHEST_MIN, 32_991, 32_992, 32_993, CHEST_MAX) != null
                        && s.verzik == null)
                    changeStage(RaidStage.LOOT, now, "Treasure-room objects confirm arrival.");
                return;
            }
            case LOOT: {
                List<SceneObject> chests = new ArrayList<>();
                for (SceneObject object : s.nearbyObjects)
                    if (object.objectId >= CHEST_MIN && object.objectId <= CHEST_MAX)
                        chests.add(object);
                // A hint tile keeps chests within 3 tiles (Euclidean); with no hint a single chest
                // is used and several cause a wait. LOOT never leaves on its own; the reward check
                // above moves it to BANK.
                if (s.hintTile != null)
                    chests.removeIf(o -> o.location.distance(s.hintTile) > 3);
                else if (chests.size() > 1) {
                    note = "Waiting for the hint arrow identifying your assigned chest.";
                    return;
                }
                if (!chests.isEmpty() && cooldownElapsed(now)) {
                    SceneObject chest = chests.get(0);
                    markActionSent(now, actions.object(chest,
                        chest.has("Search") ? "Search" : "Open"));
                }
                note = "Opening your assigned Monumental chest.";
                return;
            }
            case BANK: {
                if (bankSent) {
                    // Requires a newer game tick than the send, so a snapshot taken before the
                    // deposit landed cannot confirm it.
                    if (s.tick > bankTick && rewardsBanked(bankedRewards, bankedCounts, s)) {
                        completed++; runDone = true; scheduler.noteProgress(completed);
                        changeStage(RaidStage.EXIT, now,
                            "Reward removal/bank update confirmed. Preparing the next run.");
                    } else note = "Waiting for the actual reward-container or bank update; no repeat was started.";
                    return;
                }
                if (!s.rewardsOpen || s.rewardCounts.isEmpty()) {
                    note = "Waiting for the real Theatre of Blood reward items."; return;
                }
                if (cooldownElapsed(now) && actions.bankAll()) {
                    // Copies are taken so later snapshot changes cannot alter the expected counts.
                    bankedRewards = new HashMap<>(s.rewardCounts);
                    bankedCounts = new HashMap<>(s.bankCounts); bankTick = s.tick;
                    bankSent = true; markActionSent(now, true);
                    note = "Native Bank-all sent. Confirming that the rewards left their container.";
                }
                return;
            }
            case EXIT: {
                if (s.rewardsOpen) {
                    if (cooldownElapsed(now)) markActionSent(now, actions.closeRewards());
                    return;
                }
                // With no entrance in view, and the boss or door missing or the player past the
                // door line, the player is taken to still be in the treasure room; it tries Climb,
                // then Use, then the exit dialogue.
                if (s.findObject(ENTER_VERZIK) == null
                        && (s.verzik == null || s.roomDoor == null
                            || hasCrossedLine(s.playerTile, s.roomDoor.location, s.verzik.location))) {
                    SceneObject climb = s.findObject(EXIT_CLIMB), use = s.findObject(EXIT_USE);
                    if (cooldownElapsed(now)) {
                        if (climb != null) markActionSent(now, actions.object(climb, "Climb"));
                        else if (use != null) markActionSent(now, actions.object(use, "Use"));
                        else markActionSent(now, actions.exitDialogue());
                    }
                    note = "Leaving the banked treasure room via its native exit.";
                    return;
                }
                // Clears only per-run state; completed, attacks and the scheduler carry over into
                // the next run.
                runDone = bankSent = phaseThreeSeen = fightResumed = attackSent = false;
                bankedRewards = bankedCounts = Map.of();
                changeStage(RaidStage.ENTER, now, "Returned to the entrance; continuing the same session.");
                return;
            }
            default: throw new IllegalStateException("Unknown Verzik stage");
        }
    }

    /**
     * Returns true only when a walk was sent; the checks before the search are a 600 ms rate limit
     * and a two-second grace for a move under way.
     */
    boolean moveOutOfDanger(GameSnapshot s) throws Exception {
        if (s.hazardTiles.stream().noneMatch(h -> h.distance(s.playerTile) <= 3))
            return false;
        if (s.now - lastMoveAt < 600) return false;
        // Keeps the current move unless the player has reached its target or a hazard is within 1
        // tile.
        if (moveTarget != null && s.now - lastMoveAt < 2_000
                && s.playerTile.distance(moveTarget) > 1
                && s.hazardTiles.stream().noneMatch(h -> h.distance(s.playerTile) <= 1))
            return false;
        List<Point> candidates = new ArrayList<>();
        // Candidates form a ring at Chebyshev distance 3 to 6, at most 144 tiles, minus tiles in
        // the boss bounds, tiles not past the door line, and tiles within 4 of any hazard.
        for (int dx = -6; dx <= 6; dx++)
            for (int dy = -6; dy <= 6; dy++) {
                Point p = new Point(s.playerTile.x + dx, s.playerTile.y + dy);
                int distance = Math.max(Math.abs(dx), Math.abs(dy));
                if (distance < 3 || distance > 6) continue;
                if (s.verzik != null && s.verzik.bounds.contains(p)) continue;
                if (doorPoint != null && !hasCrossedLine(p, doorPoint, verzikPoint)) continue;
                if (s.hazardTiles.stream().anyMatch(h -> h.distance(p) < 4)) continue;
                candidates.add(p);
            }
        // Farthest from the nearest hazard first, then nearest to the player; the hazard list is
        // non-empty here, so the orElse default is not reached.
        candidates.sort(Comparator.comparingDouble((Point p) -> s.hazardTiles.stream()
                .mapToDouble(p::distanceSq).min().orElse(0))
            .reversed().thenComparingDouble(p -> p.distanceSq(s.playerTile)));
        for (Point candidate : candidates) {
            // Unreachable or refused candidates are skipped, so the next best one is tried within
            // the same call.
            if (!actions.reachable(candidate) || !actions.walk(candidate)) continue;
            lastMoveAt = s.now; moveTarget = new Point(candidate);
            note = "Moving away from observed Verzik tornado/ground danger.";
            return true;
        }
        note = "No verified safe movement path around the observed hazard.";
        return false;
    }

}
