/*
 * Decides per target, such as a rock or tree keyed by a caller-chosen string, whether to skip it
 * while another player occupies it. An occupied target gets a random avoid-or-use roll that holds
 * until a random expiry, and a free target clears its entry. Time comes from the caller's now, so
 * all calls must use the same clock.
 */
package solritec.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Crowd-aware choice of rocks and trees: decides whether to skip a target another player stands
 * at. Most of the time an occupied target is left alone, but not always, and each decision is
 * remembered for a while so the choice does not change on every tick.
 */
public final class SkillingCourtesy {
    /** Chance of leaving an occupied target to the other player. */
    private static final double AVOID_CHANCE = 0.8;
    /** How long one decision holds: 20 to 45 seconds. */
    private static final long MIN_HOLD_MS = 20_000L;
    /**
     * The hold length is MIN_HOLD_MS plus a uniform share of this, giving 20,000 to just under
     * 45,000 ms.
     */
    private static final long MAX_EXTRA_HOLD_MS = 25_000L;

    /**
     * Every roll, both the choice and the hold length, comes from this caller-supplied Random.
     */
    private final Random random;
    /**
     * One decision per key. Entries are removed when a target is seen free, or pruned once
     * expired.
     */
    private final Map<String, Decision> decisions = new HashMap<>();

    public SkillingCourtesy(Random random) {
        this.random = random;
    }

    /**
     * True when the target named by key should be skipped now. A free target is never skipped
     * and forgets its earlier decision; an occupied one keeps its decision until it expires.
     */
    public synchronized boolean avoid(String key, boolean occupiedByOtherPlayer, long now) {
        if (!occupiedByOtherPlayer) {
            decisions.remove(key);
            return false;
        }
        Decision decision = decisions.get(key);
        // A decision is rolled when there is none or when now has reached its expiry. Until then
        // the same answer is returned for every call.
        if (decision == null || now >= decision.until) {
            // nextDouble below 0.8 means avoid. A second roll of 0.5 makes the decision hold until
            // now + 20,000 + 12,500 = now + 32,500 ms.
            decision = new Decision(random.nextDouble() < AVOID_CHANCE,
                    now + MIN_HOLD_MS + (long) (random.nextDouble() * MAX_EXTRA_HOLD_MS));
            decisions.put(key, decision);
        }
        // Only expired entries are pruned, and only when more than 256 keys are stored, so the map
        // can stay above 256 while every decision is still live.
        if (decisions.size() > 256) decisions.values().removeIf(old -> now >= old.until);
        return decision.avoid;
    }

    private static final class Decision {
        final boolean avoid;
        final long until;

        Decision(boolean avoid, long until) {
            this.avoid = avoid;
            this.until = until;
        }
    }
}
