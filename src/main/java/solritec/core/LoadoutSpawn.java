/*
 * Counts supplies in a spawned loadout against minimums and carries out the empty-then-spawn
 * order. prepareSpawn banks only when inventory and equipment are not already empty, and it spawns
 * only after a second emptiness check passes.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.List;

final class LoadoutSpawn {
    private LoadoutSpawn() {}

    interface BankHooks {
        void checkpoint() throws Exception;
        boolean empty() throws Exception;
        void bank() throws Exception;
        void awaitEmpty() throws Exception;
        void spawn() throws Exception;
    }

    /**
     * Counts one per matching item entry and reports each shortfall as "label have/need"; for
     * example, 3 food against a minimum of 5 gives "food 3/5". An empty list means every minimum
     * is met.
     */
    static List<String> shortfalls(List<SpawnActions.InventoryItem> loadout,
                                   int minFood, int minBrew, int minRestore) {
        List<String> result=new ArrayList<>();
        long food=loadout.stream().filter(item->Planner.isSupplyWarning(item.name)).count();
        long brew=loadout.stream().filter(CoxPotions::isBrewDose).count();
        long restore=loadout.stream().filter(item->Planner.isDeathWarning(item.name)).count();
        if (food<minFood) result.add("food "+food+"/"+minFood);
        if (brew<minBrew) result.add("brew bottles "+brew+"/"+minBrew);
        if (restore<minRestore) result.add("restore bottles "+restore+"/"+minRestore);
        return result;
    }

    static void prepareSpawn(BankHooks hooks) throws Exception {
        hooks.checkpoint();
        if (!hooks.empty()) { hooks.bank(); hooks.awaitEmpty(); }
        // checkpoint sits between the wait and the recheck, so a stop request ends the run before
        // anything is spawned.
        hooks.checkpoint();
        if (!hooks.empty()) throw new ThievingAgent.RunStopException(
                "CoX Bank all did not clear inventory and equipment; no loadout was spawned.");
        hooks.spawn();
    }
}
