/*
 * Schedules and runs a detour from home to a timed boss spawn. The spawn time comes either from
 * the "::e" reply or from News chat lines, and is kept in EventTimer on the agent's nowMillis
 * clock. runHexedDetour reserves the spawn through an EventSlotLock that other local clients also
 * consult, then drives runDetour through three stages: prepare, enter and fight. Enter walks north
 * to a "hole" target, confirms the lair prompt and waits for a region change. Fight attacks the
 * boss and picks up the new drops. The static volatile fields carry state between these stages and
 * are read by updateFightHealth and runInSafeScope; runHexedDetour's finally block clears them and
 * either consumes the event or sets a short cooldown.
 */
package solritec.core;

import java.awt.Point;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HexedDemonHunter {
    /**
     * Hours and minutes are optional groups and seconds is required, each one or two digits.
     * "hexed demon (safe boss) rises in: 1 hr 5 min 30 sec" gives groups 1, 5 and 30, and "...
     * rises in: 45 sec" leaves groups 1 and 2 null.
     */
    private static final Pattern HEXED_RISE_PATTERN = Pattern.compile(
            "hexed demon\\s*\\(safe boss\\)\\s*rises in:\\s*"
                    + "(?:(\\d{1,2})\\s*(?:hr|hours?)\\s*)?"
                    + "(?:(\\d{1,2})\\s*min(?:utes?)?\\s*)?"
                    + "(\\d{1,2})\\s*sec(?:onds?)?\\b");
    /**
     * Used with matches(), so the whole normalized text must fit, with an optional "news:" prefix.
     * The minute count is 1 to 99 with no leading zero, so "0 minutes" or "05 minutes" never
     * schedule anything.
     */
    private static final Pattern EVENT_BOSS_PATTERN = Pattern.compile(
            "(?:news:\\s*)?hexed demon \\(event boss\\) will be rising in ([1-9][0-9]?) minute(?:s|\\(s\\))?[.!]*");
    /**
     * Shared by chat handlers, the timer query and the detour; all of its methods are synchronized
     * on the instance.
     */
    private static final EventTimer eventTimer = new EventTimer();
    /**
     * True from just after a successful reservation in runHexedDetour until the very end of its
     * finally block, and cleared by resetState; it blocks new attempts and timer queries in the
     * meantime.
     */
    private static volatile boolean active;
    /**
     * Set only while fightDemon runs and cleared in its finally block; updateFightHealth reads it
     * from outside the detour.
     */
    private static volatile SpawnActions.NearbyEntity target;
    private static volatile FightTimer.DeathTracker fightState;
    /**
     * Taken once the arena is reached and used as a region lock: checkpointSafety,
     * isDemonTargetValid and runInSafeScope all compare the current region against it.
     */
    private static volatile LocalPlayer.Entity arenaSnapshot;
    /**
     * Start tile captured by the first enter attempt, so a stage re-run after a safety escape
     * measures the entrance box from the same origin instead of wherever the player now stands.
     */
    private static volatile Point entryPoint;
    private static volatile LocalPlayer.Entity entrySnapshot;
    /**
     * Set when the Enter interaction is dispatched; a re-run of travelToArena with this flag set
     * skips the walk and goes straight to waiting for the arena.
     */
    private static volatile boolean entryStarted;
    /**
     * Replaced with a fresh instance at each new entry, so lair progress such as the sent flag
     * never carries over between attempts.
     */
    private static EventBossLair.LairState lairState = new EventBossLair.LairState();
    /**
     * Null whenever no spawn is reserved; it survives a failed detour so a retry inside the same
     * window can reuse it.
     */
    private static EventSlotLock slotLock;
    /**
     * Start time of the last "::e" query, on the nowMillis clock, used for a 60-second throttle.
     */
    private static long lastQueryMillis;

    /**
     * Returns total seconds, or -1 when nothing matches or the minute or second field is 60 or
     * more. "1 hr 5 min 30 sec" traces to 1*3600 + 5*60 + 30 = 3930. Hours are bounded only by the
     * two-digit pattern.
     */
    static long parseRiseSeconds(String message) {
        Matcher match = HEXED_RISE_PATTERN.matcher(SlayerTasks.normalize(message));
        if (!match.find()) return -1L;
        int hours = match.group(1) == null ? 0 : Integer.parseInt(match.group(1));
        int minutes = match.group(2) == null ? 0 : Integer.parseInt(match.group(2));
        int seconds = Integer.parseInt(match.group(3));
        return minutes < 60 && seconds < 60 ? hours * 3600L + minutes * 60L + seconds : -1L;
    }

    /**
     * Only News messages count; "hexed demon (event boss) will be rising in 5 minutes." gives 5 *
     * 60 = 300, and any other text gives -1.
     */
    static long parseAnnouncementSeconds(ChatParser.ChatMessage message) {
        if (!message.isNews()) return -1L;
        Matcher match = EVENT_BOSS_PATTERN.matcher(SlayerTasks.normalize(message.text));
        return match.matches() ? Long.parseLong(match.group(1)) * 60L : -1L;
    }

    /**
     * Accepts the bare name or the name followed by "(safe boss)" or "(event boss)", compared
     * after the same normalization used for chat.
     */
    static boolean isHexedBossName(String name) {
        return SlayerTasks.normalize(name)
                .matches("hexed demon(?: \\((?:safe|event) boss\\))?");
    }

    /**
     * Box relative to start on plane 0: up to 20 tiles either side in x, and from 4 tiles south to
     * 36 tiles north in y, excluding Barrows tiles. With start (100,200), (115,230) passes, while
     * (121,210) and (100,237) fail, and a null candidate always fails. Used both to filter
     * entrances and as the walkable limit for temporary collision.
     */
    static boolean isSafeEntrance(Point start, Point candidate, int plane) {
        return plane == 0
                && candidate != null
                && Math.abs(start.x - candidate.x) <= 20
                && candidate.y >= start.y - 4
                && candidate.y <= start.y + 36
                && !Planner.isInBarrows(candidate.x, candidate.y, plane);
    }

    static boolean active() { return active; }

    /**
     * The arrival window test uses cooldownUntil, so a failed detour cannot be retried for 1.5
     * seconds.
     */
    static boolean canAttemptHexed() {
        return Settings.isHexed()
                && !active
                && eventTimer.isArrivalWindow(ThievingAgent.nowMillis());
    }

    /**
     * Clears per-detour state and drops the reservation but keeps the timer and the query
     * throttle; reset below clears those too.
     */
    static void resetState() {
        active = false;
        target = null;
        fightState = null;
        arenaSnapshot = null;
        entryPoint = null;
        entrySnapshot = null;
        entryStarted = false;
        lairState = new EventBossLair.LairState();
        releaseReservation();
    }

    static void reset() {
        resetState();
        lastQueryMillis = 0L;
        eventTimer.reset();
    }

    /**
     * Returns true when this client holds the spawn. Every failure path, whether the lock is taken
     * elsewhere or an exception is thrown, marks the arrival consumed, so canAttemptHexed stays
     * false until a new time at least 180 seconds later is recorded.
     */
    static boolean reserveEvent() {
        if (!canAttemptHexed()) return false;
        try {
            // Moves the arrival from the nowMillis clock onto System.currentTimeMillis, and that
            // value is what the lock stores and compares as its spawn time.
            long remainingMs = System.currentTimeMillis()
                    + eventTimer.arrivalTime() - ThievingAgent.nowMillis();
            // An existing held lock whose stored spawn is within EventSlotLock's tolerance of this
            // arrival is reused rather than reopened.
            if (slotLock != null && slotLock.isHeld()
                    && EventSlotLock.withinTolerance(slotLock.spawnTick, remainingMs)) {
                return true;
            }
            releaseReservation();
            // A null result means the slot is held by another client or already recorded as done.
            slotLock = EventSlotLock.openWithSession(EventSlotLock.defaultSlotPath(), remainingMs);
            if (slotLock != null) {
                ThievingAgent.log("Hexed event reserved by this client; other local bots continue hunting.");
                return true;
            }
            ThievingAgent.log("Hexed event belongs to another local bot or was already completed; continuing wilderness hunting.");
        } catch (Exception failure) {
            ThievingAgent.log("Hexed event reservation unavailable; skipping this spawn: "
                    + ThievingAgent.describeError(failure));
        }
        eventTimer.markConsumed();
        return false;
    }

    /**
     * The field is cleared before close, so it ends up null even when close throws; close failures
     * are only logged.
     */
    private static void releaseReservation() {
        EventSlotLock old = slotLock;
        slotLock = null;
        if (old != null) {
            try { old.close(); } catch (Exception failure) {
                ThievingAgent.log("Hexed reservation release: " + ThievingAgent.describeError(failure));
            }
        }
    }

    /**
     * Ignored while the feature is off; non-News or non-matching messages parse to -1 and are not
     * recorded.
     */
    static void onAnnouncement(ChatParser.ChatMessage message) {
        if (Settings.isHexed()) {
            long seconds = parseAnnouncementSeconds(message);
            if (seconds >= 0) eventTimer.record(seconds, ThievingAgent.nowMillis());
        }
    }

    /**
     * Locals hold the volatile fields, so fightDemon's finally block clearing them mid-call cannot
     * cause a null dereference. The update runs only during an active detour in the "implings"
     * mode with gameState 30, and any read failure is swallowed.
     */
    static void updateFightHealth() {
        SpawnActions.NearbyEntity current = target;
        FightTimer.DeathTracker fight = fightState;
        if (!active || current == null || fight == null || !ThievingAgent.running
                || !ThievingAgent.mode.equals("implings") || ThievingAgent.gameState != 30) return;
        try {
            fight.setHealth(ThievingAgent.toInt(ThievingAgent.getField2(current.entity, "M")),
                    ThievingAgent.toInt(ThievingAgent.getField2(current.entity, "N")));
        } catch (Exception ignored) {
        }
    }

    /**
     * Joins the names of the primary interface and the currently open one, so the rise line is
     * found in either.
     */
    private static String queryTimerText() throws Exception {
        return BankHelper.getAllNames(BankHelper.getPrimaryId()) + "\n"
                + BankHelper.getAllNames(BankHelper.getOpenId());
    }

    /**
     * Asks the server for the timer with "::e" when home, idle and no arrival is pending.
     * lastQueryMillis is set before the attempt, so a timed-out query also waits 60 seconds before
     * the next one.
     */
    static void queryNativeTimer(long clientId) throws Exception {
        if (!Settings.isHexed() || active || !SharedSafety.isHomeArrived()
                || !eventTimer.canSchedule(ThievingAgent.nowMillis())) return;
        if (ThievingAgent.nowMillis() - lastQueryMillis < 60_000L) return;
        lastQueryMillis = ThievingAgent.nowMillis();
        try {
            BankHelper.closeBankPrompt(clientId);
            SpawnActions.sendGameCommand(clientId, "::e");
            // Polls up to 4500 ms for parseable text; the text is then read again, because the
            // lambda's result is only a boolean.
            ThievingAgent.waitUntil(clientId, () -> parseRiseSeconds(queryTimerText()) >= 0L, 4500L,
                    "Hexed demon timer did not arrive from ::e.");
            long seconds = parseRiseSeconds(queryTimerText());
            eventTimer.record(seconds, ThievingAgent.nowMillis());
            ThievingAgent.log("Hexed demon native event timer: " + seconds + " seconds.");
        } catch (ThievingAgent.RunStopException unavailable) {
            // News announcements are the fallback source.
            ThievingAgent.log("Hexed timer query deferred; server News announcements remain active: "
                    + unavailable.getMessage());
        } finally {
            // The prompt is closed on every exit, but only while the same run is still current.
            if (ThievingAgent.isRunCurrent(clientId)) BankHelper.closeBankPrompt(clientId);
        }
    }

    /**
     * Order matters: a stopped run fails first, then a pending escape, then a region change once
     * the arena lock exists.
     */
    private static void checkpointSafety(long clientId) throws Exception {
        ThievingAgent.checkRunning(clientId);
        if (SharedSafety.isEscapeActive()) throw new SharedSafety.EscapeSignal();
        LocalPlayer.Entity locked = arenaSnapshot;
        if (locked != null && !locked.sameRegion(LocalPlayer.current())) {
            throw new ThievingAgent.RunStopException("The safe Hexed demon arena changed; returning home.");
        }
    }

    /**
     * Finds the nearest "hole" offering "Enter" inside the entrance box and north of the start. Up
     * to five scans are made, and after each empty scan the player walks 6 more tiles north (y+6,
     * y+12, up to y+30), always staying inside the box through temporary collision.
     */
    private static void travelToArena(long clientId, Point startTile) throws Exception {
        if (entryStarted) { runArena(clientId); return; }
        // The first attempt fixes entryPoint; later attempts in the same detour reuse it.
        Point start = new Point(entryPoint == null ? startTile : entryPoint);
        entryPoint = new Point(start);
        SceneTargets.Target entry = null;
        for (int i = 0; i < 5 && entry == null; i++) {
            checkpointSafety(clientId);
            List<SceneTargets.Target> holes = SceneTargets.findTargets(
                    value -> SlayerTasks.normalize(value).equals("hole"));
            int plane = ThievingAgent.plane();
            // Holes south of the start are dropped even though the box allows 4 tiles south, and a
            // null option entry is ignored when looking for "Enter".
            holes.removeIf(value -> !isSafeEntrance(start, value.worldTile, plane)
                    || value.worldTile.y < start.y
                    || Arrays.stream(value.options)
                    .filter(Objects::nonNull)
                    .noneMatch(option -> option.equalsIgnoreCase("Enter")));
            holes.sort(Comparator.comparingDouble(value -> start.distanceSq(value.worldTile)));
            if (!holes.isEmpty()) { entry = holes.get(0); break; }
            Point step = new Point(start.x, start.y + 6 * (i + 1));
            // Every step is at most 30 tiles north, within the 36-tile bound, so this only stops
            // the search when the plane is no longer 0 or the step lies in Barrows.
            if (!isSafeEntrance(start, step, ThievingAgent.plane())) break;
            LocalPlayer.Entity collision = LocalPlayer.current();
            WalkController.runWithTemporaryCollision(ThievingAgent.client, collision.baseX, collision.baseY,
                    collision.plane, value -> isSafeEntrance(start, value, collision.plane),
                    () -> WalkController.walkTo(clientId, step));
            WalkController.waitForSettledArrival(clientId, false, 0L, 6000L);
        }
        if (entry == null) throw new ThievingAgent.RunStopException("No native Enter Hole entrance found north of ::home.");
        SceneTargets.Target chosen = entry;
        LocalPlayer.Entity before = LocalPlayer.current();
        // Walks only when the hole is more than 4 tiles away, again limited to the entrance box.
        if (ThievingAgent.playerTile().distance(chosen.worldTile) > 4.0) {
            WalkController.runWithTemporaryCollision(ThievingAgent.client, before.baseX, before.baseY, before.plane,
                    value -> isSafeEntrance(start, value, before.plane),
                    () -> WalkController.walkTo(clientId, chosen.worldTile));
            WalkController.waitForSettledArrival(clientId, false, 0L, 6000L);
        }
        // The lock is checked and marked committed before the interaction, so the click never goes
        // out without a held reservation.
        if (slotLock == null || !slotLock.isHeld()) {
            throw new ThievingAgent.RunStopException("The Hexed event reservation is no longer held.");
        }
        slotLock.markCommitted();
        // Entry state is set inside the callback passed to interactWith, so a stage re-run after
        // this point sees entryStarted and goes straight to runArena.
        if (!SceneTargets.interactWith(clientId, chosen, "Enter", () -> {
            entrySnapshot = before; entryStarted = true;
            lairState = new EventBossLair.LairState();
        })) {
            throw new ThievingAgent.RunStopException("The native Enter Hole action was unavailable.");
        }
        runArena(clientId);
    }

    /**
     * Waits for the lair through EventBossLair.waitForArena. Arrival means the player is loaded
     * and no longer in the region captured before entering, and yes() clicks the confirmation when
     * the prompt is valid.
     */
    private static void runArena(long clientId) throws Exception {
        LocalPlayer.Entity locked = entrySnapshot;
        EventBossLair.waitForArena(lairState, new EventBossLair.LairSteps() {
            @Override
            public boolean active() { return ThievingAgent.isRunCurrent(clientId); }
            @Override
            public long time() { return ThievingAgent.nowMillis(); }
            @Override
            public void checkpoint() throws Exception {
                // Safety checks are skipped while the player is not loaded, which can happen
                // during the region change.
                if (LocalPlayer.current().isLoaded()) checkpointSafety(clientId);
            }
            @Override
            public boolean arrived() throws Exception {
                LocalPlayer.Entity snapshot = LocalPlayer.current();
                return snapshot.isLoaded() && !locked.sameRegion(snapshot);
            }
            @Override
            public boolean prompt() throws Exception {
                return isPromptValid(BankHelper.getOpenId());
            }
            @Override
            public boolean yes() throws Exception {
                int root = BankHelper.getOpenId();
                if (!isPromptValid(root)) return false;
                // Skips any descriptor that is not a Yes or Confirm entry, or whose "M" field is 0
                // or less. The interaction is guarded again by the same label test, the clicked
                // index, the item check and prompt validity, and lairState.sent is set only when
                // the click is dispatched.
                for (int descriptor : BankHelper.collectReachable(root)) {
                    if (!EventBossLair.isYesOrConfirm(root, descriptor, BankHelper.getItemName(descriptor))
                            || ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.getWidget(descriptor), "M")) <= 0) continue;
                    if (BankHelper.tryInteract(clientId, root, descriptor, value ->
                                    EventBossLair.isYesOrConfirm(root, descriptor, value),
                            (clicked, id, option, action, index) -> index == descriptor
                            && BankHelper.isSpecialItem(id,
                                    ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.getWidget(descriptor), "M")))
                            && isPromptValid(root), () -> {
                        lairState.sent = true;
                        ThievingAgent.log("Hexed Event Boss Lair Yes confirmation dispatched: root="
                                + root + " widget=" + descriptor);
                    })) return true;
                }
                return false;
            }
            @Override
            public void pause() throws Exception { ThievingAgent.pause2(clientId, 100L); }
        });
        // The arena region becomes the lock for the rest of the detour, and entry state is cleared
        // so a later re-run does not reuse it.
        arenaSnapshot = LocalPlayer.current();
        entryPoint = null; entryStarted = false; entrySnapshot = null;
    }

    /**
     * The prompt counts only while its root is still the open interface and the reservation is
     * held. shouldWaitForLair then decides from entryStarted, whether the player is still in the
     * pre-entry region, whether the arena is known, and the prompt text.
     */
    private static boolean isPromptValid(int root) throws Exception {
        return root >= 0
                && root == BankHelper.getOpenId()
                && slotLock != null && slotLock.isHeld()
                && EventBossLair.shouldWaitForLair(entryStarted, entrySnapshot != null
                        && entrySnapshot.sameRegion(LocalPlayer.current()), arenaSnapshot != null,
                BankHelper.getAllNames(root));
    }

    /**
     * Runs an encounter with movement limited to the current phase. In the arena, walking is
     * limited to 48 tiles in x and y of the arena tile, and the encounter throws if the region
     * changed. Before the arena it is limited to the entrance box, and outside a detour there is
     * no limit.
     */
    static void runInSafeScope(ThievingAgent.AgentContext encounter) throws Exception {
        LocalPlayer.Entity snapshot = LocalPlayer.current();
        Point entry = entryPoint;
        if (arenaSnapshot != null) {
            if (!arenaSnapshot.sameRegion(snapshot)) throw new ThievingAgent.RunStopException("Hexed demon arena changed before input.");
            Point origin = arenaSnapshot.tile;
            WalkController.runWithTemporaryCollision(ThievingAgent.client, snapshot.baseX, snapshot.baseY,
                    snapshot.plane, value -> Math.abs(value.x - origin.x) <= 48
                                    && Math.abs(value.y - origin.y) <= 48,
                    encounter);
        } else if (entry != null) {
            WalkController.runWithTemporaryCollision(ThievingAgent.client, snapshot.baseX, snapshot.baseY,
                    snapshot.plane, value -> isSafeEntrance(entry, value, snapshot.plane),
                    encounter);
        } else encounter.run();
    }

    /**
     * Takes the first active overlay target and does no distance or name check; the caller
     * validates it later.
     */
    private static SpawnActions.NearbyEntity findTargetDemon() throws Exception {
        List<SpawnActions.NearbyEntity> targets = ImplingOverlay.getActiveTargets();
        return targets.isEmpty() ? null : targets.get(0);
    }

    /**
     * Valid only during an active detour, in the locked arena region, for a valid NPC with a
     * matching boss name.
     */
    private static boolean isDemonTargetValid(SpawnActions.NearbyEntity candidate) throws Exception {
        return active && arenaSnapshot != null
                && arenaSnapshot.sameRegion(LocalPlayer.current())
                && CampCheck.isValidNpc(candidate)
                && isHexedBossName(candidate.name);
    }

    static boolean runDetour(DetourSteps steps) throws Exception {
        // The stage only advances after a step returns normally, so an escape that service()
        // accepts re-runs the same stage. When active() turns false the loop ends with
        // NotRunningException.
        int stage = 0;
        while (steps.active()) {
            try {
                if (stage == 0) { steps.prepare(); stage = 1; }
                else if (stage == 1) { steps.enter(); stage = 2; }
                else return steps.fight();
            } catch (SharedSafety.SafetyInterrupt escape) {
                // A false from service ends the detour as not killed; a true keeps the stage
                // unchanged and loops again.
                if (!steps.service(escape)) return false;
            }
        }
        throw new ThievingAgent.NotRunningException();
    }

    /**
     * The whole detour from home. It needs home arrival and a fresh reservation, and the finally
     * block always clears state, returns home and resets active last.
     */
    static void runHexedDetour(long clientId) throws Exception {
        if (!canAttemptHexed() || !SharedSafety.isHomeArrived() || !reserveEvent()) return;
        long eventArrivalMillis = eventTimer.arrivalTime();
        active = true;
        boolean killed = false;
        try {
            // Deadline is the spawn plus two minutes, never less than 90 seconds and never more
            // than 240 seconds from now. With now = 0 and arrival = 60,000, max(90,000, 180,000) =
            // 180,000 and min(240,000, 180,000) = 180,000.
            long deadline = Math.min(ThievingAgent.nowMillis() + 240_000L,
                    Math.max(ThievingAgent.nowMillis() + 90_000L, eventArrivalMillis + 120_000L));
            killed = runDetour(new DetourSteps() {
                @Override
                public boolean active() { return ThievingAgent.isRunCurrent(clientId); }
                @Override
                public void prepare() throws Exception {
                    BankHelper.closeBankPrompt(clientId);
                    ImplingLoadout.equipPoltergust(clientId);
                    SpawnActions.enablePrayer(clientId, "Protect from Magic");
                    ThievingAgent.setStatus("Hexed demon: travelling north from home; Poltergust "
                            + "and Protect from Magic.");
                }
                @Override
                public void enter() throws Exception { travelToArena(clientId, ThievingAgent.playerTile()); }
                @Override
                public boolean fight() throws Exception {
                    // Waits in the arena, polling every 200 ms; the first candidate found decides
                    // the result through fightDemon.
                    while (active() && ThievingAgent.nowMillis() < deadline) {
                        checkpointSafety(clientId);
                        SpawnActions.NearbyEntity candidate = findTargetDemon();
                        if (candidate != null) return fightDemon(clientId, candidate);
                        ThievingAgent.setStatus("Hexed demon: waiting in the safe arena; "
                                + "Protect from Magic stays active.");
                        ThievingAgent.pause2(clientId, 200L);
                    }
                    return false;
                }
                @Override
                public boolean service(SharedSafety.SafetyInterrupt escape) throws Exception {
                    SharedSafety.SafetyInterrupt result = SharedSafety.handleSafetyInterrupt(clientId, escape);
                    ThievingAgent.log("Hexed safety checkpoint: " + result.action + " moved="
                            + result.moved + "; spawn remains pending.");
                    // The stage is retried only when the safety handler neither moved the player
                    // nor chose a resupply.
                    return !result.moved && result.action != SharedSafety.SafetyAction.RESUPPLY;
                }
            });
            ThievingAgent.log("Hexed demon detour ended; native kill confirmed="
                    + killed + "; returning to bank and resume.");
        } catch (ThievingAgent.RunStopException failure) {
            ThievingAgent.log("Hexed demon detour recovery: " + failure.getMessage());
        } catch (SharedSafety.SafetyInterrupt escape) {
            SharedSafety.handleSafetyInterrupt(clientId, escape);
            ThievingAgent.log("Hexed demon detour interrupted for supplies or attention; "
                    + "banking before resuming.");
        } finally {
            // A kill consumes the arrival, records completion on the lock and releases it.
            // Otherwise only a 1.5-second cooldown is set, and the lock is kept for a retry within
            // the window.
            if (killed) {
                eventTimer.markConsumed();
                if (slotLock != null) {
                    try { slotLock.finish(); } catch (Exception failure) {
                        ThievingAgent.log("Hexed completion record: " + ThievingAgent.describeError(failure));
                    }
                }
                releaseReservation();
            } else {
                eventTimer.setCooldown(ThievingAgent.nowMillis());
            }
            target = null; fightState = null;
            arenaSnapshot = null;
            entryPoint = null; entrySnapshot = null; entryStarted = false;
            lairState = new EventBossLair.LairState();
            try {
                // The return home runs only for the current, unpaused run with gameState 30 and a
                // positive value from currentStat(3).
                if (ThievingAgent.isRunCurrent(clientId) && !ScriptControl.paused
                        && ThievingAgent.gameState == 30 && SpawnActions.currentStat(3) > 0) {
                    ImplingTask.armBankHold();
                    // A bank hold is always armed, but the trip is aborted only when no escape is
                    // already in progress.
                    if (!SharedSafety.isEscapeActive()) {
                        ImplingTask.abortTrip("Hexed demon detour finished; bank and resume "
                                + "wilderness hunting");
                    }
                    SharedSafety.runEmergencyHome(clientId, () -> {});
                }
            } finally {
                // Nested finally, so active is cleared even when the return home throws.
                active = false;
            }
        }
    }

    /**
     * Returns true only after an Attack click was confirmed and the death tracker confirms the
     * kill. It returns false on timeout, invalid target, a 30-second stall in health, more than
     * 2.5 seconds absent, or an escape that moved the player or resupplied.
     */
    private static boolean fightDemon(long clientId, SpawnActions.NearbyEntity activeTarget) throws Exception {
        Map<String, Long> expectedLoot = new HashMap<>();
        Point arenaTile = ThievingAgent.playerTile();
        // Ground items within 32 tiles before the fight are summed per key, and that map is passed
        // to the loot filter alongside the new drops.
        for (GroundLoot.GroundItem item : GroundLoot.allLootNear(
                arenaTile, arenaSnapshot.plane, 32)) {
            expectedLoot.merge(item.toKey(), (long) item.quantity, Long::sum);
        }
        FightTimer.DeathTracker fight = new FightTimer.DeathTracker();
        target = activeTarget; fightState = fight;
        // Array slot so the click callbacks can set it; confirmDeath is not consulted until an
        // Attack was confirmed.
        boolean[] confirmed = {false};
        Point arenaCenter = ThievingAgent.entityTile(activeTarget.entity);
        long started = ThievingAgent.nowMillis();
        long lastLoadedAt = ThievingAgent.nowMillis();
        long nextClick = 0L, missingSince = 0L;
        int lastHealth = -1;
        try {
            // 240-second limit, shifted forward by escape delays.
            while (ThievingAgent.isRunCurrent(clientId) && ThievingAgent.nowMillis() - started < 240_000L) {
                try {
                    checkpointSafety(clientId); updateFightHealth();
                    boolean present = SpawnActions.isStillPresent(activeTarget);
                    if (confirmed[0] && fight.confirmDeath(present, ThievingAgent.nowMillis())) {
                        lootDrops(clientId, arenaTile, arenaCenter, expectedLoot);
                        return true;
                    }
                    if (present) {
                        missingSince = 0;
                        int health = ThievingAgent.toInt(ThievingAgent.getField2(activeTarget.entity, "M"));
                        // The stall timer restarts on the first health reading and on each drop in
                        // health; a constant or rising value lets it run out after 30 seconds.
                        if (health >= 0 && (lastHealth < 0 || health < lastHealth)) lastLoadedAt = ThievingAgent.nowMillis();
                        lastHealth = health;
                        // Once the tracker reports dead, the loop only waits until confirmDeath
                        // agrees.
                        if (fight.dead()) { ThievingAgent.pause2(clientId, 100L); continue; }
                        if (!isDemonTargetValid(activeTarget)
                                || ThievingAgent.nowMillis() - lastLoadedAt > 30_000L) return false;
                        arenaCenter = ThievingAgent.entityTile(activeTarget.entity);
                        CombatBoost.forPreset("implings").runBoostStep(clientId, "Protect from Magic");
                        SpawnActions.enablePrayer(clientId, "Protect from Magic");
                        ThievingAgent.setStatus("Hexed demon: Poltergust / Protect from Magic / monitoring supplies.");
                        if (ThievingAgent.nowMillis() >= nextClick) {
                            ImplingOverlay.setFocus(activeTarget);
                            boolean clicked = SpawnActions.tryActionGuarded(clientId, activeTarget, "Attack",
                                    () -> confirmed[0] = true,
                                    () -> isDemonTargetValid(activeTarget));
                            // Walks toward the boss only if the click failed and the boss is more
                            // than 6 tiles away.
                            if (!clicked && ThievingAgent.playerTile().distance(arenaCenter) > 6.0) {
                                WalkController.walkToNoFallback(clientId, arenaCenter);
                            }
                            if (clicked) {
                                ClickRandomizer.performClicks(
                                        new ClickPacing.ClickSession() {
                                            @Override
                                            public void checkpoint() throws Exception {
                                                checkpointSafety(clientId);
                                            }
                                            @Override
                                            public boolean current() throws Exception {
                                                return isDemonTargetValid(activeTarget)
                                                        && !fight.dead();
                                            }
                                            @Override
                                            public void waitBetween(long ms) throws Exception {
                                                ThievingAgent.pause2(clientId, ms);
                                            }
                                            @Override
                                            public boolean click() throws Exception {
                                                return SpawnActions.tryActionGuarded(clientId, activeTarget,
                                                        "Attack", () -> confirmed[0] = true,
                                                        this::current);
                                            }
                                        }, ThievingAgent.random,
                                        ClickRandomizer.rollClickCount(ThievingAgent.random,
                                                Settings.isRepeatClicks()));
                            }
                            // nextInt(1001) yields 0 to 1000, so the next click comes 2000 to 3000
                            // ms later.
                            nextClick = ThievingAgent.nowMillis() + 2000L + ThievingAgent.random.nextInt(1001);
                        }
                        ThievingAgent.pause2(clientId, 100L);
                    } else {
                        // The absence timer starts at the first missing tick and is reset whenever
                        // the boss is seen again.
                        if (missingSince == 0L) missingSince = ThievingAgent.nowMillis();
                        if (ThievingAgent.nowMillis() - missingSince > 2500L) return false;
                        ThievingAgent.pause2(clientId, 100L);
                    }
                } catch (SharedSafety.SafetyInterrupt escape) {
                    SharedSafety.SafetyInterrupt result = SharedSafety.handleSafetyInterrupt(clientId, escape);
                    // Time spent in the safety handler is not charged against the fight limit or
                    // the stall timer.
                    started += result.delayMs; lastLoadedAt += result.delayMs;
                    if (result.moved || result.action == SharedSafety.SafetyAction.RESUPPLY) return false;
                }
            }
            return false;
        } finally {
            target = null; fightState = null;
        }
    }

    /**
     * Picks up new drops near the boss for at most 15 seconds. It quits after 4 seconds with no
     * drops at the start, or 1 second after a pass, and also stops once items(3214) holds 28 or
     * more entries.
     */
    private static void lootDrops(long clientId, Point startTile, Point arenaCenter,
            Map<String, Long> expectedLoot) throws Exception {
        long windowDeadline = ThievingAgent.nowMillis() + 15_000L;
        long idleDeadline = ThievingAgent.nowMillis() + 4000L;
        while (ThievingAgent.isRunCurrent(clientId) && ThievingAgent.nowMillis() < windowDeadline) {
            checkpointSafety(clientId);
            if (SpawnActions.items(3214).size() >= 28) return;
            List<GroundLoot.GroundItem> drops = GroundLoot.allLootNear(
                    arenaCenter, arenaSnapshot.plane, 4);
            // Keeps only drops that matchesTile accepts given the boss tile, plane, start tile and
            // pre-fight loot.
            drops.removeIf(drop -> !RevenantHunter.matchesTile(
                    drop, arenaCenter, arenaSnapshot.plane, startTile, expectedLoot));
            if (drops.isEmpty()) {
                if (ThievingAgent.nowMillis() >= idleDeadline) return;
                ThievingAgent.pause2(clientId, 100L); continue;
            }
            for (GroundLoot.GroundItem drop : drops) {
                if (ThievingAgent.nowMillis() >= windowDeadline) return;
                checkpointSafety(clientId);
                if (SpawnActions.items(3214).size() >= 28) return;
                if (ThievingAgent.playerTile().distance(drop.tile) > 3.0) {
                    WalkController.walkToNoFallback(clientId, drop.tile);
                    WalkController.waitForSettledArrival(clientId, false, 0L, 6000L);
                }
                // The drop's scene offsets from its base, which groundHeight and the projections
                // take.
                int xOffset = drop.tile.x - drop.baseX;
                int yOffset = drop.tile.y - drop.baseY;
                // Tries each screen projection in turn. After a successful take it waits up to 3
                // seconds for the item to vanish, then moves to the next drop.
                for (Point screen : GroundLoot.tileProjections(xOffset, yOffset,
                        ThievingAgent.groundHeight(xOffset, yOffset), ThievingAgent::project)) {
                    checkpointSafety(clientId);
                    if (!ThievingAgent.isInViewport(screen) || !GroundLoot.stillPresent(drop)) continue;
                    ThievingAgent.moveMouseHumanly(clientId, screen); ThievingAgent.pause2(clientId, 100L);
                    if (ClickVerifier.takeItemWith(clientId, drop, screen,
                            () -> checkpointSafety(clientId),
                            () -> active && arenaSnapshot != null
                                    && arenaSnapshot.sameRegion(LocalPlayer.current()),
                            ImplingTask::runWithRouting)) {
                        long pickupDeadline = ThievingAgent.nowMillis() + 3000L;
                        while (ThievingAgent.isRunCurrent(clientId)
                                && ThievingAgent.nowMillis() < pickupDeadline
                                && GroundLoot.stillPresent(drop)) {
                            checkpointSafety(clientId);
                            ThievingAgent.pause2(clientId, 100L);
                        }
                        break;
                    }
                }
            }
            // After a pass that found drops, the next empty scan ends the loop after only 1
            // second.
            idleDeadline = ThievingAgent.nowMillis() + 1000L;
        }
    }

    private HexedDemonHunter() {}

    /**
     * Times are on the nowMillis clock, and arrivalMillis is -1 when nothing is scheduled.
     */
    static final class EventTimer {
        private long arrivalMillis = -1L;
        private long consumedArrival = -1L;
        private long cooldownUntil;

        synchronized void record(long seconds, long nowMillis) {
            // Rejects negative times and anything over 8 hours (28,800 s). Arrivals within 180
            // seconds of a consumed one are ignored: with a consumed arrival at 1,000,000, an
            // arrival at 1,100,000 is dropped and one at 1,200,000 is kept.
            if (seconds < 0 || seconds > 8L * 3600L) return;
            long arrival = nowMillis + seconds * 1000L;
            if (consumedArrival < 0
                    || arrival > consumedArrival + 180_000L) {
                arrivalMillis = arrival;
            }
        }

        /**
         * The window opens 60 seconds before the arrival, or later if a cooldown ends later, and
         * closes 120 seconds after it.
         */
        synchronized boolean isArrivalWindow(long nowMillis) {
            return arrivalMillis >= 0
                    && nowMillis >= Math.max(arrivalMillis - 60_000L, cooldownUntil)
                    && nowMillis <= arrivalMillis + 120_000L;
        }

        /**
         * A new query is allowed only once any pending window has passed and 180 seconds have gone
         * by since the consumed arrival.
         */
        synchronized boolean canSchedule(long nowMillis) {
            return (arrivalMillis < 0 || nowMillis > arrivalMillis + 120_000L)
                    && (consumedArrival < 0
                    || nowMillis > consumedArrival + 180_000L);
        }

        synchronized long arrivalTime() { return arrivalMillis; }
        synchronized void markConsumed() { consumedArrival = arrivalMillis; arrivalMillis = -1L; }
        synchronized void setCooldown(long nowMillis) { cooldownUntil = nowMillis + 1500L; }
        synchronized void reset() { consumedArrival = -1L; arrivalMillis = -1L; cooldownUntil = 0L; }
    }

    /**
     * Stages run by runDetour: prepare and enter run once each unless an escape is serviced, and
     * fight's result ends the loop.
     */
    interface DetourSteps {
        boolean active();
        void prepare() throws Exception;
        void enter() throws Exception;
        boolean fight() throws Exception;
        boolean service(SharedSafety.SafetyInterrupt escape) throws Exception;
    }
}
