package solritec.core;

import java.util.List;

final class TobSupplyRestorer {

    private static PotionDrinker.PotionPlanner supplyRunner =
            new PotionDrinker.PotionPlanner();
    private static long lastConsumeTime;
    private static long lastPoisonCheckTime;

    static void reset() {
        supplyRunner = new PotionDrinker.PotionPlanner();
        lastConsumeTime = 0L;
    }

    static boolean restoreSupplies(long runId) throws Exception {
        if (!TobAgent.raidActive
                || ThievingAgent.nowMillis() - lastConsumeTime < 1800L) {
            return false;
        }
        if (ThievingAgent.nowMillis() - lastPoisonCheckTime > 15_000L) {
            String toxin = HomeHeal.statusFillName();
            if (toxin.contains("poison") || toxin.contains("venom")) {
                Inventory.InventoryItem cure = Inventory.items(
                        3214).stream()
                        .filter(item -> TextUtil2.normalize(item.name).matches(
                                "(?:anti-?venom(?:\\+)?|antidote\\+\\+|super "
                                        + "antipoison|sanfew serum)(?: flask)? ?\\([1-6]\\)"))
                        .findFirst().orElse(null);
                if (cure != null) {
                    PotionDrinker.drinkDoseSimply(runId, cure);
                    lastPoisonCheckTime = lastConsumeTime = ThievingAgent.nowMillis();
                    return true;
                }
            }
        }
        return supplyRunner.runStep(new PotionDrinker.PotionHost() {
            @Override
            public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
                TobAgent.refreshProtection(runId);
            }

            @Override
            public PotionDrinker.PotionView view() throws Exception {
                List<Inventory.InventoryItem> items = Inventory.items(
                        3214);
                int styleStat = TobAgent.attackStyle
                        == BudgetModels.CombatStyle.MAGIC
                        ? 6
                        : TobAgent.attackStyle
                        == BudgetModels.CombatStyle.RANGED ? 4 : 0;
                int badThreshold = styleStat == 6
                        ? CoxMagic.lowerOf(Inventory.statValue(6),
                        TobAgent.maidenFrozen ? 82 : 78)
                        : styleStat == 4 ? 75 : 70;
                return new PotionDrinker.PotionView(
                        Inventory.currentStat(3), Inventory.statValue(3),
                        Inventory.currentStat(5), Inventory.statValue(5),
                        Inventory.currentStat(styleStat),
                        Inventory.statValue(styleStat), badThreshold,
                        CombatHelper.firstEdible(items),
                        PotionDrinker.findBrewDose(items),
                        PotionDrinker.findRestoreDose(items));
            }

            @Override
            public void consume(
                    Inventory.InventoryItem item, String action)
                    throws Exception {
                ClientState.closeBankPrompt(runId);
                if (action.equals("Drink")) {
                    PotionDrinker.drinkDoseSimply(runId, item);
                } else {
                    Inventory.useItem(runId, item, action);
                }
                lastConsumeTime = ThievingAgent.nowMillis();
            }

            @Override
            public boolean acknowledged(
                    Inventory.InventoryItem item, PotionDrinker.PotionAction action,
                    PotionDrinker.PotionView before)
                    throws Exception {
                long reactionDeadline = ThievingAgent.nowMillis() + 3_000L;
                while (ThievingAgent.nowMillis() < reactionDeadline) {
                    ThievingAgent.checkRunning(runId);
                    if (Inventory.items(
                            3214).stream()
                            .noneMatch(current -> current.itemId
                                    == item.itemId && current.slot
                                    == item.slot)) {
                        return true;
                    }
                    ThievingAgent.pause2(runId, 60L);
                }
                throw new ThievingAgent.AgentException(
                        "ToB supply consumption was not confirmed; returning to safety.");
            }
        });
    }

    private TobSupplyRestorer() {
    }
}
