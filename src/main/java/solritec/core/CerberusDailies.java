package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import solritec.core.CerberusRules.CerberusZone;
import solritec.core.CerberusRules.DailyProgress;
import solritec.core.ChatParser.ChatMessage;
import solritec.core.LocalPlayer.Entity;
import solritec.core.CombatBoost.PrayerMode;
import solritec.core.FightTimer.DeathTracker;
import solritec.core.GroundLoot.GroundItem;
import solritec.core.RespawnWaiter.RespawnHost;
import solritec.core.ScriptControl.SchedulerException;
import solritec.core.ScriptControl.SchedulerTimeout;
import solritec.core.SharedSafety.EscapeSignal;
import solritec.core.SharedSafety.ReplanSignal;
import solritec.core.SharedSafety.SafetyAction;
import solritec.core.SharedSafety.SafetyInterrupt;
import solritec.core.SpawnActions.InventoryItem;
import solritec.core.SpawnActions.NearbyEntity;
import solritec.core.ThievingAgent.NotRunningException;
import solritec.core.ThievingAgent.RunStopException;
import solritec.core.WalkController.WalkBlocked;

/** Runs the selected per-account Cerberus dailies. */
final class CerberusDailies {
    /**
     * start() copies this into loadoutSnapshot, so a run keeps spawning the loadout that was
     * chosen when it began.
     */
    static volatile String loadout = "Blood imps";
    /**
     * Always replaced by a new unmodifiable set and never changed in place, so other threads only
     * ever see a whole set.
     */
    static volatile Set<CerberusZone> enabledZones =
            Set.copyOf(EnumSet.allOf(CerberusZone.class));
    static volatile boolean fighting, recovering;
    private static final CombatBoost combat = CombatBoost.forPreset("cerberus");
    private static final ChatParser npcObserver = new ChatParser();
    /**
     * Zones the game has reported as finished during this run. They are skipped for the rest of
     * the run, and start() clears the set.
     */
    private static final Set<CerberusZone> finishedZones = EnumSet.noneOf(CerberusZone.class);
    /**
     * Stays null until run() loads the file for the logged-in account. It is also the lock that
     * progress(), observe() and fightBoss() share.
     */
    private static DailyProgress dailyProgress;
    private static CerberusZone currentZone;
    private static Entity currentArea;
    private static volatile NearbyEntity currentTarget;
    private static volatile DeathTracker encounter;
    private static Path progressFile;
    /**
     * lastMessage holds the last bank-interface text added to the message scan, so unchanged text
     * is not counted twice.
     */
    private static String accountKey = "", loadoutSnapshot = "", lastMessage = "";
    private static List<CerberusZone> zoneQueue = List.of();
    /**
     * Set by observe() and read by the run loops, which is why these are volatile. travelToZone()
     * clears both for each zone.
     */
    private static volatile boolean capReached, zoneDone;

    static JPanel buildPanel() {
        JPanel panel = ControlPanel.createColumn();
        panel.add(ControlPanel.createMutedLabel("Saved combat loadout"));
        panel.add(new LoadoutPanel(loadout, text -> loadout = text,
                () -> ThievingAgent.running));
        panel.add(ControlPanel.createWrappedText("Automatically equips a saved Swift bow when available. "
                + "Otherwise keeps the loadout weapon. Bring food and restores; select protection below.", 4));
        for (CerberusZone zone : CerberusZone.values()) {
            JCheckBox checkbox = new JCheckBox(zone.displayName + " (" + zone.command
                    + "): 10 per day", enabledZones.contains(zone));
            // Changes are ignored while a run is active, because start() builds the zone queue
            // from this set only once.
            checkbox.addActionListener(event -> {
                if (ThievingAgent.running) return;
                // Copy, change and republish, so a concurrent reader never sees a half-updated
                // set.
                Set<CerberusZone> next = new HashSet<>(enabledZones);
                if (checkbox.isSelected()) next.add(zone);
                else next.remove(zone);
                enabledZones = Set.copyOf(next);
            });
            panel.add(checkbox);
        }
        panel.add(ControlPanel.createWrappedText("Progress is saved per account and zone. "
                + "Stops after the selected dailies. Reset: server countdown, otherwise 16:00 Europe/Brussels.", 4));
        panel.add(combat.buildPanel(false, false));
        return panel;
    }

    static void loadSettings(Properties properties) {
        loadout = properties.getProperty("cerberus.loadout", "Blood imps");
        Set<CerberusZone> enabled = EnumSet.noneOf(CerberusZone.class);
        for (CerberusZone zone : CerberusZone.values()) {
            // A missing key counts as "true", so a fresh config enables every zone. Any value
            // other than "true" (case-insensitive) disables the zone.
            if (Boolean.parseBoolean(properties.getProperty("cerberus.zone." + zone.name(), "true")))
                enabled.add(zone);
        }
        enabledZones = Set.copyOf(enabled);
    }

    static void saveSettings(Properties properties) {
        properties.setProperty("cerberus.loadout", loadout);
        for (CerberusZone zone : CerberusZone.values()) {
            properties.setProperty("cerberus.zone." + zone.name(),
                    Boolean.toString(enabledZones.contains(zone)));
        }
    }

    static String progress() {
        // Before any run has loaded progress, every zone shows zero.
        if (dailyProgress == null) return "D 0/10 | E 0/10 | VIP 0/10";
        synchronized (dailyProgress) {
            long now = System.currentTimeMillis();
            return "D " + dailyProgress.countToday(CerberusZone.DONATOR, now) + "/10"
                    + " | E " + dailyProgress.countToday(CerberusZone.EXTREME, now) + "/10"
                    + " | VIP " + dailyProgress.countToday(CerberusZone.VIP, now) + "/10";
        }
    }

    static void start() {
        if (ThievingAgent.running) return;
        if (enabledZones.isEmpty()) {
            ThievingAgent.setStatus("Choose at least one Cerberus zone in Configure.");
            return;
        }
        // mode is set before running, so observe(), which checks both, never acts under a previous
        // mode.
        ThievingAgent.mode = "cerberus";
        ThievingAgent.running = true;
        ThievingAgent.dailyDeadline = 0;
        loadoutSnapshot = loadout;
        // The queue follows enum declaration order, not the order the boxes were ticked.
        zoneQueue = new ArrayList<>();
        for (CerberusZone zone : CerberusZone.values()) {
            if (enabledZones.contains(zone)) zoneQueue.add(zone);
        }
        // Forces run() to reload progress from disk for whichever account is logged in.
        dailyProgress = null;
        currentZone = null;
        currentArea = null;
        currentTarget = null;
        encounter = null;
        zoneDone = capReached = recovering = fighting = false;
        finishedZones.clear();
        npcObserver.reset();
        combat.reset();
        // A new run id makes any older run thread fail its isRunCurrent/checkRunning checks.
        long runId = ThievingAgent.runCounter.incrementAndGet();
        ScriptControl.launch(runId, () -> run(runId));
        ThievingAgent.requestUiRefresh();
    }

    static void observe() {
        // Does nothing unless a cerberus run is active and gameState is 30. Errors are logged, and
        // the scan simply happens again on the next call.
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("cerberus")
                || ThievingAgent.gameState != 30) return;
        try {
            if (currentTarget != null && encounter != null) {
                encounter.setHealth(
                        ThievingAgent.toInt(ThievingAgent.getField2(currentTarget.entity, "M")),
                        ThievingAgent.toInt(ThievingAgent.getField2(currentTarget.entity, "N")));
            }
            List<String> messages = new ArrayList<>();
            for (ChatMessage message : BarrowsProgress.collectItems(ThievingAgent.client, npcObserver)) {
                // Only new chat lines count, so old cap or done messages cannot re-trigger the
                // flags.
                if (message.isNew()) messages.add(message.text);
            }
            if (currentZone != null && dailyProgress != null) {
                // Bank-interface text is scanned for the same phrases, but only when it differs
                // from the last text seen.
                String bankMessage = BankHelper.getAllNames(BankHelper.getOpenId());
                if (!bankMessage.isEmpty() && !bankMessage.equals(lastMessage)) {
                    messages.add(bankMessage);
                    lastMessage = bankMessage;
                }
            }
            for (String message : messages) {
                if (currentZone != null && CerberusRules.isServerCapMessage(message)) {
                    capReached = true;
                    synchronized (dailyProgress) {
                        // The message itself is passed on, so DailyProgress records the server's
                        // own cap report for this zone.
                        dailyProgress.recordServerCap(currentZone, message, System.currentTimeMillis());
                    }
                    ThievingAgent.log("Cerberus server daily cap: " + currentZone.displayName);
                }
                if (currentZone != null && CerberusRules.isZoneDoneMessage(message))
                    zoneDone = true;
            }
        } catch (Exception e) {
            ThievingAgent.log("Cerberus observation deferred: "
                    + ThievingAgent.describeError(e));
        }
    }

    /**
     * The zone is a square of ±64 tiles around the arrival tile, on the same plane, excluding
     * Barrows. For example, arrival at x 3200 accepts x 3136..3264. A null area rejects every
     * tile.
     */
    static boolean inZone(Point world, int plane) {
        Entity area = currentArea;
        return area != null && plane == area.plane
                && Math.abs(world.x - area.tile.x) <= 64
                && Math.abs(world.y - area.tile.y) <= 64
                && !Planner.isInBarrows(world.x, world.y, plane);
    }

    static String attackTarget() {
        // Returns null unless fighting with a non-MANUAL prayer style.
        return fighting && combat.prayer != PrayerMode.MANUAL ? combat.prayer.label : null;
    }

    /**
     * Used as the attack callback during loot pickup. It refuses if the player already left the
     * zone, and it keeps the action's movement inside the zone.
     */
    static void attack(ThievingAgent.AgentContext action) throws Exception {
        Entity initial = LocalPlayer.snapshot();
        if (!inZone(initial.tile, initial.plane)) {
            throw new RunStopException("Cerberus zone changed before Attack.");
        }
        WalkController.runWithTemporaryCollision(ThievingAgent.client, initial.baseX,
                initial.baseY, initial.plane,
                position -> inZone(position, initial.plane), action);
    }

    /**
     * Order matters: a stopped run exits before anything else runs. An account switch stops the
     * run because progress is stored per account.
     */
    private static void checkSafety(long runId) throws Exception {
        ThievingAgent.checkRunning(runId);
        String actual = FriendListSync.normalizeName(String.valueOf(
                ThievingAgent.getField2(ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"), "aZ")));
        if (!accountKey.equals(actual)) {
            throw new RunStopException("Cerberus account changed; Stop/Play to load its daily progress.");
        }
        if (currentArea != null && (!currentArea.sameRegion(LocalPlayer.snapshot())
                || !inZone(ThievingAgent.playerTile(), ThievingAgent.plane()))) {
            throw new RunStopException("The Cerberus zone map/boundary changed; returning home before retrying.");
        }
        if (Planner.isInBarrows(ThievingAgent.playerTile().x, ThievingAgent.playerTile().y,
                ThievingAgent.plane())) {
            SharedSafety.escape("Cerberus daily left its safe donor zone", false);
            throw new EscapeSignal();
        }
    }

    private static void run(long runId) {
        try {
            ThievingAgent.checkRunning(runId);
            ThievingAgent.prepareInput();
            String actual = FriendListSync.normalizeName(String.valueOf(
                    ThievingAgent.getField2(ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"), "aZ")));
            // A different account drops the cached progress so its own file is loaded below.
            if (!accountKey.equals(actual)) dailyProgress = null;
            accountKey = actual;
            // String.valueOf turns a null name into "null", so both values mean no one is logged
            // in.
            if (accountKey.isEmpty() || accountKey.equals("null")) {
                throw new RunStopException("Log in before starting Cerberus.");
            }
            // The file name is the URL-safe, unpadded Base64 of the account name, so any name
            // gives a valid, distinct file. For example, "ab" becomes "cerberus-YWI.properties".
            progressFile = EventSlotLock.defaultSlotPath().getParent().getParent()
                    .resolve("daily-progress")
                    .resolve("cerberus-" + Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(accountKey.getBytes(StandardCharsets.UTF_8)) + ".properties");
            if (dailyProgress == null) {
                dailyProgress = new DailyProgress();
                dailyProgress.load(progressFile, System.currentTimeMillis());
            }

            for (CerberusZone zone : zoneQueue) {
                currentZone = zone;
                // A zone is skipped when today's count is already done or when the game said it
                // was finished earlier in this run.
                if (dailyProgress.isDone(zone, System.currentTimeMillis())
                        || finishedZones.contains(zone)) continue;
                // Becomes false when a 90 s search finds no boss, which ends this zone for the
                // run.
                boolean spawned = true;
                while (ThievingAgent.isRunCurrent(runId) && spawned
                        && !dailyProgress.isDone(zone, System.currentTimeMillis())) {
                    try {
                        prepareLoadout(runId);
                        travelToZone(runId);
                        if (zoneDone) { finishedZones.add(zone); break; }
                        while (ThievingAgent.isRunCurrent(runId)
                                && !dailyProgress.isDone(zone, System.currentTimeMillis())
                                && !zoneDone && !capReached) {
                            checkSafety(runId);
                            // Container 3214 is the inventory, 1688 the worn equipment.
                            if (SpawnActions.items(3214).size() >= 28
                                    || SharedSafety.firstEdible(SpawnActions.items(3214)) == null
                                    || SharedSafety.findRestore(SpawnActions.items(3214)) == null) break;
                            NearbyEntity boss = searchForBoss(runId);
                            if (boss == null) { spawned = false; break; }
                            fightBoss(runId, boss);
                            saveProgress();
                        }
                        saveProgress();
                        // The loop condition does not test these flags, so cap or done must end
                        // the zone here.
                        if (capReached || zoneDone) break;
                    } catch (SafetyInterrupt safetyInterrupt) {
                        SafetyInterrupt result = SharedSafety.handleSafetyInterrupt(runId, safetyInterrupt);
                        if (result.action == SafetyAction.RESUPPLY || result.moved) {
                        }
                    } catch (ReplanSignal replan) {
                        // Clearing the target stops observe() from writing health. Clearing
                        // currentArea makes inZone() reject every tile until the next teleport.
                        recovering = true;
                        fighting = false;
                        currentTarget = null;
                        encounter = null;
                        currentArea = null;
                        try {
                            SharedSafety.runInRecheckScope(() -> RespawnWaiter.waitForRespawn(new RespawnHost() {
                                @Override
                                public boolean active() { return ThievingAgent.isRunCurrent(runId); }
                                @Override
                                public long time() { return ThievingAgent.nowMillis(); }
                                @Override
                                public int hp() throws Exception { return SpawnActions.currentStat(3); }
                                @Override
                                public Entity position() throws Exception { return LocalPlayer.current(); }
                                @Override
                                public void pause(long ms) throws Exception { ThievingAgent.pause2(runId, ms); }
                            }));
                            SharedSafety.resetState(runId);
                        } finally { recovering = false; }
                    }
                }
            }
            returnHome(runId);
            BankAllRoutine.bankAllForImplings(runId);
            saveProgress();
            ThievingAgent.finishRun("Cerberus dailies finished / unavailable zones skipped. " + progress()
                    + "; reset " + Instant.ofEpochMilli(dailyProgress.nextReset).atZone(
                    ZoneId.of("Europe/Brussels")));
        } catch (NotRunningException | SchedulerException | SchedulerTimeout ignored) {
        } catch (Throwable t) {
            ThievingAgent.log("Cerberus task recovery: " + ThievingAgent.describeError(t));
            // Only the current run may stop the agent; a superseded run just logs.
            if (ThievingAgent.isRunCurrent(runId)) {
                ThievingAgent.stopWithMessage(t.getMessage() == null
                        ? "Cerberus needs attention." : t.getMessage());
            }
        } finally {
            // Always leaves the fight state idle, so observe() and attackTarget() do nothing
            // between runs.
            recovering = fighting = false;
            currentArea = null;
            currentTarget = null;
            encounter = null;
        }
    }

    private static void saveProgress() throws Exception {
        if (dailyProgress != null) dailyProgress.save(progressFile);
    }

    private static void returnHome(long runId) throws Exception {
        // Cleared first, so attackTarget() returns null before the teleport.
        fighting = false;
        currentArea = null;
        BankHelper.closeBankPrompt(runId);
        // ::home is skipped if already home; otherwise arrival must be confirmed within 25 s.
        if (!SharedSafety.isHomeArrived()) {
            SpawnActions.sendGameCommand(runId, "::home");
            ThievingAgent.waitUntil(runId, SharedSafety::isHomeArrived, 25000L,
                    "Cerberus home arrival was not confirmed.");
        }
    }

    private static void prepareLoadout(long runId) throws Exception {
        // Every pass starts from home: bank, spawn the snapshot loadout, wield a Swift bow if one
        // arrived, then verify.
        returnHome(runId);
        BreakScheduler.tryStartBreak(runId);
        SharedSafety.runRetryable(runId, () -> SharedSafety.runNested(() -> {
            BankAllRoutine.bankAllForImplings(runId);
            SpawnActions.spawnLoadoutOrSelect(runId, loadoutSnapshot, () -> {}, false);
            ThievingAgent.waitUntil(runId, () -> !SpawnActions.items(3214).isEmpty(),
                    10000L, "The selected Cerberus loadout did not arrive.");
            for (InventoryItem item : SpawnActions.items(3214)) {
                // Only the first Swift bow is wielded. It must appear in worn slot 3 within 4 s.
                if (SlayerTasks.normalize(item.name).startsWith("swift bow")) {
                    SpawnActions.useItem(runId, item, "Wield");
                    ThievingAgent.waitUntil(runId, () -> SpawnActions.items(1688).stream()
                            .anyMatch(worn -> worn.slot == 3 && worn.itemId == item.itemId),
                            4000L, "Swift bow equip was not confirmed.");
                    break;
                }
            }
            List<InventoryItem> equipment = SpawnActions.items(1688),
                    inventory = SpawnActions.items(3214);
            // Worn slot 3 must hold something other than a butterfly net, and the inventory must
            // have food and a restore. Otherwise the run stops instead of fighting.
            if (equipment.stream().noneMatch(item -> item.slot == 3
                    && !SlayerTasks.normalize(item.name).contains("butterfly net"))
                    || SharedSafety.firstEdible(inventory) == null
                    || SharedSafety.findRestore(inventory) == null) {
                throw new RunStopException("Cerberus needs a combat weapon, food and prayer restores in the selected loadout.");
            }
            HomeHeal.healHome(runId);
            combat.validate();
        }), () -> {});
    }

    private static void travelToZone(long runId) throws Exception {
        // Flags from the previous zone must not end this one.
        zoneDone = capReached = false;
        lastMessage = "";
        GameThreadDispatcher.runOnGameThread(() -> {
            // Drained on the game thread so messages from before the teleport are already marked
            // old.
            npcObserver.reset();
            BarrowsProgress.collectItems(ThievingAgent.client, npcObserver);
        });
        Entity origin = LocalPlayer.snapshot();
        SpawnActions.sendGameCommand(runId, currentZone.command);
        long deadline = ThievingAgent.nowMillis() + 18000L;
        while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
            ThievingAgent.checkRunning(runId);
            if (zoneDone) return;
            Entity after = LocalPlayer.current();
            // Arrival means settled and either in another area or at least 12 tiles from the
            // origin. For example, moving from (3000,3000) to (3000,3011) is 11 tiles and does not
            // count yet.
            if (after.isSettled() && (!origin.sameRegion(after)
                    || origin.tile.distance(after.tile) >= 12) && after.isSettled()) {
                if (Planner.isInBarrows(after.tile.x, after.tile.y, after.plane)) {
                    throw new RunStopException("Donator command reached the wilderness instead of a safe zone.");
                }
                currentArea = after;
                return;
            }
            ThievingAgent.pause2(runId, 100L);
        }
        // After 18 s without a confirmed arrival, the zone is treated as done for this run, with
        // no credit added.
        zoneDone = true;
        ThievingAgent.log("Cerberus zone unavailable or teleport unconfirmed: " + currentZone.command);
    }

    private static List<NearbyEntity> findBosses() throws Exception {
        List<NearbyEntity> matches = SpawnActions.findNearbyUnbounded(null);
        matches.removeIf(boss -> !currentZone.matchesName(boss.name)
                || !inZone(boss.location, currentPlane()));
        return matches;
    }

    private static int currentPlane() {
        // -1 matches no real plane, so inZone() rejects every tile when the plane can't be read.
        try { return ThievingAgent.plane(); } catch (Exception ignored) { return -1; }
    }

    private static NearbyEntity searchForBoss(long runId) throws Exception {
        // Searches for up to 90 s. The first four misses walk 10, 20, 30 and 40 tiles from the
        // arrival tile along the zone's direction; after that it only waits for a respawn. Steps
        // outside the zone are not walked.
        long deadline = ThievingAgent.nowMillis() + 90_000L;
        int attempts = 0;
        while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
            checkSafety(runId);
            if (capReached || zoneDone) return null;
            List<NearbyEntity> bosses = findBosses();
            if (!bosses.isEmpty()) return bosses.get(0);
            if (attempts < 4) {
                Point step = new Point(currentArea.tile.x + currentZone.dirX * 10 * (attempts + 1),
                        currentArea.tile.y + currentZone.dirY * 10 * (attempts + 1));
                attempts++;
                if (inZone(step, currentArea.plane)) {
                    try {
                        WalkController.walkTo(runId, step);
                    } catch (WalkBlocked blocked) {
                        ThievingAgent.log("Cerberus zone search path blocked; waiting for a loaded NPC.");
                    }
                }
            }
            ThievingAgent.setStatus("Cerberus " + currentZone.displayName
                    + ": looking for the daily boss / respawn; " + progress());
            ThievingAgent.pause2(runId, 300L);
        }
        ThievingAgent.log("No selected Tamed Cerberus found in " + currentZone.displayName
                + "; skipping this zone for this run.");
        return null;
    }

    private static void fightBoss(long runId, NearbyEntity target) throws Exception {
        DeathTracker deathTracker = new DeathTracker();
        currentTarget = target;
        encounter = deathTracker;
        fighting = true;
        boolean seen = false;
        long timeout = ThievingAgent.nowMillis() + 240_000L, nextAttack = 0;
        Point lastLocation = target.location;
        // Ground loot within 8 tiles before the fight, summed per key. collectLoot() only takes
        // stacks that grew beyond this.
        Map<String, Long> before = new HashMap<>();
        for (GroundItem item : GroundLoot.allLootNear(target.location, ThievingAgent.plane(), 8)) {
            before.merge(item.toKey(), (long) item.quantity, Long::sum);
        }
        try {
            while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < timeout) {
                try {
                    checkSafety(runId);
                    if (capReached || zoneDone) {
                        BankHelper.dismissContinue(runId);
                        return;
                    }
                    boolean present = CampCheck.isValidNpc(target);
                    // Death only counts after at least one attack succeeded, so a boss that was
                    // absent from the start is never credited.
                    if (seen && deathTracker.confirmDeath(present, ThievingAgent.nowMillis())) {
                        synchronized (dailyProgress) {
                            // Credit is recorded and saved before looting, so a loot failure
                            // cannot lose the kill.
                            dailyProgress.markDone(currentZone, System.currentTimeMillis());
                        }
                        saveProgress();
                        ThievingAgent.log("Cerberus encounter defeated: " + currentZone.displayName
                                + " " + deathTracker.describe() + "; " + progress());
                        collectLoot(runId, lastLocation, before);
                        return;
                    }
                    if (!present) { ThievingAgent.pause2(runId, 100L); continue; }
                    // Tracks the boss's tile so loot is searched where it died.
                    lastLocation = ThievingAgent.entityTile(target.entity);
                    combat.runBoostStep(runId, attackTarget());
                    ThievingAgent.setStatus("Cerberus " + currentZone.displayName + ": fighting "
                            + target.name + "; " + progress());
                    if (ThievingAgent.nowMillis() >= nextAttack && !deathTracker.dead()) {
                        // The guard re-checks name, attackability and zone right before the click.
                        // On success the next attack waits 2.5 s; on failure it walks closer and
                        // retries after 1 s.
                        if (SpawnActions.tryActionGuarded(runId, target, "Attack", () -> {},
                                () -> currentZone.matchesName(target.name)
                                        && CampCheck.isValidNpc(target)
                                        && inZone(ThievingAgent.entityTile(target.entity), ThievingAgent.plane()))) {
                            seen = true;
                            nextAttack = ThievingAgent.nowMillis() + 2500L;
                        } else {
                            approachTarget(runId, target);
                            nextAttack = ThievingAgent.nowMillis() + 1000;
                        }
                    }
                    ThievingAgent.pause2(runId, 100L);
                } catch (SafetyInterrupt safetyInterrupt) {
                    SafetyInterrupt result = SharedSafety.handleSafetyInterrupt(runId, safetyInterrupt);
                    // Minor interrupts resume the fight. A resupply or a move is rethrown so the
                    // outer loop prepares again.
                    if (result.action != SafetyAction.RESUPPLY && !result.moved) continue;
                    throw result;
                }
            }
            throw new RunStopException("Cerberus kill was not confirmed within four minutes; no kill credit added.");
        } finally { currentTarget = null; encounter = null; fighting = false; }
    }

    private static void approachTarget(long runId, NearbyEntity target) throws Exception {
        Point[] destination = {null};
        GameThreadDispatcher.runOnGameThread(() -> {
            Entity self = LocalPlayer.snapshot();
            Point tile = ThievingAgent.entityTile(target.entity);
            // Boss size is clamped to 1..12 tiles and gives the square the path must reach.
            int size = Math.max(1, Math.min(12, ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "S"))));
            var path = PathFinder.findPathAroundRectangle(WalkController.getCollisionMap(),
                    new Point(self.tile.x - self.baseX, self.tile.y - self.baseY),
                    new Rectangle(tile.x - self.baseX, tile.y - self.baseY, size, size),
                    local -> inZone(new Point(local.x + self.baseX, local.y + self.baseY), self.plane));
            if (!path.isEmpty()) {
                // Path points are local; convert the chosen one back to world coordinates.
                Point local = (Point) path.get(Math.min(11, path.size() - 1));
                destination[0] = new Point(local.x + self.baseX, local.y + self.baseY);
            }
        });
        if (destination[0] != null) WalkController.walkTo(runId, destination[0]);
    }

    private static void collectLoot(long runId, Point area, Map<String, Long> before) throws Exception {
        // Loots for up to 10 s and stops as soon as the inventory holds 28 or more items.
        long deadline = ThievingAgent.nowMillis() + 10_000L;
        while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
            checkSafety(runId);
            if (SpawnActions.items(3214).size() >= 28) return;
            List<GroundItem> available = GroundLoot.allLootNear(area, ThievingAgent.plane(), 6);
            // Keeps only stacks larger than before the fight. For example, 100 before and 150 now
            // is kept; 100 and 100 is dropped.
            available.removeIf(item -> item.quantity <= before.getOrDefault(item.toKey(), 0L)
                    || !inZone(item.tile, item.plane));
            if (available.isEmpty()) {
                ThievingAgent.pause2(runId, 200L);
                // With nothing new and under a second left, stop early rather than wait out the
                // deadline.
                if (ThievingAgent.nowMillis() + 1000L >= deadline) return;
                continue;
            }
            for (GroundItem item : available) {
                if (ThievingAgent.playerTile().distance(item.tile) > 5.0) {
                    WalkController.walkTo(runId, item.tile);
                }
                // Tries each on-screen projection of the tile. After one pickup, it waits up to 3
                // s for the item to vanish, then moves on to the next item.
                for (Point target : GroundLoot.tileProjections(item.tile.x - item.baseX,
                        item.tile.y - item.baseY,
                        ThievingAgent.groundHeight(item.tile.x - item.baseX, item.tile.y - item.baseY),
                        ThievingAgent::project)) {
                    if (!ThievingAgent.isInViewport(target)) continue;
                    ThievingAgent.moveMouseHumanly(runId, target);
                    ThievingAgent.pause2(runId, 100L);
                    if (ClickVerifier.takeItemWith(runId, item, target, () -> checkSafety(runId),
                            () -> inZone(item.tile, item.plane), CerberusDailies::attack)) {
                        ThievingAgent.waitUntil(runId, () -> !GroundLoot.stillPresent(item), 3000L,
                                "Cerberus loot pickup was not confirmed.");
                        break;
                    }
                }
            }
        }
    }

    private CerberusDailies() {}
}
