package solritec.core;

final class WaitTracker {
    enum ReadyState { READY, WAIT, LOST }

    private long firstSeenMs = -1L;

    ReadyState evaluate(boolean hasTargetId, long nowMs) {
        if (hasTargetId) {
            reset();
            return ReadyState.READY;
        }
        if (firstSeenMs < 0) firstSeenMs = nowMs;
        return nowMs - firstSeenMs < 8000L ? ReadyState.WAIT : ReadyState.LOST;
    }

    void reset() {
        firstSeenMs = -1L;
    }

    static boolean isMatchingTarget(Object wantedId, Object targetId, int refIndex, double distance) {
        return wantedId != null && wantedId == targetId && refIndex == -1 && distance <= 8.0;
    }
}
