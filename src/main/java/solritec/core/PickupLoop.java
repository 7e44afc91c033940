/*
 * Repeatedly scans ground loot through a Session and takes one item per round. It stops when the
 * ground stays empty, when progress stalls, or when a hard time limit passes. Each round runs
 * checkpoint, scan, the exit checks, an optional take of the first item whose retry time has come,
 * and then a 150 ms pause. The Session supplies the clock and every game action, so the loop keeps
 * only local counters. Progress means a changed per-key quantity total or an acknowledged pickup.
 * If active() turns false, the loop throws NotRunningException rather than returning.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class PickupLoop {
    static final long CLEAR_WINDOW_MS = 4_000;
    static final long EMPTY_WINDOW_MS = 1_200;
    static final long STALL_MS = 20_000;
    static final long LIMIT_MS = 180_000;

    enum Outcome {
        CLEARED,
        STALLED,
        LIMIT
    }

    static final class Result {
        final Outcome outcome;
        final List<GroundLoot.GroundItem> remaining;
        final int pickups;
        final long elapsedMs;

        Result(Outcome outcome, List<GroundLoot.GroundItem> remaining, int pickups, long elapsedMs) {
            this.outcome = outcome;
            // The copy makes the result immutable, unaffected by later changes to the caller's
            // list.
            this.remaining = List.copyOf(remaining);
            this.pickups = pickups;
            this.elapsedMs = elapsedMs;
        }

        boolean cleared() {
            return outcome == Outcome.CLEARED;
        }

        String describe() {
            List<String> items = new ArrayList<>();
            for (GroundLoot.GroundItem item : remaining) {
                items.add(item.itemName + " x" + item.quantity + " @" + item.tile.x + "," + item.tile.y);
            }
            return outcome + " pickups=" + pickups + " elapsedMs=" + elapsedMs
                    + " remaining=" + (items.isEmpty() ? "none" : String.join("; ", items));
        }
    }

    interface Session {
        boolean active();

        long time();

        void checkpoint() throws Exception;

        List<GroundLoot.GroundItem> scan() throws Exception;

        long retryAt(GroundLoot.GroundItem item);

        GroundLoot.PickupOutcome take(GroundLoot.GroundItem item) throws Exception;

        void pause(long ms) throws Exception;
    }

    static Result pickUpAll(long start, Session session) throws Exception {
        // begun is the session clock at entry and drives the limit and the elapsed time. The
        // caller's start drives only the clear window, so a start 3,000 ms before entry lets an
        // empty ground clear after just 1,200 ms.
        long begun = session.time();
        long progress = begun;
        long emptyFrom = -1;
        int pickups = 0;
        Map<String, Long> fingerprint = null;
        while (session.active()) {
            session.checkpoint();
            List<GroundLoot.GroundItem> remaining = session.scan();
            long now = session.time();
            Map<String, Long> nextFingerprint = totals(remaining);
            // The first scan always differs from the initial null, so progress first resets to the
            // time of that scan.
            if (!nextFingerprint.equals(fingerprint)) {
                progress = now;
                fingerprint = nextFingerprint;
            }
            if (remaining.isEmpty()) {
                emptyFrom = emptyFrom < 0 ? now : emptyFrom;
                // Both windows must pass. With start at 0 and the first empty scan at 3,500, the
                // check at 4,000 fails (only 500 ms empty), and the ground clears at 4,700 if it
                // stays empty.
                if (now - start >= CLEAR_WINDOW_MS && now - emptyFrom >= EMPTY_WINDOW_MS) {
                    return new Result(Outcome.CLEARED, remaining, pickups, now - begun);
                }
            } else {
                emptyFrom = -1;
            }
            // The limit is checked after the clear test and before the stall test, so it wins over
            // STALLED when both apply.
            if (now - begun >= LIMIT_MS) {
                return new Result(Outcome.LIMIT, remaining, pickups, now - begun);
            }
            // An empty ground never stalls; it waits only for the clear window or the limit.
            if (!remaining.isEmpty() && now - progress >= STALL_MS) {
                return new Result(Outcome.STALLED, remaining, pickups, now - begun);
            }
            GroundLoot.GroundItem target = null;
            for (GroundLoot.GroundItem item : remaining) {
                // The first eligible item in scan order is taken; if every item has a later retry
                // time, the round only pauses.
                if (session.retryAt(item) <= now) {
                    target = item;
                    break;
                }
            }
            if (target != null) {
                // A second checkpoint runs right before acting, because the scan and the checks
                // take time.
                session.checkpoint();
                GroundLoot.PickupOutcome outcome = session.take(target);
                if (outcome == GroundLoot.PickupOutcome.ACKNOWLEDGED) {
                    pickups++;
                    // Progress is stamped after the take returns, so a slow take does not eat into
                    // the stall window.
                    progress = session.time();
                }
            }
            session.pause(150);
        }
        throw new ThievingAgent.NotRunningException();
    }

    static void expireEntries(List<GroundLoot.GroundItem> remaining, long now,
                              Map<String, Long> untilByKey, Map<String, Long> untilByUid,
                              boolean expireKeys) {
        // Expired entries are dropped first, then items still blocked are removed. Both maps are
        // looked up with item.toKey(), and the key map applies only when expireKeys is set.
        untilByKey.entrySet().removeIf(entry -> entry.getValue() <= now);
        untilByUid.entrySet().removeIf(entry -> entry.getValue() <= now);
        remaining.removeIf(item -> untilByUid.getOrDefault(item.toKey(), 0L) > now
                || expireKeys && untilByKey.getOrDefault(item.toKey(), 0L) > now);
    }

    private static Map<String, Long> totals(List<GroundLoot.GroundItem> remaining) {
        Map<String, Long> totals = new TreeMap<>();
        for (GroundLoot.GroundItem item : remaining) {
            // Quantities sharing a key are summed, so moving a stack between entries with the same
            // key does not count as progress.
            totals.merge(item.toKey(), (long) item.quantity, Long::sum);
        }
        return totals;
    }

    private PickupLoop() {}
}
