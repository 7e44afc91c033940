/*
 * Tracks the kit's lifecycle through the states FRESH, BANKED, SPAWNED and READY. The marker
 * methods move between states, and the predicates group the states for callers. updateSnapshot
 * compares the loot and worn maps with those from the previous call and falls back to FRESH when
 * either map differs.
 */
package solritec.core;

import java.util.Map;

final class LoadoutState {
    enum State {
        FRESH,
        BANKED,
        SPAWNED,
        READY
    }

    private State state = State.FRESH;
    private Map<Integer, Long> snapshotLoot;
    private Map<Integer, Integer> snapshotWorn;

    synchronized void reset() {
        state = State.FRESH;
        snapshotLoot = null;
        snapshotWorn = null;
    }

    synchronized boolean updateSnapshot(Map<Integer, Long> loot, Map<Integer, Integer> worn) {
        // The first call after construction or reset only stores the maps and reports no change,
        // because there is nothing yet to compare against.
        boolean changed = snapshotLoot != null
                && (!snapshotLoot.equals(loot) || !snapshotWorn.equals(worn));
        // Map.copyOf keeps an unmodifiable snapshot that later changes by the caller cannot reach,
        // and it throws NullPointerException on null maps, keys or values.
        snapshotLoot = Map.copyOf(loot);
        snapshotWorn = Map.copyOf(worn);
        if (changed) {
            state = State.FRESH;
        }
        return changed;
    }

    synchronized void markBanked() {
        state = State.BANKED;
    }

    synchronized void markSpawned() {
        state = State.SPAWNED;
    }

    synchronized void ready() {
        state = State.READY;
    }

    synchronized boolean isBankedOrSpawned() {
        return state == State.BANKED || state == State.SPAWNED;
    }

    synchronized boolean needsRecovery(boolean expectedLoadoutVisible) {
        // Recovery is needed only outside BANKED and SPAWNED and only while the expected loadout
        // is visible; for example, READY with the loadout visible gives true.
        return !isBankedOrSpawned() && expectedLoadoutVisible;
    }

    synchronized boolean isPreSpawn() {
        return state == State.FRESH || state == State.BANKED;
    }

    /**
     * Records the bank decision for the kit at home: a needed bank starts a fresh bank and spawn,
     * otherwise the kit is reused as ready. Returns the decision.
     */
    synchronized boolean record(boolean bankNeeded) {
        state = bankNeeded ? State.FRESH : State.READY;
        return bankNeeded;
    }
}
