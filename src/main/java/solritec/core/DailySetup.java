/*
 * Decides whether the Thieving daily setup may begin, then runs its steps through a
 * caller-supplied DailyActions in a fixed order: open, select, read progress, track, teleport and
 * approach. When the unconfirmed daily is active, setupDaily stops the run before any tracking or
 * travel if the counter is unreadable or already full.
 */
package solritec.core;

/** Thieving daily setup sequence. */
final class DailySetup {
    private DailySetup() {
    }

    /** Whether the daily setup may start, given the flags and the daily progress. */
    static boolean canStartDaily(boolean onlyUnconfirmedDaily, boolean unconfirmedDailyActive,
                                         boolean progressReadable, int progress) {
        // Without onlyUnconfirmedDaily, only unconfirmedDailyActive matters. With it, the progress
        // must also be readable and within 0..24. For example, 24 passes, while 25 or -1 fails.
        return unconfirmedDailyActive && (!onlyUnconfirmedDaily
                || (progressReadable && progress >= 0 && progress < 25));
    }

    interface DailyActions {
        void open() throws Exception;
        void select() throws Exception;
        /** Returns a negative value when the counter is unreadable. */
        int progress() throws Exception;
        void track(int progress) throws Exception;
        void teleport() throws Exception;
        void approach() throws Exception;
    }

    static int setupDaily(boolean unconfirmedDailyActive, DailyActions actions) throws Exception {
        actions.open();
        actions.select();
        int progress = actions.progress();
        // Both checks apply only while the unconfirmed daily is active. Otherwise even a negative
        // progress is passed on to track and returned.
        if (unconfirmedDailyActive && progress < 0) {
            throw new ThievingAgent.RunStopException("The selected Thieving daily counter is unreadable; setup stopped.");
        }
        if (unconfirmedDailyActive && progress >= 25) {
            throw new ThievingAgent.RunStopException("Complete: the Thieving daily is already 25/25.");
        }
        actions.track(progress);
        actions.teleport();
        actions.approach();
        return progress;
    }
}
