/*
 * Marks, per thread, whether an action is running inside runNested. runGuarded throws Abort after
 * its action if that flag is set while the run is started, is not in village recovery, and
 * usingHeal reports true. runNested restores the previous flag in finally, so nesting unwinds
 * correctly even when an action throws.
 */
package solritec.core;

final class ReentryGuard {
    static final class Abort extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private static final ThreadLocal<Boolean> inCheck = ThreadLocal.withInitial(() -> false);

    static void runNested(ThievingAgent.Action action) throws Exception {
        boolean outer = inCheck.get();
        inCheck.set(true);
        try {
            action.run();
        } finally {
            inCheck.set(outer);
        }
    }

    static void runGuarded(ThievingAgent.Action action, boolean started,
            boolean villageRecovery, ThievingAgent.BooleanCheck usingHeal) throws Exception {
        action.run();
        // usingHeal is called only after the action completes and only when the earlier conditions
        // hold, because && short-circuits.
        if (started && !villageRecovery && inCheck.get() && usingHeal.get()) {
            throw new Abort();
        }
    }

    private ReentryGuard() {}
}
