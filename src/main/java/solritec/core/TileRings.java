/*
 * Two separate helpers. tilesAround lists arena tiles three to four steps from a centre, nearest
 * to the exit first. CombatTracker stores timestamps for one attack attempt so callers can detect
 * a start that never engaged or an engagement with no recent hits, and decide when a retry is
 * allowed.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Comparator;

/** Arena tile helpers and per-attack combat timing state. */
final class TileRings {
    static java.util.List<java.awt.Point> tilesAround(java.awt.Point exit, java.awt.Point centre, int plane) {
        java.util.List<java.awt.Point> out = new ArrayList<>();
        // The 9x9 square is cut to rings 3 and 4 by Chebyshev distance: 24 plus 32, or 56 tiles
        // before the exit and arena filters.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                int ring = Math.max(Math.abs(dx), Math.abs(dy));
                java.awt.Point tile = new java.awt.Point(centre.x + dx, centre.y + dy);
                if (ring >= 3 && ring <= 4 && !tile.equals(exit) && Locations.inArena(tile, plane)) {
                    out.add(tile);
                }
            }
        }
        // Tiles are ordered by squared distance to the exit, with ties broken by squared distance
        // to the centre; squaring keeps the order without a square root.
        out.sort(Comparator.comparingDouble((java.awt.Point t) -> t.distanceSq(exit))
            .thenComparingDouble(t -> t.distanceSq(centre)));
        return out;
    }

    private TileRings() {}

    /** Tracks engagement and stall timing for one attack attempt. */
    static final class CombatTracker {
        /**
         * Every timestamp and hp starts at -1, meaning not yet seen.
         */
        final long createdAt;
        long sentAt = -1L;
        long engagedAt = -1L;
        long lastHitAt = -1L;
        long lastActionAt = -1L;
        long lastRetryAt = -1L;
        int hp = -1;

        CombatTracker(long createdAt) { this.createdAt = createdAt; }
        /**
         * Only the first send is recorded.
         */
        void markSent(long now) { if (sentAt < 0L) sentAt = now; }
        void observe(long now, boolean engaged, int currentHp, int maxHp) {
            // lastHitAt also starts at engagement, so the stale-engagement timer runs from that
            // moment.
            if (engaged && engagedAt < 0L) {
                engagedAt = lastHitAt = now;
            }
            if (currentHp >= 0 && maxHp > 0) {
                // After engagement, a falling reading such as 50 then 47 counts as a hit; readings
                // with negative hp or non-positive max are ignored.
                if (engagedAt >= 0L && hp >= 0 && currentHp < hp) lastHitAt = now;
                hp = currentHp;
            }
        }
        boolean isEngaged() { return engagedAt >= 0L; }
        boolean isStartStalled(long now) { return !isEngaged() && now - createdAt >= 45_000L; }
        boolean isStaleEngagement(long now) { return isEngaged() && now - lastHitAt >= 30_000L; }

        /** Records the time of an action whose flag is non-negative. */
        void markAction(long now, int actionFlag) {
            if (actionFlag >= 0) lastActionAt = now;
        }

        /** Keeps retries at least 1.8 seconds apart and, while engaged, six seconds after the last activity. */
        boolean canRetry(long now, boolean alreadyEngaged, boolean forcedFreshAttack) {
            // For example, with a last retry at 10000 a call at 11000 is refused.
            if (lastRetryAt >= 0L && now - lastRetryAt < 1_800L) return false;
            // While engaged and not forced, six seconds must pass since the latest of creation,
            // action, hit and retry; with createdAt 0, a hit at 20000 and no later activity, 25000
            // is refused and 26000 allowed.
            return !alreadyEngaged || forcedFreshAttack
                || now - Math.max(createdAt, Math.max(lastActionAt, Math.max(lastHitAt, lastRetryAt))) >= 6_000L;
        }

        void markRetry(long now) { lastRetryAt = now; }
    }
}
