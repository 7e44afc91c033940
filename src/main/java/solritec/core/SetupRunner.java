/*
 * Decides whether Thieving can start straight at the stall, and otherwise runs DailySetup's steps
 * through a Plan with DailySetup's own daily checks off.
 */
package solritec.core;

/** The Thieving setup: quick start at the best stall, or Money Making, select, track and teleport. */
final class SetupRunner {
    private SetupRunner() {
    }

    /** The setup steps: DailySetup's, in the order it takes them. */
    interface Plan extends DailySetup.DailyActions {
    }

    /**
     * A quick start needs the player at the best stall; daily mode also needs the tracked daily
     * counter to be readable.
     */
    static boolean decide(boolean daily, boolean atStall, boolean known, int progress) {
        // In continuous mode only the stall matters. In daily mode, atStall with known true and
        // progress 0 gives true, while progress -1 or known false gives false and the full setup
        // runs instead.
        return atStall && (!daily || (known && progress >= 0));
    }

    /**
     * Runs the full setup and returns the daily progress read from the activity (-1 unknown). The
     * steps are the same in daily and continuous mode; the daily stop is the loop's.
     */
    static int run(boolean daily, Plan plan) throws Exception {
        // setupDaily's own daily checks stay off: the daily stop is the loop's.
        return DailySetup.setupDaily(false, plan);
    }
}
