package solritec.core;

/** The Thieving setup: quick start at the best stall, or Money Making, select, track and teleport. */
final class SetupRunner {
    private SetupRunner() {
    }

    /** The setup steps, in the order run() takes them. */
    interface Plan {
        void open() throws Exception;

        void select() throws Exception;

        int progress() throws Exception;

        void track(int progress) throws Exception;

        void teleport() throws Exception;

        void approach() throws Exception;
    }

    /**
     * A quick start needs the player at the best stall; daily mode also needs the tracked daily
     * counter to be readable.
     */
    static boolean decide(boolean daily, boolean atStall, boolean known, int progress) {
        return atStall && (!daily || (known && progress >= 0));
    }

    /**
     * Runs the full setup and returns the daily progress read from the activity (-1 unknown). The
     * steps are the same in daily and continuous mode; the daily stop is the loop's.
     */
    static int run(boolean daily, Plan plan) throws Exception {
        plan.open();
        plan.select();
        int progress = plan.progress();
        plan.track(progress);
        plan.teleport();
        plan.approach();
        return progress;
    }
}
