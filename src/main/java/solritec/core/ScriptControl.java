/*
 * Holds the run's shared pause, cooldown and stopping flags and drives the worker loop. launch
 * checks membership, resets state and hands runLoop to the executor. Each cycle waits while the
 * run is paused or cooling down, runs the guarded body, and passes failures to note, which starts
 * a growing cooldown. checkpoint throws SchedulerException or SchedulerTimeout, and runLoopUntil
 * catches both and only sleeps. pauseManually, resume, togglePause and failWith change the shared
 * flags from outside the loop.
 */
package solritec.core;

/** Pause, automatic recovery, cooldown, and the supervised script execution loop. */
final class ScriptControl {
    private ScriptControl() {
    }

    static volatile boolean paused;      // Set by pauseManually, cleared by resume and reset.
    static volatile boolean inCooldown;  // Recoverable state; the thread waits here.
    static volatile boolean stopping;    // Set when a failure or the membership check ends a run; cleared by launch.
    /**
     * This is an absolute time on the nowMillis clock. It is set by note and cleared by reset and
     * resume, and the loop thread reads it.
     */
    private static volatile long cooldownUntil;
    /**
     * The streak is capped at 6 by note and sets the cooldown length. A cycle longer than 30
     * seconds and reset both return it to 0.
     */
    private static int failureStreak;
    /**
     * Used so that repeated identical reasons are logged only once, while the status still updates
     * every time.
     */
    private static String lastRecoveryReason = "";

    static synchronized void reset() {
        inCooldown = false;
        paused = false;
        ThievingAgent.pausedAt = 0L;
        cooldownUntil = 0L;
        failureStreak = 0;
        lastRecoveryReason = "";
    }

    /**
     * A failed membership check finishes the run and marks it stopping before any state is reset.
     * Otherwise reset runs before the loop starts, so no pause or cooldown from an earlier run
     * carries over.
     */
    static void launch(long ownerRun, ThievingAgent.Action scriptLogic) {
        if (!MembershipGate.active()) {
            ThievingAgent.finishRun(MembershipGate.getStatusMessage());
            stopping = true;
            return;
        }
        reset();
        stopping = false;
        RunTimer.start(ownerRun);
        BreakScheduler.reloadConfig(ownerRun);
        ThievingAgent.executor.execute(() -> runLoop(ownerRun,
                () -> SharedSafety.runGuarded(ownerRun, scriptLogic)));
    }

    static void runLoop(long ownerRun, ThievingAgent.Action body) {
        runLoopUntil(ownerRun, body, ScriptControl::ready);
    }

    static void runLoopUntil(long ownerRun, ThievingAgent.Action body,
                                     ThievingAgent.BooleanCheck stopCondition) {
        // A cooldown lasts until both the deadline has passed and stopCondition holds. For
        // example, a passed deadline with ready() false keeps waiting in 50 ms steps.
        while (ThievingAgent.isRunCurrent(ownerRun)) {
            try {
                // Wait while paused or during a recovery cooldown.
                while (ThievingAgent.isRunCurrent(ownerRun)
                        && (paused || (inCooldown
                                && (ThievingAgent.nowMillis() < cooldownUntil || !stopCondition.get())))) {
                    Thread.sleep(50L);
                }
                if (!ThievingAgent.isRunCurrent(ownerRun)) {
                    break;
                }
                // Clearing the flag before the body runs lets a note from this cycle count as a
                // new failure and start a fresh cooldown.
                inCooldown = false;
                long cycleStartedAt = ThievingAgent.nowMillis();
                try {
                    body.run();
                } catch (SchedulerException | SchedulerTimeout ignored) {
                    Thread.sleep(75L);
                } catch (ThievingAgent.NotRunningException stopped) {
                    break;
                } catch (Throwable error) {
                    note(ThievingAgent.describeError(error));
                }
                // Any cycle longer than 30 seconds clears the streak, whether or not it ended in
                // an error.
                if (ThievingAgent.nowMillis() - cycleStartedAt > 30_000L) {
                    failureStreak = 0; // A long cycle resets the backoff.
                }
                // After a body that returned or failed without starting a cooldown, note still
                // runs, so each such cycle enters a short cooldown and re-checks readiness before
                // the next run.
                if (ThievingAgent.isRunCurrent(ownerRun) && !paused && !inCooldown) {
                    note("Rechecking the current state before the next cycle.");
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception framework) {
                note(ThievingAgent.describeError(framework));
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when there is no jail block, the client, frame and canvas are showing, and
     * the dispatcher has a callback and a frame less than a second old. The player must also be
     * loaded with no PIN prompt. Any exception counts as not ready.
     */
    private static boolean ready() {
        try {
            if (JailGuard.blocked()) {
                return false;
            }
            if (ThievingAgent.client == null
                    || !ThievingAgent.areShowing(ThievingAgent.gameFrame, ThievingAgent.gameCanvas)) {
                return false;
            }
            if (!GameThreadDispatcher.isCallbackRegistered()
                    || !GameThreadDispatcher.pruneAbandoned()
                    || ThievingAgent.nowMillis() - GameThreadDispatcher.lastFrameMs > 1_000L) {
                return false;
            }
            LocalPlayer.Entity me = LocalPlayer.current();
            return me.isLoaded() && AccountManager.getPinPrompt().isEmpty();
        } catch (Exception error) {
            return false;
        }
    }

    static synchronized void note(String reason) {
        if (paused) {
            return; // A paused engine stays paused.
        }
        if (!ThievingAgent.running) {
            ThievingAgent.setStatus(reason);
            return;
        }
        if (!inCooldown) {
            // The cooldown doubles from 500 ms: a streak of 1 gives 500 ms, 3 gives 2000 ms, and 5
            // gives 8000 ms. At 6 the 16000 ms value is capped to 10000. Notes during an open
            // cooldown neither raise the streak nor extend the deadline.
            failureStreak = Math.min(6, failureStreak + 1);
            cooldownUntil = ThievingAgent.nowMillis() + Math.min(10000L,
                    500L << (failureStreak - 1));
        }
        inCooldown = true;
        // Held keys are released and the overlay is hidden, so nothing stays pressed or shown
        // while the loop waits.
        CameraController.releaseAllKeys();
        ClickOverlay.hideOverlay();
        ThievingAgent.setStatus("Recovering automatically: " + reason);
        if (!reason.equals(lastRecoveryReason)) {
            lastRecoveryReason = reason;
            ThievingAgent.log("Automatic recovery: " + reason);
        }
    }

    /** Ends the current run with message as its final status; the run is marked as stopping. */
    static void failWith(String message) {
        // When no run is active, only the status changes and stopping stays as it was.
        if (!ThievingAgent.running) {
            ThievingAgent.setStatus(message);
            return;
        }
        ThievingAgent.finishRun(message);
        stopping = true;
    }

    static void pauseManually(String source) {
        if (!ThievingAgent.running) {
            return;
        }
        paused = true;
        ThievingAgent.pausedAt = ThievingAgent.nowMillis();
        CameraController.releaseAllKeys();
        ClickOverlay.hideOverlay();
        ThievingAgent.setStatus("Paused by you. Select Resume to continue.");
        ThievingAgent.log("Manual pause: " + source);
    }

    static void resume() {
        if (!ThievingAgent.running || !paused) {
            return;
        }
        paused = false;
        ThievingAgent.pausedAt = 0L;
        // Clearing the deadline ends any pending cooldown as soon as stopCondition holds. The
        // daily deadline is reset as well.
        cooldownUntil = 0L;
        ThievingAgent.dailyDeadline = 0L;
        ThievingAgent.setStatus("Resuming " + ThievingAgent.mode + "; checking the current game state...");
    }

    static void togglePause() {
        if (paused) {
            resume();
        } else {
            pauseManually("Pause button");
        }
    }

    /**
     * Checks run in order. Lost membership finishes the run and sets stopping. A pause throws
     * SchedulerException. Missing authorization for the selected mode, or a cooldown outside a
     * recheck scope, throws SchedulerTimeout without finishing the run, and JailGuard may throw on
     * its own.
     */
    static void checkpoint() throws ThievingAgent.RunStopException {
        if (!MembershipGate.active()) {
            ThievingAgent.finishRun(MembershipGate.getStatusMessage());
            stopping = true;
            throw new SchedulerTimeout();
        }
        if (paused) {
            throw new SchedulerException();
        }
        if (!MembershipGate.isAuthorizedForSelected()) {
            throw new SchedulerTimeout();
        }
        JailGuard.throwIfBlocked();
        if (inCooldown && !SharedSafety.isRecheckScope()) {
            throw new SchedulerTimeout();
        }
    }

    /**
     * Both signals extend RunStopException, so code that catches RunStopException also catches
     * pause and cooldown unwinds.
     */
    static final class SchedulerException extends ThievingAgent.RunStopException {
        private static final long serialVersionUID = 1L;

        SchedulerException() {
            super("Paused by you.");
        }
    }

    static final class SchedulerTimeout extends ThievingAgent.RunStopException {
        private static final long serialVersionUID = 1L;

        SchedulerTimeout() {
            super("Waiting for automatic recovery.");
        }
    }
}
