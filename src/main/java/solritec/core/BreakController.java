package solritec.core;

import java.util.Random;

final class BreakController {

    private final BreakScheduler.BreakState scheduler = new BreakScheduler.BreakState();
    private final Random random;
    private BreakScheduler.BreakConfig plan;
    private long lastEvent;
    private long promptAt;
    private boolean paused;
    private boolean resumed;
    private boolean entered;
    private String note = "";

    BreakController() {
        this(new Random());
    }

    BreakController(Random random) {
        this.random = random;
    }

    synchronized void start(Activities.Activity activity, long now) {
        plan = activity.toConfig();
        scheduler.reset(1L, now, plan);
        promptAt = 0L;
        lastEvent = 0L;
        paused = false;
        resumed = false;
        entered = false;
        note = "";
    }

    synchronized void update(long durationMs) {
        if (plan == null) return;
        scheduler.addPendingBreak(1L, durationMs);
    }

    synchronized void noteProgress(long now) {
        if (now > lastEvent) {
            lastEvent = now;
            scheduler.markRequested(1L);
        }
    }

    synchronized void setPromptAt(long when) {
        promptAt = when;
    }

    synchronized boolean isDue(long now) {
        return plan != null && scheduler.isBreakDue(1L, now, plan);
    }

    synchronized boolean evaluate(long now, boolean eligible) {
        entered = false;
        boolean previous = paused;
        paused = false;
        if (plan == null) return false;
        if (scheduler.kind != BreakScheduler.BreakKind.NONE) {
            if (eligible) scheduler.prepareBreak(1L, now, plan, random, true);
            if (now >= scheduler.breakEndsAt) scheduler.finishBreak(1L, now, plan);
        }
        if (eligible && scheduler.isBreakDue(1L, now, plan)) {
            // A prompt seen moments ago delays the pause until the next safe point.
            if (scheduler.kind == BreakScheduler.BreakKind.NONE && promptAt > 0L && now - promptAt < 750L) {
                paused = true;
                note = "Preparing a scheduled pause at the safe point...";
            } else {
                boolean startedNow = scheduler.kind == BreakScheduler.BreakKind.NONE;
                scheduler.prepareBreak(1L, now, plan, random, true);
                paused = scheduler.remainingMs(now) > 0L;
                entered = startedNow && paused;
                note = "Scheduled " + (scheduler.kind == BreakScheduler.BreakKind.PERIODIC ? "break" : "AFK") + " / " + BreakScheduler.formatDuration(scheduler.remainingMs(now)) + " remaining. Resumes automatically.";
            }
        }
        if (previous && !paused) resumed = true;
        MembershipGate.setPendingSince(paused ? Math.max(now + 1_000L, scheduler.breakEndsAt) : 0L);
        return paused;
    }

    synchronized boolean isPausedAt(long now) {
        return paused && scheduler.breakEndsAt > now;
    }

    synchronized boolean consumeResumed() {
        boolean result = resumed;
        resumed = false;
        return result;
    }

    synchronized boolean hasEntered() {
        return entered;
    }

    synchronized String getNote() {
        return note;
    }

    synchronized void stop() {
        MembershipGate.setPendingSince(0L);
        plan = null;
        paused = false;
        resumed = false;
        entered = false;
    }
}
