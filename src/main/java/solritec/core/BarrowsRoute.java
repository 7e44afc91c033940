package solritec.core;

final class BarrowsRoute {
    interface RouteDriver {
        void checkpoint() throws Exception;
        void awaitReset() throws Exception;
        void enter(BarrowsData.BarrowsBrother start) throws Exception;
        boolean summon(BarrowsData.BarrowsBrother brother) throws Exception;
        void fight(BarrowsData.BarrowsBrother brother) throws Exception;
        void reward(BarrowsData.BarrowsBrother brother) throws Exception;
        void exit() throws Exception;
        void loot() throws Exception;
        default boolean rewardRoom() throws Exception { return false; }
        default boolean chest() throws Exception {
            throw new UnsupportedOperationException("No reward-room driver");
        }
    }

    private BarrowsRoute() {}

    static void runRoute(BrotherTracker tracker,
        BarrowsData.BarrowsBrother initialBrother, RouteDriver driver) throws Exception {
        // If the route already starts in the reward room and the chest succeeds, no mound is
        // visited.
        driver.checkpoint();
        if (driver.rewardRoom() && driver.chest()) return;
        int visibleMoundFailures = 0;
        // Mounds where the chest reward was rejected; cleared whenever kill progress changes.
        java.util.Set<BarrowsData.BarrowsBrother> rewardFailures =
            java.util.EnumSet.noneOf(BarrowsData.BarrowsBrother.class);
        java.util.Set<BarrowsData.BarrowsBrother> witnessed = tracker.getKilled();
        // Loops until six kills are confirmed. It stops early only when nextUnkilled finds none.
        while (tracker.killedCount() < 6) {
            driver.checkpoint();
            if (tracker.isResetSeen()) driver.awaitReset();
            java.util.Set<BarrowsData.BarrowsBrother> current = tracker.getKilled();
            if (!current.equals(witnessed)) {
                rewardFailures.clear();
                witnessed = current;
            }
            BarrowsData.BarrowsBrother candidate = tracker.nextUnkilled(initialBrother);
            if (candidate == null) break;
            // A mound whose chest reward failed is skipped, picking the next unkilled mound in the
            // same order. Throws once every remaining mound has failed.
            if (rewardFailures.contains(candidate)) {
                candidate = null;
                for (BarrowsData.BarrowsBrother registered : BarrowsData.brotherOrder(
                    tracker.getCurrentTarget() == null ? initialBrother : tracker.getCurrentTarget())) {
                    if (!tracker.isKilled(registered) && !rewardFailures.contains(registered)) {
                        candidate = registered;
                        break;
                    }
                }
                if (candidate == null) {
                    throw new ThievingAgent.AgentException("The server rejected chest rewards at every"
                        + " remaining mound without new progress. No repeated teleport loop will be sent.");
                }
            }
            BarrowsData.BarrowsBrother target = candidate;
            driver.enter(target);
            // Entering a mound can land in the reward room. A failed chest marks the mound, so the
            // next pass tries another.
            if (driver.rewardRoom()) {
                if (driver.chest()) return;
                rewardFailures.add(target);
                driver.exit();
                continue;
            }
            if (!tracker.isKilled(target)) {
                // A failed summon is tolerated only at the current target. The counter is never
                // reset, so the seventh such failure in a run throws.
                if (!driver.summon(target)) {
                    if (tracker.getCurrentTarget() != target) {
                        throw new ThievingAgent.AgentException("A Barrows encounter was deferred without"
                            + " a confirmed tunnel.");
                    }
                    if (++visibleMoundFailures > 6) {
                        throw new ThievingAgent.AgentException("The Barrows tunnel remained unavailable"
                            + " after checking the remaining brothers.");
                    }
                    driver.exit();
                    continue;
                }
                if (driver.rewardRoom()) {
                    if (driver.chest()) return;
                    rewardFailures.add(target);
                    driver.exit();
                    continue;
                }
                if (!tracker.isKilled(target)) {
                    // The current target, with all others done, is rewarded instead of fought, and
                    // the route ends there.
                    if (tracker.getCurrentTarget() == target
                        && DialogueClassifier.allOthersDone(tracker, target)) {
                        driver.reward(target);
                        return;
                    }
                    driver.fight(target);
                }
            }
            if (!tracker.isKilled(target)) {
                throw new ThievingAgent.AgentException("Barrows kill was not confirmed for "
                    + target.brotherName + ".");
            }
            // No exit after the sixth kill, so loot() runs from where the last fight ended.
            if (tracker.killedCount() < 6) driver.exit();
        }
        driver.loot();
    }
}
