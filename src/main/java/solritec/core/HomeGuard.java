package solritec.core;

final class HomeGuard {
    private volatile boolean homeRequested, stopped;

    boolean isHomeRequested() {
        return homeRequested;
    }

    /**
     * homeRequested is set before calling host.home, so a failing home call is never repeated.
     */
    synchronized void requestHome(HomeHost host) throws Exception {
        if (homeRequested) {
            return;
        }
        homeRequested = true;
        host.home();
    }

    /**
     * stopped is set only after host.stop returns. A failed stop is retried on the next call.
     */
    void stopAfterHome(HomeHost host) throws Exception {
        if (!homeRequested || stopped) {
            return;
        }
        host.awaitHome();
        if (!host.atHome()) {
            throw new ThievingAgent.RunStopException("The test is still returning home; safety checks remain active.");
        }
        host.stop();
        stopped = true;
    }

    interface HomeHost {
        void home() throws Exception;

        void awaitHome() throws Exception;

        boolean atHome() throws Exception;

        void stop() throws Exception;
    }
}
