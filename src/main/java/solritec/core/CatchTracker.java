package solritec.core;

/** Tracks one Catch target and classifies its outcome. */
final class CatchTracker {
    enum CatchOutcome { PENDING, CAUGHT, LOST, TIMED_OUT }

    private volatile SpawnActions.NearbyEntity target;
    private long baseline;
    private long inventory;
    private long selectedAt;
    private long lostSince = -1L;
    private boolean sent;

    SpawnActions.NearbyEntity getTarget() { return target; }

    void select(SpawnActions.NearbyEntity selected, long baseline, long inventory, long now) {
        if (target != null) throw new IllegalStateException(
            "The previous Catch must resolve before selecting another impling.");
        target = selected;
        this.baseline = baseline;
        this.inventory = inventory;
        selectedAt = now;
        lostSince = -1L;
        sent = false;
    }

    /** Records the baselines at the first dispatch; later calls keep them. */
    void markSent(long baseline, long inventory) {
        if (target == null) throw new IllegalStateException("No Catch selected.");
        if (!sent) {
            this.baseline = baseline;
            this.inventory = inventory;
            sent = true;
        }
    }

    CatchOutcome checkOutcome(boolean targetVisible, long total, long inventoryTotal, long now) {
        if (target == null) throw new IllegalStateException("No active Catch target.");
        if (sent && (total > baseline || inventoryTotal > inventory)) return CatchOutcome.CAUGHT;
        if (now - selectedAt >= 25_000L) return CatchOutcome.TIMED_OUT;
        if (targetVisible) lostSince = -1L;
        else if (lostSince < 0L) lostSince = now;
        return lostSince >= 0L && now - lostSince >= 1_500L ? CatchOutcome.LOST
            : CatchOutcome.PENDING;
    }

    /** Moves the timeout and loss timers forward by the length of a pause. */
    void shiftDeadlines(long pausedMilliseconds) {
        if (target == null || pausedMilliseconds <= 0L) return;
        selectedAt += pausedMilliseconds;
        if (lostSince >= 0L) lostSince += pausedMilliseconds;
    }

    void clear() { target = null; lostSince = -1L; }
}
