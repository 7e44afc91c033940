package solritec.core;

final class EventBossLair {
    static boolean isClimbDownMessage(String message) {
        return SlayerTasks.normalize(message)
                .matches("(?s).*\\bclimb[ -]down (?:the )?event boss lair[.!?]*.*");
    }

    static boolean isYes(String action) {
        return SlayerTasks.normalize(action).matches("yes[.!]?");
    }

    static boolean isYesOrConfirm(int interfaceGroup, int componentChild, String action) {
        return isYes(action) || interfaceGroup == 14170 && componentChild == 14175
                && SlayerTasks.normalize(action).equals("confirm");
    }

    static boolean shouldWaitForLair(boolean targetIsHexedEntrance, boolean lairPromptOpen,
                                     boolean destinationReady, String message) {
        return targetIsHexedEntrance && lairPromptOpen && !destinationReady
                && isClimbDownMessage(message);
    }

    static void waitForArena(LairState state, LairSteps steps) throws Exception {
        if (state.deadline == 0L) state.deadline = steps.time() + 15_000L;
        while (steps.active() && steps.time() < state.deadline) {
            steps.checkpoint();
            if (steps.arrived()) return;
            if (!state.sent && steps.prompt() && steps.yes()) state.sent = true;
            steps.pause();
        }
        if (!steps.active()) throw new ThievingAgent.NotRunningException();
        throw new ThievingAgent.RunStopException(state.sent
                ? "Hexed entrance Yes was sent, but arena arrival was not confirmed."
                : "Hexed entrance did not provide an actionable Event Boss Lair confirmation.");
    }

    interface LairSteps {
        boolean active();
        long time();
        void checkpoint() throws Exception;
        boolean arrived() throws Exception;
        boolean prompt() throws Exception;
        boolean yes() throws Exception;
        void pause() throws Exception;
    }

    static final class LairState { boolean sent; long deadline; }

    private EventBossLair() { }
}
