package solritec.core;

import java.awt.Point;

/** Follows one right-claw actor through being alive, reaching zero health and being removed. */
final class RightClawTracker {
    static final int rightClawId = 5651;
    static final long trialTimeoutMs = 120_000L;
    static final long claimTimeoutMs = 25_000L;

    static boolean isRightClaw(int id, String name) {
        return id == rightClawId && SlayerTasks.normalize(name).equals("great olm (right claw)");
    }

    static boolean inArena(Point position, int plane) {
        return plane == 0 && position.x >= 3225 && position.x <= 3242
                && position.y >= 5730 && position.y <= 5758;
    }

    static final class RightClawTrial {
        private Object actor;
        private int minimum = Integer.MAX_VALUE;
        private int maximum;
        private boolean lastAtZero;
        private boolean clawRemoved;
        private boolean alive;
        private long timestamp;

        void observe(Object identity, int id, String name,
                     int health, int maximumHealth, boolean loaded, long now)
                throws ThievingAgent.RunStopException {
            if (!isRightClaw(id, name)) return;
            if (health < 0 || maximumHealth < 0 || health > maximumHealth)
                throw new ThievingAgent.RunStopException(
                        "The Olm right-claw health receipt is inconsistent.");
            // The first loaded observation fixes the actor identity for the trial.
            if (actor == null) {
                if (!loaded) return;
                actor = identity;
                timestamp = now;
            }
            if (actor != identity)
                throw new ThievingAgent.RunStopException("The Olm right-claw identity changed during the bounded trial.");
            if (clawRemoved && loaded)
                throw new ThievingAgent.RunStopException("The Olm right claw reappeared; a new phase needs inspection.");
            if (!loaded) {
                if (lastAtZero) clawRemoved = true;
                return;
            }
            if (maximumHealth > 0) {
                if (maximum != 0 && maximum != maximumHealth)
                    throw new ThievingAgent.RunStopException("The Olm right-claw maximum changed during the trial.");
                maximum = maximumHealth;
                if (health > 0) alive = true;
                if (health < minimum) {
                    minimum = health;
                    timestamp = now;
                }
                lastAtZero = health == 0;
            }
        }

        boolean completed() { return alive && lastAtZero && clawRemoved; }
        boolean isStale(long now) { return actor != null && !completed() && now - timestamp >= claimTimeoutMs; }
        boolean isPending() { return !lastAtZero && !clawRemoved; }
        int getMinimum() { return minimum; }
    }

    private RightClawTracker() {
    }
}
