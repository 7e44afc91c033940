/*
 * Retry loops that keep working only while a supplied active check holds, and turn a lost active
 * state into NotRunningException. callWithRecovery retries with no attempt limit. repeatUnsafeMove
 * allows three attempts. ensureReachable tries a walk, then a teleport, then one more walk, before
 * giving up with RunStopException.
 */
package solritec.core;

import java.util.concurrent.Callable;

/** Bounded retry coordination shared by higher-level recovery loops. */
final class RetryHelper {
    private RetryHelper() {
    }

    /**
     * An EscapeSignal from the action runs recover and retries at once, skipping refresh. A
     * StaleStateException runs refresh before the retry, and an EscapeSignal from refresh runs
     * recover instead. Any other exception leaves immediately.
     */
    static <T> T callWithRecovery(Callable<T> action, ThievingAgent.Action recover,
                                          ThievingAgent.Action refresh,
                                          ThievingAgent.BooleanCheck active) throws Exception {
        while (active.get()) {
            try {
                return action.call();
            } catch (SharedSafety.EscapeSignal e1) {
                if (!active.get()) {
                    throw new ThievingAgent.NotRunningException();
                }
                recover.run();
                continue;
            } catch (LocalPlayer.StaleStateException e2) {
                if (!active.get()) {
                    throw new ThievingAgent.NotRunningException();
                }
            }
            try {
                refresh.run();
            } catch (SharedSafety.EscapeSignal e2) {
                if (!active.get()) {
                    throw new ThievingAgent.NotRunningException();
                }
                recover.run();
            }
        }
        throw new ThievingAgent.NotRunningException();
    }

    /** Runs a move and its proof, retrying up to three times after an escape. */
    static void repeatUnsafeMove(ThievingAgent.Action move,
                                         ThievingAgent.Action proof,
                                         ThievingAgent.BooleanCheck active) throws Exception {
        // An EscapeSignal only moves on to the next attempt, while any other exception leaves at
        // once. For example, escapes on all three attempts end in RunStopException. An escape on
        // the first attempt followed by a clean move and proof returns after the second.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (!active.get()) {
                throw new ThievingAgent.NotRunningException();
            }
            try {
                move.run();
                if (!active.get()) {
                    throw new ThievingAgent.NotRunningException();
                }
                proof.run();
                return;
            } catch (SharedSafety.EscapeSignal e) {
            }
        }
        throw new ThievingAgent.RunStopException("Repeated unsafe movement prevented returning to the stalls; stopped.");
    }

    /** Actions for reaching a stall: walking first, then teleporting. */
    interface ReachActions {
        boolean ready() throws Exception;
        void walk() throws Exception; // may throw WalkBlocked
        void teleport() throws Exception;
    }

    /**
     * Only the first walk absorbs WalkBlocked. The walk after the teleport is unguarded, so a
     * WalkBlocked there propagates to the caller.
     */
    static void ensureReachable(ReachActions actions) throws Exception {
        if (actions.ready()) {
            return;
        }
        try {
            actions.walk();
        } catch (WalkController.WalkBlocked recoverable) {
            // A blocked walk falls through to the teleport.
        }
        if (actions.ready()) {
            return;
        }
        actions.teleport();
        if (!actions.ready()) {
            // Walk once more if the teleport did not reach a stall.
            actions.walk();
        }
        if (!actions.ready()) {
            throw new ThievingAgent.RunStopException(
                    "The Thieving teleport did not provide a reachable stall; stopped.");
        }
    }
}
