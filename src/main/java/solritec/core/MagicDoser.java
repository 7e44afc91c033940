/*
 * Decides when to drink a magic potion: tryDrink waits until both the dose time and the retry
 * backoff have passed and the host reports safe, then drinks. The next dose is scheduled only when
 * the drink is confirmed, and a missing potion or unconfirmed drink backs off five seconds.
 */
package solritec.core;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Times magic potion doses and schedules the next dose only after a confirmed drink. */
final class MagicDoser {
    /**
     * nextDoseAt is moved only when a drink is confirmed; retryAt is a five-second backoff after a
     * failure.
     */
    long nextDoseAt;
    long retryAt;

    interface DoseHost {
        void checkpoint() throws Exception;
        long time();
        boolean safe() throws Exception;
        SpawnActions.InventoryItem potion() throws Exception;
        boolean drink(SpawnActions.InventoryItem item, ThievingAgent.AgentContext onConfirm) throws Exception;
        void report(String message);
    }

    /** Return the first unflagged drinkable magic potion in the inventory. */
    static SpawnActions.InventoryItem findMagicPotion(List<SpawnActions.InventoryItem> items) {
        // Matching items are unflagged, offer a Drink action ignoring case, and have a name that
        // BoostPolicy accepts as magic.
        return items.stream()
            .filter(item -> !item.flagged && item.actions != null
                && Arrays.stream(item.actions).anyMatch("Drink"::equalsIgnoreCase)
                && BoostPolicy.matchesPotionName(item.name, "magic"))
            .findFirst().orElse(null);
    }

    /** Random delay of two to four minutes, in milliseconds. */
    static int randomDelay(Random r) { return 120_000 + r.nextInt(120_001); }

    boolean tryDrink(DoseHost host, Random r) throws Exception {
        host.checkpoint();
        // Both timers must have passed; retryAt is zeroed after a success so it stops mattering.
        if (host.time() < Math.max(nextDoseAt, retryAt) || !host.safe()) return false;
        SpawnActions.InventoryItem potion = host.potion();
        if (potion == null) { retryAt = host.time() + 5_000L; return false; }
        // nextInt(120_001) gives 0 to 120000, so the delay is 120000 to 240000 ms, drawn before
        // the drink so the callback and the return path use the same value.
        int delay = randomDelay(r);
        // A one-element array lets the confirmation lambda record its result.
        boolean[] confirmed = new boolean[]{false};
        try {
            boolean succeeded = host.drink(potion, () -> { confirmed[0] = true; nextDoseAt = host.time() + delay; });
            // A confirmation whose drink call returns false still returns false, but the dose time
            // set by the callback stands and no backoff is added.
            if (!confirmed[0] || !succeeded) return false;
            nextDoseAt = host.time() + delay;
            retryAt = 0L;
            // Integer division truncates, so 185432 ms is reported as 185 seconds.
            host.report("Magic dose confirmed; next dose in " + (delay / 1000) + " seconds.");
            return true;
        } finally {
            // Running in finally means a drink that throws also gets the five-second backoff.
            if (!confirmed[0]) retryAt = host.time() + 5_000L;
        }
    }
}
