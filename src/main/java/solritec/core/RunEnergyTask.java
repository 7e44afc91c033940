/*
 * Decides, once per tick, whether to stop at a restoration pool before banking, and remembers that
 * visit in its fields until reset() clears them. tickRunEnergy returns true when it used the tick:
 * it closed the bank, walked, used the pool or is waiting. It returns false when the caller should
 * carry on. Once finished is set, every call returns false until reset(). The visit is bounded
 * three ways: a 20 s limit from its first tick, at most three uses, and a 5 s wait after each use
 * for energy to rise.
 */
package solritec.core;

import java.util.Comparator;

final class RunEnergyTask {
    String status = "";
    boolean finished;
    int energyAtStart;
    int attempts;
    /**
     * Zero means the visit has not started; it is set on the first tick where a pool is configured
     * and available.
     */
    long visitStartedAt;
    long nextActionAt;
    long lastRestoreAt;

    void reset() {
        finished = false;
        status = "";
        energyAtStart = 0;
        attempts = 0;
        visitStartedAt = 0L;
        nextActionAt = 0L;
        lastRestoreAt = 0L;
    }

    boolean tickRunEnergy(BarrowsConfig config, RaidBot.Snapshot s) throws Exception {
        if (finished) {
            return false;
        }
        // Full energy, or a pool use that raised energy to at least 95%.
        boolean restored = s.energy >= 100
                || lastRestoreAt > 0L && s.energy >= 95 && s.energy > energyAtStart;
        // The second case counts only after a use: 60% at the use and 96% later finishes, but 96%
        // with no use made does not.
        if (restored) {
            finished = true;
            status = "Run energy restored: " + s.energy + "%.";
            config.lastProgress = s.now;
            return false;
        }
        // Returns false without finishing, so these checks run again on every later tick.
        if (config.pool == null || !config.poolAvailable(s)) {
            return false;
        }
        if (visitStartedAt == 0L) {
            visitStartedAt = s.now;
        }
        // The 20 s runs from the first available tick and covers walking and every attempt
        // together.
        if (s.now - visitStartedAt >= 20_000L) {
            finished = true;
            status = "Pool visit timed out; continuing to the bank with existing run energy.";
            ThievingAgent.log("Roat looter: " + status);
            return false;
        }
        // Takes the nearest match by squared tile distance; candidates must be on the player's
        // plane and have a sequence below the configured pool's.
        RaidBot.SceneObject pool = s.sceneObjects.stream()
                .filter(o -> o.plane == s.plane && o.nameContains("large pool of restoration")
                        && o.has("Heal & Prayer") && o.sequence < config.pool.sequence)
                .min(Comparator.comparingDouble(o -> o.tile().distanceSq(s.tile)))
                .orElse(null);
        if (pool == null) {
            finished = true;
            status = "No loaded Large pool of restoration on the bank side.";
            return false;
        }
        if (s.bank) {
            config.performAction(s, RaidBot.ActionType.CLOSE, "Close", null, 250);
            config.note = "Closing the bank before restoring run energy at the pool.";
            return true;
        }
        if (s.now < nextActionAt || s.busy || s.menuOpen) {
            return true;
        }
        // After a use, the next one cannot come until 5 s later, which gives the energy rise time
        // to show.
        if (lastRestoreAt > 0L && s.now - lastRestoreAt < 5_000L) {
            config.note = "Waiting for the pool's run-energy receipt (" + s.energy + "%).";
            return true;
        }
        // This is checked only after the 5 s wait, so the third use still gets its full window
        // before the task gives up.
        if (attempts >= 3) {
            finished = true;
            status = "Pool restoration was not confirmed after three attempts; banking continues.";
            ThievingAgent.log("Roat looter: " + status);
            return false;
        }
        if (s.tile.distance(pool.tile()) > 3.0D) {
            config.walkTo(s, pool.tile());
            config.note = "Visiting the Large pool of restoration before banking.";
            return true;
        }
        // Records energy at this use so that the restored test compares against it.
        energyAtStart = s.energy;
        attempts++;
        lastRestoreAt = s.now;
        nextActionAt = s.now + 600L;
        config.performAction(s, RaidBot.ActionType.OBJECT, "Heal & Prayer", pool, 250);
        config.note = "Restoring run energy at the Large pool of restoration before banking.";
        return true;
    }
}
