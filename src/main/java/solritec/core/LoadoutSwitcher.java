/*
 * Runs one throttled step of a CoxPotions.PotionPlanner while in combat. An anonymous host gives
 * the planner a view of stats and inventory, uses the chosen item, and then polls until that item
 * leaves its slot. The planner and the last-use time are static and shared by all calls; reset
 * replaces both.
 */
package solritec.core;

import java.util.List;

final class LoadoutSwitcher {
    /**
     * lastRunMillis changes only after an item is used, so the throttle counts from the last use,
     * not from the last attempt.
     */
    private static CoxPotions.PotionPlanner runner = new CoxPotions.PotionPlanner(); private static long lastRunMillis;

    static void reset() { runner = new CoxPotions.PotionPlanner(); lastRunMillis = 0; }

    static boolean attemptTrip(long token) throws Exception {
        // Returns false without running the planner when out of combat or when less than 1800 ms
        // have passed since the last use.
        if (!ZulrahTrip.isInCombat() || ThievingAgent.nowMillis() - lastRunMillis < 1_800L) return false;
        return runner.runStep(new CoxPotions.PotionHost() {
            // checkRunning(token) comes first so that a stop request aborts the step before the
            // form refresh.
            @Override public void checkpoint() throws Exception { ThievingAgent.checkRunning(token); ZulrahTrip.refreshForm(token); }
            @Override public CoxPotions.PotionView view() throws Exception {
                List<SpawnActions.InventoryItem> inventory = SpawnActions.items(3214);
                // Stat 4 is read for the ranged style, stat 6 otherwise. While looting, stat 5 is
                // given its full value and the potion stat is given 1 for all three values, so
                // neither shows a deficit.
                int potion = ZulrahTrip.getAttackStyle() == GearSwitch.Style.RANGED ? 4 : 6; boolean loot = ZulrahTrip.isLooting();
                return new CoxPotions.PotionView(SpawnActions.currentStat(3), SpawnActions.statValue(3), loot ? SpawnActions.statValue(5) : SpawnActions.currentStat(5), SpawnActions.statValue(5), loot ? 1 : SpawnActions.currentStat(potion), loot ? 1 : SpawnActions.statValue(potion), loot ? 1 : SpawnActions.statValue(potion),
                        SharedSafety.firstEdible(inventory), CoxPotions.findBrewDose(inventory), CoxPotions.findRestoreDose(inventory));
            }
            // A bank prompt is closed before the item is used, and the time is stamped only after
            // the use call returns.
            @Override public void consume(SpawnActions.InventoryItem item, String option) throws Exception { BankHelper.closeBankPrompt(token); SpawnActions.useItem(token, item, option); lastRunMillis = ThievingAgent.nowMillis(); }
            @Override public boolean acknowledged(SpawnActions.InventoryItem item, CoxPotions.PotionAction kind, CoxPotions.PotionView before) throws Exception {
                // Polls every 80 ms for up to 2400 ms.
                long deadline = ThievingAgent.nowMillis() + 2400L;
                while (ThievingAgent.nowMillis() < deadline) { ThievingAgent.checkRunning(token); ZulrahTrip.refreshForm(token);
                    // The use counts as acknowledged once no inventory item has both the same slot
                    // and the same id.
                    if (SpawnActions.items(3214).stream().noneMatch(i -> i.slot == item.slot && i.itemId == item.itemId)) return true;
                    // Current stat 3 at zero or below interrupts the wait with a ReplanSignal
                    // instead of waiting for the item.
                    if (SpawnActions.currentStat(3) <= 0) throw new SharedSafety.ReplanSignal(); ThievingAgent.pause2(token, 80L); }
                throw new AckTimeoutException();
            } }); }
    /**
     * Thrown when the used item is still in its slot after the 2400 ms wait.
     */
    static final class AckTimeoutException extends Exception { private static final long serialVersionUID = 1L; }

    private LoadoutSwitcher() {}
}
