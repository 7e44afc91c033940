/*
 * Two loops drive a Barrows run through caller-supplied callbacks and use BrotherTracker for kill
 * state. The RouteHost loop walks a fixed rotation mound by mound, keeps one brother for last and
 * loots the chest through him. The RouteDriver loop repeats until six kills are confirmed. On each
 * pass it picks the next unkilled brother, enters his mound, and either uses the reward room or
 * summons and fights him. It stops with RunStopException when no progress can be made. Neither
 * loop keeps state between calls; everything comes from the tracker and the callbacks.
 */
package solritec.core;

final class BarrowsRoute {
    interface RouteDriver {
        void checkpoint() throws Exception;
        void awaitReset() throws Exception;
        void enter(BarrowsHelper.Brother start) throws Exception;
        boolean summon(BarrowsHelper.Brother brother) throws Exception;
        void fight(BarrowsHelper.Brother brother) throws Exception;
        void reward(BarrowsHelper.Brother brother) throws Exception;
        void exit() throws Exception;
        void loot() throws Exception;
        /**
         * With the defaults, rewardRoom is false and chest is never reached. A driver that reports
         * a reward room must override chest, or the call throws.
         */
        default boolean rewardRoom() throws Exception { return false; }
        default boolean chest() throws Exception {
            throw new UnsupportedOperationException("No reward-room driver");
        }
    }

    /**
     * The mound-by-mound route: dig each brother's mound, enter his crypt (coffin, fight or
     * tunnel prompt) and leave, then take the chest through the last brother.
     */
    interface RouteHost {
        java.util.List<BarrowsHelper.Brother> rotation();
        void dig(BarrowsHelper.Brother brother) throws Exception;
        /** False when the tunnel was found at this brother but deferred until the others are done. */
        boolean enter(BarrowsHelper.Brother brother) throws Exception;
        void leave() throws Exception;
        BarrowsChestLooter.BrotherEncounter last(BarrowsHelper.Brother brother);
    }

    private BarrowsRoute() {}

    /**
     * Visits the rotation in order, keeping the last brother for the end. A deferred tunnel makes
     * that brother the last one, and the planned last brother is then visited like the others. A
     * tunnel entered once every other brother is done ends the mound visits at once.
     */
    static void runRoute(BrotherTracker tracker, BarrowsHelper.Brother lastBrother, RouteHost host) throws Exception {
        // The rotation is copied so that removing and appending brothers here never changes the
        // host's list.
        java.util.List<BarrowsHelper.Brother> pending = new java.util.ArrayList<>(host.rotation());
        pending.remove(lastBrother);
        BarrowsHelper.Brother last = lastBrother;
        // The loop indexes a live list because pending can grow at the deferral step below, so an
        // appended brother is still visited in this loop.
        for (int index = 0; index < pending.size(); index++) {
            BarrowsHelper.Brother brother = pending.get(index);
            // Skips the current last brother, which can change after a deferral, and brothers
            // already killed.
            if (brother == last || tracker.isKilled(brother)) continue;
            host.dig(brother);
            boolean carryOn = host.enter(brother);
            // Entering the tunnel brother once all the others are done goes straight to the chest
            // without leaving the crypt.
            if (tracker.getCurrentTarget() == brother && DialogueClassifier.allOthersDone(tracker, brother)) {
                BarrowsChestLooter.lootChest(host.last(brother));
                return;
            }
            host.leave();
            if (!carryOn) {
                // Example: rotation A to F with F last and the tunnel deferred at B. F is appended
                // to pending and B becomes last, so the loop visits C, D, E and F, and B is dug at
                // the end.
                if (!pending.contains(last)) pending.add(last);
                last = brother;
            }
        }
        host.dig(last);
        host.enter(last);
        BarrowsChestLooter.lootChest(host.last(last));
    }

    static void runRoute(BrotherTracker tracker,
        BarrowsHelper.Brother initialBrother, RouteDriver driver) throws Exception {
        driver.checkpoint();
        // If the run already starts in the reward room and the chest succeeds, no mound is
        // visited.
        if (driver.rewardRoom() && driver.chest()) return;
        // Counts failed summons at the tunnel brother across the whole run; it is never reset, and
        // a seventh failure stops the run.
        int visibleMoundFailures = 0;
        // Mounds where the chest reward was rejected; cleared whenever kill progress changes.
        java.util.Set<BarrowsHelper.Brother> rewardFailures =
            java.util.EnumSet.noneOf(BarrowsHelper.Brother.class);
        // The kill set seen last, compared on each pass to detect progress.
        java.util.Set<BarrowsHelper.Brother> witnessed = tracker.getKilled();
        while (tracker.killedCount() < 6) {
            driver.checkpoint();
            if (tracker.isResetSeen()) driver.awaitReset();
            java.util.Set<BarrowsHelper.Brother> current = tracker.getKilled();
            if (!current.equals(witnessed)) {
                rewardFailures.clear();
                witnessed = current;
            }
            // Starts from the tracker's current target if one is set, otherwise from
            // initialBrother.
            BarrowsHelper.Brother candidate = tracker.nextUnkilled(initialBrother);
            if (candidate == null) break;
            // A brother whose chest reward was rejected is skipped for the next unkilled one in
            // order. If none is left, the run stops instead of teleporting to the same mounds
            // again.
            if (rewardFailures.contains(candidate)) {
                candidate = null;
                for (BarrowsHelper.Brother registered : BarrowsHelper.brotherOrder(
                    tracker.getCurrentTarget() == null ? initialBrother : tracker.getCurrentTarget())) {
                    if (!tracker.isKilled(registered) && !rewardFailures.contains(registered)) {
                        candidate = registered;
                        break;
                    }
                }
                if (candidate == null) {
                    throw new ThievingAgent.RunStopException("The server rejected chest rewards at every"
                        + " remaining mound without new progress. No repeated teleport loop will be sent.");
                }
            }
            BarrowsHelper.Brother target = candidate;
            driver.enter(target);
            // Entering a mound can land directly in the reward room; a failed chest marks this
            // mound and the loop moves on.
            if (driver.rewardRoom()) {
                if (driver.chest()) return;
                rewardFailures.add(target);
                driver.exit();
                continue;
            }
            if (!tracker.isKilled(target)) {
                // A failed summon is allowed only at the current target, which the tracker takes
                // as the tunnel brother. Any other brother stops the run.
                if (!driver.summon(target)) {
                    if (tracker.getCurrentTarget() != target) {
                        throw new ThievingAgent.RunStopException("A Barrows encounter was deferred without"
                            + " a confirmed tunnel.");
                    }
                    if (++visibleMoundFailures > 6) {
                        throw new ThievingAgent.RunStopException("The Barrows tunnel remained unavailable"
                            + " after checking the remaining brothers.");
                    }
                    driver.exit();
                    continue;
                }
                // The summon step can also lead into the reward room, which is handled like entry
                // into it.
                if (driver.rewardRoom()) {
                    if (driver.chest()) return;
                    rewardFailures.add(target);
                    driver.exit();
                    continue;
                }
                if (!tracker.isKilled(target)) {
                    // At the tunnel brother with all others done, the reward step ends the run
                    // without driver.loot.
                    if (tracker.getCurrentTarget() == target
                        && DialogueClassifier.allOthersDone(tracker, target)) {
                        driver.reward(target);
                        return;
                    }
                    driver.fight(target);
                }
            }
            // Each pass must end with a confirmed kill, whether from the tracker before entry,
            // from the summon, or from the fight.
            if (!tracker.isKilled(target)) {
                throw new ThievingAgent.RunStopException("Barrows kill was not confirmed for "
                    + target.brotherName + ".");
            }
            // Exits only while kills remain; after the sixth kill the loop ends and loot runs
            // without leaving.
            if (tracker.killedCount() < 6) driver.exit();
        }
        driver.loot();
    }
}
