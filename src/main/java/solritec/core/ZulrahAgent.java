package solritec.core;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JTextArea;

final class ZulrahAgent {
    volatile static boolean fighting;
    volatile static boolean awaitingRespawn;
    private volatile static solritec.core.ZulrahUtil.ZulrahForm form;

    private static ZulrahAgent.TripStage stage = ZulrahAgent.TripStage.RETURN;
    private static final solritec.core.ZulrahUtil.FightTracker killTracker =
            new solritec.core.ZulrahUtil.FightTracker();
    private static final solritec.core.ChatMessages kitTracker = new ChatMessages();

    private static final Map<Integer, Long> lootTotals = new TreeMap<>();
    private static final Map<Integer, String> lootNames = new HashMap<>();
    private static final Set<Integer> keptItemIds = new HashSet<>();
    private static final Map<String, Integer> attemptCounts = new HashMap<>();
    private static final Set<String> droppedSpots = new HashSet<>();
    private static final Map<String, Long> expectedDamage = new HashMap<>();
    private static final ExpendableChooser.LootTracker lootTracker =
            new ExpendableChooser.LootTracker();
    private static final BotSettings settings = BotSettings.forPreset("zulrah");
    private static PotionRunner switchContext = new PotionRunner();
    private static long lastSwitchTime;

    private static boolean bankedAll;
    private static boolean bankStarted;
    private static boolean bankFinished;
    private static boolean kitApplied;
    private static boolean departed;
    private static Object lairId;
    private static int baseX;
    private static int baseY;
    private static int lairPlane;
    private static int banks;
    private static int deaths;
    private static Point lairCenter;
    private static long killStartTime;
    private static long lastAttackTime;
    private static long teleportStartTime;
    private static long killConfirmedTime;
    private static long lastStatusTime;
    private static long lastAntiVenomTime;
    private static long lastAntiVenomAttempt;
    private static List<solritec.core.GroundItems.GroundItem> lastInventory = List.of();

    private static JTextArea summaryArea;
    private static JPanel panel;

    /**
     * Ignored while a run is active. The new run generation makes isRunCurrent fail for any older
     * loop.
     */
    static void start() {
        if (ThievingAgent.running) {
            return;
        }
        BotCoordinator.begin();
        switchContext = new PotionRunner();
        lastSwitchTime = 0L;
        ThievingAgent.mode = "zulrah";
        ThievingAgent.running = true;
        ThievingAgent.runMillis = 0L;
        long runId = ThievingAgent.runGeneration.incrementAndGet();
        stage = ZulrahAgent.TripStage.RETURN;
        awaitingRespawn = false;
        fighting = false;
        form = null;
        lairCenter = null;
        killTracker.kills = 0;
        killTracker.begin();
        kitTracker.reset();
        lootTotals.clear();
        lootNames.clear();
        keptItemIds.clear();
        attemptCounts.clear();
        droppedSpots.clear();
        deaths = 0;
        banks = 0;
        departed = false;
        kitApplied = false;
        bankFinished = false;
        bankStarted = false;
        bankedAll = false;
        lastAntiVenomAttempt = 0L;
        lastAntiVenomTime = 0L;
        lastStatusTime = 0L;
        lastAttackTime = 0L;
        settings.reset();
        expectedDamage.clear();
        Scheduler.schedule(runId, () -> runTrip(runId));
        ThievingAgent.requestUiRefresh();
    }

    static JPanel getPanel() {
        return BotCoordinator.buildPanel();
    }

    /**
     * MAGIC is the default before any form is seen.
     */
    static GearSwitch.CombatStyle getAttackStyle() {
        solritec.core.ZulrahUtil.ZulrahForm current = form;
        return current == null ? GearSwitch.CombatStyle.MAGIC : current.combatStyle;
    }

    static boolean isInCombat() {
        return stage == ZulrahAgent.TripStage.FIGHT
                || stage == ZulrahAgent.TripStage.LOOT;
    }

    static boolean isLooting() {
        return stage == ZulrahAgent.TripStage.LOOT;
    }

    /**
     * Returns null outside a fight or while awaiting respawn, and "Protect from Missiles" before
     * any form is seen.
     */
    static String getProtectPrayer() {
        solritec.core.ZulrahUtil.ZulrahForm current = form;
        return fighting && !awaitingRespawn
                ? current == null ? "Protect from Missiles" : current.protection
                : null;
    }

    static String progress() {
        return killTracker.kills + " kills / " + banks + " banks / " + deaths + " deaths";
    }

    static JPanel buildPanel() {
        summaryArea = PanelFactory.createWrappedText(buildSummary(), 8);
        panel = PanelFactory.createSection("Zulrah / hybrid kit / loot", summaryArea);
        panel.setVisible(ThievingAgent.mode.equals("zulrah"));
        return panel;
    }

    static void refresh() {
        if (panel != null) {
            panel.setVisible(ThievingAgent.mode.equals("zulrah"));
        }
        if (summaryArea != null && ThievingAgent.mode.equals("zulrah")) {
            String text = buildSummary();
            // The text and layout are updated only when the summary changed, and the row count
            // never drops below 8.
            if (!text.equals(summaryArea.getText())) {
                summaryArea.setText(text);
                summaryArea.setRows(Math.max(8, summaryArea.getLineCount()));
                panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
                panel.revalidate();
            }
        }
    }

    private static String buildSummary() {
        StringBuilder text = new StringBuilder(progress()).append('\n')
                .append(stage).append(" / ")
                .append(form == null ? "Waiting for form"
                        : form.displayName + " / " + form.protection)
                .append("\nLoot (confirmed inventory gains):");
        // Locked because runTrip updates the totals while this builds the text.
        synchronized (lootTotals) {
            for (Map.Entry<Integer, Long> entry : lootTotals.entrySet()) {
                text.append('\n')
                        .append(lootNames.getOrDefault(entry.getKey(), "#" + entry.getKey()))
                        .append(": ")
                        .append(entry.getValue());
            }
        }
        return text.toString();
    }

    private static void runTrip(long runId) throws Exception {
        ThievingAgent.prepareInput();
        BotCoordinator.begin(runId);
        while (ThievingAgent.isRunCurrent(runId)) {
            try {
                if (stage == ZulrahAgent.TripStage.RETURN
                    || stage == ZulrahAgent.TripStage.PREPARE) {
                    solritec.core.SharedSafety.runNested(() -> ThievingAgent.checkRunning(runId));
                } else {
                    ThievingAgent.checkRunning(runId);
                }
                // Exceptions thrown by a stage are handled by the catch clauses below. The fatal
                // ones are listed before the general Exception handler, so they always leave the
                // loop.
                switch (stage) {
                    case RETURN:
                        solritec.core.SharedSafety.runNested(() -> bankAndReturn(runId));
                        stage = ZulrahAgent.TripStage.PREPARE;
                        break;
                    case PREPARE:
                        // The failure handler sends the trip back to RETURN only when not at home.
                        // DEPART is chosen only if nothing changed the stage.
                        solritec.core.SharedSafety.runRetryable(runId, () -> {
                            solritec.core.SharedSafety.runNested(() -> prepare(runId));
                        }, () -> {
                            if (!solritec.core.SharedSafety.isHomeArrived()) {
                                stage = ZulrahAgent.TripStage.RETURN;
                            }
                        });
                        if (stage == ZulrahAgent.TripStage.PREPARE) {
                            stage = ZulrahAgent.TripStage.DEPART;
                        }
                        break;
                    case DEPART:
                        departFromHome(runId);
                        break;
                    case FIGHT:
                        fight(runId);
                        break;
                    case LOOT:
                        loot(runId);
                        break;
                    default:
                        throw new AssertionError(stage);
                }
            } catch (ZulrahAgent.TargetLostException targetLost) {
                ThievingAgent.pause(runId, 100L);
            } catch (solritec.core.ExpendableChooser.LootSpaceException lootFull) {
                recordLootGains();
                ThievingAgent.log("Zulrah loot space: " + lootFull.getMessage());
                ThievingAgent.setStatus("Zulrah: no expendable supplies remain; banking the collected rewards.");
                resetTrip();
            } catch (solritec.core.LoadoutSwitcher.AckTimeoutException ackTimeout) {
                // The divisor is at least 1 to avoid division by zero. For example, 24 of 99 gives
                // 24, which is at most 25, so the trip returns home.
                long healthPercent = Inventory.currentStat(3) * 100L / Math.max(1, Inventory.statValue(3));
                if (healthPercent <= 25) {
                    ThievingAgent.setStatus("Zulrah: stun blocked healing at critical HP; returning home.");
                    resetTrip();
                } else {
                    ThievingAgent.pause(runId, 100L);
                }
            } catch (solritec.core.SharedSafety.EscapeResult escapeResult) {
                solritec.core.SharedSafety.EscapeResult handled = solritec.core.SharedSafety.handleSafetyInterrupt(
                        runId, escapeResult);
                if (handled.moved || handled.action == solritec.core.SharedSafety.EscapeKind.RESUPPLY) {
                    ThievingAgent.setStatus("Zulrah: guard relocation or supplies require a new trip.");
                    resetTrip();
                }
            } catch (solritec.core.SharedSafety.CombatException lowHp) {
                resetTrip();
                bankAndReturn(runId);
                stage = ZulrahAgent.TripStage.PREPARE;
            } catch (solritec.core.SharedSafety.RespawnDetected death) {
                fighting = false;
                awaitingRespawn = true;
                deaths++;
                // Waits up to 30 s for gameState 30 and stat 3 above 0 before the trip restarts
                // from RETURN.
                solritec.core.SharedSafety.runInRecheckScope(() -> ThievingAgent.waitUntil(runId, () -> {
                    ThievingAgent.refreshGameState();
                    return ThievingAgent.gameState == 30 && Inventory.currentStat(3) > 0;
                }, 30000L, "Zulrah respawn is not confirmed."));
                awaitingRespawn = false;
                resetTrip();
                ThievingAgent.setStatus("Zulrah: respawn confirmed; restoring the saved hybrid kit.");
            } catch (solritec.core.PlayerState.StateException stateError) {
                ThievingAgent.pause(runId, 100L);
            } catch (ThievingAgent.AgentStoppedException
                     | Scheduler.SchedulerException
                     | Scheduler.SchedulerTimeout fatal) {
                throw fatal;
            } catch (Exception error) {
                // Errors in LOOT never reset the trip. The pickup is retried after 500 ms, so
                // collected ground loot is not abandoned.
                if (stage == ZulrahAgent.TripStage.LOOT) {
                    ThievingAgent.log("Zulrah loot retry: " + ThievingAgent.describeError(error));
                    ThievingAgent.setStatus("Zulrah: loot is still pending; retrying the pickup.");
                    ThievingAgent.pause(runId, 500L);
                    continue;
                }
                // DEPART is recoverable only after the teleport has started. Errors before that
                // still happen at home and stop the run.
                boolean recoverableTrip = stage == ZulrahAgent.TripStage.FIGHT
                        || stage == ZulrahAgent.TripStage.LOOT
                        || (stage == ZulrahAgent.TripStage.DEPART && departed);
                if (!recoverableTrip) {
                    throw error;
                }
                ThievingAgent.log("Zulrah trip recovery: " + ThievingAgent.describeError(error));
                ThievingAgent.setStatus("Zulrah: " + ThievingAgent.describeError(error)
                        + "; returning home.");
                resetTrip();
            }
        }
    }

    /**
     * Counters and loot totals are kept, and the next loop pass starts at RETURN.
     */
    private static void resetTrip() {
        fighting = false;
        form = null;
        stage = ZulrahAgent.TripStage.RETURN;
        departed = false;
        kitApplied = false;
        bankFinished = false;
        bankStarted = false;
        bankedAll = false;
        lairCenter = null;
    }

    private static void bankAndReturn(long runId) throws Exception {
        fighting = false;
        if (!solritec.core.SharedSafety.isHomeArrived()) {
            if (!solritec.core.SharedSafety.isEscapeActive()) {
                solritec.core.SharedSafety.escape("Zulrah: banking or trip recovery", false);
            }
            solritec.core.SharedSafety.runEmergencyHome(runId, () -> {
            });
        }
        solritec.core.SharedSafety.runNested(() -> {
            solritec.core.ClientState.closeBankPrompt(runId);
            solritec.core.WalkController.waitForSettledArrival(runId, true, 0L, 15_000L);
        });
    }

    private static void prepare(long runId) throws Exception {
        if (!solritec.core.SharedSafety.isHomeArrived()) {
            throw new ThievingAgent.AgentException("Zulrah preparation requires settled home.");
        }
        solritec.core.BotCoordinator.verifyUnchanged(runId);
        solritec.core.Loadout.LoadoutEntry preset = solritec.core.Inventory.findLoadout(runId,
                BotCoordinator.loadoutName);
        Set<Integer> presetItems = new HashSet<>(preset.itemQuantities.keySet());
        presetItems.addAll(preset.equipmentIds.values());
        List<Integer> missing = missingSwitches(presetItems);
        if (!missing.isEmpty()) {
            throw new ThievingAgent.AgentException(
                    "The selected Zulrah preset is missing its saved switches: " + missing);
        }
        // The lambda cannot throw checked exceptions, so read failures are wrapped in
        // IllegalStateException.
        solritec.core.GearSwitch.requireSkills(Map.of(5, 43), skill -> {
            try {
                return Inventory.statValue(skill);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
        // The bankedAll, bankStarted and bankFinished flags let a retried prepare resume without
        // sending ::bankall again or counting the bank twice. resetTrip clears them for the next
        // trip.
        if (!bankedAll) {
            solritec.core.ClientState.closeBankPrompt(runId);
            Inventory.sendGameCommand(runId, "::bankall");
            bankedAll = true;
        }
        if (!bankFinished) {
            ThievingAgent.waitUntil(runId, () -> Inventory.items(3214)
                            .isEmpty() && Inventory.items(1688).isEmpty(), 10_000L,
                    "Zulrah Bank all did not clear equipment and inventory.");
            if (!bankStarted) {
                banks++;
                bankStarted = true;
                ConsumableSettings.requestBreak(runId);
            }
            // bankFinished is set only through the callback, so a failed spawn repeats on the next
            // attempt.
            Inventory.spawnLoadoutOrSelect(runId, BotCoordinator.loadoutName,
                    () -> bankFinished = true, false);
        }
        // Waits up to 15 s until every saved switch is in one of the two containers and the drops
        // are complete.
        ThievingAgent.waitUntil(runId, () -> missingSwitches(requiredItemIds()).isEmpty()
                        && ZulrahUtil.hasCompleteDrops(
                                Inventory.items(3214)), 15_000L,
                "The selected Zulrah loadout has not supplied its saved switches, food/brews and restores. Check this preset before restarting.");
        // Everything held after the kit is supplied is treated as kit, so recordLootGains never
        // reports it as loot.
        keptItemIds.clear();
        keptItemIds.addAll(BotCoordinator.getGearSwitcher().requiredIds());
        for (Inventory.InventoryItem item : Inventory.items(3214)) {
            keptItemIds.add(item.itemId);
        }
        solritec.core.CoxPreparation.selectStandardPrayerBook(runId);
        solritec.core.CoxPreparation.disableAutoRetaliate(runId);
        if (!kitApplied) {
            solritec.core.HealService.healHome(runId);
            kitApplied = true;
        }
        // Apply both combat styles before the loadout is checked.
        solritec.core.GearSwitch.applyGearStyle(runId, BotCoordinator.getGearSwitcher(),
                GearSwitch.CombatStyle.MAGIC);
        solritec.core.GearSwitch.applyGearStyle(runId, BotCoordinator.getGearSwitcher(),
                GearSwitch.CombatStyle.RANGED);
        // Departure requires an anti-venom, because drinkAntivenom(runId, true) throws without
        // one.
        if (solritec.core.VespulaRoom.findAntiVenom(Inventory.items(3214)) == null) {
            throw new ThievingAgent.AgentException("The selected Zulrah loadout needs an anti-venom dose.");
        }
        solritec.core.LoadoutSwitcher.reset();
        settings.boost = BotCoordinator.isHeartBoostActive()
                ? BotSettings.BoostType.HEART : BotSettings.BoostType.NONE;
        settings.validate();
        Inventory.openTab(runId, "inventory");
        killTracker.begin();
        kitTracker.reset();
        listKitSlots();
        attemptCounts.clear();
        droppedSpots.clear();
        departed = false;
        // This baseline is taken after the kit is in place, so supplies are not counted as loot
        // gains.
        lastInventory = Inventory.inventoryQuantities();
        ThievingAgent.setStatus("Zulrah: hybrid kit and Heal ready; protection follows the departure break.");
    }

    static List<Integer> missingSwitches(Collection<Integer> available) {
        return BotCoordinator.getGearSwitcher().missingFrom(available);
    }

    private static Set<Integer> requiredItemIds() throws Exception {
        Set<Integer> ids = new HashSet<>();
        for (int container : new int[]{3214, 1688}) {
            for (Inventory.InventoryItem item : Inventory.items(container)) {
                ids.add(item.itemId);
            }
        }
        return ids;
    }

    private static void departFromHome(long runId) throws Exception {
        if (!departed) {
            if (!solritec.core.SharedSafety.isHomeArrived()) {
                resetTrip();
                return;
            }
            // Order matters: the break step runs first, then the required anti-venom sip, then
            // prayer, attack gear and the inventory tab.
            runGuarded(
                    () -> solritec.core.ConsumableSettings.tryStartBreak(runId),
                    () -> drinkAntivenom(runId, true),
                    () -> {
                        settings.activatePrayer(runId, "Protect from Missiles");
                        switchAttackGear(runId, true);
                        Inventory.openTab(runId, "inventory");
                    });
            solritec.core.BossTeleports.teleportToZulrah(runId, () -> {
                departed = true;
                teleportStartTime = ThievingAgent.nowMillis();
            });
        }
        List<Inventory.NpcTarget> npcs = findActiveZulrahs();
        PlayerState.PlayerSnapshot player = PlayerState.current();
        // Arrival is confirmed only away from home, inside a lair, with an active Zulrah within
        // 24.0 of the current position. This snapshot then defines the lair that isLairLoaded
        // checks.
        if (!player.home() && player.inLair() && !npcs.isEmpty()
                && ThievingAgent.mousePosition().distance(npcs.get(0).location) <= 24.0) {
            lairId = player.lair;
            baseX = player.baseX;
            baseY = player.baseY;
            lairPlane = player.plane;
            lairCenter = new Point(player.position);
            killStartTime = ThievingAgent.nowMillis();
            fighting = true;
            stage = ZulrahAgent.TripStage.FIGHT;
            form = ZulrahUtil.forNpc(npcs.get(0).id, npcs.get(0).name);
            // This records how much of each ground item already lies within 18 of the lair centre
            // on arrival. fight() counts a kill only when some key's quantity rises above this
            // baseline.
            expectedDamage.clear();
            for (solritec.core.LootFinder.GroundItem item : solritec.core.LootFinder
                    .findNearbyLoot(lairCenter, lairPlane, 18)) {
                expectedDamage.merge(item.toKey(), (long) item.quantity, Long::sum);
            }
            ThievingAgent.log("Zulrah lair confirmed: " + player.describe()
                    + " base=" + baseX + "," + baseY + " form=" + form.displayName);
            solritec.core.SharedSafety.runInSafeScope(() -> refreshForm(runId));
            ThievingAgent.setStatus("Zulrah: lair and current form confirmed; starting combat.");
        } else if (ThievingAgent.nowMillis() - teleportStartTime > 20_000L) {
            throw new ThievingAgent.AgentException(
                    "No loaded Zulrah confirmed the teleport arrival. No unverified island walking was sent.");
        } else {
            ThievingAgent.pause(runId, 100L);
        }
    }

    static void runGuarded(ConsumableSettings.BreakStep breakStep,
                           ThievingAgent.AgentContext input,
                           ThievingAgent.AgentContext afterInput) throws Exception {
        // afterInput runs only if input returns normally, and both run within one break task.
        ConsumableSettings.runBreakTask(breakStep, scopedRunId -> {
            input.run();
            afterInput.run();
        });
    }

    private static List<Inventory.NpcTarget> findZulrahNpcs() throws Exception {
        return Inventory.findNearbyUnbounded(ZulrahUtil.ZULRAH_JEWEL_IDS).stream()
                .filter(npc -> ZulrahUtil.forNpc(npc.id, npc.name) != null)
                .collect(Collectors.toList());
    }

    private static List<Inventory.NpcTarget> findActiveZulrahs() throws Exception {
        List<Inventory.NpcTarget> active = new ArrayList<>();
        for (Inventory.NpcTarget npc : findZulrahNpcs()) {
            // An NPC counts as active when field "N" is 0 or less, or field "M" is above 0.
            // fight() and the snakeling filter use the same rule.
            if (ThievingAgent.toInt(ThievingAgent.readField(npc.entity, "N")) <= 0
                    || ThievingAgent.toInt(ThievingAgent.readField(npc.entity, "M")) > 0) {
                active.add(npc);
            }
        }
        return active;
    }

    static boolean isLairLoaded(PlayerState.PlayerSnapshot player) {
        // The lair object must be the same instance (==), with the same base, the same plane, and
        // a position within 20 of the centre.
        return lairCenter != null && player.hasLoadedLair()
                && player.lair == lairId && player.baseX == baseX && player.baseY == baseY
                && player.plane == lairPlane && !player.home()
                && player.position.distance(lairCenter) <= 20.0;
    }

    /**
     * Loot and snakelings use a tighter radius of 18 than isLairLoaded's 20.
     */
    static boolean isNearLair(Point position, int plane) {
        return lairCenter != null && plane == lairPlane && position.distance(lairCenter) <= 18.0;
    }

    static void sendInputInLair(ThievingAgent.AgentContext input) throws Exception {
        if (!isLairLoaded(PlayerState.current())) {
            throw new ThievingAgent.AgentException("Zulrah's loaded lair changed before input.");
        }
        // The input is sent with the map blocked to positions near the lair.
        solritec.core.WalkController.runWithBlockedMap(ThievingAgent.client, baseX, baseY, lairPlane,
                position -> isNearLair(position, lairPlane), input);
    }

    static void refreshForm(long runId) throws Exception {
        // Nothing is done outside an active fight, while awaiting respawn, or when the lair has
        // changed.
        if (!fighting || awaitingRespawn || !isLairLoaded(PlayerState.peek())) {
            return;
        }
        List<Inventory.NpcTarget> npcs = findActiveZulrahs();
        if (!npcs.isEmpty()) {
            solritec.core.ZulrahUtil.ZulrahForm observed = ZulrahUtil.forNpc(
                    npcs.get(0).id, npcs.get(0).name);
            if (form != observed) {
                ThievingAgent.log("Zulrah form changed: #" + npcs.get(0).id + " / "
                        + observed.displayName + " / " + observed.protection
                        + " / " + observed.combatStyle);
            }
            form = observed;
        }
        String protection = getProtectPrayer();
        // Prayer is enabled only if stat 5 is above 0 and the protection is not already active.
        if (protection != null && Inventory.currentStat(5) > 0
                && !Inventory.isPrayerActive(protection)) {
            Inventory.enablePrayer(runId, protection);
        }
    }

    private static void fight(long runId) throws Exception {
        if (!isLairLoaded(PlayerState.current())) {
            resetTrip();
            return;
        }
        // A kill-count chat message marks the kill directly.
        for (ChatMessages.ChatMessage message : listKitSlots()) {
            if (ZulrahUtil.isKillCountMessage(message)) {
                killTracker.markKill();
            }
        }
        List<Inventory.NpcTarget> tracked = findZulrahNpcs();
        boolean activeVisible = false;
        for (Inventory.NpcTarget npc : tracked) {
            int health = ThievingAgent.toInt(ThievingAgent.readField(npc.entity, "M"));
            int maxHealth = ThievingAgent.toInt(ThievingAgent.readField(npc.entity, "N"));
            killTracker.update(health, maxHealth, ThievingAgent.nowMillis());
            if (maxHealth <= 0 || health > 0) {
                activeVisible = true;
            }
        }
        // This is a fallback for a missed kill-count message. It needs no active NPC in view, an
        // engaged tracker, and no kill counted yet.
        if (!activeVisible && killTracker.engaged && !killTracker.killCounted) {
            Map<String, Long> drops = new HashMap<>();
            for (solritec.core.LootFinder.GroundItem item : solritec.core.LootFinder
                    .findNearbyLoot(lairCenter, lairPlane, 18)) {
                drops.merge(item.toKey(), (long) item.quantity, Long::sum);
            }
            boolean newEligibleDrop = drops.entrySet().stream().anyMatch(entry ->
                    entry.getValue() > expectedDamage.getOrDefault(entry.getKey(), 0L));
            if (newEligibleDrop) {
                killTracker.markKill();
            }
        }
        if (killTracker.killCounted) {
            fighting = false;
            killConfirmedTime = ThievingAgent.nowMillis();
            lootTracker.restart(killConfirmedTime);
            stage = ZulrahAgent.TripStage.LOOT;
            solritec.core.LoadoutSwitcher.reset();
            ThievingAgent.setStatus("Zulrah: kill confirmed; waiting for ground loot.");
            return;
        }
        // Hard cap of 480 s (8 minutes) per kill, plus the tracker's own stall check.
        if (ThievingAgent.nowMillis() - killStartTime > 480_000L
                || killTracker.isStalled(ThievingAgent.nowMillis())) {
            throw new ThievingAgent.AgentException(
                    "Zulrah combat stopped progressing; checking the kit at home.");
        }
        if (!ZulrahUtil.hasCompleteDrops(Inventory.items(3214))) {
            throw new ThievingAgent.AgentException("Zulrah food/brews or Super restores are exhausted.");
        }
        if (!activeVisible) {
            killTracker.onTick(ThievingAgent.nowMillis());
            // Absence is measured from the later of the kill start and the last sighting. After 40
            // s without a kill, the trip is abandoned.
            if (ThievingAgent.nowMillis() - Math.max(killStartTime, killTracker.lastSeen) > 40_000L) {
                throw new ThievingAgent.AgentException(
                        "Zulrah remained absent without a kill receipt.");
            }
            ThievingAgent.setStatus("Zulrah: waiting through submerge; kill is not yet confirmed.");
            ThievingAgent.pause(runId, 120L);
            return;
        }
        List<Inventory.NpcTarget> zulrahs = findActiveZulrahs();
        if (zulrahs.isEmpty()) {
            throw new ZulrahAgent.TargetLostException();
        }
        Inventory.NpcTarget zulrah = zulrahs.get(0);
        // The form is captured before refreshForm may change it. A mismatch afterwards throws
        // TargetLostException, which runTrip answers with a 100 ms pause and another fight pass.
        solritec.core.ZulrahUtil.ZulrahForm firstObservedForm =
                ZulrahUtil.forNpc(zulrah.id, zulrah.name);
        solritec.core.SharedSafety.runInSafeScope(() -> refreshForm(runId));
        if (form != firstObservedForm) {
            throw new ZulrahAgent.TargetLostException();
        }
        RouteHelper.runNested(() -> GearSwitch.applyGearStyleWithHook(runId,
                BotCoordinator.getGearSwitcher(), firstObservedForm.combatStyle, () -> {
                    // Stop if the target is gone or no longer shows the same form.
                    if (!CampCheck.isValidTarget(zulrah)
                            || ZulrahUtil.forNpc(ThievingAgent.toInt(
                                            ThievingAgent.invokeGetter(zulrah.entity, "n")),
                                    String.valueOf(ThievingAgent.invokeGetter(zulrah.entity, "o")))
                            != firstObservedForm) {
                        throw new ZulrahAgent.TargetLostException();
                    }
                }));
        drinkAntivenom(runId, false);
        switchAttackGear(runId, false);
        // A snakeling takes priority over Zulrah, but only when it is near the lair, within 6 of
        // the player position, and active. A candidate whose fields cannot be read is skipped.
        Inventory.NpcTarget activeSnakeling = Inventory.findNearbyUnbounded(ZulrahUtil.SNAKELING_ID).stream()
                .filter(candidate -> ZulrahUtil.isSnakeling(candidate.id, candidate.name))
                .filter(candidate -> isNearLair(candidate.location, lairPlane))
                .filter(candidate -> candidate.location.distance(getPlayerPosition()) <= 6.0)
                .filter(candidate -> {
                    try {
                        return ThievingAgent.toInt(ThievingAgent.readField(candidate.entity, "N")) <= 0
                                || ThievingAgent.toInt(ThievingAgent.readField(candidate.entity, "M")) > 0;
                    } catch (Exception error) {
                        return false;
                    }
                })
                .findFirst()
                .orElse(null);
        Inventory.NpcTarget requestedTarget = activeSnakeling == null ? zulrah : activeSnakeling;
        // Throttle attack clicks; re-click when the target is not selected or after a long pause.
        if (ThievingAgent.nowMillis() - lastAttackTime >= 1_400L
                && (!Inventory.isSelected(requestedTarget)
                        || ThievingAgent.nowMillis() - lastAttackTime > 8_000L)
                && Inventory.tryActionGuarded(runId, requestedTarget, "Attack",
                        () -> lastAttackTime = ThievingAgent.nowMillis(),
                        () -> isLairLoaded(PlayerState.peek())
                                && CampCheck.isValidTarget(requestedTarget)
                                && CampCheck.isValidTarget(zulrah)
                                && form == firstObservedForm
                                && Inventory.isPrayerActive(firstObservedForm.protection)
                                && Inventory.currentStat(firstObservedForm.combatStyle
                                        == GearSwitch.CombatStyle.RANGED ? 4 : 6) > 0)) {
            ThievingAgent.log("Zulrah validated Attack: " + requestedTarget.name
                    + " #" + requestedTarget.id + " / " + firstObservedForm.displayName);
        }
        if (ThievingAgent.nowMillis() - lastStatusTime > 1_000L) {
            lastStatusTime = ThievingAgent.nowMillis();
            ThievingAgent.setStatus("Zulrah: "
                    + firstObservedForm.displayName + " / " + firstObservedForm.protection + " / "
                    + firstObservedForm.combatStyle + " / " + progress());
        }
        ThievingAgent.pause(runId, 100L);
    }

    private static void switchAttackGear(long runId, boolean required) throws Exception {
        // Without the potion boost this never runs. When not required, it is skipped in the MAGMA
        // form or within 6 s of the last switch. When required, both potions are used.
        if (!BotCoordinator.isPotionBoostActive()
                || (!required && (form == ZulrahUtil.ZulrahForm.MAGMA
                        || ThievingAgent.nowMillis() - lastSwitchTime < 6_000L))) {
            return;
        }
        lastSwitchTime = ThievingAgent.nowMillis();
        solritec.core.SharedSafety.runInSafeScope(() -> {
            if (required || getAttackStyle() == GearSwitch.CombatStyle.RANGED) {
                solritec.core.BoostPolicy.runPotion(runId, switchContext, 4, "ranging");
            }
            if (required || getAttackStyle() == GearSwitch.CombatStyle.MAGIC) {
                solritec.core.BoostPolicy.runPotion(runId, switchContext, 6, "magic");
            }
        });
    }

    private static java.awt.Point getPlayerPosition() {
        try {
            return ThievingAgent.mousePosition();
        } catch (Exception ignored) {
            // This point is far from any tile, so when the position cannot be read no snakeling
            // passes the 6-unit filter.
            return new java.awt.Point(1073741823, 1073741823);
        }
    }

    private static void drinkAntivenom(long runId, boolean required) throws Exception {
        // A confirmed sip suppresses further sips for 120 s. A lastAntiVenomTime of 0 means no sip
        // has been confirmed yet.
        if (lastAntiVenomTime > 0L
                && ThievingAgent.nowMillis() - lastAntiVenomTime < 120_000L) {
            return;
        }
        // Optional sips are skipped in the MAGMA form and are at least 5 s apart.
        if (!required && (form == ZulrahUtil.ZulrahForm.MAGMA
                || ThievingAgent.nowMillis() - lastAntiVenomAttempt < 5_000L)) {
            return;
        }
        Inventory.InventoryItem antiVenom = VespulaRoom.findAntiVenom(Inventory.items(3214));
        if (antiVenom == null) {
            if (required) {
                throw new ThievingAgent.AgentException(
                        "The selected Zulrah loadout needs an anti-venom dose.");
            }
            return;
        }
        lastAntiVenomAttempt = ThievingAgent.nowMillis();
        boolean[] consumed = {false};
        try {
            solritec.core.SharedSafety.runInSafeScope(() -> {
                solritec.core.ClientState.closeBankPrompt(runId);
                Inventory.useItem(runId, antiVenom, "Drink");
                // Consumption gets 3.5 s to show when required and 1.5 s otherwise.
                long deadline = ThievingAgent.nowMillis() + (required ? 3_500 : 1_500);
                while (ThievingAgent.nowMillis() < deadline) {
                    ThievingAgent.checkRunning(runId);
                    refreshForm(runId);
                    // The dose counts as consumed once that slot no longer holds the same item id.
                    boolean stillHeld = Inventory.items(3214).stream()
                            .anyMatch(candidate -> candidate.slot == antiVenom.slot
                                    && candidate.itemId == antiVenom.itemId);
                    if (!stillHeld) {
                        consumed[0] = true;
                        break;
                    }
                    // Stat 3 at 0 or below during the wait is reported as a death.
                    if (Inventory.currentStat(3) <= 0) {
                        throw new solritec.core.SharedSafety.RespawnDetected();
                    }
                    ThievingAgent.pause(runId, 80L);
                }
            });
        } catch (ThievingAgent.AgentException error) {
            if (required) {
                throw error;
            }
            ThievingAgent.log("Zulrah: anti-venom click will be retried; "
                    + ThievingAgent.describeError(error));
            return;
        }
        if (consumed[0]) {
            lastAntiVenomTime = ThievingAgent.nowMillis();
        } else if (required) {
            throw new ThievingAgent.AgentException(
                    "Zulrah Anti-venom consumption was not confirmed before departure.");
        } else {
            ThievingAgent.log("Zulrah: anti-venom sip was not acknowledged; continuing combat and retrying later.");
        }
    }

    private static List<solritec.core.ChatMessages.ChatMessage> listKitSlots() throws Exception {
        java.util.ArrayList<solritec.core.ChatMessages.ChatMessage> messages = new java.util.ArrayList<>();
        // The client message arrays are read on the game thread.
        solritec.core.GameThread.runOnGameThread(() -> {
            messages.addAll(kitTracker.collectItems(
                    (int[]) ThievingAgent.readField(ThievingAgent.client, "dz"),
                    (String[]) ThievingAgent.readField(ThievingAgent.client, "dB"),
                    (String[]) ThievingAgent.readField(ThievingAgent.client, "dC")));
        });
        return messages;
    }

    private static void loot(long runId) throws Exception {
        if (!isLairLoaded(PlayerState.current())) {
            resetTrip();
            return;
        }
        recordLootGains();
        // The ground is not scanned until 1 s after the kill, though gains are still recorded.
        if (ThievingAgent.nowMillis() - killConfirmedTime < 1_000L) {
            ThievingAgent.pause(runId, 100L);
            return;
        }
        List<solritec.core.LootFinder.GroundItem> items = solritec.core.LootFinder
                .findNearbyLoot(lairCenter, lairPlane, 18);
        // Skips piles outside the lair radius and piles where an expendable was dropped, so they
        // are not picked up again.
        items.removeIf(item -> !isNearLair(item.tile, item.plane)
                || droppedSpots.contains(item.toKey()));
        // Piles are ordered by classifyLoot first, with ties broken by distance to the player.
        items.sort(Comparator
                .comparingInt((solritec.core.LootFinder.GroundItem item) ->
                        ZulrahUtil.classifyLoot(item.itemName))
                .thenComparingDouble(item -> getPlayerPosition().distanceSq(item.tile)));
        if (items.isEmpty()) {
            // While shouldDrink returns false with an empty ground, polling continues every 150
            // ms. Otherwise the trip is reset to bank.
            if (!lootTracker.shouldDrink(ThievingAgent.nowMillis(), false, false)) {
                ThievingAgent.setStatus("Zulrah: checking for delayed loot before banking.");
                ThievingAgent.pause(runId, 150L);
                return;
            }
            recordLootGains();
            ThievingAgent.setStatus("Zulrah: loot checked; returning to bank, Heal and start the next kill.");
            resetTrip();
            return;
        }
        lootTracker.shouldDrink(ThievingAgent.nowMillis(), true, false);
        solritec.core.LootFinder.GroundItem item = items.get(0);
        Object definition = Class.forName("rs.d.k", false, ThievingAgent.clientLoader)
                .getMethod("f", int.class).invoke(null, item.itemId);
        boolean stackable = Boolean.TRUE.equals(ThievingAgent.readField(definition, "C"));
        if (!solritec.core.InventorySpace.hasLootSpace(item,
                Inventory.inventoryQuantities(),
                Inventory.items(3214).size(), stackable)) {
            solritec.core.ExpendableChooser.Selection expendable =
                    solritec.core.ExpendableChooser.chooseExpendable(
                            solritec.core.Inventory.items(3214),
                            solritec.core.BotCoordinator.getGearSwitcher().requiredIds(),
                            solritec.core.Inventory.currentStat(3),
                            solritec.core.Inventory.statValue(3),
                            solritec.core.Inventory::loadNativeItem);
            // With no expendable left, runTrip records gains and resets the trip to bank.
            if (expendable == null)
                throw new solritec.core.ExpendableChooser.LootSpaceException();
            ThievingAgent.log("Zulrah loot space: " + expendable.action + " "
                    + expendable.item.name + " for " + item.itemName);
            Inventory.useItemThen(runId, expendable.item, expendable.action, () -> {
                // Only a Drop leaves an item on the ground, so only drops are recorded as spots to
                // skip.
                if (expendable.action.equals("Drop")) {
                    droppedSpots.add(expendable.item.itemId + "@"
                            + ThievingAgent.mousePosition().x + "," + ThievingAgent.mousePosition().y
                            + "," + ThievingAgent.plane());
                }
            });
            // Waits up to 2.5 s for the inventory to fall below 28 items.
            ThievingAgent.waitUntil(runId, () -> Inventory.items(3214).size() < 28,
                    2_500L, "No Zulrah loot slot was freed; gear was kept.");
        }
        // Attempts are counted per pile and feed the camera adjustment, which is capped at 2.
        int attempt = attemptCounts.merge(item.toKey(), 1, Integer::sum);
        long beforeQuantity = countItemQuantity(item.itemId);
        boolean clicked = false;
        // Scene-local tile of the item.
        int localX = item.tile.x - item.baseX;
        int localY = item.tile.y - item.baseY;
        for (java.awt.Point attemptPoint : solritec.core.LootFinder.randomTileProjections(
                localX, localY, ThievingAgent.groundHeight(localX, localY),
                ThievingAgent::project, ThievingAgent.random)) {
            ThievingAgent.checkRunning(runId);
            if (!solritec.core.LootFinder.isStillPresent(item)) {
                break;
            }
            ThievingAgent.moveMouseHumanly(runId, attemptPoint);
            ThievingAgent.pause(runId, 90L);
            if (solritec.core.ClickVerifier.takeItemWith(runId, item, attemptPoint,
                    () -> { },
                    () -> stage == ZulrahAgent.TripStage.LOOT
                            && isLairLoaded(PlayerState.peek()),
                    ZulrahAgent::sendInputInLair)) {
                clicked = true;
                break;
            }
        }
        if (clicked) {
            // Waits up to 4.5 s for the quantity to rise or the pile to vanish.
            long deadline = ThievingAgent.nowMillis() + 4_500L;
            while (ThievingAgent.nowMillis() < deadline
                    && countItemQuantity(item.itemId) <= beforeQuantity
                    && solritec.core.LootFinder.isStillPresent(item)) {
                ThievingAgent.checkRunning(runId);
                ThievingAgent.pause(runId, 100L);
            }
            if (countItemQuantity(item.itemId) > beforeQuantity
                    || !solritec.core.LootFinder.isStillPresent(item)) {
                // Picked up or gone: reset the attempt count for this pile.
                attemptCounts.remove(item.toKey());
            }
            recordLootGains();
        } else {
            // Example: local tile 10 gives 10 * 128 + 64 = 1344. The height is lowered by 24 from
            // the ground height.
            solritec.core.CameraSettings.adjustTowardPoint(runId, item.itemName,
                    localX * 128 + 64, localY * 128 + 64,
                    ThievingAgent.groundHeight(localX, localY) - 24,
                    Math.min(2, attempt));
            ThievingAgent.pause(runId, 150L);
        }
    }

    private static long countItemQuantity(int itemId) throws Exception {
        return Inventory.inventoryQuantities().stream()
                .filter(item -> item.itemId == itemId)
                .mapToLong(item -> item.quantity)
                .sum();
    }

    /**
     * Loot is the positive change per item id between the lastInventory baseline and the current
     * inventory. Kit items (keptItemIds) and anything ZulrahUtil.isConsumable reports are never
     * counted. For example, 0 then 2 of an item adds 2.
     */
    private static void recordLootGains() throws Exception {
        List<solritec.core.GroundItems.GroundItem> current = Inventory.inventoryQuantities();
        Map<Integer, Long> before = ZulrahUtil.sumQuantities(lastInventory);
        Map<Integer, Long> after = ZulrahUtil.sumQuantities(current);
        synchronized (lootTotals) {
            for (solritec.core.GroundItems.GroundItem item : current) {
                long delta = after.getOrDefault(item.itemId, 0L)
                        - before.getOrDefault(item.itemId, 0L);
                if (delta > 0L && !keptItemIds.contains(item.itemId)
                        && !solritec.core.ZulrahUtil.isConsumable(item.name)) {
                    lootTotals.merge(item.itemId, delta, Long::sum);
                    lootNames.put(item.itemId, item.name);
                    // The current list can hold one item id in several entries. Raising the
                    // baseline to the new total makes later entries of the same id give a delta of
                    // 0, so the gain is counted once.
                    before.put(item.itemId, after.get(item.itemId));
                }
            }
        }
        // Replacing the baseline means repeated calls never count the same gain twice.
        lastInventory = current;
    }

    private ZulrahAgent() {
    }

    enum TripStage { RETURN, PREPARE, DEPART, FIGHT, LOOT }

    static final class TargetLostException extends Exception {
        private static final long serialVersion = 1L;
    }
}
