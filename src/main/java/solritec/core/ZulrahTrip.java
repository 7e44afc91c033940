/*
 * Runs repeated Zulrah kills as a state machine over TripStage. RETURN goes home, PREPARE banks
 * and checks the saved hybrid kit, DEPART drinks anti-venom and teleports, FIGHT follows forms and
 * attacks, and LOOT picks up drops until the trip resets to RETURN. start resets all static state
 * and launches runTrip under a new run id. runTrip dispatches on stage each pass and turns each
 * exception type into a pause, a reset or a stop. The lair snapshot taken on arrival (scene, base,
 * plane, centre) gates every later input and loot step, and the UI reads the shared static state
 * through the getters and buildSummary.
 */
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

final class ZulrahTrip {
    /**
     * Volatile because getters such as getProtectPrayer may read them outside the run loop.
     * fighting is set true only on lair arrival, and a kill, reset, death or bankAndReturn clears
     * it.
     */
    volatile static boolean fighting;
    volatile static boolean awaitingRespawn;
    /**
     * Last observed form. It is null before the first sighting and after every reset, and the
     * getters then fall back to magic style and missiles protection.
     */
    private volatile static solritec.core.ZulrahUtil.ZulrahForm form;

    /**
     * Every reset and every new start put the loop back at RETURN.
     */
    private static ZulrahTrip.TripStage stage = ZulrahTrip.TripStage.RETURN;
    /**
     * Kill detection state. start and prepare both call begin, and fight marks kills from chat or
     * from new ground drops.
     */
    private static final solritec.core.ZulrahUtil.FightTracker killTracker =
            new solritec.core.ZulrahUtil.FightTracker();
    private static final solritec.core.ChatParser kitTracker = new ChatParser();

    /**
     * A TreeMap, so the summary lists item ids in ascending order. Both buildSummary and
     * recordLootGains lock on this map.
     */
    private static final Map<Integer, Long> lootTotals = new TreeMap<>();
    /**
     * Display names for lootTotals. An id without a name is printed as #id.
     */
    private static final Map<Integer, String> lootNames = new HashMap<>();
    /**
     * Ids captured in prepare once the kit is in place. recordLootGains never counts them as loot.
     */
    private static final Set<Integer> keptItemIds = new HashSet<>();
    /**
     * Pickup attempts for each ground pile key. The count sets the camera step and is cleared when
     * a pile is taken or gone.
     */
    private static final Map<String, Integer> attemptCounts = new HashMap<>();
    /**
     * Keys of the form itemId@x,y,plane for expendables dropped to make room. loot skips piles
     * with these keys so they are not picked up again.
     */
    private static final Set<String> droppedSpots = new HashSet<>();
    /**
     * Quantity per ground-item key already near the lair on arrival. fight's fallback kill check
     * compares against these values.
     */
    private static final Map<String, Long> expectedDamage = new HashMap<>();
    /**
     * Restarted when a kill is confirmed. loot asks it whether an empty ground has been watched
     * long enough to go and bank.
     */
    private static final ExpendableChooser.DrinkTimer lootTracker =
            new ExpendableChooser.DrinkTimer();
    /**
     * Reset in start and validated again in prepare with the current heart boost choice.
     */
    private static final CombatBoost settings = CombatBoost.forPreset("zulrah");
    /**
     * Potion state and last switch time for switchAttackGear. start renews both.
     */
    private static PotionDrinker switchContext = new PotionDrinker();
    private static long lastSwitchTime;

    /**
     * Progress flags that let a retried prepare or departure resume where it stopped. resetTrip
     * clears all five.
     */
    private static boolean bankedAll;
    private static boolean bankStarted;
    private static boolean bankFinished;
    private static boolean kitApplied;
    private static boolean departed;
    /**
     * Lair snapshot from arrival. isLairLoaded compares the scene by identity and checks the base
     * and plane for equality.
     */
    private static Object lairId;
    private static int baseX;
    private static int baseY;
    private static int lairPlane;
    private static int banks;
    private static int deaths;
    /**
     * Null outside a trip, which makes both isLairLoaded and isNearLair return false.
     */
    private static Point lairCenter;
    /**
     * Start of the current kill. Both the 480 s cap and the absence timer in fight measure from
     * it.
     */
    private static long killStartTime;
    private static long lastAttackTime;
    /**
     * Set by the teleport callback. DEPART stops the run once 20 s pass after it without a
     * confirmed arrival.
     */
    private static long teleportStartTime;
    private static long killConfirmedTime;
    private static long lastStatusTime;
    /**
     * Time of the last confirmed sip. It is not cleared by resetTrip or death.
     */
    private static long lastAntiVenomTime;
    /**
     * Time of the last sip attempt, confirmed or not, which keeps optional attempts 5 s apart.
     */
    private static long lastAntiVenomAttempt;
    /**
     * Baseline for recordLootGains. prepare sets it after the kit is in place, and every
     * recordLootGains call replaces it.
     */
    private static List<solritec.core.BarrowsLootTracker.LootEntry> lastInventory = List.of();

    /**
     * UI parts built by buildPanel. refresh does nothing with them until they exist.
     */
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
        // The coordinator begins before the run flag is set, and the potion context is replaced so
        // nothing carries over from an earlier run.
        BotCoordinator.begin();
        switchContext = new PotionDrinker();
        lastSwitchTime = 0L;
        ThievingAgent.mode = "zulrah";
        ThievingAgent.running = true;
        ThievingAgent.pausedAt = 0L;
        // The incremented counter becomes this run's id. runTrip and every wait check against it,
        // so a loop from an older run stops.
        long runId = ThievingAgent.runCounter.incrementAndGet();
        stage = ZulrahTrip.TripStage.RETURN;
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
        // The loop starts only after all state is reset, so its first pass runs RETURN with empty
        // totals.
        ScriptControl.launch(runId, () -> runTrip(runId));
        ThievingAgent.requestUiRefresh();
    }

    static JPanel getPanel() {
        // Returns the coordinator's panel, not the section made by buildPanel.
        return BotCoordinator.buildPanel();
    }

    /**
     * MAGIC is the default before any form is seen.
     */
    static GearSwitch.Style getAttackStyle() {
        solritec.core.ZulrahUtil.ZulrahForm current = form;
        return current == null ? GearSwitch.Style.MAGIC : current.combatStyle;
    }

    static boolean isInCombat() {
        // LOOT counts as in combat too, so callers treat the time after a kill like the fight
        // itself.
        return stage == ZulrahTrip.TripStage.FIGHT
                || stage == ZulrahTrip.TripStage.LOOT;
    }

    static boolean isLooting() {
        return stage == ZulrahTrip.TripStage.LOOT;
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
        summaryArea = ControlPanel.createWrappedText(buildSummary(), 8);
        panel = ControlPanel.createSection("Zulrah / hybrid kit / loot", summaryArea);
        // The section is shown only while the mode is zulrah, and refresh checks this again each
        // time.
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
                // The maximum height is pinned to the new preferred height, so the section keeps
                // its text height after the row count changes.
                panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
                panel.revalidate();
            }
        }
    }

    private static String buildSummary() {
        // First line is the progress text, then the stage and form, then one line per looted item
        // id.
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
        // Input and the coordinator are set up once, and the loop ends as soon as runId is no
        // longer the current run.
        ThievingAgent.prepareInput();
        BotCoordinator.prepare(runId);
        while (ThievingAgent.isRunCurrent(runId)) {
            try {
                // At home the running check goes through runNested, and in other stages it is
                // called directly.
                if (stage == ZulrahTrip.TripStage.RETURN
                    || stage == ZulrahTrip.TripStage.PREPARE) {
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
                        // The stage moves to PREPARE only when bankAndReturn returns. If it
                        // throws, the stage stays as it was and the catch clauses decide what
                        // happens.
                        stage = ZulrahTrip.TripStage.PREPARE;
                        break;
                    case PREPARE:
                        // The failure handler sends the trip back to RETURN only when not at home.
                        // DEPART is chosen only if nothing changed the stage.
                        solritec.core.SharedSafety.runRetryable(runId, () -> {
                            solritec.core.SharedSafety.runNested(() -> prepare(runId));
                        }, () -> {
                            if (!solritec.core.SharedSafety.isHomeArrived()) {
                                stage = ZulrahTrip.TripStage.RETURN;
                            }
                        });
                        if (stage == ZulrahTrip.TripStage.PREPARE) {
                            stage = ZulrahTrip.TripStage.DEPART;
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
            } catch (ZulrahTrip.TargetLostException targetLost) {
                // Target lost: a short pause with the stage unchanged, so the next pass runs the
                // same stage again.
                ThievingAgent.pause2(runId, 100L);
            } catch (solritec.core.ExpendableChooser.NoFlaskException lootFull) {
                // Gains collected so far are recorded before the trip resets, so they appear in
                // the totals.
                recordLootGains();
                ThievingAgent.log("Zulrah loot space: " + lootFull.getMessage());
                ThievingAgent.setStatus("Zulrah: no expendable supplies remain; banking the collected rewards.");
                resetTrip();
            } catch (solritec.core.LoadoutSwitcher.AckTimeoutException ackTimeout) {
                // The divisor is at least 1 to avoid division by zero. For example, 24 of 99 gives
                // 24, which is at most 25, so the trip returns home.
                long healthPercent = SpawnActions.currentStat(3) * 100L / Math.max(1, SpawnActions.statValue(3));
                if (healthPercent <= 25) {
                    ThievingAgent.setStatus("Zulrah: stun blocked healing at critical HP; returning home.");
                    resetTrip();
                } else {
                    ThievingAgent.pause2(runId, 100L);
                }
            } catch (solritec.core.SharedSafety.SafetyInterrupt escapeResult) {
                // After the interrupt is handled, only a move or a resupply action ends the trip.
                // Otherwise the current stage resumes on the next pass.
                solritec.core.SharedSafety.SafetyInterrupt handled = solritec.core.SharedSafety.handleSafetyInterrupt(
                        runId, escapeResult);
                if (handled.moved || handled.action == solritec.core.SharedSafety.SafetyAction.RESUPPLY) {
                    ThievingAgent.setStatus("Zulrah: guard relocation or supplies require a new trip.");
                    resetTrip();
                }
            } catch (solritec.core.SharedSafety.EscapeSignal lowHp) {
                // Low HP: the trip resets and goes home inside this handler, then resumes at
                // PREPARE instead of RETURN. An exception from bankAndReturn here is outside the
                // try and leaves runTrip.
                resetTrip();
                bankAndReturn(runId);
                stage = ZulrahTrip.TripStage.PREPARE;
            } catch (solritec.core.SharedSafety.ReplanSignal death) {
                // deaths counts every ReplanSignal, including the one drinkAntivenom raises when
                // stat 3 reaches 0 during a sip.
                fighting = false;
                awaitingRespawn = true;
                deaths++;
                // Waits up to 30 s for gameState 30 and stat 3 above 0 before the trip restarts
                // from RETURN.
                solritec.core.SharedSafety.runInRecheckScope(() -> ThievingAgent.waitUntil(runId, () -> {
                    ThievingAgent.refreshGameState();
                    return ThievingAgent.gameState == 30 && SpawnActions.currentStat(3) > 0;
                }, 30000L, "Zulrah respawn is not confirmed."));
                // Cleared only after the wait returns, so while waiting getProtectPrayer reports
                // no prayer.
                awaitingRespawn = false;
                resetTrip();
                ThievingAgent.setStatus("Zulrah: respawn confirmed; restoring the saved hybrid kit.");
            } catch (solritec.core.LocalPlayer.StateException stateError) {
                // Player state errors get a short pause and the same stage again.
                ThievingAgent.pause2(runId, 100L);
            } catch (ThievingAgent.NotRunningException
                     | ScriptControl.SchedulerException
                     | ScriptControl.SchedulerTimeout fatal) {
                // These exceptions end the run, so they are rethrown before the general handler
                // can recover from them.
                throw fatal;
            } catch (Exception error) {
                // Errors in LOOT never reset the trip. The pickup is retried after 500 ms, so
                // collected ground loot is not abandoned.
                if (stage == ZulrahTrip.TripStage.LOOT) {
                    ThievingAgent.log("Zulrah loot retry: " + ThievingAgent.describeError(error));
                    ThievingAgent.setStatus("Zulrah: loot is still pending; retrying the pickup.");
                    ThievingAgent.pause2(runId, 500L);
                    continue;
                }
                // DEPART is recoverable only after the teleport has started. Errors before that
                // still happen at home and stop the run.
                boolean recoverableTrip = stage == ZulrahTrip.TripStage.FIGHT
                        || stage == ZulrahTrip.TripStage.LOOT
                        || (stage == ZulrahTrip.TripStage.DEPART && departed);
                if (!recoverableTrip) {
                    throw error;
                }
                ThievingAgent.log("Zulrah trip recovery: " + ThievingAgent.describeError(error));
                ThievingAgent.setStatus("Zulrah: " + ThievingAgent.describeError(error)
                        + "; returning home.");
                // Recoverable errors reset the trip, so the next pass goes home through RETURN.
                resetTrip();
            }
        }
    }

    /**
     * Counters and loot totals are kept, and the next loop pass starts at RETURN.
     */
    private static void resetTrip() {
        // lastAntiVenomTime is not cleared here, so a departure within 120 s of a confirmed sip
        // skips the required drink.
        fighting = false;
        form = null;
        stage = ZulrahTrip.TripStage.RETURN;
        departed = false;
        kitApplied = false;
        bankFinished = false;
        bankStarted = false;
        bankedAll = false;
        lairCenter = null;
    }

    private static void bankAndReturn(long runId) throws Exception {
        // Away from home it starts an escape unless one is already active, then runs the emergency
        // home step with an empty callback. At home those steps are skipped, and in both cases any
        // bank prompt is closed and the arrival must settle within 15 s.
        fighting = false;
        if (!solritec.core.SharedSafety.isHomeArrived()) {
            if (!solritec.core.SharedSafety.isEscapeActive()) {
                solritec.core.SharedSafety.escape("Zulrah: banking or trip recovery", false);
            }
            solritec.core.SharedSafety.runEmergencyHome(runId, () -> {
            });
        }
        solritec.core.SharedSafety.runNested(() -> {
            solritec.core.BankHelper.closeBankPrompt(runId);
            solritec.core.WalkController.waitForSettledArrival(runId, true, 0L, 15_000L);
        });
    }

    private static void prepare(long runId) throws Exception {
        if (!solritec.core.SharedSafety.isHomeArrived()) {
            // Being away from home here stops the run instead of banking somewhere else.
            throw new ThievingAgent.RunStopException("Zulrah preparation requires settled home.");
        }
        solritec.core.BotCoordinator.verifyUnchanged(runId);
        solritec.core.LoadoutResolver.SavedLoadout preset = solritec.core.SpawnActions.findLoadout(runId,
                BotCoordinator.loadoutName);
        // Union of the preset's inventory item ids and equipment ids. Every saved gear switch must
        // appear in it, or the run stops.
        Set<Integer> presetItems = new HashSet<>(preset.itemQuantities.keySet());
        presetItems.addAll(preset.equipmentIds.values());
        List<Integer> missing = missingSwitches(presetItems);
        if (!missing.isEmpty()) {
            throw new ThievingAgent.RunStopException(
                    "The selected Zulrah preset is missing its saved switches: " + missing);
        }
        // The lambda cannot throw checked exceptions, so read failures are wrapped in
        // IllegalStateException.
        solritec.core.GearSwitch.requireSkills(Map.of(5, 43), skill -> {
            try {
                return SpawnActions.statValue(skill);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
        // The bankedAll, bankStarted and bankFinished flags let a retried prepare resume without
        // sending ::bankall again or counting the bank twice. resetTrip clears them for the next
        // trip.
        if (!bankedAll) {
            solritec.core.BankHelper.closeBankPrompt(runId);
            SpawnActions.sendGameCommand(runId, "::bankall");
            bankedAll = true;
        }
        if (!bankFinished) {
            // Both containers, 3214 and 1688, must be empty within 10 s before the loadout is
            // spawned.
            ThievingAgent.waitUntil(runId, () -> SpawnActions.items(3214)
                            .isEmpty() && SpawnActions.items(1688).isEmpty(), 10_000L,
                    "Zulrah Bank all did not clear equipment and inventory.");
            if (!bankStarted) {
                // banks counts once per trip even when this block runs again after a failed spawn.
                banks++;
                bankStarted = true;
                BreakScheduler.requestBreak(runId);
            }
            // bankFinished is set only through the callback, so a failed spawn repeats on the next
            // attempt.
            SpawnActions.spawnLoadoutOrSelect(runId, BotCoordinator.loadoutName,
                    () -> bankFinished = true, false);
        }
        // Waits up to 15 s until every saved switch is in one of the two containers and the drops
        // are complete.
        ThievingAgent.waitUntil(runId, () -> missingSwitches(requiredItemIds()).isEmpty()
                        && ZulrahUtil.hasCompleteDrops(
                                SpawnActions.items(3214)), 15_000L,
                "The selected Zulrah loadout has not supplied its saved switches, food/brews and restores. Check this preset before restarting.");
        // Everything held after the kit is supplied is treated as kit, so recordLootGains never
        // reports it as loot.
        keptItemIds.clear();
        // Kit ids come from the gear switcher plus everything in container 3214 at this point.
        keptItemIds.addAll(BotCoordinator.getGearSwitcher().allItems());
        for (SpawnActions.InventoryItem item : SpawnActions.items(3214)) {
            keptItemIds.add(item.itemId);
        }
        // The standard prayer book is selected and auto retaliate is turned off on every prepare,
        // retries included.
        solritec.core.CoxPreparation.selectStandardPrayerBook(runId);
        solritec.core.CoxPreparation.disableAutoRetaliate(runId);
        if (!kitApplied) {
            // kitApplied keeps healHome to one call per trip across retries.
            solritec.core.HomeHeal.healHome(runId);
            kitApplied = true;
        }
        // Apply both combat styles before the loadout is checked.
        solritec.core.GearSwitch.applyGearStyle(runId, BotCoordinator.getGearSwitcher(),
                GearSwitch.Style.MAGIC);
        solritec.core.GearSwitch.applyGearStyle(runId, BotCoordinator.getGearSwitcher(),
                GearSwitch.Style.RANGED);
        // Departure requires an anti-venom, because drinkAntivenom(runId, true) throws without
        // one.
        if (solritec.core.VespulaRoom.findAntiVenom(SpawnActions.items(3214)) == null) {
            throw new ThievingAgent.RunStopException("The selected Zulrah loadout needs an anti-venom dose.");
        }
        // The switcher is reset before the fight, and fight resets it again when a kill is
        // confirmed.
        solritec.core.LoadoutSwitcher.reset();
        settings.boost = BotCoordinator.isHeartBoostActive()
                ? CombatBoost.BoostType.HEART : CombatBoost.BoostType.NONE;
        settings.validate();
        SpawnActions.openTab(runId, "inventory");
        // Kill tracking and chat parsing restart here. listKitSlots is then called once and its
        // messages are discarded.
        killTracker.begin();
        kitTracker.reset();
        listKitSlots();
        attemptCounts.clear();
        droppedSpots.clear();
        departed = false;
        // This baseline is taken after the kit is in place, so supplies are not counted as loot
        // gains.
        lastInventory = SpawnActions.inventoryQuantities();
        ThievingAgent.setStatus("Zulrah: hybrid kit and Heal ready; protection follows the departure break.");
    }

    static List<Integer> missingSwitches(Collection<Integer> available) {
        // The result is treated as the switch ids that are not in available; an empty list means
        // the kit is complete.
        return BotCoordinator.getGearSwitcher().missingItems(available);
    }

    private static Set<Integer> requiredItemIds() throws Exception {
        // Union of item ids in containers 3214 and 1688, without quantities. Duplicates collapse
        // in the set.
        Set<Integer> ids = new HashSet<>();
        for (int container : new int[]{3214, 1688}) {
            for (SpawnActions.InventoryItem item : SpawnActions.items(container)) {
                ids.add(item.itemId);
            }
        }
        return ids;
    }

    private static void departFromHome(long runId) throws Exception {
        // The home steps run only until the teleport callback sets departed. Later passes only
        // poll for arrival, so the teleport is not sent twice.
        if (!departed) {
            if (!solritec.core.SharedSafety.isHomeArrived()) {
                // Not at home and not yet departed: reset, so RETURN brings the player home first.
                resetTrip();
                return;
            }
            // Order matters: the break step runs first, then the required anti-venom sip, then
            // prayer, attack gear and the inventory tab.
            runGuarded(
                    () -> solritec.core.BreakScheduler.tryStartBreak(runId),
                    () -> drinkAntivenom(runId, true),
                    () -> {
                        SpawnActions.enablePrayer(runId, "Protect from Missiles");
                        switchAttackGear(runId, true);
                        SpawnActions.openTab(runId, "inventory");
                    });
            // departed and the 20 s timer start only through this callback, so the recovery rule
            // in runTrip applies only after the teleport has begun.
            solritec.core.BossTeleports.teleportToZulrah(runId, () -> {
                departed = true;
                teleportStartTime = ThievingAgent.nowMillis();
            });
        }
        List<SpawnActions.NearbyEntity> npcs = findActiveZulrahs();
        LocalPlayer.Entity player = LocalPlayer.current();
        // Arrival is confirmed only away from home, inside a lair, with an active Zulrah within
        // 24.0 of the current position. This snapshot then defines the lair that isLairLoaded
        // checks.
        if (!player.home() && player.isLoaded() && !npcs.isEmpty()
                && ThievingAgent.playerTile().distance(npcs.get(0).location) <= 24.0) {
            lairId = player.scene;
            baseX = player.baseX;
            baseY = player.baseY;
            lairPlane = player.plane;
            lairCenter = new Point(player.tile);
            killStartTime = ThievingAgent.nowMillis();
            fighting = true;
            stage = ZulrahTrip.TripStage.FIGHT;
            // The form comes from the first active NPC, the same one used for the distance check.
            form = ZulrahUtil.forNpc(npcs.get(0).id, npcs.get(0).name);
            // This records how much of each ground item already lies within 18 of the lair centre
            // on arrival. fight() counts a kill only when some key's quantity rises above this
            // baseline.
            expectedDamage.clear();
            for (solritec.core.GroundLoot.GroundItem item : solritec.core.GroundLoot
                    .allLootNear(lairCenter, lairPlane, 18)) {
                expectedDamage.merge(item.toKey(), (long) item.quantity, Long::sum);
            }
            ThievingAgent.log("Zulrah lair confirmed: " + player.describe()
                    + " base=" + baseX + "," + baseY + " form=" + form.displayName);
            // Sets the protection prayer for the observed form straight away, before the first
            // fight pass.
            solritec.core.SharedSafety.runInSafeScope(() -> refreshForm(runId));
            ThievingAgent.setStatus("Zulrah: lair and current form confirmed; starting combat.");
        } else if (ThievingAgent.nowMillis() - teleportStartTime > 20_000L) {
            throw new ThievingAgent.RunStopException(
                    "No loaded Zulrah confirmed the teleport arrival. No unverified island walking was sent.");
        } else {
            ThievingAgent.pause2(runId, 100L);
        }
    }

    /**
     * Hands the break step and one combined task to runPrepared. The combined task does not use
     * scopedRunId.
     */
    static void runGuarded(BreakScheduler.BreakTask breakStep,
                           ThievingAgent.AgentContext input,
                           ThievingAgent.AgentContext afterInput) throws Exception {
        // afterInput runs only if input returns normally, and both run within one break task.
        BreakScheduler.runPrepared(breakStep, scopedRunId -> {
            input.run();
            afterInput.run();
        });
    }

    private static List<SpawnActions.NearbyEntity> findZulrahNpcs() throws Exception {
        // Nearby NPCs with ids from the jewel list, kept only when forNpc maps them to a form.
        return SpawnActions.findNearbyUnbounded(ZulrahUtil.ZULRAH_JEWEL_IDS).stream()
                .filter(npc -> ZulrahUtil.forNpc(npc.id, npc.name) != null)
                .collect(Collectors.toList());
    }

    private static List<SpawnActions.NearbyEntity> findActiveZulrahs() throws Exception {
        List<SpawnActions.NearbyEntity> active = new ArrayList<>();
        for (SpawnActions.NearbyEntity npc : findZulrahNpcs()) {
            // An NPC counts as active when field "N" is 0 or less, or field "M" is above 0.
            // fight() and the snakeling filter use the same rule.
            if (ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N")) <= 0
                    || ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")) > 0) {
                active.add(npc);
            }
        }
        return active;
    }

    static boolean isLairLoaded(LocalPlayer.Entity player) {
        // The lair object must be the same instance (==), with the same base, the same plane, and
        // a position within 20 of the centre.
        return lairCenter != null && player.isLoaded()
                && player.scene == lairId && player.baseX == baseX && player.baseY == baseY
                && player.plane == lairPlane && !player.home()
                && player.tile.distance(lairCenter) <= 20.0;
    }

    /**
     * Loot and snakelings use a tighter radius of 18 than isLairLoaded's 20.
     */
    static boolean isNearLair(Point position, int plane) {
        return lairCenter != null && plane == lairPlane && position.distance(lairCenter) <= 18.0;
    }

    static void sendInputInLair(ThievingAgent.AgentContext input) throws Exception {
        // Checked before any input, so nothing is sent once the scene no longer matches the
        // arrival snapshot.
        if (!isLairLoaded(LocalPlayer.current())) {
            throw new ThievingAgent.RunStopException("Zulrah's loaded lair changed before input.");
        }
        // The input is sent with the map blocked to positions near the lair.
        solritec.core.WalkController.runWithTemporaryCollision(ThievingAgent.client, baseX, baseY, lairPlane,
                position -> isNearLair(position, lairPlane), input);
    }

    static void refreshForm(long runId) throws Exception {
        // Nothing is done outside an active fight, while awaiting respawn, or when the lair has
        // changed.
        if (!fighting || awaitingRespawn || !isLairLoaded(LocalPlayer.current())) {
            return;
        }
        List<SpawnActions.NearbyEntity> npcs = findActiveZulrahs();
        if (!npcs.isEmpty()) {
            solritec.core.ZulrahUtil.ZulrahForm observed = ZulrahUtil.forNpc(
                    npcs.get(0).id, npcs.get(0).name);
            // The change is only logged. If no active NPC is found, the previous form stays.
            if (form != observed) {
                ThievingAgent.log("Zulrah form changed: #" + npcs.get(0).id + " / "
                        + observed.displayName + " / " + observed.protection
                        + " / " + observed.combatStyle);
            }
            form = observed;
        }
        String protection = getProtectPrayer();
        // Prayer is enabled only if stat 5 is above 0 and the protection is not already active.
        if (protection != null && SpawnActions.currentStat(5) > 0
                && !SpawnActions.isPrayerActive(protection)) {
            // Prayer is asked for the current form each time, so a form change also switches the
            // protection.
            SpawnActions.enablePrayer(runId, protection);
        }
    }

    private static void fight(long runId) throws Exception {
        // Leaving the lair ends the trip without counting a kill.
        if (!isLairLoaded(LocalPlayer.current())) {
            resetTrip();
            return;
        }
        // A kill-count chat message marks the kill directly.
        for (ChatParser.ChatMessage message : listKitSlots()) {
            if (ZulrahUtil.isKillCountMessage(message)) {
                killTracker.markKill();
            }
        }
        // All form NPCs, not only active ones, feed the tracker's health updates.
        List<SpawnActions.NearbyEntity> tracked = findZulrahNpcs();
        boolean activeVisible = false;
        for (SpawnActions.NearbyEntity npc : tracked) {
            int health = ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M"));
            int maxHealth = ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N"));
            killTracker.update(health, maxHealth, ThievingAgent.nowMillis());
            // Same active rule as findActiveZulrahs: no max health, or health above 0.
            if (maxHealth <= 0 || health > 0) {
                activeVisible = true;
            }
        }
        // This is a fallback for a missed kill-count message. It needs no active NPC in view, an
        // engaged tracker, and no kill counted yet.
        if (!activeVisible && killTracker.engaged && !killTracker.killCounted) {
            Map<String, Long> drops = new HashMap<>();
            for (solritec.core.GroundLoot.GroundItem item : solritec.core.GroundLoot
                    .allLootNear(lairCenter, lairPlane, 18)) {
                drops.merge(item.toKey(), (long) item.quantity, Long::sum);
            }
            // Example: 3 of a key on arrival and 5 now gives 5 > 3, so a kill is marked. A key
            // that was absent on arrival is compared against 0.
            boolean newEligibleDrop = drops.entrySet().stream().anyMatch(entry ->
                    entry.getValue() > expectedDamage.getOrDefault(entry.getKey(), 0L));
            if (newEligibleDrop) {
                killTracker.markKill();
            }
        }
        if (killTracker.killCounted) {
            // A counted kill, from either path, moves to LOOT and starts the loot timer at this
            // moment.
            fighting = false;
            killConfirmedTime = ThievingAgent.nowMillis();
            lootTracker.restart(killConfirmedTime);
            stage = ZulrahTrip.TripStage.LOOT;
            solritec.core.LoadoutSwitcher.reset();
            ThievingAgent.setStatus("Zulrah: kill confirmed; waiting for ground loot.");
            return;
        }
        // Hard cap of 480 s (8 minutes) per kill, plus the tracker's own stall check.
        if (ThievingAgent.nowMillis() - killStartTime > 480_000L
                || killTracker.isStalled(ThievingAgent.nowMillis())) {
            throw new ThievingAgent.RunStopException(
                    "Zulrah combat stopped progressing; checking the kit at home.");
        }
        // Checked on every pass that has no kill yet, so running out of supplies ends the trip
        // mid-fight.
        if (!ZulrahUtil.hasCompleteDrops(SpawnActions.items(3214))) {
            throw new ThievingAgent.RunStopException("Zulrah food/brews or Super restores are exhausted.");
        }
        if (!activeVisible) {
            killTracker.onTick(ThievingAgent.nowMillis());
            // Absence is measured from the later of the kill start and the last sighting. After 40
            // s without a kill, the trip is abandoned.
            if (ThievingAgent.nowMillis() - Math.max(killStartTime, killTracker.lastSeen) > 40_000L) {
                throw new ThievingAgent.RunStopException(
                        "Zulrah remained absent without a kill receipt.");
            }
            ThievingAgent.setStatus("Zulrah: waiting through submerge; kill is not yet confirmed.");
            ThievingAgent.pause2(runId, 120L);
            return;
        }
        List<SpawnActions.NearbyEntity> zulrahs = findActiveZulrahs();
        // The NPCs are queried again, and none passing the active rule counts as a lost target.
        if (zulrahs.isEmpty()) {
            throw new ZulrahTrip.TargetLostException();
        }
        SpawnActions.NearbyEntity zulrah = zulrahs.get(0);
        // The form is captured before refreshForm may change it. A mismatch afterwards throws
        // TargetLostException, which runTrip answers with a 100 ms pause and another fight pass.
        solritec.core.ZulrahUtil.ZulrahForm firstObservedForm =
                ZulrahUtil.forNpc(zulrah.id, zulrah.name);
        solritec.core.SharedSafety.runInSafeScope(() -> refreshForm(runId));
        if (form != firstObservedForm) {
            throw new ZulrahTrip.TargetLostException();
        }
        // Gear for the form's style is applied through a hook that throws TargetLostException if
        // the NPC vanishes or shows another form during the switch.
        RouteHelper.runNested(() -> GearSwitch.applyGearStyleWithHook(runId,
                BotCoordinator.getGearSwitcher(), firstObservedForm.combatStyle, () -> {
                    // Stop if the target is gone or no longer shows the same form.
                    if (!CampCheck.isValidNpc(zulrah)
                            || ZulrahUtil.forNpc(ThievingAgent.toInt(
                                            ThievingAgent.invokeGetter(zulrah.entity, "n")),
                                    String.valueOf(ThievingAgent.invokeGetter(zulrah.entity, "o")))
                            != firstObservedForm) {
                        throw new ZulrahTrip.TargetLostException();
                    }
                }));
        // Optional anti-venom and potion steps. Each limits how often it runs, so calling them
        // every pass is cheap.
        drinkAntivenom(runId, false);
        switchAttackGear(runId, false);
        // A snakeling takes priority over Zulrah, but only when it is near the lair, within 6 of
        // the player position, and active. A candidate whose fields cannot be read is skipped.
        SpawnActions.NearbyEntity activeSnakeling = SpawnActions.findNearbyUnbounded(ZulrahUtil.SNAKELING_ID).stream()
                .filter(candidate -> ZulrahUtil.isSnakeling(candidate.id, candidate.name))
                .filter(candidate -> isNearLair(candidate.location, lairPlane))
                .filter(candidate -> candidate.location.distance(getPlayerPosition()) <= 6.0)
                .filter(candidate -> {
                    try {
                        return ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "N")) <= 0
                                || ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "M")) > 0;
                    } catch (Exception error) {
                        return false;
                    }
                })
                .findFirst()
                .orElse(null);
        // The snakeling, when one qualifies, replaces Zulrah as the click target, but the checks
        // below still require Zulrah itself to stay valid.
        SpawnActions.NearbyEntity requestedTarget = activeSnakeling == null ? zulrah : activeSnakeling;
        // Throttle attack clicks; re-click when the target is not selected or after a long pause.
        if (ThievingAgent.nowMillis() - lastAttackTime >= 1_400L
                && (!SpawnActions.isSelected(requestedTarget)
                        || ThievingAgent.nowMillis() - lastAttackTime > 8_000L)
                && SpawnActions.tryActionGuarded(runId, requestedTarget, "Attack",
                        () -> lastAttackTime = ThievingAgent.nowMillis(),
                        () -> isLairLoaded(LocalPlayer.current())
                                && CampCheck.isValidNpc(requestedTarget)
                                && CampCheck.isValidNpc(zulrah)
                                && form == firstObservedForm
                                && SpawnActions.isPrayerActive(firstObservedForm.protection)
                                && SpawnActions.currentStat(firstObservedForm.combatStyle
                                        == GearSwitch.Style.RANGED ? 4 : 6) > 0)) {
            ThievingAgent.log("Zulrah validated Attack: " + requestedTarget.name
                    + " #" + requestedTarget.id + " / " + firstObservedForm.displayName);
        }
        // Status text is updated at most once per second.
        if (ThievingAgent.nowMillis() - lastStatusTime > 1_000L) {
            lastStatusTime = ThievingAgent.nowMillis();
            ThievingAgent.setStatus("Zulrah: "
                    + firstObservedForm.displayName + " / " + firstObservedForm.protection + " / "
                    + firstObservedForm.combatStyle + " / " + progress());
        }
        ThievingAgent.pause2(runId, 100L);
    }

    private static void switchAttackGear(long runId, boolean required) throws Exception {
        // Without the potion boost this never runs. When not required, it is skipped in the MAGMA
        // form or within 6 s of the last switch. When required, both potions are used.
        if (!BotCoordinator.isPotionBoostActive()
                || (!required && (form == ZulrahUtil.ZulrahForm.MAGMA
                        || ThievingAgent.nowMillis() - lastSwitchTime < 6_000L))) {
            return;
        }
        // The time is taken before the potions run, so a failed potion step still waits 6 s before
        // the next optional switch.
        lastSwitchTime = ThievingAgent.nowMillis();
        solritec.core.SharedSafety.runInSafeScope(() -> {
            // A required switch drinks both potions. Otherwise only the potion for the current
            // attack style is used.
            if (required || getAttackStyle() == GearSwitch.Style.RANGED) {
                solritec.core.BoostPolicy.runPotion(runId, switchContext, 4, "ranging");
            }
            if (required || getAttackStyle() == GearSwitch.Style.MAGIC) {
                solritec.core.BoostPolicy.runPotion(runId, switchContext, 6, "magic");
            }
        });
    }

    private static java.awt.Point getPlayerPosition() {
        try {
            return ThievingAgent.playerTile();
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
        // Finds a dose in container 3214. Without one an optional sip just returns, and a required
        // sip stops the run.
        SpawnActions.InventoryItem antiVenom = VespulaRoom.findAntiVenom(SpawnActions.items(3214));
        if (antiVenom == null) {
            if (required) {
                throw new ThievingAgent.RunStopException(
                        "The selected Zulrah loadout needs an anti-venom dose.");
            }
            return;
        }
        // The attempt time is stored before drinking, so the 5 s spacing holds even when the sip
        // fails.
        lastAntiVenomAttempt = ThievingAgent.nowMillis();
        // A one-element array, because the lambda cannot assign to a local variable.
        boolean[] consumed = {false};
        try {
            solritec.core.SharedSafety.runInSafeScope(() -> {
                solritec.core.BankHelper.closeBankPrompt(runId);
                SpawnActions.useItem(runId, antiVenom, "Drink");
                // Consumption gets 3.5 s to show when required and 1.5 s otherwise.
                long deadline = ThievingAgent.nowMillis() + (required ? 3_500 : 1_500);
                while (ThievingAgent.nowMillis() < deadline) {
                    ThievingAgent.checkRunning(runId);
                    // Keeps the form and prayer current while waiting for the dose to go.
                    refreshForm(runId);
                    // The dose counts as consumed once that slot no longer holds the same item id.
                    boolean stillHeld = SpawnActions.items(3214).stream()
                            .anyMatch(candidate -> candidate.slot == antiVenom.slot
                                    && candidate.itemId == antiVenom.itemId);
                    if (!stillHeld) {
                        consumed[0] = true;
                        break;
                    }
                    // Stat 3 at 0 or below during the wait is reported as a death.
                    if (SpawnActions.currentStat(3) <= 0) {
                        throw new solritec.core.SharedSafety.ReplanSignal();
                    }
                    ThievingAgent.pause2(runId, 80L);
                }
            });
        } catch (ThievingAgent.RunStopException error) {
            // Only RunStopException is caught, and it is fatal only for a required sip. Other
            // exceptions leave in both cases.
            if (required) {
                throw error;
            }
            ThievingAgent.log("Zulrah: anti-venom click will be retried; "
                    + ThievingAgent.describeError(error));
            return;
        }
        if (consumed[0]) {
            // Only a confirmed sip starts the 120 s pause. An unconfirmed optional sip can be
            // tried again after 5 s.
            lastAntiVenomTime = ThievingAgent.nowMillis();
        } else if (required) {
            throw new ThievingAgent.RunStopException(
                    "Zulrah Anti-venom consumption was not confirmed before departure.");
        } else {
            ThievingAgent.log("Zulrah: anti-venom sip was not acknowledged; continuing combat and retrying later.");
        }
    }

    private static List<solritec.core.ChatParser.ChatMessage> listKitSlots() throws Exception {
        // Returns what kitTracker.parse gives for client fields dz, dB and dC. The list is filled
        // on the game thread and returned after runOnGameThread returns.
        java.util.ArrayList<solritec.core.ChatParser.ChatMessage> messages = new java.util.ArrayList<>();
        // The client message arrays are read on the game thread.
        solritec.core.GameThreadDispatcher.runOnGameThread(() -> {
            messages.addAll(kitTracker.parse(
                    (int[]) ThievingAgent.getField2(ThievingAgent.client, "dz"),
                    (String[]) ThievingAgent.getField2(ThievingAgent.client, "dB"),
                    (String[]) ThievingAgent.getField2(ThievingAgent.client, "dC")));
        });
        return messages;
    }

    private static void loot(long runId) throws Exception {
        // Leaving the lair ends the trip, and pending piles are left behind.
        if (!isLairLoaded(LocalPlayer.current())) {
            resetTrip();
            return;
        }
        recordLootGains();
        // The ground is not scanned until 1 s after the kill, though gains are still recorded.
        if (ThievingAgent.nowMillis() - killConfirmedTime < 1_000L) {
            ThievingAgent.pause2(runId, 100L);
            return;
        }
        List<solritec.core.GroundLoot.GroundItem> items = solritec.core.GroundLoot
                .allLootNear(lairCenter, lairPlane, 18);
        // Skips piles outside the lair radius and piles where an expendable was dropped, so they
        // are not picked up again.
        items.removeIf(item -> !isNearLair(item.tile, item.plane)
                || droppedSpots.contains(item.toKey()));
        // Piles are ordered by classifyLoot first, with ties broken by distance to the player.
        items.sort(Comparator
                .comparingInt((solritec.core.GroundLoot.GroundItem item) ->
                        ZulrahUtil.classifyLoot(item.itemName))
                .thenComparingDouble(item -> getPlayerPosition().distanceSq(item.tile)));
        if (items.isEmpty()) {
            // While shouldDrink returns false with an empty ground, polling continues every 150
            // ms. Otherwise the trip is reset to bank.
            if (!lootTracker.shouldDrink(ThievingAgent.nowMillis(), false, false)) {
                ThievingAgent.setStatus("Zulrah: checking for delayed loot before banking.");
                ThievingAgent.pause2(runId, 150L);
                return;
            }
            recordLootGains();
            ThievingAgent.setStatus("Zulrah: loot checked; returning to bank, Heal and start the next kill.");
            resetTrip();
            return;
        }
        // The result is ignored here.
        lootTracker.shouldDrink(ThievingAgent.nowMillis(), true, false);
        // The first pile is the lowest classifyLoot rank, nearest first within that rank.
        solritec.core.GroundLoot.GroundItem item = items.get(0);
        // Static method f of rs.d.k is loaded through the client loader. Field C equal to
        // Boolean.TRUE marks the item stackable, and anything else, null included, reads as not
        // stackable.
        Object definition = Class.forName("rs.d.k", false, ThievingAgent.clientLoader)
                .getMethod("f", int.class).invoke(null, item.itemId);
        boolean stackable = Boolean.TRUE.equals(ThievingAgent.getField2(definition, "C"));
        // When the pile does not fit, an expendable is chosen from the inventory that is not a
        // gear switch, based on the stat 3 values.
        if (!solritec.core.InventorySpace.hasLootSpace(item,
                SpawnActions.inventoryQuantities(),
                SpawnActions.items(3214).size(), stackable)) {
            solritec.core.ExpendableChooser.Selection expendable =
                    solritec.core.ExpendableChooser.chooseExpendable(
                            solritec.core.SpawnActions.items(3214),
                            solritec.core.BotCoordinator.getGearSwitcher().allItems(),
                            solritec.core.SpawnActions.currentStat(3),
                            solritec.core.SpawnActions.statValue(3),
                            solritec.core.SpawnActions::loadNativeItem);
            // With no expendable left, runTrip records gains and resets the trip to bank.
            if (expendable == null)
                throw new solritec.core.ExpendableChooser.NoFlaskException();
            ThievingAgent.log("Zulrah loot space: " + expendable.action + " "
                    + expendable.item.name + " for " + item.itemName);
            SpawnActions.useItemThen(runId, expendable.item, expendable.action, () -> {
                // Only a Drop leaves an item on the ground, so only drops are recorded as spots to
                // skip.
                if (expendable.action.equals("Drop")) {
                    droppedSpots.add(expendable.item.itemId + "@"
                            + ThievingAgent.playerTile().x + "," + ThievingAgent.playerTile().y
                            + "," + ThievingAgent.plane());
                }
            });
            // Waits up to 2.5 s for the inventory to fall below 28 items.
            ThievingAgent.waitUntil(runId, () -> SpawnActions.items(3214).size() < 28,
                    2_500L, "No Zulrah loot slot was freed; gear was kept.");
        }
        // Attempts are counted per pile and feed the camera adjustment, which is capped at 2.
        int attempt = attemptCounts.merge(item.toKey(), 1, Integer::sum);
        // Quantity before the click. A rise above it later confirms the pickup.
        long beforeQuantity = countItemQuantity(item.itemId);
        boolean clicked = false;
        // Scene-local tile of the item.
        int localX = item.tile.x - item.baseX;
        int localY = item.tile.y - item.baseY;
        // Tries random screen points on the tile until one take is confirmed or the pile
        // disappears.
        for (java.awt.Point attemptPoint : solritec.core.GroundLoot.randomTileProjections(
                localX, localY, ThievingAgent.groundHeight(localX, localY),
                ThievingAgent::project, ThievingAgent.random)) {
            ThievingAgent.checkRunning(runId);
            if (!solritec.core.GroundLoot.stillPresent(item)) {
                break;
            }
            ThievingAgent.moveMouseHumanly(runId, attemptPoint);
            ThievingAgent.pause2(runId, 90L);
            if (solritec.core.ClickVerifier.takeItemWith(runId, item, attemptPoint,
                    () -> { },
                    () -> stage == ZulrahTrip.TripStage.LOOT
                            && isLairLoaded(LocalPlayer.current()),
                    ZulrahTrip::sendInputInLair)) {
                clicked = true;
                break;
            }
        }
        if (clicked) {
            // Waits up to 4.5 s for the quantity to rise or the pile to vanish.
            long deadline = ThievingAgent.nowMillis() + 4_500L;
            while (ThievingAgent.nowMillis() < deadline
                    && countItemQuantity(item.itemId) <= beforeQuantity
                    && solritec.core.GroundLoot.stillPresent(item)) {
                ThievingAgent.checkRunning(runId);
                ThievingAgent.pause2(runId, 100L);
            }
            if (countItemQuantity(item.itemId) > beforeQuantity
                    || !solritec.core.GroundLoot.stillPresent(item)) {
                // Picked up or gone: reset the attempt count for this pile.
                attemptCounts.remove(item.toKey());
            }
            // Gains are recorded whether or not the pickup was confirmed, and the next pass ranks
            // the piles again.
            recordLootGains();
        } else {
            // Example: local tile 10 gives 10 * 128 + 64 = 1344. The height is lowered by 24 from
            // the ground height.
            solritec.core.CameraController.adjustTowardPoint(runId, item.itemName,
                    localX * 128 + 64, localY * 128 + 64,
                    ThievingAgent.groundHeight(localX, localY) - 24,
                    Math.min(2, attempt));
            ThievingAgent.pause2(runId, 150L);
        }
    }

    private static long countItemQuantity(int itemId) throws Exception {
        // Sums every inventory entry with this id, so stacks in several slots add up. It returns 0
        // when the id is absent.
        return SpawnActions.inventoryQuantities().stream()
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
        List<solritec.core.BarrowsLootTracker.LootEntry> current = SpawnActions.inventoryQuantities();
        Map<Integer, Long> before = ZulrahUtil.sumQuantities(lastInventory);
        Map<Integer, Long> after = ZulrahUtil.sumQuantities(current);
        synchronized (lootTotals) {
            for (solritec.core.BarrowsLootTracker.LootEntry item : current) {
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

    private ZulrahTrip() {
    }

    /**
     * Stages in trip order. Every reset goes back to RETURN, and runTrip fails on any other value.
     */
    enum TripStage { RETURN, PREPARE, DEPART, FIGHT, LOOT }

    /**
     * A checked exception with no message. fight throws it when the target or form changes, and
     * runTrip answers with a short pause and another pass of the same stage.
     */
    static final class TargetLostException extends Exception {
        private static final long serialVersion = 1L;
    }
}
