/*
 * Keeps the player's stats and status topped up during a Theatre of Blood raid, with at most one
 * consumption every 1.8 s. If the status text shows poison or venom, the first matching cure
 * potion is drunk first. Otherwise, a PotionPlanner receives an anonymous PotionHost and decides
 * what to use. The host supplies the current stats and thresholds, performs the drink or eat, and
 * confirms it by watching the item leave its slot. The planner's state and the consume timestamp
 * are static and persist until reset.
 */
package solritec.core;

import java.util.List;

final class TobSupplyRestorer {

    /**
     * This planner is replaced in reset so state from a previous raid does not carry over.
     */
    private static CoxPotions.PotionPlanner supplyRunner =
            new CoxPotions.PotionPlanner();
    private static long lastConsumeTime;
    private static long lastPoisonCheckTime;

    static void reset() {
        supplyRunner = new CoxPotions.PotionPlanner();
        lastConsumeTime = 0L;
    }

    static boolean restoreSupplies(long runId) throws Exception {
        if (!TheatreRaid.raidActive
                || ThievingAgent.nowMillis() - lastConsumeTime < 1800L) {
            return false;
        }
        // The status is checked only when more than 15 s have passed since the last cure was
        // drunk.
        if (ThievingAgent.nowMillis() - lastPoisonCheckTime > 15_000L) {
            String toxin = HomeHeal.statusFillName();
            if (toxin.contains("poison") || toxin.contains("venom")) {
                // The pattern accepts names such as "super antipoison(4)" or "anti-venom+ flask
                // (2)" with 1 to 6 doses.
                SpawnActions.InventoryItem cure = SpawnActions.items(
                        3214).stream()
                        .filter(item -> SlayerTasks.normalize(item.name).matches(
                                "(?:anti-?venom(?:\\+)?|antidote\\+\\+|super "
                                        + "antipoison|sanfew serum)(?: flask)? ?\\([1-6]\\)"))
                        .findFirst().orElse(null);
                if (cure != null) {
                    CoxPotions.drinkDoseSimply(runId, cure);
                    lastPoisonCheckTime = lastConsumeTime = ThievingAgent.nowMillis();
                    return true;
                }
            }
        }
        return supplyRunner.runStep(new CoxPotions.PotionHost() {
            @Override
            public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
                TheatreRaid.refreshProtection(runId);
            }

            @Override
            public CoxPotions.PotionView view() throws Exception {
                List<SpawnActions.InventoryItem> items = SpawnActions.items(
                        3214);
                // The stat index follows the current attack style: 6 for magic, 4 for ranged, and
                // 0 otherwise.
                int styleStat = TheatreRaid.attackStyle
                        == GearSwitch.Style.MAGIC
                        ? 6
                        : TheatreRaid.attackStyle
                        == GearSwitch.Style.RANGED ? 4 : 0;
                // For magic, the threshold is CoxMagic.lowerOf the base Magic level and 82, or 78
                // when maidenFrozen is false. Ranged uses 75, and all other styles use 70.
                int badThreshold = styleStat == 6
                        ? CoxMagic.lowerOf(SpawnActions.statValue(6),
                        TheatreRaid.maidenFrozen ? 82 : 78)
                        : styleStat == 4 ? 75 : 70;
                return new CoxPotions.PotionView(
                        SpawnActions.currentStat(3), SpawnActions.statValue(3),
                        SpawnActions.currentStat(5), SpawnActions.statValue(5),
                        SpawnActions.currentStat(styleStat),
                        SpawnActions.statValue(styleStat), badThreshold,
                        SharedSafety.firstEdible(items),
                        CoxPotions.findBrewDose(items),
                        CoxPotions.findRestoreDose(items));
            }

            @Override
            public void consume(
                    SpawnActions.InventoryItem item, String action)
                    throws Exception {
                // A bank prompt is closed before using an item, and the consume time is recorded
                // after the action.
                BankHelper.closeBankPrompt(runId);
                if (action.equals("Drink")) {
                    CoxPotions.drinkDoseSimply(runId, item);
                } else {
                    SpawnActions.useItem(runId, item, action);
                }
                lastConsumeTime = ThievingAgent.nowMillis();
            }

            @Override
            public boolean acknowledged(
                    SpawnActions.InventoryItem item, CoxPotions.PotionAction action,
                    CoxPotions.PotionView before)
                    throws Exception {
                // Polls every 60 ms for up to 3 s until no inventory item has both the old id and
                // slot; a timeout throws so that the run stops.
                long reactionDeadline = ThievingAgent.nowMillis() + 3_000L;
                while (ThievingAgent.nowMillis() < reactionDeadline) {
                    ThievingAgent.checkRunning(runId);
                    if (SpawnActions.items(
                            3214).stream()
                            .noneMatch(current -> current.itemId
                                    == item.itemId && current.slot
                                    == item.slot)) {
                        return true;
                    }
                    ThievingAgent.pause2(runId, 60L);
                }
                throw new ThievingAgent.RunStopException(
                        "ToB supply consumption was not confirmed; returning to safety.");
            }
        });
    }

    private TobSupplyRestorer() {
    }
}
