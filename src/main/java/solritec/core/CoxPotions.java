package solritec.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class CoxPotions {
    /**
     * isBrewDose requires both one of these ids and a matching name.
     */
    private static final Set<Integer> DOSE_ITEM_IDS = Set.of(
        23351, 23353, 23355, 23357, 23359, 23361, 6685, 6687, 6689, 6691);

    private static final AtomicLong lastDoseMillis = new AtomicLong();
    private static PotionPlanner planner = new PotionPlanner();
    private static long lastEatMillis;

    enum PotionAction {NONE, FISH, BREW, RESTORE}

    static final class PotionView {
        final int currentStat, baseStat, currentPrayer, basePrayer, drainedStat,
            restoreThreshold, normalStat;
        final SpawnActions.InventoryItem fishDose, brewDose, restoreDose;

        PotionView(int currentStat, int baseStat, int currentPrayer, int basePrayer,
                   int drainedStat, int restoreThreshold, int normalStat,
                   SpawnActions.InventoryItem fishDose, SpawnActions.InventoryItem brewDose,
                   SpawnActions.InventoryItem restoreDose) {
            this.currentStat = currentStat;
            this.baseStat = baseStat;
            this.currentPrayer = currentPrayer;
            this.basePrayer = basePrayer;
            this.drainedStat = drainedStat;
            this.restoreThreshold = restoreThreshold;
            this.normalStat = normalStat;
            this.fishDose = fishDose;
            this.brewDose = brewDose;
            this.restoreDose = restoreDose;
        }
    }

    // The host gathers one snapshot and consumes one dose per cycle.
    interface PotionHost {void checkpoint() throws Exception; PotionView view() throws Exception; void consume(SpawnActions.InventoryItem item, String option) throws Exception; boolean acknowledged(SpawnActions.InventoryItem item, PotionAction action, PotionView view) throws Exception;} 

    static final class PotionPlanner {
        int brewStreak;
        int brewCount;
        int restores;

        /**
         * The order of the checks sets the priority: emergency fish, urgent restore, brew, fish,
         * then restore. statPct uses integer division. For example, 30 of 99 gives 30, and 30 ≤ 35
         * picks FISH when fish is held.
         */
        PotionAction chooseAction(PotionView view) {
            if (view.currentStat <= 0) {
                return PotionAction.NONE;
            }
            long statPct = view.currentStat * 100L / Math.max(1, view.baseStat);
            boolean statLow = statPct <= 85;
            // After three consecutive brews, any drain below restoreThreshold counts, but only
            // when a restore is held.
            boolean combatDrained = view.drainedStat < view.normalStat
                || (brewStreak >= 3 && view.drainedStat < view.restoreThreshold && view.restoreDose != null);
            // Prayer of 5 or less counts even without a restore dose. RESTORE is then chosen with
            // a null dose, and runStep stops the run.
            boolean prayerLow = view.currentPrayer <= SharedSafety.restorePrayerPercent && view.currentPrayer < view.basePrayer && (view.restoreDose != null || view.currentPrayer <= 5);
            if (statLow && statPct <= 35 && view.fishDose != null) {
                return PotionAction.FISH;
            }
            if ((combatDrained && statPct > 50) || (prayerLow && view.currentPrayer <= 5)) {
                return PotionAction.RESTORE;
            }
            if (statLow) {
                if (view.brewDose != null) {
                    return PotionAction.BREW;
                }
                if (view.fishDose != null) {
                    return PotionAction.FISH;
                }
            }
            if (combatDrained || prayerLow) {
                return PotionAction.RESTORE;
            }
            return PotionAction.NONE;
        }

        boolean runStep(PotionHost host) throws Exception {
            host.checkpoint();
            PotionView view = host.view();
            PotionAction action = chooseAction(view);
            if (action == PotionAction.NONE) {
                return false;
            }
            // FISH and BREW are only chosen when their dose is present, so a null item can only
            // come from RESTORE. That is why the stop message names Super restore.
            SpawnActions.InventoryItem item = action == PotionAction.BREW ? view.brewDose
                : action == PotionAction.RESTORE ? view.restoreDose : view.fishDose;
            if (item == null) {
                throw new ThievingAgent.RunStopException("CoX needs a Super restore to recover its drained combat level or prayer; returning home.");
            }
            host.consume(item, action == PotionAction.FISH ? "Eat" : "Drink");
            if (!host.acknowledged(item, action, view)) {
                throw new ThievingAgent.RunStopException("CoX " + action.name().toLowerCase(Locale.ROOT) + " consumption was not confirmed; returning home.");
            }
            // The counters change only after the dose is acknowledged. brewStreak is capped at 3
            // and reset by a restore.
            if (action == PotionAction.BREW) {
                brewStreak = Math.min(3, brewStreak + 1);
                brewCount++;
            }
            if (action == PotionAction.RESTORE) {
                brewStreak = 0;
                restores++;
            }
            return true;
        }
    }

    static boolean isBrewDose(SpawnActions.InventoryItem item) {
        // Accepts names like "saradomin brew(4)" or "saradomin brew flask (6)", doses 1–6 only.
        return DOSE_ITEM_IDS.contains(item.itemId) && SlayerTasks.normalize(item.name).matches("saradomin brew(?: flask)? ?\\([1-6]\\)");
    }

    static SpawnActions.InventoryItem findBrewDose(List<SpawnActions.InventoryItem> items) {
        return items.stream().filter(CoxPotions::isBrewDose).findFirst().orElse(null);
    }

    /**
     * Restore doses are matched by name alone, with no id check.
     */
    static SpawnActions.InventoryItem findRestoreDose(List<SpawnActions.InventoryItem> items) {
        return items.stream()
            .filter(item -> SlayerTasks.normalize(item.name).matches("super restore(?: flask)? ?\\([1-6]\\)"))
            .findFirst().orElse(null);
    }

    static boolean isStunnedMessage(ChatParser.ChatMessage event) {
        return event.isGameMessage()
            && SlayerTasks.normalize(event.text).equals("you can't drink potions while stunned!");
    }

    private static final long RETRY_AFTER_MILLIS = 1_800;

    interface DoseWaitHost {
        void checkpoint() throws Exception;
        long time();
        boolean changed() throws Exception;
        boolean safe() throws Exception;
        void pause() throws Exception;
        default boolean retryRejected() throws Exception {return false;}
    }

    // One deadline covers repeated rejected sends.
    static boolean awaitDoseChange(DoseWaitHost host) throws Exception {
        // The deadline stays fixed at 10 s after the first send. Retries reset only the 1,800 ms
        // retry interval, and at most 3 retries are made.
        long interactionSent = host.time(), deadline = interactionSent + 10_000;
        int retries = 0;
        while (true) {
            host.checkpoint();
            // Change is checked before safety, so a dose consumed in time wins over a critical
            // reading.
            if (host.changed()) {return true;}
            if (!host.safe()) {
                throw new ThievingAgent.RunStopException("Critical health/prayer while waiting for a CoX dose; returning home.");
            }
            if (host.time() >= deadline) {
                return false;
            }
            if (retries < 3 && host.time() - interactionSent >= RETRY_AFTER_MILLIS && host.retryRejected()) {
                interactionSent = host.time();
                retries++;
            }
            host.pause();
        }
    }

    static void reset() {
        planner = new PotionPlanner();
        lastDoseMillis.set(0);
        lastEatMillis = 0;
    }

    static String getPlannerStatus() {
        return planner.brewCount + "," + planner.restores;
    }

    static void markDoseTime() {
        lastDoseMillis.set(ThievingAgent.nowMillis());
    }

    static void waitDoseCooldown(long runId) throws Exception {
        // A value of 0 means no dose yet, so there is no wait. Otherwise it sleeps in slices of at
        // most 100 ms until 1,800 ms have passed since the last dose.
        while (lastDoseMillis.get() != 0 && ThievingAgent.nowMillis() - lastDoseMillis.get() < RETRY_AFTER_MILLIS) {
            ThievingAgent.pause2(runId, Math.max(0, Math.min(100, RETRY_AFTER_MILLIS - (ThievingAgent.nowMillis() - lastDoseMillis.get()))));
        }
    }

    // Chat cursors are read on the game thread.
    private static List<ChatParser.ChatMessage> readChatMessages(ChatParser parser) throws Exception {
        ArrayList<ChatParser.ChatMessage> messages = new ArrayList<>();
        GameThreadDispatcher.runOnGameThread(() -> messages.addAll(parser.parse(
            (int[]) ThievingAgent.getField2(ThievingAgent.client, "dz"),
            (String[]) ThievingAgent.getField2(ThievingAgent.client, "dB"),
            (String[]) ThievingAgent.getField2(ThievingAgent.client, "dC"))));
        return messages;
    }

    private static boolean isDoseMissing(SpawnActions.InventoryItem item) throws Exception {
        // Any change at that slot counts as consumed, including the same slot now holding a
        // different id.
        return SpawnActions.items(3214).stream().noneMatch(current -> current.slot == item.slot && current.itemId == item.itemId);
    }

    // A stunned rejection resends the unchanged dose within the original deadline.
    private static boolean awaitDoseConsumed(long runId, SpawnActions.InventoryItem item,
                                             PotionAction action, ChatParser chat,
                                             ThievingAgent.BooleanCheck retryAllowed) throws Exception {
        return awaitDoseChange(new DoseWaitHost() {
            public void checkpoint() throws Exception {ThievingAgent.checkRunning(runId);}
            public long time() {return ThievingAgent.nowMillis();}
            public boolean changed() throws Exception {return isDoseMissing(item);}
            public boolean safe() throws Exception {
                // Safe means stat 3 is positive, and either the player is home or stat 3 is above
                // 25% of its base with stat 5 above 2.
                return SpawnActions.currentStat(3) > 0 && (LocalPlayer.snapshot().home()
                    || SpawnActions.currentStat(3) * 100L / Math.max(1, SpawnActions.statValue(3)) > 25L && SpawnActions.currentStat(5) > 2);
            }
            public void pause() throws Exception {ThievingAgent.pause2(runId, 100);}
            public boolean retryRejected() throws Exception {
                // Food is never resent. Reading chat advances the cursor, so each stunned message
                // triggers at most one resend.
                if (action == PotionAction.FISH || readChatMessages(chat).stream().noneMatch(CoxPotions::isStunnedMessage)) {
                    return false;
                }
                if (changed() || !retryAllowed.get()) {return false;}
                ThievingAgent.log("CoX dose rejected while stunned; retrying the unchanged " + item.name + " within the original receipt deadline.");
                try {
                    BankHelper.closeBankPrompt(runId);
                    SpawnActions.useItemIf(runId, item, "Drink", retryAllowed, () -> {});
                } catch (ThievingAgent.RunStopException stop) {
                    if (!changed()) {throw stop;}
                }
                return true;
            }
        });
    }

    static void drinkDoseSimply(long runId, SpawnActions.InventoryItem item) throws Exception {
        drinkDose(runId, item, () -> true, () -> {});
    }

    static void drinkDose(long runId, SpawnActions.InventoryItem item,
                          ThievingAgent.BooleanCheck retryAllowed, ThievingAgent.AgentContext closeConflict) throws Exception {
        SharedSafety.runInSafeScope(() -> {
            BankHelper.closeBankPrompt(runId);
            ChatParser chat = new ChatParser();
            // Reading once before the click moves the cursor past older messages, so only
            // rejections after this send trigger a retry.
            readChatMessages(chat);
            SpawnActions.useItemIf(runId, item, "Drink", retryAllowed, closeConflict);
            // NONE is passed instead of FISH so stunned rejections may still be resent.
            if (!awaitDoseConsumed(runId, item, PotionAction.NONE, chat, retryAllowed)) {
                throw new ThievingAgent.RunStopException("The CoX " + item.name + " dose was not consumed after its bounded acknowledgement wait.");
            }
        });
    }

    static boolean runPotionCycle(long runId) throws Exception {
        boolean actionTaken = planner.runStep(new PotionHost() {
            private ChatParser chat;
            public void checkpoint() throws Exception {ThievingAgent.checkRunning(runId);}
            public PotionView view() throws Exception {
                java.util.List<SpawnActions.InventoryItem> inventory = SpawnActions.items(3214);
                GearSwitch.Style style = CoxRoutine.currentGearStyle();
                // Styles other than magic and ranged check stat 0, with a fixed restore threshold
                // of 70.
                int drainedStat = style == GearSwitch.Style.MAGIC ? 6 : style == GearSwitch.Style.RANGED ? 4 : 0;
                int restoreThreshold = drainedStat == 6 ? CoxMagic.lowerOf(SpawnActions.statValue(6), CoxRoutine.magicThreshold()) : drainedStat == 4 ? 75 : 70;
                return new PotionView(SpawnActions.currentStat(3), SpawnActions.statValue(3),
                    SpawnActions.currentStat(5), SpawnActions.statValue(5), SpawnActions.currentStat(drainedStat),
                    SpawnActions.statValue(drainedStat), restoreThreshold, SharedSafety.firstEdible(inventory),
                    findBrewDose(inventory), findRestoreDose(inventory));
            }
            public void consume(SpawnActions.InventoryItem item, String option) throws Exception {
                // Eating waits until 1,800 ms have passed since the previous eat. With
                // lastEatMillis at 0 the pause is clamped to 0.
                if (option.equals("Eat")) {ThievingAgent.pause2(runId, Math.max(0, RETRY_AFTER_MILLIS - (ThievingAgent.nowMillis() - lastEatMillis)));}
                BankHelper.closeBankPrompt(runId);
                // A fresh parser per send, primed before the click, limits stunned detection to
                // this dose.
                chat = new ChatParser();
                readChatMessages(chat);
                SpawnActions.useItem(runId, item, option);
                if (option.equals("Eat")) {lastEatMillis = ThievingAgent.nowMillis();}
            }
            public boolean acknowledged(SpawnActions.InventoryItem item, PotionAction action, PotionView previous) throws Exception {
                if (!awaitDoseConsumed(runId, item, action, chat, () -> true)) {
                    return false;
                }
                if (action == PotionAction.RESTORE) {
                    // brewStreak still holds its pre-restore value here, because runStep resets it
                    // only after acknowledged returns.
                    boolean combatDrained = previous.drainedStat < previous.normalStat
                        || planner.brewStreak >= 3 && previous.drainedStat < previous.restoreThreshold;
                    // A changed slot is not enough. The drained stat or prayer must rise within
                    // 3,500 ms, or waitUntil stops the run.
                    ThievingAgent.waitUntil(runId, () -> combatDrained ? view().drainedStat > previous.drainedStat : view().currentPrayer > previous.currentPrayer, 3_500, "The CoX restore dose changed but its stat/prayer effect was not confirmed.");
                }
                return true;
            }
        });
        if (actionTaken) {
            // Any dose clears the current target.
            CoxRoutine.clearTarget();
        }
        return actionTaken;
    }

    private CoxPotions() {
    }
}
