/*
 * Counts blood reaver kills toward a per-trip limit rolled at random and decides when the trip
 * should end with a bank visit. rollLimit starts each trip by clearing the count and every reason
 * flag. countKill and the mark/request methods then set reasons, and bankDue, bankReason and
 * progress read them under the same lock. finishLoot is a static helper that runs four supplied
 * actions in a fixed order.
 */
package solritec.core;

import java.util.Random;

final class KillTracker {
    private int limit = 30;
    private int kills;
    private boolean maliceDefeated;
    private boolean eventDone;
    private boolean quotaDone;

    static void finishLoot(ThievingAgent.Action reachBank, ThievingAgent.Action banking, ThievingAgent.Action waitForRecovery)
            throws Exception {
        // The bank approach runs both before and after banking, and the recovery wait comes only
        // after the second approach; an exception from any step skips the remaining steps.
        reachBank.run();
        banking.run();
        reachBank.run();
        waitForRecovery.run();
    }

    synchronized void rollLimit(Random random) {
        // nextInt(11) yields 0 to 10, so the limit falls between 30 and 40 inclusive.
        limit = 30 + random.nextInt(11);
        kills = 0;
        quotaDone = false;
        eventDone = false;
        maliceDefeated = false;
    }

    synchronized void markDailyDone() {
        quotaDone = true;
    }

    synchronized void countKill(int npmId) {
        // Any other id is ignored; a malice kill counts toward the limit and also forces a bank on
        // its own.
        if (npmId == LootRules.bloodReaverId || npmId == LootRules.maliceReaverId) {
            kills++;
            if (npmId == LootRules.maliceReaverId) {
                maliceDefeated = true;
            }
        }
    }

    synchronized void requestEventBank() {
        eventDone = true;
    }

    synchronized boolean bankDue() {
        return maliceDefeated || eventDone || quotaDone || kills >= limit;
    }

    synchronized String bankReason() {
        // Reasons are checked in priority order (event, malice, quota, then kill limit), and the
        // empty string appears exactly when bankDue is false.
        return eventDone ? "H'ween tokens collected; securing event loot"
                : maliceDefeated ? "Malice defeated; securing its loot" : quotaDone ? "Daily quota confirmed; securing remaining loot"
                : kills >= limit ? "Kill limit reached (" + kills + "/" + limit + "); securing loot" : "";
    }

    synchronized String progress() {
        return "Trip kills " + kills + "/" + limit + (eventDone ? " / Event bank due" : maliceDefeated ? " / Malice bank due" : "");
    }

    synchronized int getKills() {
        return kills;
    }

    synchronized int getLimit() {
        return limit;
    }
}
