/*
 * Remembers one target with its last health reading and timestamps, so callers can tell when
 * fighting it has stalled.
 */
package solritec.core;

final class ActorTracker {
    static final long IDLE_THRESHOLD_MS = 12_000L;
    static final long LONG_IDLE_THRESHOLD_MS = 120_000L;

    private Object actor;
    private int health;
    private long lastHitAt;
    private long lastActivityAt;
    private boolean hasTarget;

    void recordHit(Object candidate, int hitpoints, int maxHitpoints, long now) {
        if (candidate == null || maxHitpoints <= 0 || hitpoints <= 0) return;
        // For the same target, lastHitAt moves only when health dropped, so a steady or higher
        // reading lets the idle clocks keep running; a clock that went backwards falls through and
        // resets the target.
        if (hasTarget && actor == candidate && now >= lastHitAt) {
            if (hitpoints < health) lastHitAt = now;
            health = hitpoints;
            return;
        }
        actor = candidate;
        health = hitpoints;
        lastHitAt = now;
        lastActivityAt = now;
        hasTarget = true;
    }

    void setLastActivity(long now) { lastActivityAt = now; }

    /**
     * Both clocks must be 12 s old: a hit at 0 and activity at 5000 make this true only from
     * 17000.
     */
    boolean isIdle(long now) {
        return hasTarget && now - lastHitAt >= IDLE_THRESHOLD_MS
                && now - lastActivityAt >= IDLE_THRESHOLD_MS;
    }

    boolean isLongIdle(long now) {
        return hasTarget && now - lastHitAt >= LONG_IDLE_THRESHOLD_MS;
    }
}
