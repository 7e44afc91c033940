/*
 * Decision helpers for crab combat: name matching, plane and range checks, a per-crab Engagement
 * that turns each observed Situation into an Action, and an XpTracker for combat XP and counters.
 * The Engagement and XpTracker methods are synchronized, so callers on different threads read
 * consistent state.
 */
package solritec.core;

import java.awt.Point;
import java.util.Locale;

final class CombatRules {
    static final int ATTACK_RANGE = 48;

    static boolean isRockCrab(String name) {
        return SlayerTasks.singularize(name).equals("rock crab");
    }

    /// Matches only the exact normalized name "rocks".
    static boolean isRocks(String name) {
        return SlayerTasks.normalize(name).equals("rocks");
    }

    enum Action {WAIT, ATTACK, APPROACH, DONE, SKIP}

    static final class Situation {
        final boolean hasTarget, inCombat, ended;
        final int hp, maxHp, regionX, regionY;
        final double distance;

        Situation(boolean hasTarget, boolean inCombat, boolean ended, int hp,
                  int maxHp, int regionX, int regionY, double distance) {
            this.hasTarget = hasTarget;
            this.inCombat = inCombat;
            this.ended = ended;
            this.hp = hp;
            this.maxHp = maxHp;
            this.regionX = regionX;
            this.regionY = regionY;
            this.distance = distance;
        }
    }

    /**
     * Accepts only planes 0 to 3 and rejects null points and any point Planner places inside
     * Barrows.
     */
    static boolean isWalkable(Point point, int plane) {
        return point != null && plane >= 0 && plane <= 3 && !Planner.isInBarrows(point.x, point.y, plane);
    }

    /**
     * Uses Chebyshev distance, so diagonals count the same as straight steps: a player at (0,0)
     * reaches a crab at (48,30) but not one at (49,0).
     */
    static boolean inAttackRange(Point player, int playerPlane, Point crab, int crabPlane) {
        return player != null && playerPlane == crabPlane && isWalkable(crab, crabPlane)
                && Math.max(Math.abs(crab.x - player.x), Math.abs(crab.y - player.y)) <= ATTACK_RANGE;
    }

    /**
     * A region X below 32768 is always open; higher values are open only when Planner treats the
     * pair as a packed index.
     */
    static boolean isOpenRegion(int regionX, int regionY) {
        return regionX < 32768 || Planner.isPackedIndex(regionX, regionY);
    }

    /// Tracks attack attempts and HP changes for one crab.
    static final class Engagement {
        /**
         * dead can be set only after alive, so a target first seen at 0 HP is never counted as
         * dead.
         */
        private boolean alive, dead, ended;
        /**
         * An hp of -1 means there is no reading yet, so the first observation cannot count as a
         * hit.
         */
        private int hp = -1, attempts;
        private long startMillis, lastHitMillis, retryAt;
        private boolean abandoned;

        Engagement(long startMillis) {
            this.startMillis = startMillis;
            lastHitMillis = startMillis;
        }

        synchronized void observeHp(int hp, int maxHp, long now) {
            if (hp > 0 && maxHp > 0) alive = true;
            if (alive && hp == 0 && maxHp > 0) dead = true;
            // Any HP drop since the previous reading counts as a hit and restarts the inactivity
            // timer.
            if (this.hp >= 0 && hp < this.hp) lastHitMillis = now;
            this.hp = hp;
        }

        synchronized Action decide(Situation situation, long now) {
            if (situation.hasTarget && situation.inCombat) observeHp(situation.hp, situation.maxHp, now);
            // Once set, ended stays true even if a later situation reports otherwise.
            if (situation.ended || Planner.isPackedIndex(situation.regionX, situation.regionY)) ended = true;
            if (dead && ended) return Action.DONE;
            if (abandoned || !situation.hasTarget || !situation.inCombat
                    || !isOpenRegion(situation.regionX, situation.regionY)
                    || (situation.maxHp > 0 && situation.hp == 0)) {
                return Action.SKIP;
            }
            // Gives up after 10 minutes in total, or after 60 seconds without damage once an
            // attack was tried. For example, with a last hit at 5000 ms and attempts at 1, a
            // decision at 65000 ms abandons the crab.
            if (now - startMillis >= 600_000
                    || attempts > 0 && now - lastHitMillis >= 60_000) {
                abandoned = true;
                return Action.SKIP;
            }
            // Until retryAt passes, decide returns WAIT, so the previous attempt has time to take
            // effect.
            if (situation.ended || now < retryAt) return Action.WAIT;
            // Three attempts with no end signal abandon the crab.
            if (attempts >= 3 && !ended) {
                abandoned = true;
                return Action.SKIP;
            }
            return situation.distance > 7.0 ? Action.APPROACH : Action.ATTACK;
        }

        synchronized void recordAttempt(boolean approach, long now) {
            attempts++;
            // An approach delays the next action by 2.5 s and a direct attack by 1.5 s. A third
            // direct attack abandons the crab at once.
            retryAt = now + (approach ? 2_500L : 1_500L);
            if (!approach && attempts >= 3) abandoned = true;
        }

        synchronized void abandon() {
            abandoned = true;
        }
    }

    /// Tracks combat XP gained, kills and AFK patrols since the last reset.
    static final class XpTracker {
        /**
         * startXp is the baseline from the first update, and lastXp rejects any drop between
         * consecutive updates.
         */
        private int[] startXp, lastXp;
        private long xp;
        private int kills, patrols;

        synchronized void reset() {
            startXp = lastXp = null;
            kills = 0;
            patrols = 0;
            xp = 0;
        }

        synchronized void updateXp(int[] levels) {
            if (levels == null || levels.length < 7) throw new IllegalArgumentException("Combat XP is unavailable.");
            if (startXp == null) startXp = levels.clone();
            long total = 0;
            // Sums the gains at indices 0 to 4 and 6, skipping index 5. If index 0 rose by 40 and
            // index 3 by 10 since the baseline, xp becomes 50.
            for (int skill : new int[] {0, 1, 2, 3, 4, 6}) {
                // A negative value, or any decrease, throws before xp and lastXp change.
                if (levels[skill] < 0 || levels[skill] < startXp[skill]
                        || lastXp != null && levels[skill] < lastXp[skill]) {
                    throw new IllegalStateException("Combat XP decreased. Stop Training before changing accounts or stat presets.");
                }
                total += (long) levels[skill] - startXp[skill];
            }
            xp = total;
            lastXp = levels.clone();
        }

        synchronized void recordKill() {
            kills++;
        }

        synchronized void patrol() { patrols++; }

        synchronized int getKills() { return kills; }

        synchronized long getXp() { return xp; }

        synchronized int getPatrols() { return patrols; }

        synchronized String summary() {
            // Locale.ROOT with %,d groups thousands with commas, so 12345 prints as 12,345.
            return kills + " crabs / XP +" + String.format(Locale.ROOT, "%,d", xp) + " / AFK " + patrols;
        }
    }

    private CombatRules() {
    }
}
