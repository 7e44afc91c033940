package solritec.core;

import java.util.concurrent.Callable;

/** Runs a task step with its fallback: recovery after an escape, a wait while the map loads, a teleport when a walk is blocked. */
final class Fallbacks {
    private Fallbacks() {
    }

    /** A way back to a working position: a walk first, a teleport when the walk is blocked. */
    interface Route {
        boolean ready() throws Exception;

        void walk() throws Exception;

        void teleport() throws Exception;
    }

    /**
     * Runs main and returns its value. After a safety escape the run recovers and main starts
     * again; while the map loads onLoading waits first. Both retry only while current holds.
     */
    static <T> T runFirst(Callable<T> main, ThievingAgent.Action recover, ThievingAgent.Action onLoading,
            ThievingAgent.BooleanCheck current) throws Exception {
        while (true) {
            try {
                return main.call();
            } catch (SharedSafety.EscapeSignal escaped) {
                if (!current.get()) throw new ThievingAgent.NotRunningException();
                ThievingAgent.log("Recovering after a safety escape.");
                recover.run();
            } catch (LocalPlayer.AreaLoadingException loading) {
                if (!current.get()) throw new ThievingAgent.NotRunningException();
                onLoading.run();
            }
            if (!current.get()) throw new ThievingAgent.NotRunningException();
        }
    }

    /**
     * Runs main; when it fails for any reason other than a stop or scheduler signal, and the run
     * is still current, runs fallback instead.
     */
    static void runWithRecovery(ThievingAgent.Action main, ThievingAgent.Action fallback,
            ThievingAgent.BooleanCheck current) throws Exception {
        try {
            main.run();
        } catch (ThievingAgent.NotRunningException | ScriptControl.SchedulerException
                | ScriptControl.SchedulerTimeout stop) {
            throw stop;
        } catch (Exception failure) {
            if (!current.get()) throw new ThievingAgent.NotRunningException();
            ThievingAgent.log("Recovery fallback after: " + ThievingAgent.describeError(failure));
            fallback.run();
        }
    }

    /** Walks the route unless it is ready; a blocked walk teleports and then walks the rest. */
    static void runRoute(Route route) throws Exception {
        if (route.ready()) return;
        try {
            route.walk();
        } catch (WalkController.WalkBlocked blocked) {
            ThievingAgent.log("Walk blocked: " + blocked.getMessage());
            route.teleport();
            if (!route.ready()) route.walk();
        }
    }
}
