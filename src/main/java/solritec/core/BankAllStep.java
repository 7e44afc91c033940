/*
 * Adapts BankAllRoutine's hooks to one Slayer run id: active and pause go through that id,
 * checkpoint also requires a settled home arrival, and state and click each run on the game thread
 * after a checkpoint.
 */
package solritec.core;

import static solritec.core.ThievingAgent.*;

class BankAllStep implements BankAllRoutine.BankAllHooks {
    final long runId;
    BankAllStep(long r) { this.runId = r; }

    @Override public boolean active() { return isRunCurrent(runId); }
    @Override public long time() { return nowMillis(); }
    @Override public void checkpoint() throws Exception {
        checkRunning(runId);
        if (!SharedSafety.isHomeArrived()) throw new RunStopException("Slayer Bank all requires a settled home arrival.");
    }
    @Override public BankAllRoutine.BankState state() throws Exception {
        // A one-element array carries the state out of the game-thread lambda; the method returns
        // it once runOnGameThread returns.
        final BankAllRoutine.BankState[] state = {null};
        GameThreadDispatcher.runOnGameThread(() -> {
            checkpoint();
            state[0] = new BankAllRoutine.BankState((String) getField2(client, "ar"), SpawnActions.items(3214).isEmpty(), SpawnActions.items(1688).isEmpty());
        });
        return state[0];
    }
    @Override public void click() throws Exception {
        GameThreadDispatcher.runOnGameThread(() -> {
            checkpoint();
            BankAllRoutine.queueBankAllCommand(client);
        });
    }
    @Override public void pause(long ms) throws Exception { pause2(runId, ms); }
}
