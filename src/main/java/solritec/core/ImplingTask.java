package solritec.core;

import java.awt.GridLayout;
import java.awt.Point;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

final class ImplingTask {

    static volatile boolean tripActive;
    static volatile boolean huntAborted;
    static volatile boolean respawnWaiting;
    static volatile int deathCount;
    static volatile boolean escapeFromPlayers;
    static final int PLAYER_ESCAPE_TILES = 24;
    static final LootingBagTracker fight = new LootingBagTracker();
    private static final ImpSpawnCounter guardianKills = new ImpSpawnCounter();
    private static final ChatParser receiptEvents = new ChatParser();
    private static final LootTracker kitBaseline = new LootTracker();

    private static long lastScanMs;

    private static CombatKitChecker implingKit;
    private static boolean suppliesReady;
    private static boolean lootPending;
    // NPC ids scanned for Guardian imps.
    private static final Set<Integer> CATCH_IDS = Collections.singleton(8153);
    private static final CombatBoost implingState = CombatBoost.forPreset("implings");
    private static long lastArmedCheckMs;
    private static volatile long runId;

    private static volatile CatchTracker pendingCatch;
    private static volatile long lastCatchMs;
    private static volatile SpawnActions.NearbyEntity guardianTarget;
    private static volatile Object escapedNpc;
    private static volatile long escapedAtMs;

    private static long lastRestoreMs;
    private static long lastSharkMs;

    private ImplingTask() {}

    static String statusText() { return fight.describeCaught(); }
    static String summaryText() { return fight.compactSummary() + " | G " + guardianKills.getCounts(); }
    static String detailText() {
        return guardianKills.describe() + "\n" + fight.fullSummary();
    }
    static String guardianStatus() { return guardianKills.describe(); }
    static String guardianSummary() { return guardianKills.getCounts(); }

    static long[] jarCounts() {
        return new long[] {
                fight.getCaughtCount("blood"),
                fight.getCaughtCount("cursed"),
                fight.getCaughtCount("infernal"),
                fight.getCaughtCount("elderblood"),
                fight.getCaughtCount("lucky")
        };
    }

    static String countsText() {
        return "Guardians " + guardianKills.getCounts() + " | B/C/I/E/L "
                + fight.getCaughtCount("blood") + "/"
                + fight.getCaughtCount("cursed") + "/"
                + fight.getCaughtCount("infernal") + "/"
                + fight.getCaughtCount("elderblood") + "/"
                + fight.getCaughtCount("lucky");
    }
    private static long countInventory(String type) throws Exception {
        return SpawnActions.inventoryQuantities().stream()
                .filter(item -> LootingBagTracker.parseJarType(item.name).equals(type))
                .mapToLong(item -> item.quantity).sum();
    }

    private static void beginCatch(SpawnActions.NearbyEntity target) throws Exception {
        lastCatchTarget = target;
        lastCatchMs = ThievingAgent.nowMillis();
        fight.beginTracking(target.name, countInventory(LootingBagTracker.parseJarType(target.name)),
                ThievingAgent.nowMillis());
    }

    // The target of the most recent Catch click.
    private static volatile SpawnActions.NearbyEntity lastCatchTarget;
    private static void recordCatch(String jarType, long count) {
        SpawnActions.NearbyEntity target = lastCatchTarget;
        if (target != null && ThievingAgent.nowMillis() - lastCatchMs <= 12000L
                && LootingBagTracker.parseJarType(target.name).equals(jarType)) {
            ImplingSightings.recordOwnCatch(target, count);
            ImplingLearning.recordCatch(target, jarType, count);
            RevenantTargets.forgetSighting(target);
            BreakScheduler.isImplingBreakBlocked(target.entity);
        }
        ThievingAgent.requestUiRefresh();
    }

    // ---------------------------------------------------------------- options UI

    static JPanel buildOptionsPanel() {
        JPanel v = ControlPanel.createColumn();

        v.add(ControlPanel.createMutedLabel("Saved loadout"));
        v.add(new LoadoutPanel(
                ImplingLoadout.configuredName,
                name -> ImplingLoadout.configuredName = name,
                () -> ThievingAgent.running));
        JCheckBox jars = new JCheckBox(
                "Open banked Blood / Cursed / Infernal jars before hunting",
                ImplingLoadout.openJarsOn);
        jars.setToolTipText("At Play: Bank all, withdraw all eligible jars, open from slot 28, bank the loot and repeat. Elderblood and Lucky jars are excluded.");
        jars.addActionListener(e -> {
            if (!ThievingAgent.running) ImplingLoadout.openJarsOn = jars.isSelected();
        });
        v.add(jars);
        v.add(ControlPanel.createWrappedText(
                "AFK and breaks follow the elapsed-time intervals in Setup. "
                        + "Due pauses wait until the Home bank/departure step; catches never change the timer.",
                3));

        v.add(ControlPanel.createMutedLabel("Catch implings"));
        JPanel types = new JPanel(new GridLayout(0, 3));
        types.setOpaque(false);
        for (String type : List.of("blood", "cursed", "infernal", "elderblood", "lucky")) {
            JCheckBox box = new JCheckBox(type.substring(0, 1).toUpperCase(Locale.ROOT)
                    + type.substring(1) + " impling", ImplingLoadout.catchTypes.contains(type));
            box.addActionListener(e -> { if (!ThievingAgent.running) ImplingLoadout.setCatch(type, box.isSelected()); });
            types.add(box);
        }
        v.add(types);

        JCheckBox running = new JCheckBox(
                "All wilderness teleports with my Enchanted Yoshi", ImplingLoadout.runningOn);
        running.setToolTipText(
                "Off keeps every teleport and route below level 20. On permits all native wilderness destinations only while your owned Enchanted Yoshi is confirmed.");
        running.addActionListener(e -> {
            if (!ThievingAgent.running) ImplingLoadout.runningOn = running.isSelected();
        });
        v.add(running);

        JCheckBox witches = new JCheckBox(
                "Kill rare, uncommon and superior Dark witches", ImplingLoadout.witchesOn);
        JPanel witchTypes = new JPanel(new GridLayout(0, 3));
        witchTypes.setOpaque(false);
        List<JCheckBox> witchBoxes = new ArrayList<>();
        for (ImplingLoadout.WitchRarity rarity : new ImplingLoadout.WitchRarity[] {
                ImplingLoadout.WitchRarity.RARE, ImplingLoadout.WitchRarity.UNCOMMON,
                ImplingLoadout.WitchRarity.SUPERIOR }) {
            JCheckBox b = new JCheckBox(rarity.name().charAt(0)
                    + rarity.name().substring(1).toLowerCase(Locale.ROOT),
                    ImplingLoadout.witchRarities.contains(rarity));
            b.setEnabled(ImplingLoadout.witchesOn);
            b.addActionListener(e -> { if (!ThievingAgent.running) ImplingLoadout.setWitch(rarity, b.isSelected()); });
            witchBoxes.add(b);
            witchTypes.add(b);
        }
        witches.addActionListener(e -> {
            if (ThievingAgent.running) return;
            ImplingLoadout.witchesOn = witches.isSelected();
            for (JCheckBox b : witchBoxes) b.setEnabled(witches.isSelected());
        });
        v.add(witches); v.add(witchTypes);

        JCheckBox revenants = new JCheckBox(
                "Kill Blood-revenants; prioritize and bank after superiors",
                ImplingLoadout.revenantsOn);
        JPanel revenantTypes = new JPanel(new GridLayout(0, 2));
        revenantTypes.setOpaque(false);
        List<JCheckBox> revenantBoxes = new ArrayList<>();
        for (RevenantHunter.RevenantKind kind : RevenantHunter.RevenantKind.values()) {
            JCheckBox b = new JCheckBox(kind.label,
                    ImplingLoadout.revenantKinds.contains(kind));
            b.setEnabled(ImplingLoadout.revenantsOn);
            b.addActionListener(e -> { if (!ThievingAgent.running) ImplingLoadout.setRevenant(kind, b.isSelected()); });
            revenantBoxes.add(b); revenantTypes.add(b);
        }
        revenants.addActionListener(e -> {
            if (ThievingAgent.running) return;
            ImplingLoadout.revenantsOn = revenants.isSelected();
            for (JCheckBox b : revenantBoxes) b.setEnabled(revenants.isSelected());
        });
        v.add(revenants); v.add(revenantTypes);

        JCheckBox hexed = new JCheckBox(
                "Hexed demon: leave for the safe boss at one minute", ImplingLoadout.hexedOn);
        hexed.addActionListener(e -> { if (!ThievingAgent.running) ImplingLoadout.hexedOn = hexed.isSelected(); });
        v.add(hexed);

        JCheckBox dog = new JCheckBox("Collect Trick-or-treat dog (rare)",
                ImplingLoadout.collectDogOn);
        dog.addActionListener(e -> { if (!ThievingAgent.running) ImplingLoadout.collectDogOn = dog.isSelected(); });
        v.add(dog);

        JCheckBox repairCoins = new JCheckBox(
                "Repair broken gear: coins, then blood shards (after death)",
                ImplingLoadout.repairCoinsOn);
        repairCoins.addActionListener(e -> { if (!ThievingAgent.running) ImplingLoadout.repairCoinsOn = repairCoins.isSelected(); });
        v.add(repairCoins);

        JCheckBox bounty = new JCheckBox(
                "Skip bounty targets that teleport after me", ImplingLoadout.skipBountyOn);
        bounty.addActionListener(e -> { if (!ThievingAgent.running) ImplingLoadout.skipBountyOn = bounty.isSelected(); });
        v.add(bounty);

        JCheckBox repeatClicks = new JCheckBox(
                "Repeat NPC clicks: random 1-10, including single clicks", ImplingLoadout.repeatClicksOn);
        repeatClicks.addActionListener(e -> {
            if (!ThievingAgent.running) ImplingLoadout.repeatClicksOn = repeatClicks.isSelected();
        });
        v.add(repeatClicks);

        JCheckBox rings = new JCheckBox(
                "Highlight configured targets (subtle ground rings)",
                ImplingOverlay.highlightTargets);
        rings.addActionListener(e -> ImplingOverlay.highlightTargets = rings.isSelected());
        v.add(rings);

        JCheckBox hideLabels = new JCheckBox(
                "Show NPC names instead of ground rings",
                ImplingOverlay.overlayHidden);
        hideLabels.addActionListener(e -> ImplingOverlay.overlayHidden = hideLabels.isSelected());
        v.add(hideLabels);

        JCheckBox rareOnly = new JCheckBox("Snipe rare implings only", ImplingRadar.isSnipeRare());
        rareOnly.addActionListener(e -> { if (!ThievingAgent.running) ImplingRadar.setSnipeRare(rareOnly.isSelected()); });
        v.add(rareOnly);

        JCheckBox escape = new JCheckBox(
                "Escape from any nearby player (24 tiles)", escapeFromPlayers);
        escape.setToolTipText(
                "Optional, off by default. Ordinary unskulled players do not trigger an escape. "
                        + "Direct attackers retain immediate priority. Preventive escapes use the reaction setting in Setup. "
                        + "Live NPC combat is checked in both directions.");
        escape.addActionListener(e -> {
            if (!ThievingAgent.running) escapeFromPlayers = escape.isSelected();
        });
        v.add(escape);

        v.add(ControlPanel.createWrappedText(
                "Net for implings; Swift bow for Guardians and Blood-revenants; Poltergust T1/T2/T3 for eligible Dark witches. "
                + "Superior blood revenants interrupt other hunting targets; loot is followed by banking. "
                + "Rare events precede catches; catches precede other witches and normal revenants. Collects the rare Trick-or-treat dog. Empty areas rotate. Without your confirmed Enchanted Yoshi, teleports and routes stay below level 20.", 8));
        return v;
    }

    // ---------------------------------------------------------------- start / stop

    static void start() {
        if (ThievingAgent.running) return;
        ImplingRadar.prepare();
        ImplingLoadout.begin();
        AraxyteHazards.reset();
        TeleportToYou.reset();
        ImplingJarOpener.reset(ImplingLoadout.isOpenJars());
        BountyTeleport.reset();
        TargetTracker.reset();
        ImplingLoot.reset();
        RepairHandler.reset();
        lootPending = false;
        WitchKiller.reset();
        ImplingCollector.reset();
        RevenantHunter.reset();
        HexedDemonHunter.reset();
        CatchTargets.reset();
        RevenantTargets.reset();
        pendingCatch = null;
        lastArmedCheckMs = 0L;
        ImplingLearning.startJournal();
        ThievingAgent.mode = "implings";
        ThievingAgent.running = true;
        ThievingAgent.dailyDeadline = 0L;
        runId = ThievingAgent.runCounter.incrementAndGet();
        lastSharkMs = 0L;
        lastRestoreMs = 0L;
        tripActive = false;
        huntAborted = false;
        respawnWaiting = false;
        deathCount = 0;
        ImplingLoadout.resetPetCache();
        receiptEvents.reset();
        fight.reset();
        guardianKills.reset();
        GuardianRegistry.reset();
        kitBaseline.clearBaseline();
        lastScanMs = 0L;
        lastCatchTarget = null;
        escapedNpc = null;
        escapedAtMs = 0L;
        ImplingOverlay.begin();
        implingState.boost = CombatBoost.BoostType.HEART;
        implingState.reset();
        ImplingTeleports.reset();
        implingKit = null;
        suppliesReady = false;
        long run = runId;
        ScriptControl.launch(run, () -> runImplingTrip(run));
        ThievingAgent.requestUiRefresh();
    }

    static void onGameMessage(String message) {
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("implings")) return;
        String clean = DailyLogic.clean(message).toLowerCase(Locale.ROOT);
        if (clean.contains("inventory is full") || clean.contains("not enough space")) {
            abortTrip("Inventory full");
        }
        if (clean.contains("teleblock") || clean.contains("magic sickness")) {
            ThievingAgent.setStatus("Teleport blocked; escape and supply monitoring remain active.");
        }
    }

    // ---------------------------------------------------------------- main loop

    private static void runImplingTrip(long run) {
        try {
            ThievingAgent.prepareInput();
            HomeCycle.runHomeCycle(new HomeCycle.HomeCycleHooks() {
                @Override public boolean active() { return ThievingAgent.isRunCurrent(run); }
                @Override public void validate() throws Exception {
                    SharedSafety.runRetryable(run, () -> {
                        LoadoutResolver.SavedLoadout loadout = SpawnActions.findLoadout(run, ImplingLoadout.getActiveName());
                        GameThreadDispatcher.runOnGameThread(() -> {
                            implingKit = ImplingLoadout.resolveLoadout(loadout);
                            lootPending = RepairHandler.hasBrokenItems(lootPending,
                                    SpawnActions.items(3214), SpawnActions.items(1688));
                        });
                        ImplingLoadout.hidePlayerAttackOptions(run);
                        CameraController.syncCameraDistance(run);
                    }, () -> {});
                }
                @Override public void home() throws Exception {
                    if (!SharedSafety.isHomeArrived()) {
                        if (!SharedSafety.isEscapeActive()) abortTrip("Impling trip restock");
                        SharedSafety.runEmergencyHome(run, () -> {});
                    }
                    tripActive = false;
                    huntAborted = false;
                    pendingCatch = null;
                    RevenantHunter.reset();
                    ImplingTeleports.setStatus("At home");
                }
                @Override public boolean needsBank() throws Exception {
                    String reason = restockReason(run);
                    ThievingAgent.log("Impling restock decision: " + (reason.isEmpty()
                            ? "Unchanged inventory, equipment and looting bag; reuse kit and Heal" : reason));
                    if (reason.isEmpty()) ThievingAgent.setStatus(
                            "Implings: inventory unchanged; skipping bank/loadout spawn, then Heal and continue...");
                    return !reason.isEmpty();
                }
                @Override public void bank() throws Exception {
                    ImplingTeleports.setStatus("Banking");
                    kitBaseline.clearBaseline();
                    SharedSafety.runRetryable(run, () -> SharedSafety.runNested(() -> {
                        ImplingLoadout.bankImplings(run);
                        if (lootPending) {
                            if (ImplingLoadout.isRepairCoins()) RepairHandler.performRepairs(run);
                            lootPending = false;
                        }
                        ImplingJarOpener.openBankedJars(run);
                    }), () -> {});
                    suppliesReady = false;
                    fight.resetDetection();
                    lastCatchTarget = null;
                    escapedNpc = null;
                    escapedAtMs = 0L;
                }
                @Override public void loadout() throws Exception {
                    ImplingTeleports.setStatus("Preparing kit / Heal");
                    SharedSafety.runRetryable(run, () -> SharedSafety.runNested(() -> prepare(run)), () -> {
                        if (!SharedSafety.isHomeArrived()) {
                            abortTrip("AFK relocation during Impling kit preparation");
                            throw new SharedSafety.EscapeSignal();
                        }
                    });
                }
                @Override public void depart() throws Exception {
                    String reason = restockReason(run);
                    if (!reason.isEmpty()) {
                        ThievingAgent.setStatus("Implings: " + reason + "; restocking before departure...");
                        tripActive = false;
                        return;
                    }
                    if (HexedDemonHunter.canAttemptHexed() && HexedDemonHunter.reserveEvent()) {
                        tripActive = false;
                        HexedDemonHunter.runHexedDetour(run);
                        return;
                    }
                    guardianKills.retainTracked(GuardianRegistry.allTokens());
                    try {
                        if (!SharedSafety.isHomeArrived()) {
                            abortTrip("Next Impling trip is waiting for a settled home arrival");
                            throw new SharedSafety.EscapeSignal();
                        }
                        ImplingTeleports.teleportToNative(run);
                    } catch (SharedSafety.EscapeSignal escape) {
                        ImplingTeleports.recordVisit(
                                GameStateCheck.isPlayerThreat(SharedSafety.getEscapeReason()));
                        tripActive = false;
                        return;
                    }
                    tripActive = !ThievingAgent.isAtHome();
                }
                @Override public void hunt() throws Exception {
                    if (!tripActive || SharedSafety.isEscapeActive()) return;
                    try {
                        huntImplings(run);
                    } catch (SharedSafety.EscapeSignal | Abort stop) {
                        String reason = SharedSafety.getEscapeReason().toLowerCase(Locale.ROOT);
                        ImplingTeleports.recordVisit(reason.contains("player") || reason.contains("bounty")
                                || reason.contains("skulled") || reason.contains("enemy"));
                    } catch (SharedSafety.SafetyInterrupt escape) {
                        if (escape.action == SharedSafety.SafetyAction.RESUPPLY || escape.moved) {
                            abortTrip(escape.moved ? "AFK relocation; restarting the Impling trip"
                                    : "Impling food/restores exhausted");
                            ImplingTeleports.recordVisit(false);
                        } else throw escape;
                    }
                }
                @Override public void recoverDeath() throws Exception { handleDeath(run); }
                @Override public void recoverEscape() throws Exception {
                    ImplingTeleports.recordVisit(GameStateCheck.isPlayerThreat(SharedSafety.getEscapeReason()));
                    home();
                }
                @Override public void recoverMovement(Exception fault) throws Exception {
                    tripActive = false;
                    ThievingAgent.setStatus("Implings: interrupted movement; returning home and restarting the trip...");
                    ImplingTeleports.recordVisit(false);
                    abortTrip("Interrupted Impling movement recovery");
                    SharedSafety.runEmergencyHome(run, () -> {});
                    huntAborted = false;
                }
            });
        } catch (ThievingAgent.NotRunningException | ScriptControl.SchedulerException
                | GameThreadDispatcher.GameTimeoutException expected) {
            // A stopped or superseded run ends quietly.
        } catch (Throwable fault) {
            ThievingAgent.log("Impling task fault: " + ThievingAgent.describeError(fault));
            if (ThievingAgent.isRunCurrent(run)) {
                try {
                    if (!ThievingAgent.isAtHome() || SharedSafety.isEscapeActive()) {
                        abortTrip("Impling setup or action failed");
                        SharedSafety.runEmergencyHome(run, () -> {});
                        tripActive = false;
                        huntAborted = false;
                        SharedSafety.runNested(() -> SharedSafety.runRetryable(run, () ->
                                ImplingLoadout.bankImplings(run), () -> {}));
                    }
                } catch (Exception recovery) {
                    ThievingAgent.log("Impling recovery: " + ThievingAgent.describeError(recovery));
                }
                if (ThievingAgent.isRunCurrent(run)) {
                    ThievingAgent.stopWithMessage(fault.getMessage() == null
                            ? "The Impling run stopped; check SpawnPK."
                            : fault.getMessage());
                }
            }
        } finally {
            tripActive = false;
            pendingCatch = null;
            respawnWaiting = false;
            implingKit = null;
            suppliesReady = false;
            kitBaseline.clearBaseline();
            guardianTarget = null;
            guardianFight = null;
            guardianEvents.reset();
            RevenantHunter.reset();
            HexedDemonHunter.resetState();
            ImplingOverlay.clearFocus();
        }
    }

    // ---------------------------------------------------------------- death handling

    /**
     * The character died: drop the trip state, pause input until the respawn is
     * confirmed, then let the home cycle restore the loadout.
     */
    private static void handleDeath(long run) throws Exception {
        ImplingLearning.recordDeath();
        deathCount++;
        lootPending = true;
        RepairHandler.reset();
        tripActive = false;
        pendingCatch = null;
        respawnWaiting = true;
        huntAborted = false;
        RevenantHunter.reset();
        suppliesReady = false;
        kitBaseline.clearBaseline();
        guardianTarget = null;
        guardianFight = null;
        guardianEvents.reset();
        receiptEvents.reset();
        fight.resetDetection();
        lastCatchTarget = null;
        escapedNpc = null;
        escapedAtMs = 0L;
        ImplingOverlay.clearFocus();
        ImplingLoadout.resetPetCache();
        ImplingTeleports.recordVisit(true);
        ThievingAgent.setStatus(
                "Implings: death detected; waiting for respawn before restoring the loadout...");
        ThievingAgent.log("Impling death #" + deathCount
                + "; pausing input until confirmed respawn.");
        try {
            SharedSafety.runInRecheckScope(() -> RespawnWaiter.waitForRespawn(
                    new RespawnWaiter.RespawnHost() {
                        @Override public boolean active() { return ThievingAgent.isRunCurrent(run); }
                        @Override public long time() { return ThievingAgent.nowMillis(); }
                        @Override public int hp() throws Exception {
                            return SpawnActions.currentStat(3);
                        }
                        @Override public LocalPlayer.Entity position() throws Exception {
                            return LocalPlayer.current();
                        }
                        @Override public void pause(long ms) throws Exception {
                            ThievingAgent.pause2(run, ms);
                        }
                    }));
            SharedSafety.resetState(run);
            receiptEvents.reset();
            ThievingAgent.log("Impling respawn confirmed; restarting home, bank and saved '"
                    + "Implings" + "' loadout.");
            ThievingAgent.setStatus("Implings: respawn confirmed; returning home to restore '"
                    + "Implings" + "'...");
        } finally { respawnWaiting = false; }
    }

    // ---------------------------------------------------------------- prayer prep

    /**
     * The prayer to keep active while hunting, or null when none is required.
     */
    static String requiredPrayer() {
        if (HexedDemonHunter.active()) return "Protect from Magic";
        if (!tripActive || respawnWaiting || guardianTarget != null) return null;
        if (implingState.prayer == CombatBoost.PrayerMode.MANUAL) return null;
        return PrayerHelper.overrideOrDefault(implingState.prayer.label);
    }

    // ---------------------------------------------------------------- hunting loop

    private static void huntImplings(long run) throws Exception {
        ThievingAgent.waitUntil(run, () -> LocalPlayer.current().isLoaded(), 15000L,
                "The hunting region is still loading.");
        int illegalStreak = 0;
        long lastCatches = catchCount();
        WaitTracker runLeash = new WaitTracker();
        ImplingScan filter = new ImplingScan();
        ActionThrottle throttle = new ActionThrottle();
        ImplingLoadout.Debouncer armDebounce = new ImplingLoadout.Debouncer();
        CatchTracker catchTracker = new CatchTracker();
        CursorWander wander = new CursorWander(ThievingAgent.playerTile());
        pendingCatch = catchTracker;
        String lastSightingKey = "";
        long lastNoTargetMs = 0;
        long noTargetSince = 0;
        Object noTargetKey = null;
        boolean snipeRare = ImplingRadar.isSnipeRare();

        while (ThievingAgent.isRunCurrent(run)) {
            try {
                checkTripState(run);
                if (huntAborted) throw new Abort();
                if (ThievingAgent.isAtHome()) {
                    abortTrip("Returned home from the hunting area");
                    throw new Abort();
                }

                BountyTeleport.tryBountySkip(run);

                // Guardian imps take priority over every catch.
                List<SpawnActions.NearbyEntity> guardians = findImplings();
                if (!guardians.isEmpty()) {
                    startGuardianFight(run, guardians.get(0));
                    continue;
                }

                long currentCatches = catchCount();
                if (currentCatches > lastCatches) { illegalStreak = 0; }
                lastCatches = currentCatches;

                WaitTracker.ReadyState leash = runLeash.evaluate(
                        !ImplingLoadout.isArmed() || ImplingLoadout.hasActiveYoshi(),
                        ThievingAgent.nowMillis());
                if (leash == WaitTracker.ReadyState.WAIT) {
                    ThievingAgent.setStatus(
                            "Waiting for the confirmed Enchanted Yoshi follower to finish arriving...");
                    ThievingAgent.pause2(run, 150);
                    continue;
                }
                if (leash == WaitTracker.ReadyState.LOST) {
                    abortTrip("The owned Enchanted Yoshi remained unconfirmed for 8 seconds");
                    throw new Abort();
                }

                // Hunt only with free space, food and restores.
                List<SpawnActions.InventoryItem> restockFood = SpawnActions.items(3214);
                if (restockFood.size() < 28
                        && SharedSafety.firstEdible(restockFood) != null
                        && SharedSafety.findRestore(restockFood) != null) {
                    List<SpawnActions.NearbyEntity> resting = findImplings();
                    if (!resting.isEmpty()) {
                        startGuardianFight(run, resting.get(0));
                        continue;
                    }
                    boolean observedLoot =
                            fight.hasNonBlood || hasValuableImpling(restockFood);
                    boolean observedLucky =
                            fight.hasLucky || restockFood.stream()
                                    .anyMatch(i -> ImplingTypes.isLuckyJar(i.name));
                    if (observedLucky) {
                        abortTrip("Lucky impling caught; banking immediately");
                        throw new Abort();
                    }
                    SpawnActions.NearbyEntity pending = catchTracker.getTarget();
                    boolean pendingStaff = pending != null && CatchTargets.isLuckyOrElderblood(pending.name);
                    if (!pendingStaff) {
                        if (RevenantHunter.collectLoot(run, true)) continue;
                        SpawnActions.NearbyEntity revenant = RevenantHunter.nextTarget(true);
                        if (revenant != null) {
                            armDebounce.shouldFire(true, ThievingAgent.nowMillis());
                            RevenantHunter.attackTarget(run, revenant);
                            continue;
                        }
                        if (ImplingCollector.collectImpling(run)
                                || WitchKiller.collectPending(run, true)) continue;
                        SpawnActions.NearbyEntity witch = WitchKiller.findTarget(true);
                        if (witch != null) {
                            armDebounce.shouldFire(true, ThievingAgent.nowMillis());
                            WitchKiller.attackTarget(run, witch);
                            continue;
                        }
                    }
                    if (pending != null && !pendingStaff
                            && CatchTargets.findTarget() != null) {
                        ThievingAgent.log(
                                "Ordinary Catch interrupted by a Lucky/Elderblood impling.");
                        catchTracker.clear();
                    }
                    SpawnActions.NearbyEntity catchOnly = catchTracker.getTarget();
                    if (catchOnly != null) {
                        String t = LootingBagTracker.parseJarType(catchOnly.name);
                        boolean clickable = CampCheck.isValidNpc(catchOnly)
                                && ImplingLoadout.isSafeClick(
                                        ThievingAgent.entityTile(catchOnly.entity),
                                        ThievingAgent.plane());
                        CatchTracker.CatchOutcome outcome =
                                catchTracker.checkOutcome(clickable, fight.getLootCount(t),
                                        countInventory(t), ThievingAgent.nowMillis());
                        if (outcome != CatchTracker.CatchOutcome.PENDING) {
                            if (outcome == CatchTracker.CatchOutcome.CAUGHT) {
                                illegalStreak = 0;
                                ThievingAgent.log(
                                        "Impling target released after matching catch receipt: "
                                                + catchOnly.name + " index=" + catchOnly.index);
                            } else {
                                ThievingAgent.log(
                                        "Impling target deferred without catch credit: "
                                                + catchOnly.name + " / " + outcome);
                            }
                            CatchTargets.startCooldown(catchOnly.entity);
                            throttle.startCooldown(catchOnly.entity, ThievingAgent.nowMillis());
                            catchTracker.clear();
                            ImplingOverlay.clearFocus();
                            continue;
                        }
                        if (!clickable) {
                            ThievingAgent.setStatus(
                                    "Waiting briefly for the pending " + catchOnly.name
                                            + " catch receipt...");
                            ThievingAgent.pause2(run, 100);
                            continue;
                        }
                    }

                    GuardianRegistry.GuardianEntry knownGuardian = GuardianRegistry.currentEntry();
                    if (knownGuardian != null && !ImplingLearning.isSafeSpot(knownGuardian.tile)) {
                        knownGuardian = null;
                    }
                    boolean guardianFar = knownGuardian != null
                            && ThievingAgent.playerTile().distance(knownGuardian.tile) > 12.0;
                    List<SpawnActions.NearbyEntity> lowValue =
                            filter.filterNearby(observedLoot, ThievingAgent.playerTile(),
                                    ImplingRadar.findRareImplings(snipeRare));
                    final ActionThrottle cooldowns = throttle;
                    lowValue.removeIf(t -> !cooldowns.isCooldownOver(t.entity, ThievingAgent.nowMillis()));
                    if (Hotspots.isDeepWildActive()) {
                        lowValue.removeIf(t -> !ImplingLearning.isSafeSpot(t.location));
                    }
                    lowValue.removeIf(t -> !ImplingLoadout.isSafeClick(t.location, currentPlane()));
                    if (catchOnly != null
                            && lowValue.stream().noneMatch(t -> t.entity == catchOnly.entity)) {
                        lowValue.add(catchOnly);
                    }
                    if (!guardianFar && ImplingScan.matchesOverride(
                            false, observedLoot, !lowValue.isEmpty())) {
                        abortTrip("Nearby rare implings collected; banking loot");
                        throw new Abort();
                    }
                    if (lowValue.isEmpty()) {
                        if (WitchKiller.collectPending(run, false)) {
                            armDebounce.shouldFire(true, ThievingAgent.nowMillis());
                            continue;
                        }
                        SpawnActions.NearbyEntity witch = WitchKiller.findTarget(false);
                        if (witch != null) {
                            armDebounce.shouldFire(true, ThievingAgent.nowMillis());
                            WitchKiller.attackTarget(run, witch);
                            continue;
                        }
                        if (RevenantHunter.collectLoot(run, false)) {
                            armDebounce.shouldFire(true, ThievingAgent.nowMillis());
                            continue;
                        }
                        SpawnActions.NearbyEntity revenant = RevenantHunter.nextTarget(false);
                        if (revenant != null) {
                            armDebounce.shouldFire(true, ThievingAgent.nowMillis());
                            RevenantHunter.attackTarget(run, revenant);
                            continue;
                        }
                        LocalPlayer.Entity tsSnapshot = LocalPlayer.snapshot();
                        TargetTracker.Tracked sighting =
                                TargetTracker.pickTarget(tsSnapshot);
                        if (sighting != null) {
                            armDebounce.shouldFire(true, ThievingAgent.nowMillis());
                            ThievingAgent.setStatus("Approaching seen "
                                    + sighting.name + " at "
                                    + sighting.position.x + "," + sighting.position.y + "...");
                            if (!TargetTracker.isApproaching(tsSnapshot, sighting.position)) {
                                try { WalkController.walkToImpling(run, sighting.position); }
                                catch (WalkController.WalkBlocked skipUnroutableSighting) {
                                    CatchTargets.startCooldown(sighting.npc);
                                }
                            }
                            ThievingAgent.pause2(run, 100); continue;
                        }
                        // Recheck a remembered NPC for up to 30 seconds after it was first seen.
                        RevenantTargets.RevenantSighting rememberedRevenant =
                                RevenantTargets.latestSighting(ThievingAgent.plane());
                        if (rememberedRevenant != null
                                && !rememberedRevenant.key().equals(lastSightingKey)) {
                            lastSightingKey = rememberedRevenant.key();
                            lastNoTargetMs = ThievingAgent.nowMillis();
                        }
                        if (rememberedRevenant != null
                                && ThievingAgent.nowMillis() - lastNoTargetMs < 30000L
                                && ThievingAgent.playerTile().distance(
                                        rememberedRevenant.position) > 6.0
                                && ImplingLoadout.isSafeClick(
                                        rememberedRevenant.position, ThievingAgent.plane())) {
                            Point playerTile = ThievingAgent.playerTile();
                            // Move at most 13 tiles towards the remembered position.
                            double stepScale = Math.min(1.0,
                                    13.0 / playerTile.distance(rememberedRevenant.position));
                            Point travelPoint = new Point(
                                    playerTile.x + (int) Math.round(
                                            (rememberedRevenant.position.x - playerTile.x) * stepScale),
                                    playerTile.y + (int) Math.round(
                                            (rememberedRevenant.position.y - playerTile.y) * stepScale));
                            try {
                                WalkController.walkToNoFallback(run, travelPoint);
                                armDebounce.shouldFire(true, ThievingAgent.nowMillis());
                                ThievingAgent.setStatus("Rechecking remembered "
                                        + rememberedRevenant.npcName + " at "
                                        + rememberedRevenant.position.x + ","
                                        + rememberedRevenant.position.y + "...");
                                continue;
                            } catch (WalkController.WalkBlocked | WalkController.SettleTimeout skipUnreachable) {
                                ThievingAgent.log("Remembered NPC approach is blocked; continuing local search.");
                            }
                        }
                        // No target for a while: change location.
                        if (armDebounce.shouldFire(WitchKiller.hasPending() || RevenantHunter.hasPendingKills(), ThievingAgent.nowMillis())) {
                            ImplingTeleports.markCooldown();
                            if (changeLocation(run)) {
                                filter = new ImplingScan(); throttle = new ActionThrottle();
                                armDebounce = new ImplingLoadout.Debouncer(); wander = new CursorWander(ThievingAgent.playerTile());
                                catchTracker.clear(); runLeash.reset();
                                lastCatches = catchCount(); illegalStreak = 0;
                                lastSightingKey = ""; lastNoTargetMs = 0;
                            } else armDebounce = new ImplingLoadout.Debouncer();
                            ThievingAgent.pause2(run, 150); continue;
                        }
                        LocalPlayer.Entity winPos = LocalPlayer.snapshot();
                        Point wTile = wander.nextPoint(winPos.tile,
                                winPos.isMoving()
                                        || WalkController.isNearTarget(winPos, winPos.destination),
                                ThievingAgent.nowMillis(), ThievingAgent.random,
                                candidate ->
                                        ImplingLoadout.isSafeClick(candidate, winPos.plane)
                                        && ImplingLearning.isRouteUsable(candidate, winPos.tile));
                        if (wTile != null) {
                            try { WalkController.walkToNoFallback(run, wTile); }
                            catch (WalkController.WalkBlocked | WalkController.SettleTimeout recoverableRoutePause) {
                                ThievingAgent.log("Impling local search step unavailable; trying another nearby tile.");
                            }
                        }
                        ThievingAgent.setStatus(
                                "Implings: searching nearby; change location after 10 seconds without a valid target...");
                        ThievingAgent.pause2(run, 150); continue;
                    }

                    armDebounce.shouldFire(true, ThievingAgent.nowMillis());
                    SpawnActions.NearbyEntity t = catchTracker.getTarget() != null ? catchTracker.getTarget() : lowValue.get(0);
                    // Recheck the route when the target changes or every 1.5 seconds.
                    if (t.entity != noTargetKey || ThievingAgent.nowMillis() - noTargetSince >= 1500L) {
                        noTargetKey = t.entity;
                        noTargetSince = ThievingAgent.nowMillis();
                        if (!WalkController.canReachNearTile(run, ThievingAgent.entityTile(t.entity))) {
                            CatchTargets.startCooldown(t.entity);
                            throttle.startCooldown(t.entity, ThievingAgent.nowMillis());
                            catchTracker.clear();
                            ImplingOverlay.clearFocus();
                            ThievingAgent.setStatus("Skipping unreachable " + t.name
                                    + "; looking for another impling...");
                            ThievingAgent.log("No collision-checked route to impling: "
                                    + t.name + " index=" + t.index);
                            continue;
                        }
                    }
                    if (catchTracker.getTarget() == null) {
                        String type = LootingBagTracker.parseJarType(t.name);
                        catchTracker.select(t, fight.getLootCount(type),
                                countInventory(type), ThievingAgent.nowMillis());
                    }
                    ImplingLoadout.ensureButterflyNet(run, implingKit.weaponId());
                    Point tile = ThievingAgent.entityTile(t.entity);
                    double distance = ThievingAgent.playerTile().distance(tile);
                    ThievingAgent.setStatus("Catch " + t.name + " - player escape has priority...");
                    long before = catchCount();
                    ImplingOverlay.setFocus(t);
                    if (!SpawnActions.tryActionGuarded(run, t, "Catch",
                            () -> {
                                beginCatch(t);
                                String type = LootingBagTracker.parseJarType(t.name);
                                catchTracker.markSent(fight.getLootCount(type), countInventory(type));
                            },
                            () -> canCatchTarget(t))) {
                        if (distance > 5.0) {
                            if (distance > 5.0 && TargetTracker.isApproaching(
                                    LocalPlayer.snapshot(), tile)) {
                                ThievingAgent.setStatus("Following moving " + t.name
                                        + "; keeping Catch and PK checks active...");
                                ThievingAgent.pause2(run, 150); continue;
                            }
                            try { WalkController.walkToImpling(run, tile); }
                            catch (WalkController.WalkBlocked skipUnreachable) {
                                if (throttle.canAct(t, ThievingAgent.playerTile(), before,
                                        ThievingAgent.nowMillis())) {
                                    CatchTargets.startCooldown(t.entity); catchTracker.clear();
                                    ImplingSightings.renewSightings(t.location);
                                    ImplingOverlay.clearFocus();
                                    ThievingAgent.setStatus("Skipping unreachable " + t.name
                                            + "; choosing another impling...");
                                }
                            }
                            ThievingAgent.pause2(run, 450); continue;
                        }
                        if (throttle.tryAct(t, ThievingAgent.playerTile(), before,
                                ThievingAgent.nowMillis(), WalkController.canWalkTo(run, tile)) || ++illegalStreak >= 6) {
                            CatchTargets.startCooldown(t.entity);
                            catchTracker.clear();
                            throttle.startCooldown(t.entity, ThievingAgent.nowMillis());
                            ImplingOverlay.clearFocus();
                            ThievingAgent.setStatus("Skipping unreachable or unavailable "
                                    + t.name + "; choosing another target...");
                            illegalStreak = 0;
                        }
                        ThievingAgent.pause2(run, 600); continue;
                    }
                    clickCatch(run, t, before);
                    long timeout = ThievingAgent.nowMillis()
                            + ImplingJarOpener.randomDelay(ThievingAgent.random)
                            + (distance > 5.0 ? Math.min(4000L, (long) (distance * 180.0)) : 0L);
                    while (ThievingAgent.isRunCurrent(run) && ThievingAgent.nowMillis() < timeout) {
                        checkTripState(run);
                        if (catchCount() > before) { illegalStreak = 0; break; }
                        if (!SpawnActions.isStillPresent(t)
                                || ThievingAgent.playerTile().distance(
                                        ThievingAgent.entityTile(t.entity)) <= 5.0 && distance > 5.0
                                || !findImplings().isEmpty() || RevenantHunter.hasTarget()
                                || WitchKiller.findTarget(true) != null) break;
                        ThievingAgent.pause2(run, 100);
                    }
                    LocalPlayer.Entity post = LocalPlayer.snapshot();
                    boolean reached = (escapedNpc == t.entity && escapedAtMs >= lastCatchMs)
                            || post.tile.distance(ThievingAgent.entityTile(t.entity)) <= 5.0
                                    && WalkController.canWalkTo(run, ThievingAgent.entityTile(t.entity));
                    if (post.isMoving() && throttle.tryAct(t, post.tile, catchCount(),
                            ThievingAgent.nowMillis(), reached)) {
                        CatchTargets.startCooldown(t.entity);
                        catchTracker.clear();
                        ImplingSightings.renewSightings(t.location);
                        ImplingOverlay.clearFocus();
                        ThievingAgent.setStatus("Skipping unreachable " + t.name
                                + " after 3 Catch attempts without movement; choosing another impling...");
                        ThievingAgent.log("Impling unreachable cooldown: "
                                + t.name + " at " + t.location);
                    }
                    continue;
                }

                abortTrip("Inventory full or Impling supplies exhausted");
                throw new Abort();
            } catch (SharedSafety.SafetyInterrupt action) {
                // The safety pause does not count as targeting time.
                catchTracker.shiftDeadlines(action.delayMs);
                if (action.moved || action.action == SharedSafety.SafetyAction.RESUPPLY)
                    throw action;
            } catch (LocalPlayer.AreaLoadingException mapLoading) {
                long loadStart = ThievingAgent.nowMillis();
                runLeash.reset();
                SharedSafety.runRetryable(run, () -> ThievingAgent.waitUntil(run,
                        () -> LocalPlayer.current().isLoaded(), 15000L,
                        "The hunting map did not finish loading."), () -> abortTrip(
                        "AFK relocation during region loading"));
                catchTracker.shiftDeadlines(ThievingAgent.nowMillis() - loadStart);
            }
        }
    }

    // ---------------------------------------------------------------- location change

    private static boolean changeLocation(long run) throws Exception {
        checkTripState(run);
        List<SpawnActions.InventoryItem> food = SpawnActions.items(3214);
        List<SpawnActions.InventoryItem> restores = SpawnActions.items(1688);
        boolean ready = implingKit != null && implingKit.evaluate(
                SpawnActions.inventoryQuantities(), restores, food.size(),
                CombatKitChecker.ReuseMode.REUSE).ready() && ImplingLoadout.hasGuardianLoadout(food, restores);
        String reason = kitBaseline.describeChange(SpawnActions.inventoryQuantities(), restores,
                fight.lootingBag, fight.hasNonBlood || fight.hasLucky, ready);
        if (!reason.isEmpty()) {
            abortTrip("Bank before changing location: " + reason);
            throw new Abort();
        }
        try {
            boolean selected = ImplingTeleports.teleportWithFallback(run);
            if (selected) {
                guardianKills.retainTracked(GuardianRegistry.allTokens());
                fight.stopTracking(); lastCatchTarget = null;
                escapedNpc = null; escapedAtMs = 0L; ImplingOverlay.clearFocus();
            }
            return selected;
        } finally {
            if (ThievingAgent.isRunCurrent(run) && !SharedSafety.isEscapeActive()
                    && !ThievingAgent.isAtHome()) tripActive = true;
        }
    }

    // ---------------------------------------------------------------- preparation

    private static void prepare(long run) throws Exception {
        if (!SharedSafety.isHomeArrived())
            throw new ThievingAgent.RunStopException("Spawning Implings requires home.");
        ThievingAgent.setStatus(suppliesReady
                ? "Implings: reusing the unchanged kit and healing at home..."
                : "Implings: restoring saved loadout '" + ImplingLoadout.getActiveName() + "'...");
        if (!suppliesReady) SpawnActions.spawnLoadoutOrSelect(run,
                ImplingLoadout.getActiveName(), () -> suppliesReady = true,
                ImplingLoadout.isRunning()
                        && ImplingLoadout.waitForActiveYoshi(run));
        ThievingAgent.waitUntil(run,
                () -> !SpawnActions.items(3214).isEmpty(), 10000L,
                "The Implings loadout did not supply inventory items.");
        ImplingLoadout.ensureButterflyNet(run, implingKit.weaponId());
        ImplingLoadout.openLootingBag(run);
        ThievingAgent.waitUntil(run, ImplingTask::isKitReady, 15000L,
                "The Implings kit is incomplete: check net, guardian weapon, opened looting bag, Heart, food and restores.");
        HomeHeal.healHome(run);
        implingState.validate();
        if (SpawnActions.statValue(5) >= 25 && SpawnActions.statValue(3) >= 20) {
            if (SpawnActions.currentStat(5) <= 25
                    || SpawnActions.currentStat(3) * 100 / Math.max(1, SpawnActions.statValue(3)) <= 65) {
                BankHelper.closeBankPrompt(run);
                if (SpawnActions.currentStat(5) <= 25)
                    drinkRestore(run, SpawnActions.items(3214));
                while (SpawnActions.currentStat(3)
                        * 100 / Math.max(1, SpawnActions.statValue(3)) <= 65) {
                    eatFood(run, SpawnActions.items(3214));
                    ThievingAgent.pause2(run, 1600);
                }
            }
            if (ImplingLoadout.isRunning() && !ImplingLoadout.hasActiveYoshi()
                    && SpawnActions.items(3214).stream().anyMatch(i ->
                            SlayerTasks.normalize(i.name).matches("enchanted yoshi(?: pet)?")))
                ImplingLoadout.restoreYoshiPet(run);
            ImplingLoadout.setArmed(ImplingLoadout.hasActiveYoshi());
            if (ImplingLoadout.witchesEnabled() || ImplingLoadout.isHexed()) {
                boolean poltergust = false;
                for (SpawnActions.InventoryItem item : SpawnActions.items(3214))
                    poltergust |= ImplingLoadout.isPoltergustWeapon(SpawnActions.loadNativeItem(item.itemId));
                for (SpawnActions.InventoryItem item : SpawnActions.items(1688))
                    poltergust |= ImplingLoadout.isPoltergustWeapon(SpawnActions.loadNativeItem(item.itemId));
                if (!poltergust)
                    throw new ThievingAgent.RunStopException("Save a Poltergust T1, T2 or T3 in '"
                            + ImplingLoadout.getActiveName() + "', or disable Dark witches and Hexed demon.");
            }
            GameThreadDispatcher.runOnGameThread(() -> {
                ThievingAgent.checkRunning(run);
                if (kitBaseline.isUnset())
                    kitBaseline.snapshot(SpawnActions.inventoryQuantities(), SpawnActions.items(1688), fight.lootingBag);
            });
            HexedDemonHunter.queryNativeTimer(run);
            return;
        }
        throw new ThievingAgent.RunStopException("The loadout has insufficient Prayer/Hitpoints. Check its skills.");
    }

    static void prepareInventory(long run) throws Exception {
        if (!SharedSafety.isHomeArrived()) return;
        BankHelper.closeBankPrompt(run);
        SpawnActions.enableProtectItem(run);
        if (implingState.prayer != CombatBoost.PrayerMode.MANUAL)
            SpawnActions.enablePrayer(run, implingState.prayer.label);
        SpawnActions.openTab(run, "inventory");
    }

    private static String restockReason(long run) throws Exception {
        if (ImplingJarOpener.isActive()) return "Opening banked common Impling jars before hunting";
        // A confirmed broken item always triggers a bank visit.
        if (lootPending) return "Repair check before restoring the loadout";
        String[] reason = new String[] { "" };
        SharedSafety.runRetryable(run, () -> GameThreadDispatcher.runOnGameThread(() -> {
            ThievingAgent.checkRunning(run);
            if (!SharedSafety.isHomeArrived())
                throw new ThievingAgent.RunStopException(
                        "Impling restock decisions require a settled home arrival.");
            reason[0] = kitBaseline.describeChange(SpawnActions.inventoryQuantities(),
                    SpawnActions.items(1688), fight.lootingBag,
                    fight.hasNonBlood || fight.hasLucky,
                    suppliesReady && isKitReady());
        }), () -> {
            if (!SharedSafety.isHomeArrived()) {
                abortTrip("AFK relocation during restock check");
                SharedSafety.runEmergencyHome(run, () -> {});
            }
        });
        return reason[0];
    }

    static boolean threat() throws Exception { return SharedSafety.isDanger(); }

    static boolean hasPendingWork() throws Exception {
        return !ImplingRadar.findRareImplings(ImplingRadar.isSnipeRare()).isEmpty()
                || WitchKiller.findTarget(false) != null
                || RevenantHunter.nextTarget(false) != null
                || ImplingCollector.available()
                || HexedDemonHunter.canAttemptHexed()
                || BreakScheduler.canBreakNow()
                || !findImplings().isEmpty()
                || fight.hasNonBlood || hasValuableImpling(SpawnActions.items(3214));
    }

    private static int currentPlane() {
        try { return ThievingAgent.plane(); } catch (Exception noPlayer) { return -1; }
    }

    private static boolean canCatchTarget(SpawnActions.NearbyEntity target) throws Exception {
        return !huntAborted && ImplingLoadout.isCatchEnabled(target.name)
                && ImplingLoadout.isSafeClick(ThievingAgent.entityTile(target.entity), ThievingAgent.plane())
                && !RevenantHunter.hasTarget() && WitchKiller.findTarget(true) == null
                && !ImplingCollector.available() && findImplings().isEmpty();
    }

    // Repeats the Catch click while the target stays valid.
    private static void clickCatch(long run, SpawnActions.NearbyEntity target, long before) throws Exception {
        ClickPacing.ClickSession session = new ClickPacing.ClickSession() {
            @Override public void checkpoint() throws Exception { checkTripState(run); }

            @Override public boolean current() throws Exception {
                return CampCheck.isValidNpc(target) && canCatchTarget(target) && catchCount() <= before;
            }

            @Override public void waitBetween(long ms) throws Exception {
                ThievingAgent.pause2(run, ms);
            }

            @Override public boolean click() throws Exception {
                return SpawnActions.tryActionGuarded(run, target, "Catch",
                        () -> beginCatch(target), this::current);
            }
        };
        int plannedClicks = ClickRandomizer.rollClickCount(
                ThievingAgent.random, ImplingLoadout.isRepeatClicks());
        ClickRandomizer.performClicks(session, ThievingAgent.random, plannedClicks);
    }

    // Hostile Guardian imps within 24 tiles.
    static List<SpawnActions.NearbyEntity> findImplings() throws Exception {
        Point position = ThievingAgent.playerTile();
        Object localPlayer = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
        int clientTick = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
        int localIndex = ThievingAgent.toInt(ThievingAgent.getField2(localPlayer, "m"));
        List<SpawnActions.NearbyEntity> found = new ArrayList<>();
        List<SpawnActions.NearbyEntity> candidates = SpawnActions.findNearbyWithin24(CATCH_IDS);
        GuardianRegistry.recordSeen(candidates);
        for (SpawnActions.NearbyEntity npc : candidates) {
            if (GuardianRegistry.isOccupied(npc)) {
                GuardianRegistry.forget(npc);
                continue;
            }
            if (!(position.distance(npc.location) > 24.0) && FightTimer.isImpTarget(npc.id, npc.name,
                    ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "m")), clientTick,
                    localIndex, npc.index, position.distance(npc.location))) {
                found.add(npc);
                if (ThievingAgent.running && ThievingAgent.mode.equals("implings") && tripActive && !respawnWaiting
                        && guardianKills.registerSpawnKeyed(npc.entity, GuardianRegistry.lookupToken(npc))) {
                    ThievingAgent.log("Guardian spawn recognized: index=" + npc.index + " tile=" + npc.location
                            + "; " + guardianKills.describe());
                    ThievingAgent.requestUiRefresh();
                }
            }
        }
        return found;
    }

    static void abortTrip(String reason) {
        huntAborted = true;
        SharedSafety.escape(reason, false);
    }

    static void checkWildernessBoundary() {
        if (ThievingAgent.running && ThievingAgent.mode.equals("implings") && tripActive && !respawnWaiting
                && !SharedSafety.isEscapeActive() && !SharedSafety.isRecheckScope()) {
            try {
                LocalPlayer.Entity self = LocalPlayer.current();
                if (self.isLoaded() && !self.home()
                        && !ImplingLoadout.isSafePair(self.tile, self.destination, self.plane)) {
                    abortTrip("Wilderness boundary reached; cancelling the hunting trip before further movement");
                }
            } catch (Exception ignored) { }
        }
    }

    static void onEventTokensConfirmed() {
        kitBaseline.markTokensConfirmed();
        abortTrip("Trick-or-treat dog tokens confirmed; banking event loot");
    }

    static void armBankHold() {
        kitBaseline.markDemonVisit();
    }

    static void releaseBankHold() {
        kitBaseline.markRevenantLooted();
    }

    // Runs a click action inside the wilderness boundary guard while hunting.
    static void runWithRouting(ThievingAgent.AgentContext action) throws Exception {
        if (HexedDemonHunter.active()) {
            HexedDemonHunter.runInSafeScope(action);
            return;
        }
        if (tripActive && !SharedSafety.isRecheckScope()) {
            LocalPlayer.Entity self = LocalPlayer.snapshot();
            if (!ImplingLoadout.isSafeClick(self.tile, self.plane))
                throw new ThievingAgent.RunStopException("The active Impling wilderness boundary changed.");
            WalkController.runWithTemporaryCollision(ThievingAgent.client, self.baseX, self.baseY, self.plane,
                    point -> ImplingLoadout.isSafeClick(point, self.plane) && AraxyteHazards.isClearTile(point), action);
            return;
        }
        action.run();
    }

    static void checkTripState(long run) throws Exception {
        ThievingAgent.checkRunning(run);
        if (huntAborted) throw new Abort();
        boolean breakPending = tripActive && (BreakScheduler.canBreakNow() || HexedDemonHunter.canAttemptHexed());
        CatchTracker tracker = pendingCatch;
        SpawnActions.NearbyEntity pending = tracker == null ? null : tracker.getTarget();
        boolean busy = breakPending && (guardianTarget != null
                || pending != null && CatchTargets.isLuckyOrElderblood(pending.name) || CatchTargets.hasAnyTarget());
        if (breakPending && !busy && BreakScheduler.canBreakNow()) {
            abortTrip("Scheduled catch AFK or hourly break; returning to a safe home stop");
            throw new Abort();
        }
        if (breakPending && !busy && HexedDemonHunter.canAttemptHexed() && HexedDemonHunter.reserveEvent()) {
            abortTrip("Hexed demon rises within one minute; leaving for the safe boss");
            throw new Abort();
        }
        if (tripActive && ThievingAgent.nowMillis() - lastArmedCheckMs >= 1000L) {
            lastArmedCheckMs = ThievingAgent.nowMillis();
            ImplingLoadout.setArmed(ImplingLoadout.hasActiveYoshi());
        }
        LocalPlayer.Entity self = LocalPlayer.snapshot();
        if (tripActive && !self.home() && !ImplingLoadout.isSafeClick(self.tile, self.plane)) {
            abortTrip("Below-level-20 wilderness limit; no confirmed owned Enchanted Yoshi for deep travel");
            throw new Abort();
        }
    }

    private static SpawnActions.InventoryItem pickFood(List<SpawnActions.InventoryItem> items) {
        return SharedSafety.firstEdible(items);
    }

    private static SpawnActions.InventoryItem pickRestore(List<SpawnActions.InventoryItem> items) {
        return SharedSafety.findRestore(items);
    }

    private static boolean hasValuableImpling(List<SpawnActions.InventoryItem> items) {
        return items.stream().anyMatch(i -> ImplingTypes.BANK_IMPLING_IDS.contains(i.itemId)
                || ImplingTypes.isNonBasicImplingJar(i.name));
    }

    static final class Abort extends Exception { private static final long serialVersionUID = 1L; }

    private static long catchCount() throws Exception {
        return fight.totalItems + ImplingTypes.sumImplingJars(SpawnActions.inventoryQuantities());
    }

    // Credits catches from chat receipts and from inventory growth after a Catch click.
    static void checkCatchReceipts() {
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("implings")) return;
        ImplingCollector.scanNearbyImplings();
        try {
            for (ChatParser.ChatMessage message : BarrowsProgress.collectItems(ThievingAgent.client, receiptEvents)) {
                RevenantHunter.onMessage(message);
                ImplingLoot.recordMessage(message);
                BountyTeleport.onServerMessage(message);
                HexedDemonHunter.onAnnouncement(message);
                if (message.isServerMessage() && tripActive && lastCatchTarget != null
                        && ThievingAgent.nowMillis() - lastCatchMs <= 12000L
                        && SlayerTasks.normalize(message.text).matches(".*manages to escape your net[.!]*")) {
                    escapedNpc = lastCatchTarget.entity; escapedAtMs = ThievingAgent.nowMillis();
                }
                String beforeType = LootingBagTracker.parseJarTypeFromMessage(message);
                long beforeCount = fight.getCaughtCount(beforeType);
                boolean creditEnabled = tripActive && guardianTarget == null
                        && lastCatchTarget != null && ThievingAgent.nowMillis() - lastCatchMs <= 12000L
                        && LootingBagTracker.parseJarType(lastCatchTarget.name)
                        .equals(LootingBagTracker.parseJarTypeFromMessage(message));
                String creditedType = fight.recordMessageWithCredit(message, creditEnabled);
                if (creditedType != null) {
                    ThievingAgent.log("Impling jar confirmed in looting bag: " + creditedType
                            + "; from recent Catch=" + creditEnabled
                            + "; valuable=" + fight.hasNonBlood);
                    long added = fight.getCaughtCount(beforeType) - beforeCount;
                    if (creditEnabled && added > 0L) recordCatch(beforeType, added);
                }
                if (creditedType != null && tripActive
                        && FightTimer.isBlockedBy(fight.hasLucky, guardianTarget != null
                                || !findImplings().isEmpty())) abortTrip("Lucky impling caught; banking immediately");
            }
            if (tripActive && guardianTarget == null && !fight.getCurrentType().isEmpty()) {
                String type = fight.getCurrentType();
                long gained = fight.creditLoot(countInventory(type), ThievingAgent.nowMillis());
                if (gained > 0) {
                    ThievingAgent.log("Impling catch confirmed by inventory gain after exact Catch: "
                            + type + " x" + gained);
                    recordCatch(type, gained);
                    if (FightTimer.isBlockedBy(fight.hasLucky, !findImplings().isEmpty()))
                        abortTrip("Lucky impling caught; banking immediately");
                }
            }
        } catch (Exception e) {
            ThievingAgent.log("Impling catch receipt check: " + ThievingAgent.describeError(e));
        }
    }

    // ---------------------------------------------------------------- self care

    private static void drinkRestore(long run, List<SpawnActions.InventoryItem> items) throws Exception {
        if (ThievingAgent.nowMillis() - lastRestoreMs < 1800) { ThievingAgent.pause2(run, 100); return; }
        SpawnActions.InventoryItem potion = pickRestore(items);
        if (potion == null) throw new ThievingAgent.RunStopException("No super restores left.");
        int previous = SpawnActions.currentStat(5);
        SpawnActions.useItem(run, potion, "Drink");
        lastRestoreMs = ThievingAgent.nowMillis();
        ThievingAgent.waitUntil(run, () -> SpawnActions.currentStat(5) > previous, 2500L,
                "Super restore was not confirmed.");
    }

    private static void eatFood(long run, List<SpawnActions.InventoryItem> items) throws Exception {
        if (ThievingAgent.nowMillis() - lastSharkMs < 1800) { ThievingAgent.pause2(run, 100); return; }
        SpawnActions.InventoryItem food = pickFood(items);
        if (food == null) throw new ThievingAgent.RunStopException("No sharks left.");
        SpawnActions.useItem(run, food, "Eat");
        lastSharkMs = ThievingAgent.nowMillis();
        ThievingAgent.pause2(run, 350);
    }

    // ---------------------------------------------------------------- guardian imp

    private static void startGuardianFight(long run, SpawnActions.NearbyEntity target) throws Exception {
        try {
            runGuardianCombat(run, target);
            throw new Abort();
        } catch (GuardianBusy taken) {
            GuardianRegistry.forget(target);
            ImplingLoadout.ensureButterflyNet(run, implingKit.weaponId());
            ThievingAgent.setStatus(taken.getMessage()); return;
        }
    }

    // Kill the Guardian imp with the saved ranged weapon, then loot it.
    private static void runGuardianCombat(long run, SpawnActions.NearbyEntity target) throws Exception {
        if (!FightTimer.isGuardianImp(target.id, target.name))
            throw new ThievingAgent.RunStopException("The selected NPC is not the hostile Guardian imp.");
        fight.stopTracking();
        lastCatchTarget = null;
        ThievingAgent.setStatus("Guardian imp: switching to the saved ranged weapon, then kill, loot and home...");
        Map<String, Integer> beforeNpcs = snapshotGroundNpcs(target.location);
        Point[] guardianTile = { new Point(target.location) };
        long catchesBefore = fight.totalItems;
        FightTimer.DeathTracker combat = new FightTimer.DeathTracker();
        GameThreadDispatcher.runOnGameThread(() -> {
            ThievingAgent.checkRunning(run);
            if (!GuardianRegistry.claimIfFree(target)) {
                if (GuardianRegistry.hasGuardianNearby(target)) throw new GuardianBusy();
                abortTrip("Guardian contested before combat; continuing another trip");
                throw new Abort();
            }
            guardianKills.registerSpawnKeyed(target.entity, GuardianRegistry.lookupToken(target));
            guardianTarget = target;
            guardianFight = combat;
            guardianEvents.reset();
            ImplingLoot.recordDrop(target, ImplingLoot.Group.GUARDIAN);
            BarrowsProgress.collectItems(ThievingAgent.client, guardianEvents);
            syncGuardianState(target.entity, combat);
            ThievingAgent.log("Guardian encounter started: index=" + target.index
                    + " tile=" + target.location + " " + combat.describe());
        });
        try {
            SharedSafety.runRetryable(run, () -> FightTimer.runImpKill(new FightTimer.ImpKillSteps() {
                @Override public void checkpoint() throws Exception { checkTripState(run); }
                @Override public boolean dead() { return combat.dead(); }
                @Override public void equipBlowpipe() throws Exception { ImplingLoadout.equipCombatWeapon(run); }
                @Override public void fight() throws Exception {
                    fightGuardian(run, target, combat, guardianTile);
                }
                @Override public void loot() throws Exception {
                    for (GuardianSpawn spawn : newGuardianSpawns(guardianTile[0], beforeNpcs))
                        collectGuardianLoot(run, spawn);
                }
                // The caller's Abort ends the trip; the home cycle takes the player home.
                @Override public void home() { }
            }), () -> { abortTrip("AFK relocation during Guardian imp combat"); throw new Abort(); });
        }
        finally {
            guardianTarget = null; guardianFight = null; guardianEvents.reset();
        }
    }

    private static volatile FightTimer.DeathTracker guardianFight;
    private static final ChatParser guardianEvents = new ChatParser();
    private static String lastObservationError = "";

    static void observeGuardian() {
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("implings")
                || respawnWaiting) return;
        try {
            // Scan for Guardian imps at most every 200 ms.
            if (tripActive && !SharedSafety.isEscapeActive()
                    && LocalPlayer.current().isLoaded()
                    && ThievingAgent.nowMillis() - lastScanMs >= 200L) {
                lastScanMs = ThievingAgent.nowMillis(); findImplings();
            }
            SpawnActions.NearbyEntity target = guardianTarget;
            FightTimer.DeathTracker stats = guardianFight;
            if (target == null || stats == null) return;
            syncGuardianState(target.entity, stats);
            for (ChatParser.ChatMessage message
                    : BarrowsProgress.collectItems(ThievingAgent.client, guardianEvents)) {
                if (FightTimer.isImpKillMessage(message)) {
                    ThievingAgent.log("Guardian native kill reply: "
                            + SlayerTasks.clean(message.text));
                }
                stats.onMessage(message);
            }
            if (!SharedSafety.isEscapeActive() && LocalPlayer.current().isLoaded()) {
                checkGuardianKill(target, stats);
            }
            lastObservationError = "";
        } catch (Exception failure) {
            String text = ThievingAgent.describeError(failure);
            // Log each distinct failure once.
            if (!text.equals(lastObservationError)) {
                lastObservationError = text;
                ThievingAgent.log("Guardian observation: " + text);
            }
        }
    }

    static void syncGuardianState(Object npc, FightTimer.DeathTracker stats) throws Exception {
        stats.setHealth(ThievingAgent.toInt(ThievingAgent.getField2(npc, "M")),
                ThievingAgent.toInt(ThievingAgent.getField2(npc, "N")));
    }

    // Returns whether the Guardian's death is confirmed; credits the kill once.
    private static boolean checkGuardianKill(SpawnActions.NearbyEntity target,
            FightTimer.DeathTracker stats) throws Exception {
        boolean confirmed = stats.confirmDeath(SpawnActions.isStillPresent(target),
                ThievingAgent.nowMillis());
        if (guardianKills.recordKill(target.entity, confirmed)) {
            ImplingLoot.confirmDrop(target, ImplingLoot.Group.GUARDIAN);
            RevenantTargets.forgetSighting(target);
            GuardianRegistry.forget(target);
            kitBaseline.markGuardianKill();
            ThievingAgent.log("Guardian kill confirmed; " + guardianKills.describe());
            ThievingAgent.requestUiRefresh();
        }
        return confirmed;
    }

    static void fightGuardian(long run, SpawnActions.NearbyEntity target,
            FightTimer.DeathTracker stats, Point[] guardianTile) throws Exception {
        if (checkGuardianKill(target, stats)) return;
        implingState.runBoostStep(run,
                implingState.prayer == CombatBoost.PrayerMode.MANUAL
                        ? null : implingState.prayer.label);
        long lastActivity = ThievingAgent.nowMillis(), start = ThievingAgent.nowMillis(), deadSince = 0, lastMissingMove = 0;
        int lastHealth = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "M"));
        boolean attackNow = true;
        long deadRecheckAt = 0;
        while (ThievingAgent.isRunCurrent(run)) {
            try {
            checkTripState(run);
            if (SpawnActions.isStillPresent(target)
                    && GuardianRegistry.isOccupied(target)) {
                GuardianRegistry.forget(target);
                if (GuardianRegistry.hasGuardianNearby(target)) throw new GuardianBusy();
                abortTrip("Guardian contested; ending this encounter without claiming its loot");
                throw new Abort();
            }
            implingState.runBoostStep(run,
                    implingState.prayer == CombatBoost.PrayerMode.MANUAL
                            ? null : implingState.prayer.label);
            int health = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "M"));
            stats.setHealth(health, ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "N")));
            boolean present = SpawnActions.isStillPresent(target);
            if (checkGuardianKill(target, stats)) return;
            if (!present) {
                if (lastMissingMove == 0) {
                    lastMissingMove = ThievingAgent.nowMillis();
                    ThievingAgent.log("Guardian temporarily absent without confirmed death: "
                            + stats.describe());
                }
                LocalPlayer.Entity self = LocalPlayer.current();
                if (self.isMoving() && ThievingAgent.nowMillis() - lastMissingMove
                        >= 2000L && ThievingAgent.playerTile().distance(
                                guardianTile[0]) <= 12.0) {
                    // Absent at its last location without a confirmed death: no kill credit.
                    GuardianRegistry.forget(target);
                    abortTrip("Guardian absent after checking its last location; continuing another trip without a kill credit");
                    throw new Abort();
                }
                ThievingAgent.setStatus("Guardian imp: waiting for confirmed outcome; supplies and PK checks remain active...");
                ThievingAgent.pause2(run, 150); continue;
            }
            GuardianRegistry.lookupToken(target);
            lastMissingMove = 0;
            if (stats.dead()) {
                if (deadSince == 0) deadSince = ThievingAgent.nowMillis();
                if (ThievingAgent.nowMillis() - deadSince > 6000
                        && ThievingAgent.nowMillis() >= deadRecheckAt) {
                    ThievingAgent.setStatus("Guardian imp: death pending; checking the remaining NPC...");
                    SpawnActions.tryActionGuarded(run, target, "Attack", () -> {},
                            () -> GuardianRegistry.claimIfFree(target));
                    deadRecheckAt = ThievingAgent.nowMillis() + 2000L + ThievingAgent.random.nextInt(1001);
                }
                ThievingAgent.pause2(run, 100); continue;
            }
            deadSince = 0;
            guardianTile[0] = ThievingAgent.entityTile(target.entity);
            if (health != lastHealth) { lastHealth = health; lastActivity = ThievingAgent.nowMillis();
                ThievingAgent.log("Guardian health changed: index=" + target.index + " " + stats.describe()); }
            if (ThievingAgent.nowMillis() >= deadRecheckAt && FightTimer.isReady(SpawnActions.isSelected(target),
                    ThievingAgent.nowMillis() - lastActivity, attackNow)) {
                boolean armed = SpawnActions.tryActionGuarded(run, target, "Attack", () -> {}, () -> GuardianRegistry.claimIfFree(target));
                attackNow = !armed;
                if (armed) {
                ClickPacing.ClickSession session = new ClickPacing.ClickSession() {
                    @Override public void checkpoint() throws Exception { checkTripState(run); }
                    @Override public boolean current() throws Exception {
                        return CampCheck.isValidNpc(target) && GuardianRegistry.claimIfFree(target) && !stats.dead();
                    }
                    @Override public void waitBetween(long ms) throws Exception { ThievingAgent.pause2(run, ms); }
                    @Override public boolean click() throws Exception {
                        return SpawnActions.tryActionGuarded(run, target, "Attack", () -> {}, this::current);
                    }
                };
                int plannedClicks = ClickRandomizer.rollClickCount(
                        ThievingAgent.random, ImplingLoadout.isRepeatClicks());
                ClickRandomizer.performClicks(session, ThievingAgent.random, plannedClicks);
                }
                if (!armed && ThievingAgent.playerTile().distance(guardianTile[0])
                        > 6.0) walkTo(run, guardianTile[0]);
                deadRecheckAt = ThievingAgent.nowMillis() + 2000L + ThievingAgent.random.nextInt(1001);
            }
            if (ThievingAgent.nowMillis() - lastActivity > 15000L && ThievingAgent.nowMillis() - start >= 15000L) {
                ThievingAgent.log("Guardian combat stalled; rechecking the saved ranged weapon and re-engaging the same NPC: " + stats.describe());
                ImplingLoadout.equipCombatWeapon(run); start = ThievingAgent.nowMillis(); attackNow = true; deadRecheckAt = 0;
                ThievingAgent.setStatus("Guardian imp: re-engaging; supplies and PK escape remain active...");
            }
            ThievingAgent.pause2(run, 150);
            } catch (SharedSafety.SafetyInterrupt interrupt) {
                SharedSafety.SafetyInterrupt handled = SharedSafety.handleSafetyInterrupt(run, interrupt);
                // The safety pause does not count towards the stall timers.
                lastActivity += handled.delayMs; start += handled.delayMs; attackNow = true; deadRecheckAt = 0;
                if (deadSince > 0) deadSince += handled.delayMs;
                if (handled.moved || handled.action == SharedSafety.SafetyAction.RESUPPLY)
                    throw handled;
            } catch (WalkController.SettleTimeout | WalkController.WalkBlocked temporaryApproachFailure) {
                ThievingAgent.log("Guardian approach interrupted; retrying the same NPC: "
                        + temporaryApproachFailure.getMessage());
                attackNow = true; deadRecheckAt = ThievingAgent.nowMillis() + 1000L;
                ThievingAgent.pause2(run, 150);
            } catch (LocalPlayer.AreaLoadingException mapLoading) {
                long loadStart = ThievingAgent.nowMillis();
                SharedSafety.runRetryable(run, () -> ThievingAgent.waitUntil(run,
                        () -> LocalPlayer.current().isLoaded(), 15000L,
                        "The Guardian combat map did not finish loading."),
                        () -> { abortTrip("AFK relocation during Guardian map loading"); throw new Abort(); });
                // Loading time does not count towards the stall timers.
                long loaded = ThievingAgent.nowMillis() - loadStart;
                lastActivity += loaded; start += loaded;
                if (deadSince > 0) deadSince += loaded;
                attackNow = true; deadRecheckAt = 0;
            }
        }
        throw new ThievingAgent.NotRunningException();
    }

    // Ground item stacks within two tiles of a point.
    private static List<GuardianSpawn> scanGroundNpcs(Point center) throws Exception {
        Object scene = GameReflection.readField(ThievingAgent.client, GameReflection.ClientField.GROUND);
        List<GuardianSpawn> result = new ArrayList<>();
        int originX = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aR"));
        int originY = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aS"));
        Object plane = Array.get(scene, ThievingAgent.plane());
        for (int x = Math.max(0, center.x - originX - 2); x <= Math.min(103, center.x - originX + 2); x++)
            for (int y = Math.max(0, center.y - originY - 2); y <= Math.min(103, center.y - originY + 2); y++) {
                Object tile = Array.get(Array.get(plane, x), y); if (tile == null) continue;
                Object sentinel = ThievingAgent.getFieldValue(tile, "a"); Object node = ThievingAgent.getField2(sentinel, "e");
                Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                while (node != null && node != sentinel && seen.add(node) && seen.size() < 200) {
                    if (node.getClass().getName().equals("rs.a.g"))
                        result.add(new GuardianSpawn(ThievingAgent.toInt(ThievingAgent.getField2(node, "h")),
                                ThievingAgent.toInt(ThievingAgent.getField2(node, "k")), new Point(originX + x, originY + y)));
                    node = ThievingAgent.getField2(node, "e");
                }
            }
        return result;
    }

    private static Map<String, Integer> snapshotGroundNpcs(Point center) throws Exception {
        Map<String, Integer> result = new HashMap<>();
        for (GuardianSpawn spawn : scanGroundNpcs(center)) result.put(spawn.key(), spawn.count);
        return result;
    }

    private static List<GuardianSpawn> newGuardianSpawns(Point center, Map<String, Integer> before) throws Exception {
        List<GuardianSpawn> result = new ArrayList<>();
        for (GuardianSpawn spawn : scanGroundNpcs(center))
            if (spawn.count > before.getOrDefault(spawn.key(), 0)) result.add(spawn);
        return result;
    }

    private static void collectGuardianLoot(long run, GuardianSpawn spawn) throws Exception {
        if (!ImplingLoadout.isSafeClick(spawn.tile, ThievingAgent.plane())) return;
        if (scanGroundNpcs(spawn.tile).stream().noneMatch(current -> current.npcId == spawn.npcId
                && current.tile.equals(spawn.tile) && current.count >= spawn.count)) return;
        String drop = SpawnActions.loadNativeItem(spawn.npcId).name;
        ImplingLoot.registerName(spawn.npcId, drop);
        long beforeDrop = SpawnActions.inventoryQuantities().stream().filter(
                i -> i.itemId == spawn.npcId).mapToLong(i -> i.quantity).sum();
        long beforeTotal = ImplingLoot.totalOf(drop);
        int localX = spawn.tile.x - ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aR"));
        int localY = spawn.tile.y - ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aS"));
        if (!ThievingAgent.isInViewport(ThievingAgent.project(localX * 128 + 64, localY * 128 + 64,
                ThievingAgent.groundHeight(localX, localY)))) walkTo(run, spawn.tile);
        Point world = ThievingAgent.project(localX * 128 + 64, localY * 128 + 64,
                ThievingAgent.groundHeight(localX, localY));
        if (!ThievingAgent.isInViewport(world)) throw new ThievingAgent.RunStopException("Guardian loot is not visible.");
        ThievingAgent.moveMouseHumanly(run, world); ThievingAgent.pause2(run, 150);
        if (!SpawnActions.runWhenReadyThen(run, (option, opcode, param1, param2, param3) -> param1 == spawn.npcId
                && param2 == localX && param3 == localY
                && (opcode == 652 || opcode == 567 || opcode == 234 || opcode == 244 || opcode == 213)
                && DailyLogic.clean(option).toLowerCase(Locale.ROOT).startsWith("take "),
                ImplingTask::runWithRouting)) {
            // The stack may have despawned before the menu closed.
            if (scanGroundNpcs(spawn.tile).stream().noneMatch(current -> current.npcId == spawn.npcId
                    && current.tile.equals(spawn.tile)))
                return;
            throw new ThievingAgent.RunStopException("No confirmed Take action for guardian loot.");
        }
        ThievingAgent.waitUntil(run, () -> scanGroundNpcs(spawn.tile).stream()
                .noneMatch(current -> current.npcId == spawn.npcId && current.tile.equals(spawn.tile)), 3000L,
                "Loot pickup was not confirmed.");
        long afterDrop = SpawnActions.inventoryQuantities().stream().filter(
                i -> i.itemId == spawn.npcId).mapToLong(i -> i.quantity).sum();
        // Record only an actual inventory gain that was not already credited.
        long added = afterDrop - beforeDrop;
        if (added > 0L && ImplingLoot.totalOf(drop) == beforeTotal)
            ImplingLoot.recordLoot(ImplingLoot.Group.GUARDIAN, spawn.npcId, drop, added);
    }

    private static void walkTo(long run, Point target) throws Exception {
        WalkController.walkTo(run, target);
    }

    static void openMoneyMaking(long run) throws Exception {
        if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "cH")) == 18551) return;
        if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "cH")) != -1)
            throw new ThievingAgent.RunStopException("Close the other game interface first.");
        SpawnActions.openTab(run, "magic");
        int magicRoot = BankHelper.getTableId();
        for (int widgetId : spellbookWidgets(magicRoot)) {
            if (BankHelper.tryInteract(run, magicRoot, widgetId, label -> true,
                    (option, opcode, param1, param2, param3) -> CategoryResolver.isTrackedSelection(widgetId, opcode),
                    () -> {})) {
                ThievingAgent.log("Money Making opened via active spellbook root="
                        + magicRoot + " widget=" + widgetId);
                ThievingAgent.waitUntil(run, () -> ThievingAgent.toInt(
                        ThievingAgent.getField2(ThievingAgent.client, "cH")) == 18551,
                        6000L, "Money Making did not open.");
                return;
            }
        }
        throw new ThievingAgent.RunStopException("The Money Making button could not be confirmed in active spellbook "
                + magicRoot + ". No spell-grid scan was sent.");
    }

    // Reachable widgets under the spellbook root that can open Money Making.
    static List<Integer> spellbookWidgets(int root) throws Exception {
        List<Integer> visible = new ArrayList<>();
        for (int id : BankHelper.collectReachable(root)) {
            if (CategoryResolver.isTrackedCategoryId(id)) visible.add(id);
        }
        return visible;
    }

    static void selectMoneyActivity(long run, String activity) throws Exception {
        String current = ThievingAgent.readWidgetText(55029);
        if (current.equalsIgnoreCase(activity)) return;
        int moneyRoot = BankHelper.getPrimaryId();
        if (moneyRoot != 18551)
            throw new ThievingAgent.RunStopException("The Money Making interface is not open during activity selection.");
        Class<?> entryClass = Class.forName("rs.n.c.av", false, ThievingAgent.clientLoader);
        Field field = CategoryResolver.findCategoryField(entryClass);
        int selectedBefore = field.getInt(null);
        Object activityCategory = entryClass.getField("g").get(null);
        for (int category : CategoryResolver.resolveCategories(activityCategory, activity, selectedBefore)) {
            int currentCategory = field.getInt(null);
            if (category != currentCategory) {
                // Category buttons: 1 -> 55021, 2 -> 55018, otherwise 55015.
                int button = category == 1 ? 55021 : category == 2 ? 55018 : 55015;
                if (!BankHelper.clickItem(run, moneyRoot, button, menuLabel -> true))
                    throw new ThievingAgent.RunStopException("Money Making category button could not be confirmed.");
                ThievingAgent.waitUntil(run, () -> field.getInt(null) == category, 5000L,
                        "Money Making did not confirm the selected category.");
                ThievingAgent.pause2(run, 150);
            }
            for (int widget : BankHelper.collectReachable(moneyRoot)) {
                if (!isActivityWidget(widget)
                        || !ThievingAgent.readWidgetText(widget).equalsIgnoreCase(activity)) continue;
                if (!BankHelper.clickItem(run, moneyRoot, widget,
                        menuLabel -> DailyLogic.clean(menuLabel).equalsIgnoreCase(activity)))
                    throw new ThievingAgent.RunStopException("The exact " + activity + " activity button could not be confirmed.");
                ThievingAgent.waitUntil(run, () -> ThievingAgent.readWidgetText(55029).equalsIgnoreCase(activity),
                        5000L, "Task selection was not confirmed: " + activity);
                ThievingAgent.log("Money Making selected " + activity
                        + " via native widget=" + widget + " category=" + category);
                return;
            }
        }
        throw new ThievingAgent.RunStopException("The " + activity + " activity was not found in the Money Making categories.");
    }

    static boolean isActivityWidget(int widgetId) {
        return widgetId >= 60412 && widgetId <= 60424;
    }

    private static void closeMoneyMaking(long run) throws Exception {
        if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "cH")) != 18551) return;
        for (int x = 475; x <= 510; x += 10) {
            ThievingAgent.moveMouseHumanly(run, new Point(x, 18)); ThievingAgent.pause2(run, 120);
            if (SpawnActions.runWhenReady(run, (option, opcode, param1, param2, param3)
                    -> DailyLogic.clean(option).equalsIgnoreCase("Close")))
                { ThievingAgent.waitUntil(run, () -> ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "cH")) == -1, 2500L, "Money Making did not close."); return; }
        }
        throw new ThievingAgent.RunStopException("Close Money Making manually and enable Protect Item.");
    }

    static void clearHomeCommand() {
        try {
            ThievingAgent.runOnClient(() -> {
                if ("::home".equals(ThievingAgent.getField2(ThievingAgent.client, "dk")))
                    ThievingAgent.setField(ThievingAgent.client, "dk", "");
            });
        } catch (Exception ignored) { }
    }

    private static final class GuardianBusy extends ThievingAgent.RunStopException {
        private static final long serialVersionUID = 1L;
        GuardianBusy() { super("A saved account is fighting this Guardian; continuing the hunt."); }
    }

    private static boolean isKitReady() throws Exception {
        List<SpawnActions.InventoryItem> restores = SpawnActions.items(1688),
                food = SpawnActions.items(3214);
        return implingKit != null && implingKit.evaluate(
                SpawnActions.inventoryQuantities(), restores, food.size(),
                CombatKitChecker.ReuseMode.RECEIPT).ready()
                && ImplingLoadout.hasGuardianLoadout(food, restores);
    }

    static int netSlot() throws ThievingAgent.RunStopException {
        if (implingKit == null) throw new ThievingAgent.RunStopException("The saved Impling net is not prepared.");
        return implingKit.weaponId();
    }

    static final class GuardianSpawn {
        final int npcId; final int count; final Point tile;
        GuardianSpawn(int npcId, int count, Point tile) {
            this.npcId = npcId; this.count = count; this.tile = tile;
        }
        String key() { return npcId + "@" + tile.x + ":" + tile.y; }
    }
}
