package solritec.core;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

final class BloodReaverBot {
    static final TripLootTally lootBag = new TripLootTally();
    static volatile boolean active;
    static volatile boolean recovering;
    static volatile boolean useBag = true;
    static volatile boolean collectEvents = true;
    static volatile boolean buyVintage;
    static volatile String loadoutName = "";

    private static final ChatParser itemFilter = new ChatParser();
    private static final CombatBoost combatRoutine = CombatBoost.forPreset("reavers");
    private static final SupplyCheck bankPlan = new SupplyCheck();
    private static final KillTracker tripState = new KillTracker();
    private static final LoadoutState loadoutState = new LoadoutState();
    private static final ClaimTracker tokenCollector = new ClaimTracker();
    private static final VintagePurchases.PurchaseTracker vintageBuyer = new VintagePurchases.PurchaseTracker();
    private static final Map<Object, Long> collectRetryAt = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Deque<RecentKill> recentKills = new ArrayDeque<>();
    private static final Map<String, Long> lootRetryAt = new HashMap<>();
    private static final Map<String, Long> tileRetryAt = new HashMap<>();
    private static final Map<Object, Long> targetRetryAt = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile SpawnActions.NearbyEntity maliceTarget;
    private static long lastTargetScan;

    private static LoadoutResolver.SavedLoadout presetData;
    private static CombatKitChecker loadoutPlanner;
    private static String presetName;
    private static Point campTile;
    private static int anchorPlane;
    private static int limit;
    private static long lastBagCheck, lastLootScan, lastEventScan;
    private static String lastLoadoutNote = "";
    private static volatile Engagement currentEngagement;

    private BloodReaverBot() {
    }

    static void start() {
        if (ThievingAgent.running) return;
        ThievingAgent.mode = "reavers";
        ThievingAgent.running = true;
        ThievingAgent.dailyDeadline = 0L;
        final long runId = ThievingAgent.runCounter.incrementAndGet();
        resetState();
        ScriptControl.launch(runId, () -> runTrip(runId));
        ThievingAgent.requestUiRefresh();
    }

    private static void resetState() {
        lootBag.reset();
        bankPlan.reset();
        tripState.rollLimit(ThievingAgent.random);
        itemFilter.reset();
        recentKills.clear();
        lootRetryAt.clear();
        tileRetryAt.clear();
        targetRetryAt.clear();
        campTile = null;
        currentEngagement = null;
        limit = 0;
        lastLootScan = 0L;
        tokenCollector.reset();
        collectRetryAt.clear();
        EventScanner.clear();
        lastEventScan = 0L;
        maliceTarget = null;
        lastTargetScan = 0L;
        vintageBuyer.reset();
        presetData = null;
        loadoutPlanner = null;
        presetName = null;
        loadoutState.reset();
        lastLoadoutNote = "";
        recovering = false;
        active = false;
        combatRoutine.prayer = CombatBoost.PrayerMode.MELEE;
        combatRoutine.reset();
        PrayerHelper.targetPrayer = null;
    }

    static void startTrip(final long runId, final boolean resetState) {
        ThievingAgent.mode = "reavers";
        if (resetState) resetState();
        runTrip(runId);
    }

    static JPanel buildPanel() {
        JPanel panel = ControlPanel.createColumn();
        panel.add(ControlPanel.createMutedLabel("Combat loadout for this client"));
        panel.add(new LoadoutPanel(loadoutName, value -> loadoutName = value, () -> ThievingAgent.running));
        JCheckBox bagBox = new JCheckBox("Use an available looting bag", useBag);
        bagBox.addActionListener(e -> {
            if (!ThievingAgent.running) useBag = bagBox.isSelected();
        });
        panel.add(bagBox);
        JCheckBox eventBox = new JCheckBox("Collect nearby H'ween event NPCs", collectEvents);
        eventBox.addActionListener(e -> {
            if (!ThievingAgent.running) collectEvents = eventBox.isSelected();
        });
        panel.add(eventBox);
        JCheckBox vintageBox = new JCheckBox(
                "Spend Vintage points on Serpentine helms before Reavers", buyVintage);
        vintageBox.setToolTipText("Off by default. Buys up to 28 per batch at "
                + "5 Vintage points each, banks every batch, then starts Reavers "
                + "once fewer than 5 points remain.");
        vintageBox.addActionListener(e -> {
            if (!ThievingAgent.running) buyVintage = vintageBox.isSelected();
        });
        panel.add(vintageBox);
        panel.add(ControlPanel.createWrappedText("Wilderness Blood reavers via Money Making. "
                + "Malice always takes priority over loot, event collection and "
                + "normal reavers; normal reavers use the southern row first. "
                + "Targets, loot and routes stay south of the teleport landing "
                + "tile. Loot is collected near loaded Reavers or recent kills. "
                + "No Yoshi required. Big bones and coins are excluded; cash "
                + "bags, vintage tickets and other useful drops are included. "
                + "Each bank chooses a fresh 30-40 confirmed-kill limit. "
                + "Malice loot is collected and the floor rechecked before "
                + "banking; temporary pickup retries do not count as an empty "
                + "floor.", 7));
        return panel;
    }

    private static void runTrip(final long runId) {
        try {
            ThievingAgent.prepareInput();
            HomeCycle.runHomeCycle(new HomeCycle.HomeCycleHooks() {
                @Override
                public boolean active() {
                    return ThievingAgent.isRunCurrent(runId);
                }

                @Override
                public void validate() throws Exception {
                    runGuarded(runId, () -> SharedSafety.runNested(() -> {
                        ThievingAgent.runOnClient(() -> {
                            ThievingAgent.checkRunning(runId);
                            Object launcher = Class.forName(
                                    "rs.gui.Launcher", false, ThievingAgent.clientLoader)
                                    .getMethod("n").invoke(null);
                            Object profiles = ThievingAgent.invokeGetter(launcher, "k");
                            Object loadouts = ThievingAgent.invokeGetter(profiles, "f");
                            if (presetName == null) {
                                Object selected = ThievingAgent.invokeGetter(loadouts, "c");
                                if (loadoutName.isBlank() && selected == null) {
                                    throw new ThievingAgent.RunStopException("Select a saved "
                                            + "Blood Reaver combat loadout before"
                                            + " Play.");
                                }
                                presetName = loadoutName.isBlank()
                                        ? String.valueOf(
                                        ThievingAgent.invokeGetter(selected, "f"))
                                        : loadoutName;
                            }
                            presetData = LoadoutResolver.findLoadout(
                                    loadouts, presetName);
                        });
                        if (loadoutState.updateSnapshot(
                                presetData.itemQuantities,
                                presetData.equipmentIds)) {
                            bankPlan.reset();
                            lastLoadoutNote = "";
                            ThievingAgent.log("Blood Reaver saved preset changed; starting "
                                    + "one fresh bank/loadout attempt.");
                        }
                        GameThreadDispatcher.runOnGameThread(() ->
                                loadoutPlanner = CombatKitChecker.forCombat(
                                        presetData.itemQuantities,
                                        presetData.equipmentIds,
                                        SpawnActions::loadNativeItem));
                        ImplingLoadout.hidePlayerAttackOptions(runId);
                    }));
                }

                @Override
                public void home() throws Exception {
                    recoverHome(runId);
                    if (DailyActivities.isCurrent(DailyActivityPlanning.Activity.REAVERS)
                            && DailyActivities.checkActivity(
                            DailyActivityPlanning.Activity.REAVERS)) {
                        throw new DailyActivities.DailyStopException();
                    }
                    if (buyVintage && !vintageBuyer.complete()) {
                        runGuarded(runId, () -> VintageExchange
                                .runVintageExchange(runId, vintageBuyer, () -> {
                                    loadoutState.markBanked();
                                    bankPlan.reset();
                                    recentKills.clear();
                                    lastLoadoutNote = "";
                                }));
                    }
                }

                @Override
                public boolean needsBank() throws Exception {
                    if (loadoutState.isBankedOrSpawned()) {
                        ThievingAgent.log("Blood Reaver preparation pending: retaining the "
                                + "bank/loadout receipt; no repeat deposit or "
                                + "spawn.");
                        return false;
                    }
                    List<BarrowsLootTracker.LootEntry> inventory = SpawnActions.inventoryQuantities();
                    List<SpawnActions.InventoryItem> equipment = SpawnActions.items(1688);
                    lootBag.recordInventory(inventory);
                    boolean bagItemsUnknown = false;
                    if (BankHelper.hasLootingBag() != null) {
                        BankHelper.LootingBag bag = BankHelper.lootingBagState(runId);
                        lootBag.updateBag(bag.items);
                        bagItemsUnknown = bag.count > 0;
                    }
                    String requirement = tripState.bankDue()
                            ? tripState.bankReason()
                            : bankPlan.explainChange(inventory, equipment,
                            loadoutPlanner.evaluate(inventory, equipment,
                                    SpawnActions.items(3214).size(),
                                    CombatKitChecker.ReuseMode.REUSE).ready(),
                            lootBag.full(),
                            lootBag.hasNewLoot() || bagItemsUnknown);
                    ThievingAgent.log(requirement.isEmpty()
                            ? "Blood Reaver recovery: no new loot; reusing the "
                            + "usable kit without banking or spawning a "
                            + "loadout."
                            : "Blood Reaver bank required: " + requirement);
                    return loadoutState.record(!requirement.isEmpty());
                }

                @Override
                public void bank() throws Exception {
                    runGuarded(runId, () -> SharedSafety.runNested(() -> {
                        lootBag.recordInventory(SpawnActions.inventoryQuantities());
                        if (BankHelper.hasLootingBag() != null) {
                            BankHelper.LootingBag bag = BankHelper.lootingBagState(runId);
                            lootBag.updateBag(bag.items);
                        }
                        lootBag.clearState();
                        ThievingAgent.setStatus("Blood Reavers: depositing inventory and looting bag...");
                        ImplingLoadout.bankAtHome(runId, "Blood Reavers");
                        loadoutState.markBanked();
                        lootBag.onBankClosed();
                        tripState.rollLimit(ThievingAgent.random);
                        tokenCollector.clearPending();
                        recentKills.clear();
                        bankPlan.reset();
                        lastLoadoutNote = "";
                    }));
                }

                @Override
                public void loadout() throws Exception {
                    runGuarded(runId, () -> SharedSafety.runNested(
                            () -> prepare(runId)));
                }

                @Override
                public void depart() throws Exception {
                    runGuarded(runId, () -> teleportToWild(runId));
                }

                @Override
                public void hunt() throws Exception {
                    try {
                        huntLoop(runId);
                    } catch (TripAbortedException abort) {
                        ThievingAgent.log("Blood Reaver trip ending: " + abort.getMessage());
                        ThievingAgent.setStatus("Blood Reavers: " + abort.getMessage()
                                + "; returning home to check loot and supplies...");
                    } finally {
                        currentEngagement = null;
                    }
                }

                @Override
                public void recoverEscape() throws Exception {
                    recoverHome(runId);
                }

                @Override
                public void recoverDeath() throws Exception {
                    active = false;
                    recovering = true;
                    currentEngagement = null;
                    lootBag.clearState();
                    bankPlan.reset();
                    loadoutState.reset();
                    tokenCollector.clearPending();
                    lastLoadoutNote = "";
                    campTile = null;
                    SharedSafety.runInRecheckScope(() -> ThievingAgent.waitUntil(runId, () -> {
                        ThievingAgent.refreshGameState();
                        return ThievingAgent.gameState == 30 && SpawnActions.currentStat(3) > 0;
                    }, 30_000L, "Blood Reaver respawn was not confirmed."));
                    recovering = false;
                    ThievingAgent.setStatus("Blood Reavers: respawn confirmed; restoring the saved loadout...");
                }

                @Override
                public void recoverMovement(Exception error) throws Exception {
                    ThievingAgent.log("Reaver route recovery: " + ThievingAgent.describeError(error));
                    recoverHome(runId);
                }
            });
        } catch (DailyActivities.DailyStopException daily) {
            throw daily;
        } catch (ThievingAgent.NotRunningException | ScriptControl.SchedulerException
                | ScriptControl.SchedulerTimeout stopped) {
            // A stop request ends the run without recovery.
        } catch (Throwable t) {
            ThievingAgent.log("Blood Reaver recovery: " + ThievingAgent.describeError(t));
            if (ThievingAgent.isRunCurrent(runId)) {
                try {
                    if (!SharedSafety.isHomeArrived()) recoverHome(runId);
                } catch (Exception recovery) {
                    ThievingAgent.log("Blood Reaver home recovery: " + ThievingAgent.describeError(recovery));
                }
                ThievingAgent.stopWithMessage(t.getMessage() == null
                        ? "Blood Reaver input fault; recovering the trip."
                        : t.getMessage());
            }
        } finally {
            active = false;
            recovering = false;
            currentEngagement = null;
        }
    }

    private static void runGuarded(final long runId, final ThievingAgent.AgentContext action) throws Exception {
        SharedSafety.runRetryable(runId, action, () -> {
            if (!SharedSafety.isHomeArrived()) {
                SharedSafety.escape("Blood Reaver setup relocated by AFK guard",
                        false);
                throw new SharedSafety.EscapeSignal();
            }
        });
    }

    private static void recoverHome(final long runId) throws Exception {
        currentEngagement = null;
        if (!SharedSafety.isHomeArrived()) {
            bankPlan.clearRetained();
            if (!SharedSafety.isEscapeActive()) {
                SharedSafety.escape("Blood Reaver banking/relocation", false);
            }
            SharedSafety.runEmergencyHome(runId, () -> {
            });
        }
        active = false;
        limit = 0;
        runGuarded(runId, () -> SharedSafety.runNested(() -> {
            int bankRoot = BankHelper.getOpenId();
            String wildernessLevels = BankHelper.getAllNames(bankRoot);
            for (Integer iface : BankHelper.collectReachable(bankRoot)) {
                if (LootRules.isWildernessAnswer(
                        BankHelper.getItemName(iface), wildernessLevels)) {
                    BankHelper.clickInRoot(runId, bankRoot,
                            LootRules::isNevermind);
                    break;
                }
            }
            BankHelper.closeBankPrompt(runId);
            WalkController.waitForSettledArrival(
                    runId, true, 0L, 15_000L);
        }));
    }

    private static void prepare(final long runId) throws Exception {
        if (!SharedSafety.isHomeArrived()) {
            throw new ThievingAgent.RunStopException("Blood Reaver loadout preparation requires home.");
        }
        boolean safeReuse = bankPlan.prepared();
        ThievingAgent.setStatus("Blood Reavers: " + (safeReuse ? "reusing" : "loading")
                + " '" + presetName + "' and Heal...");
        BankHelper.closeBankPrompt(runId);
        if (loadoutState.isPreSpawn()) {
            SpawnActions.spawnLoadoutOrSelect(runId, presetName,
                    loadoutState::markSpawned, false);
        }
        waitForLoadout(runId, safeReuse
                ? CombatKitChecker.ReuseMode.REUSE
                : CombatKitChecker.ReuseMode.RECEIPT);
        loadoutState.ready();
        bankPlan.recordSupplies(SpawnActions.inventoryQuantities(),
                SpawnActions.items(1688));
        combatRoutine.validate();
        HomeHeal.runHeal(runId, bankPlan);
        BankHelper.LootingBag bag = new BankHelper.LootingBag(java.util.List.of(), 0);
        if (BankHelper.hasLootingBag() != null) {
            bag = BankHelper.lootingBagState(runId);
            if (bag.count > 0) {
                BankHelper.emptyLootingBag(runId);
                bag = BankHelper.lootingBagState(runId);
            }
            if (bag.count > 0) {
                throw new ThievingAgent.RunStopException(
                        "The looting bag was not emptied; departure blocked.");
            }
            BankHelper.setLootingBagUse(runId, useBag);
        }
        bankPlan.recordSupplies(SpawnActions.inventoryQuantities(),
                SpawnActions.items(1688));
        BankHelper.closeBankPrompt(runId);
        lootBag.beginTrip(SpawnActions.inventoryQuantities(),
                bag.items);
    }

    private static void waitForLoadout(final long runId,
                                       final CombatKitChecker.ReuseMode mode) throws Exception {
        long deadline = ThievingAgent.nowMillis() + 15_000L;
        while (true) {
            ThievingAgent.checkRunning(runId);
            CombatKitChecker.KitReport report = loadoutPlanner.evaluate(
                    SpawnActions.inventoryQuantities(),
                    SpawnActions.items(1688),
                    SpawnActions.items(3214).size(), mode);
            String note = report.describe() + "; optional="
                    + String.join(", ", report.optional);
            if (!note.equals(lastLoadoutNote)) {
                lastLoadoutNote = note;
                ThievingAgent.log("Blood Reaver loadout " + mode + ": " + note);
            }
            if (report.ready()) return;
            if (ThievingAgent.nowMillis() >= deadline) {
                throw new ThievingAgent.RunStopException("Loadout '" + presetName
                        + "' incomplete: " + report.describe()
                        + ". Keeping the supplied kit; fix the missing items"
                        + " or update the saved preset. No repeat bank/spawn.");
            }
            ThievingAgent.pause2(runId, 150);
        }
    }

    static String modeKey() {
        return CombatBoost.PrayerMode.MELEE.label;
    }

    static String activeMode() {
        return active && !recovering ? modeKey() : null;
    }

    private static void depositLoot(final long runId) throws Exception {
        combatRoutine.runBoostStep(runId, modeKey());
        SpawnActions.openTab(runId, "inventory");
    }

    private static void teleportToWild(final long runId) throws Exception {
        BreakScheduler.startPrepared(runId, playerReady -> {
            BankHelper.closeBankPrompt(runId);
            if (SpawnActions.statValue(5) >= 25) {
                SpawnActions.enableProtectItem(runId);
            }
            depositLoot(runId);
            bankPlan.recordSupplies(
                    SpawnActions.inventoryQuantities(),
                    SpawnActions.items(1688));
        });
        LocalPlayer.Entity before = LocalPlayer.snapshot();
        ThievingAgent.setStatus("Blood Reavers: teleporting via Money Making...");
        BankHelper.closeBankPrompt(runId);
        ImplingTask.openMoneyMaking(runId);
        ImplingTask.selectMoneyActivity(runId, "Blood reavers");
        ThievingAgent.clickWidget(runId, 55012, "teleport");
        long deadline = ThievingAgent.nowMillis() + 25_000L;
        boolean answered = false;
        while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
            ThievingAgent.refreshGameState();
            if (ThievingAgent.gameState == 25) {
                ThievingAgent.pause2(runId, 100);
                continue;
            }
            ThievingAgent.checkRunning(runId);
            LocalPlayer.Entity now = LocalPlayer.snapshot();
            if (RegularSlayer.shouldWalkTo(before, now)
                    && !ThievingAgent.isAtHome()
                    && Planner.isInBarrows(now.tile.x, now.tile.y, now.plane)) {
                campTile = now.tile;
                anchorPlane = now.plane;
                bankPlan.clearRetained();
                active = true;
                BankHelper.closeBankPrompt(runId);
                WalkController.waitForSettledArrival(
                        runId, false, 600L, 15_000L);
                ThievingAgent.waitUntil(runId,
                        () -> !findReaverTargets().isEmpty(), 10_000L,
                        "No Blood Reaver/Malice loaded at the wilderness "
                                + "destination.");
                return;
            }
            if (!answered) {
                String levels = BankHelper.getAllNames(BankHelper.getOpenId());
                answered = BankHelper.clickInRoot(runId, BankHelper.getOpenId(),
                        name -> LootRules.isWildernessAnswer(name, levels));
                if (answered) {
                    ThievingAgent.log("Blood Reaver teleport confirmation selected; waiting "
                            + "for a verified wilderness arrival.");
                }
            }
            ThievingAgent.pause2(runId, 100);
        }
        throw new ThievingAgent.RunStopException("The wilderness Blood Reaver teleport was not "
                + "confirmed; no guessed walking route was used.");
    }

    static boolean isInCamp(Point point, int plane) {
        return LootRules.isNearby(point, plane, campTile, anchorPlane);
    }

    static boolean isOverLimit() throws Exception {
        return ThievingAgent.mode.equals("reavers") && limit > 0
                && LootRules.levelFromY(LocalPlayer.snapshot().tile) > limit;
    }

    static void checkSafety() throws Exception {
        if (lootBag.getFullPending()) {
            throw new TripAbortedException("looting bag full");
        }
        if (active) {
            if (ThievingAgent.isAtHome() || !isInCamp(ThievingAgent.playerTile(), ThievingAgent.plane())) {
                throw new TripAbortedException("relocated outside the camp");
            }
            List<SpawnActions.InventoryItem> spellbook = SpawnActions.items(3214);
            if (SharedSafety.firstEdible(spellbook) == null
                    || SharedSafety.findRestore(spellbook) == null) {
                throw new TripAbortedException("food/restores exhausted");
            }
        }
    }

    private static List<SpawnActions.NearbyEntity> findReaverTargets() throws Exception {
        List<SpawnActions.NearbyEntity> nearby = SpawnActions.findNearbyUnbounded(
                Set.of(8017, 8218));
        nearby.removeIf(target ->
                !isInCamp(target.location, anchorPlane)
                        || targetRetryAt.getOrDefault(
                        target.entity, 0L) > ThievingAgent.nowMillis());
        return LootRules.sortTargets(nearby,
                ThievingAgent.playerTile(),
                ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di")));
    }

    private static SpawnActions.NearbyEntity findMaliceTarget() throws Exception {
        if (!active) return null;
        List<SpawnActions.NearbyEntity> malice = SpawnActions.findNearbyUnbounded(Set.of(8218));
        malice.removeIf(target -> !isInCamp(target.location, anchorPlane)
                || targetRetryAt.getOrDefault(
                target.entity, 0L) > ThievingAgent.nowMillis());
        List<SpawnActions.NearbyEntity> sorted = LootRules.sortTargets(malice, ThievingAgent.playerTile(),
                ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di")));
        return sorted.isEmpty() ? null : sorted.get(0);
    }

    static boolean hasMalice() throws Exception {
        return findMaliceTarget() != null;
    }

    static boolean hasMaliceTarget() {
        return active && maliceTarget != null;
    }

    static void checkpoint(final long runId) throws Exception {
        ThievingAgent.checkRunning(runId);
        checkSafety();
        if (!SharedSafety.isRecheckScope() && hasMalice())
            throw new SharedSafety.ReplanSignal();
    }

    private static void huntLoop(final long runId) throws Exception {
        long emptySince = ThievingAgent.nowMillis();
        while (ThievingAgent.isRunCurrent(runId) && active) {
            try {
                ThievingAgent.checkRunning(runId);
                checkSafety();
                // Malice outranks loot, events and ordinary reavers.
                SpawnActions.NearbyEntity duty = findMaliceTarget();
                if (duty != null) {
                    emptySince = ThievingAgent.nowMillis();
                    depositLoot(runId);
                    ThievingAgent.setStatus("Malice spotted: taking priority over loot and normal reavers...");
                    engage(runId, duty);
                    continue;
                }
                depositLoot(runId);
                if (DailyActivities.checkActivity(
                        DailyActivityPlanning.Activity.REAVERS)) {
                    tripState.markDailyDone();
                }
                if (!tripState.bankDue()) collectEvents(runId);
                if (!tripState.bankDue()) {
                    lootNearby(runId);
                    SharedSafety.runNested(() -> InventorySpace.ensureLootSpace(runId, null));
                    List<SpawnActions.NearbyEntity> targets = findReaverTargets();
                    if (targets.isEmpty()) {
                        ThievingAgent.setStatus("Blood Reavers: waiting for a spawn | "
                                + lootBag.summary());
                        if (ThievingAgent.nowMillis() - emptySince > 30_000L) {
                            throw new TripAbortedException(
                                    "no available reavers for 30 seconds");
                        }
                        ThievingAgent.pause2(runId, 250);
                        continue;
                    }
                    emptySince = ThievingAgent.nowMillis();
                    SpawnActions.NearbyEntity target = targets.get(0);
                    ThievingAgent.log("Blood Reaver target: " + target.name + " at "
                            + target.location.x + "," + target.location.y
                            + "; Malice first, then southern ordinary rows.");
                    try {
                        engage(runId, target);
                    } catch (WalkController.WalkBlocked blocked) {
                        targetRetryAt.put(target.entity, ThievingAgent.nowMillis() + 30_000L);
                        currentEngagement = null;
                        ThievingAgent.log("Blood Reaver target approach unavailable; trying "
                                + "the next available reaver: "
                                + ThievingAgent.describeError(blocked));
                    }
                    continue;
                }
                // Bank is due: clear the remaining loot, then end the trip.
                KillTracker.finishLoot(() -> checkpoint(runId), () -> lootNearby(runId), () -> {
                    throw new TripAbortedException(tripState.bankReason());
                });
                return;
            } catch (SharedSafety.ReplanSignal signal) {
                currentEngagement = null;
                ThievingAgent.setStatus("Malice spotted: interrupting loot/normal combat...");
                ThievingAgent.pause2(runId, 50);
            } catch (WalkController.WalkBlocked blocked) {
                Engagement engagement = currentEngagement;
                if (engagement != null) {
                    targetRetryAt.put(engagement.target.entity,
                            ThievingAgent.nowMillis() + 30_000L);
                }
                currentEngagement = null;
                ThievingAgent.log("Reaver/Malice approach unavailable; target deferred: "
                        + ThievingAgent.describeError(blocked));
            } catch (SharedSafety.SafetyInterrupt safety) {
                SharedSafety.SafetyInterrupt outcome =
                        SharedSafety.handleSafetyInterrupt(runId, safety);
                if (outcome.action == SharedSafety.SafetyAction.RESUPPLY
                        || outcome.moved) {
                    throw new TripAbortedException(
                            "supplies/AFK relocation");
                }
            }
        }
        if (!ThievingAgent.isRunCurrent(runId)) throw new ThievingAgent.NotRunningException();
    }

    private static void engage(final long runId,
                               final SpawnActions.NearbyEntity target) throws Exception {
        if (LootRules.isMalice(target.id)) {
            fight(runId, target);
        } else {
            SharedSafety.runNested(() -> fight(runId, target));
        }
    }

    private static void fight(final long runId,
                              final SpawnActions.NearbyEntity target) throws Exception {
        LocalPlayer.Entity entitySnapshot = LocalPlayer.snapshot();
        final Engagement engagement = new Engagement(target, entitySnapshot);
        currentEngagement = engagement;
        long missingSince = 0L;
        long lastAction = 0L;
        long lastAttack = 0L;
        int lastHp = -1;
        int attackCount = 0;
        int attackFailures = 0;
        long hpUpdatedAt = ThievingAgent.nowMillis();
        long deadline = ThievingAgent.nowMillis() + 180_000L;
        boolean firstAttack = true;
        while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
            try {
                ThievingAgent.checkRunning(runId);
                checkSafety();
                LocalPlayer.Entity current = LocalPlayer.snapshot();
                if (!engagement.map.sameRegion(current)) {
                    throw new TripAbortedException("combat map changed");
                }
                observeTarget(engagement);
                boolean present = SpawnActions.isStillPresent(target);
                if (engagement.fightMonitor.confirmDeath(present,
                        ThievingAgent.nowMillis())) {
                    if (engagement.attacked && lootBag.recordKill(
                            target.entity, target.id)) {
                        tripState.countKill(target.id);
                        RecentKill kill = new RecentKill(engagement.tile,
                                current.plane, LootRules.isMalice(target.id));
                        recentKills.addLast(kill);
                        while (recentKills.size() > 12) {
                            recentKills.removeFirst();
                        }
                    }
                    currentEngagement = null;
                    if (!hasMalice()) bankIfFull(runId);
                    return;
                }
                if (!present) {
                    if (missingSince == 0L) {
                        missingSince = ThievingAgent.nowMillis();
                    }
                    if (ThievingAgent.nowMillis() - missingSince > 4_000L) {
                        targetRetryAt.put(target.entity,
                                ThievingAgent.nowMillis() + 30_000L);
                        currentEngagement = null;
                        return;
                    }
                    ThievingAgent.pause2(runId, 100);
                    continue;
                }
                missingSince = 0L;
                int hp = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "M"));
                if (hp != lastHp) {
                    lastHp = hp;
                    hpUpdatedAt = ThievingAgent.nowMillis();
                    attackCount = 0;
                }
                if (!SlayerTasks.isNotInstanced(
                        ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "m")),
                        ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di")))) {
                    currentEngagement = null;
                    return;
                }
                if (SpawnActions.isSelected(target)
                        && Planner.isPackedIndex(
                        ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "m")),
                        ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di")))) {
                    engagement.attacked = true;
                }
                if (engagement.fightMonitor.dead()) {
                    ThievingAgent.pause2(runId, 100);
                    continue;
                }
                if (!LootRules.isMalice(target.id)
                        && collectEvents(runId)) {
                    currentEngagement = null;
                    return;
                }
                depositLoot(runId);
                if (!SpawnActions.isSelected(target)
                        && ThievingAgent.nowMillis() >= lastAction) {
                    // Still walking towards the target after a recent attack click.
                    if (lastAttack > 0L
                            && ThievingAgent.nowMillis() - lastAttack < 12_000L
                            && current.pathLength > 0
                            && current.destination != null
                            && current.destination.distance(engagement.tile) <= 4.0) {
                        ThievingAgent.pause2(runId, 100);
                        continue;
                    }
                    if (attackCount >= 3
                            || ThievingAgent.nowMillis() - hpUpdatedAt > 30_000L) {
                        targetRetryAt.put(target.entity,
                                ThievingAgent.nowMillis() + 30_000L);
                        currentEngagement = null;
                        return;
                    }
                    if (!engagement.approached) {
                        CameraController.frameReaverTarget(
                                runId, target);
                        engagement.approached = true;
                        ThievingAgent.checkRunning(runId);
                        checkSafety();
                    }
                    boolean idleBreak = firstAttack
                            ? ObjectInteraction.rollIdleBreak(
                            ThievingAgent.random, ThievingAgent.playerTile()
                                    .distance(engagement.tile))
                            : attackCount >= 2 && current.isMoving();
                    firstAttack = false;
                    if (ObjectInteraction.interactWithTarget(
                            new ObjectInteraction.InteractionTarget() {
                                @Override
                                public void checkpoint() throws Exception {
                                    ThievingAgent.checkRunning(runId);
                                    BloodReaverBot.checkSafety();
                                }

                                @Override
                                public boolean current() throws Exception {
                                    return canAttack(target);
                                }

                                @Override
                                public boolean interact() throws Exception {
                                    return SpawnActions.tryActionGuarded(
                                            runId, target, "Attack",
                                            () -> engagement.attacked = true,
                                            () -> canAttack(target));
                                }

                                @Override
                                public void approach() throws Exception {
                                    WalkController.walkTo(runId,
                                            ThievingAgent.entityTile(target.entity));
                                }
                            }, idleBreak)) {
                        attackCount++;
                        attackFailures = 0;
                        lastAttack = ThievingAgent.nowMillis();
                        ClickPacing.clickBurst(
                                new ClickPacing.ClickSession() {
                                    @Override
                                    public void checkpoint() throws Exception {
                                        ThievingAgent.checkRunning(runId);
                                        BloodReaverBot.checkSafety();
                                    }

                                    @Override
                                    public boolean current() throws Exception {
                                        return canAttack(target);
                                    }

                                    @Override
                                    public void waitBetween(long ms)
                                            throws Exception {
                                        ThievingAgent.pause2(runId, ms);
                                    }

                                    @Override
                                    public boolean click() throws Exception {
                                        return SpawnActions.tryActionGuarded(
                                                runId, target, "Attack",
                                                () -> engagement.attacked = true,
                                                () -> canAttack(target));
                                    }
                                }, ThievingAgent.random,
                                ClickPacing.rollClickCount(ThievingAgent.random,
                                        RoutineMouseTiming.enabled));
                    } else if (++attackFailures >= 3) {
                        targetRetryAt.put(target.entity,
                                ThievingAgent.nowMillis() + 30_000L);
                        currentEngagement = null;
                        return;
                    }
                    lastAction = ThievingAgent.nowMillis() + 1_200L + ThievingAgent.random.nextInt(1_201);
                }
                if (ThievingAgent.nowMillis() - hpUpdatedAt > 45_000L) {
                    throw new TripAbortedException(
                            "no confirmed combat damage; checking the kit");
                }
                ThievingAgent.setStatus((LootRules.isMalice(target.id)
                        ? "Malice" : "Blood Reaver") + ": fighting | "
                        + lootBag.summary());
                ThievingAgent.pause2(runId, 150);
            } catch (SharedSafety.SafetyInterrupt safety) {
                SharedSafety.SafetyInterrupt outcome =
                        SharedSafety.handleSafetyInterrupt(runId, safety);
                if (outcome.action == SharedSafety.SafetyAction.RESUPPLY
                        || outcome.moved) {
                    throw new TripAbortedException(
                            "supplies/AFK relocation");
                }
            }
        }
        currentEngagement = null;
        if (!ThievingAgent.isRunCurrent(runId)) throw new ThievingAgent.NotRunningException();
        throw new TripAbortedException("combat timeout");
    }

    private static boolean canAttack(SpawnActions.NearbyEntity target) throws Exception {
        checkSafety();
        return active
                && !hasEventWork()
                && LootRules.isBloodReaver(target.id, target.name)
                && SpawnActions.isStillPresent(target)
                && isInCamp(ThievingAgent.entityTile(target.entity), ThievingAgent.plane())
                && (LootRules.isMalice(target.id) || !hasMalice())
                && SlayerTasks.isNotInstanced(
                ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "m")),
                ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di")))
                && (ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "N")) <= 0
                || ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "M")) != 0);
    }

    private static boolean canCollect(SpawnActions.NearbyEntity target) throws Exception {
        checkSafety();
        return collectEvents
                && active
                && !hasMalice()
                && ClaimTracker.isTrickOrTreatDog(target.id, target.name)
                && SpawnActions.isStillPresent(target)
                && isInCamp(ThievingAgent.entityTile(target.entity), ThievingAgent.plane())
                && tokenCollector.canClaim(target.entity);
    }

    private static boolean collectTokensIfReceived() throws Exception {
        if (!tokenCollector.hasPending()) return false;
        List<BarrowsLootTracker.LootEntry> inventory = SpawnActions.inventoryQuantities();
        lootBag.recordInventory(inventory);
        if (!tokenCollector.releaseIfOver(
                ClaimTracker.countTokens(inventory),
                lootBag.getLoot("H'ween token (2026)"))) {
            return false;
        }
        lootBag.recordEvent();
        tripState.requestEventBank();
        ThievingAgent.setStatus("H'ween tokens received; returning home to bank and restart...");
        ThievingAgent.log("Blood Reaver event Collect confirmed by token receipt; event bank due.");
        return true;
    }

    private static boolean hasEventWork() {
        if (!collectEvents || tripState.bankDue() || hasMaliceTarget()) {
            return false;
        }
        for (SpawnActions.NearbyEntity nearby : EventScanner.currentTargets()) {
            if (collectRetryAt.getOrDefault(nearby.entity, 0L)
                    <= ThievingAgent.nowMillis()
                    && tokenCollector.canClaim(nearby.entity)) {
                return true;
            }
        }
        return false;
    }

    private static boolean collectEvents(final long runId) throws Exception {
        boolean[] attempted = {false};
        SharedSafety.runNested(() -> attempted[0] = tryEventCollect(runId));
        return attempted[0];
    }

    private static boolean tryEventCollect(final long runId) throws Exception {
        if (!collectEvents || tripState.bankDue()) return false;
        ThievingAgent.checkRunning(runId);
        checkSafety();
        if (collectTokensIfReceived()) return true;
        tokenCollector.expire(ThievingAgent.nowMillis());
        if (ThievingAgent.nowMillis() - lastEventScan < 500L) return false;
        lastEventScan = ThievingAgent.nowMillis();
        for (SpawnActions.NearbyEntity nearby : EventScanner.currentTargets()) {
            if (collectRetryAt.getOrDefault(nearby.entity, 0L)
                    > ThievingAgent.nowMillis() || !canCollect(nearby)) {
                continue;
            }
            InventorySpace.ensureLootSpace(runId, new GroundLoot.GroundItem(
                    28621, 1, "H'ween token (2026)",
                    ThievingAgent.entityTile(nearby.entity), ThievingAgent.plane(), 0, 0));
            ThievingAgent.setStatus("H'ween event: Collect " + nearby.name + "...");
            for (int attempt = 0; attempt < 3; attempt++) {
                ThievingAgent.checkRunning(runId);
                checkSafety();
                if (collectTokensIfReceived()) return true;
                if (!canCollect(nearby)) break;
                final SpawnActions.NearbyEntity candidate = nearby;
                final long before = ClaimTracker.countTokens(
                        SpawnActions.inventoryQuantities());
                final long pickedUp =
                        lootBag.getLoot("H'ween token (2026)");
                boolean accepted;
                try {
                    accepted = ObjectInteraction.interactWithTarget(
                            new ObjectInteraction.InteractionTarget() {
                                @Override
                                public void checkpoint() throws Exception {
                                    ThievingAgent.checkRunning(runId);
                                    checkSafety();
                                }

                                @Override
                                public boolean current() throws Exception {
                                    return canCollect(candidate);
                                }

                                @Override
                                public boolean interact() throws Exception {
                                    return SpawnActions.tryActionGuarded(
                                            runId, candidate, "Collect",
                                            () -> tokenCollector.claim(
                                                    candidate.entity,
                                                    before, pickedUp,
                                                    ThievingAgent.nowMillis()),
                                            () -> canCollect(candidate));
                                }

                                @Override
                                public void approach() throws Exception {
                                    WalkController.walkTo(runId,
                                            ThievingAgent.entityTile(candidate.entity));
                                }
                            }, false);
                } catch (WalkController.WalkBlocked route) {
                    ThievingAgent.log("Reaver event Collect route blocked inside camp: "
                            + ThievingAgent.describeError(route));
                    break;
                }
                if (!accepted) break;
                long deadline = ThievingAgent.nowMillis() + 6_000L;
                while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
                    ThievingAgent.checkRunning(runId);
                    checkSafety();
                    if (collectTokensIfReceived()) return true;
                    ThievingAgent.pause2(runId, 100);
                }
            }
            collectRetryAt.put(nearby.entity, ThievingAgent.nowMillis() + 20_000L);
            ThievingAgent.log("Reaver event Collect had no token receipt; retry deferred "
                    + "without banking.");
            return false;
        }
        return false;
    }

    static void interactCamp(final ThievingAgent.AgentContext interaction) throws Exception {
        LocalPlayer.Entity player = LocalPlayer.snapshot();
        if (!active || !isInCamp(player.tile, player.plane)) {
            throw new TripAbortedException("camp changed before interaction");
        }
        WalkController.runWithTemporaryCollision(
                ThievingAgent.client, player.baseX, player.baseY, player.plane,
                point -> isInCamp(point, player.plane), interaction);
    }

    private static void observeTarget(Engagement engagement) throws Exception {
        if (!engagement.map.sameRegion(LocalPlayer.snapshot())) {
            return;
        }
        engagement.fightMonitor.setHealth(ThievingAgent.toInt(ThievingAgent.getField2(engagement.target.entity, "M")),
                ThievingAgent.toInt(ThievingAgent.getField2(engagement.target.entity, "N")));
        if (SpawnActions.isStillPresent(engagement.target)) {
            engagement.tile = ThievingAgent.entityTile(engagement.target.entity);
        }
    }

    private static void bankIfFull(final long runId) throws Exception {
        if (BankHelper.hasLootingBag() == null) return;
        BankHelper.LootingBag bag = BankHelper.lootingBagState(runId);
        lootBag.updateBag(bag.items);
        if (bag.full()) lootBag.setFull(true);
    }

    private static void lootNearby(final long runId) throws Exception {
        SharedSafety.runNested(() -> lootRecent(runId));
    }

    private static void lootRecent(final long runId) throws Exception {
        checkpoint(runId);
        boolean tripScope = tripState.bankDue();
        RecentKill latest = recentKills.peekLast();
        if (!tripScope && hasEventWork()) {
            return;
        }
        if (!tripScope && ThievingAgent.nowMillis() - lastLootScan >= 1_000L) {
            lastLootScan = ThievingAgent.nowMillis();
            long nearbyDeadline = ThievingAgent.nowMillis() + 8_000L;
            List<GroundLoot.GroundItem> nearby = GroundLoot.wantedLootNear(
                    campTile, anchorPlane, 32);
            addLootTiles(nearby);
            for (GroundLoot.GroundItem item : nearby) {
                checkpoint(runId);
                if (ThievingAgent.nowMillis() >= nearbyDeadline) break;
                if (hasEventWork()) return;
                if (GroundLoot.stillPresent(item)) takeLoot(runId, item);
            }
            if (!nearby.isEmpty()) bankIfFull(runId);
        }
        for (var iterator = recentKills.iterator(); iterator.hasNext(); ) {
            RecentKill kill = iterator.next();
            if (ThievingAgent.nowMillis() - kill.seenAt > 180_000L
                    || !isInCamp(kill.tile, kill.plane)) {
                iterator.remove();
                continue;
            }
            if (tripScope) {
                // Before banking only the latest kill and Malice kills are swept to the end.
                if (kill != latest && !kill.malice) {
                    continue;
                }
                final RecentKill trackedKill = kill;
                PickupLoop.Result scan = PickupLoop.pickUpAll(
                        kill.seenAt, new PickupLoop.Session() {
                            @Override
                            public boolean active() {
                                return ThievingAgent.isRunCurrent(runId);
                            }

                            @Override
                            public long time() {
                                return ThievingAgent.nowMillis();
                            }

                            @Override
                            public void checkpoint() throws Exception {
                                BloodReaverBot.checkpoint(runId);
                            }

                            @Override
                            public List<GroundLoot.GroundItem> scan()
                                    throws Exception {
                                List<GroundLoot.GroundItem> visible =
                                        GroundLoot.wantedLootNear(
                                                trackedKill.tile,
                                                trackedKill.plane, 4);
                                LootRules.pruneUnreachable(visible, campTile,
                                        anchorPlane, List.of(trackedKill.tile));
                                PickupLoop.expireEntries(visible,
                                        ThievingAgent.nowMillis(), lootRetryAt,
                                        tileRetryAt, false);
                                return visible;
                            }

                            @Override
                            public long retryAt(
                                    GroundLoot.GroundItem item) {
                                return lootRetryAt.getOrDefault(
                                        item.toKey(), 0L);
                            }

                            @Override
                            public GroundLoot.PickupOutcome take(
                                    GroundLoot.GroundItem item)
                                    throws Exception {
                                return takeLoot(runId, item);
                            }

                            @Override
                            public void pause(long ms) throws Exception {
                                ThievingAgent.pause2(runId, ms);
                            }
                        });
                ThievingAgent.log("Blood Reaver final loot check: "
                        + (kill.malice ? "Malice" : "Reaver")
                        + " tile=" + kill.tile + " " + scan.describe());
                if (!scan.cleared()) {
                    throw new TripAbortedException("remaining loot could not "
                            + "be collected after retries: " + scan.describe());
                }
                iterator.remove();
                bankIfFull(runId);
                continue;
            }
            long deadline = ThievingAgent.nowMillis() + 8_000L;
            boolean processed = false;
            while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
                if (hasEventWork()) return;
                checkpoint(runId);
                List<GroundLoot.GroundItem> nearby = GroundLoot.wantedLootNear(
                        kill.tile, kill.plane, 3);
                addLootTiles(nearby);
                if (!nearby.isEmpty()) {
                    processed = true;
                    takeLoot(runId, nearby.get(0));
                } else if (ThievingAgent.nowMillis() - kill.seenAt >= 1_800L) {
                    processed = false;
                    break;
                } else {
                    ThievingAgent.pause2(runId, 150);
                }
            }
            bankIfFull(runId);
            if (!processed) iterator.remove();
        }
    }

    private static void addLootTiles(List<GroundLoot.GroundItem> items) throws Exception {
        List<Point> avoid = new ArrayList<>();
        for (SpawnActions.NearbyEntity target : SpawnActions.findNearbyUnbounded(Set.of(8017, 8218))) {
            if (LootRules.isBloodReaver(target.id, target.name)
                    && isInCamp(target.location, anchorPlane)) {
                avoid.add(target.location);
            }
        }
        for (RecentKill kill : recentKills) {
            if (kill.plane == anchorPlane && ThievingAgent.nowMillis() - kill.seenAt <= 180_000L) {
                avoid.add(kill.tile);
            }
        }
        LootRules.pruneUnreachable(items, campTile, anchorPlane, avoid);
        PickupLoop.expireEntries(items, ThievingAgent.nowMillis(), lootRetryAt, tileRetryAt, true);
    }

    static void markTileRetry(int itemId, Point tile, int plane) {
        tileRetryAt.put(itemId + "@" + tile.x + "," + tile.y + "," + plane,
                ThievingAgent.nowMillis() + 180_000L);
    }

    private static GroundLoot.PickupOutcome takeLoot(final long runId,
                                                     final GroundLoot.GroundItem item) throws Exception {
        checkpoint(runId);
        if (!isInCamp(item.tile, item.plane)
                || !GroundLoot.stillPresent(item)) {
            return GroundLoot.PickupOutcome.GONE;
        }
        InventorySpace.ensureLootSpace(runId, item);
        ThievingAgent.setStatus("Blood Reavers: looting " + item.itemName + " x"
                + item.quantity + "...");
        GroundLoot.PickupOutcome result = GroundLoot.pickUpGroundItem(runId, item);
        lootBag.recordInventory(SpawnActions.inventoryQuantities());
        ThievingAgent.log("Blood Reaver loot action: " + item.itemName
                + " id=" + item.itemId + " quantity=" + item.quantity
                + " tile=" + item.tile + " result=" + result
                + " retryMillis=" + result.delayMs);
        if (result.delayMs > 0) {
            lootRetryAt.put(item.toKey(),
                    ThievingAgent.nowMillis() + result.delayMs);
            ThievingAgent.setStatus("Blood Reavers: " + result.description
                    + ": " + item.itemName);
        }
        return result;
    }

    static void tick() {
        if (ThievingAgent.client == null || !ThievingAgent.running
                || !ThievingAgent.mode.equals("reavers") || ThievingAgent.gameState != 30) return;
        try {
            for (ChatParser.ChatMessage message : BarrowsProgress.collectItems(ThievingAgent.client, itemFilter)) {
                if (message.isGameMessage()) {
                    if (active) lootBag.onMessage(message);
                    int newLimit = LootRules.wildernessLevel(message);
                    if (newLimit > 0) limit = newLimit;
                }
            }
            EventScanner.scan();
            if (!active) {
                maliceTarget = null;
            } else if (ThievingAgent.nowMillis() - lastTargetScan >= 100L) {
                lastTargetScan = ThievingAgent.nowMillis();
                maliceTarget = findMaliceTarget();
            }
            Engagement engagement = currentEngagement;
            if (engagement != null) observeTarget(engagement);
            if (active && ThievingAgent.nowMillis() - lastBagCheck >= 100L) {
                lastBagCheck = ThievingAgent.nowMillis();
                lootBag.recordInventory(SpawnActions.inventoryQuantities());
            }
        } catch (LocalPlayer.StateException ignored) {
            // Client state is not readable this tick.
        } catch (Exception error) {
            ThievingAgent.log("Blood Reaver observation: " + ThievingAgent.describeError(error));
        }
    }

    static String progress() {
        return lootBag.summary() + " / " + tripState.progress();
    }

    static String statusText() {
        return "Loadout: " + (presetName != null
                ? presetName : loadoutName.isBlank()
                ? "selected at Play" : loadoutName) + "\n"
                + lootBag.report() + "\n" + tripState.progress() + "\n"
                + EventScanner.status()
                + (buyVintage ? "\n" + vintageBuyer.progress() : "");
    }

    private static final class RecentKill {
        final Point tile;
        final int plane;
        final long seenAt;
        final boolean malice;

        RecentKill(Point tile, int plane, boolean malice) {
            this.tile = new Point(tile);
            this.plane = plane;
            this.malice = malice;
            this.seenAt = ThievingAgent.nowMillis();
        }
    }

    private static final class Engagement {
        final SpawnActions.NearbyEntity target;
        final LocalPlayer.Entity map;
        final FightTimer.DeathTracker fightMonitor = new FightTimer.DeathTracker();
        volatile Point tile;
        volatile boolean attacked;
        boolean approached;

        Engagement(SpawnActions.NearbyEntity target, LocalPlayer.Entity map) {
            this.target = target;
            this.map = map;
            this.tile = target.location;
        }
    }

    static final class TripAbortedException extends Exception {
        private static final long serialVersionUID = 1L;

        TripAbortedException(String message) {
            super(message);
        }
    }
}
