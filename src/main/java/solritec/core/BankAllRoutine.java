package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

final class BankAllRoutine {
    static final String BANK_ALL_COMMAND = "::bankall";

    private BankAllRoutine() {
    }

    static final class BankState {
        final String nativeAction;
        final boolean inventoryEmpty;
        final boolean equipmentEmpty;

        BankState(String nativeAction, boolean inventoryEmpty, boolean equipmentEmpty) {
            this.nativeAction = nativeAction;
            this.inventoryEmpty = inventoryEmpty;
            this.equipmentEmpty = equipmentEmpty;
        }

        boolean empty() {
            return inventoryEmpty && equipmentEmpty;
        }
    }

    interface BankAllHooks {
        boolean active();

        long time();

        void checkpoint() throws Exception;

        BankState state() throws Exception;

        void click() throws Exception;

        void pause(long milliseconds) throws Exception;
    }

    static Rectangle bankAllButtonBounds() {
        return new Rectangle(744, 116, 16, 19);
    }

    static void runBankAll(BankAllHooks hooks) throws Exception {
        // Waits for a free button queue before each click; a consumed click that
        // did not empty inventory and equipment is tried once more.
        for (int clickAttempt = 0; clickAttempt < 2; clickAttempt++) {
            long unlockDeadline = hooks.time() + 4_000L;
            BankState unlockedState;
            while (true) {
                if (!hooks.active()) throw new ThievingAgent.NotRunningException();
                hooks.checkpoint();
                BankState state = hooks.state();
                if (state.nativeAction == null) {
                    unlockedState = state;
                    break;
                }
                if (hooks.time() >= unlockDeadline) {
                    throw new ThievingAgent.RunStopException("The Bank all items button queue is busy; no command was overwritten.");
                }
                hooks.pause(100L);
            }
            if (unlockedState.empty()) return;
            hooks.click();
            long deadline = hooks.time() + 10_000L;
            long emptySince = -1L;
            while (hooks.active() && hooks.time() < deadline) {
                hooks.checkpoint();
                BankState state = hooks.state();
                if (state.nativeAction != null && !BANK_ALL_COMMAND.equals(state.nativeAction)) {
                    throw new ThievingAgent.RunStopException("Another native button action replaced Bank all items.");
                }
                if (state.nativeAction == null && state.empty()) {
                    if (emptySince < 0L) emptySince = hooks.time();
                    if (hooks.time() - emptySince >= 500L) return;
                } else {
                    emptySince = -1L;
                }
                hooks.pause(100L);
            }
            if (!hooks.active()) throw new ThievingAgent.NotRunningException();
            if (hooks.state().nativeAction != null) {
                throw new ThievingAgent.RunStopException("Bank all items was not consumed; no duplicate button action was sent.");
            }
        }
        throw new ThievingAgent.RunStopException(
            "Bank all items did not empty inventory and equipment; the loadout was not spawned.");
    }

    static void queueBankAllCommand(Object client) throws Exception {
        if (ThievingAgent.getField2(client, "ar") != null
            || ThievingAgent.getField2(client, "at") != null) {
            throw new ThievingAgent.RunStopException("The native button/command queue changed before Bank all items.");
        }
        ThievingAgent.setField(client, "ar", BANK_ALL_COMMAND);
    }

    static void bankAllForImplings(long runId) throws Exception {
        runBankAllThenReload(runId, "Implings");
    }

    static void runBankAllThenReload(long runId, String phase) throws Exception {
            if (!SharedSafety.isHomeArrived()) {
                throw new ThievingAgent.RunStopException("Bank all items requires a settled home arrival.");
            }
            BankHelper.closeBankPrompt(runId);
            ThievingAgent.setStatus(phase + ": Bank all items, then reload the selected loadout...");
            runBankAll(new BankAllHooks() {
                @Override public boolean active() { return ThievingAgent.isRunCurrent(runId); }
                @Override public long time() { return ThievingAgent.nowMillis(); }
                @Override public void checkpoint() throws Exception {
                    ThievingAgent.checkRunning(runId);
                    if (!SharedSafety.isHomeArrived()) {
                        throw new ThievingAgent.RunStopException("Bank all items was interrupted by movement away from home.");
                    }
                }
                @Override public BankState state() throws Exception {
                    BankState[] box = {null};
                    GameThreadDispatcher.runOnGameThread(() -> {
                        checkpoint();
                        box[0] = new BankState(
                            (String) ThievingAgent.getField2(ThievingAgent.client, "ar"),
                            SpawnActions.items(3214).isEmpty(),
                            SpawnActions.items(1688).isEmpty());
                    });
                    return box[0];
                }
                @Override public void click() throws Exception {
                    if (HomeHeal.isHomeLayout()) {
                        throw new ThievingAgent.RunStopException("Bank all items needs the verified fixed game layout.");
                    }
                    Rectangle button = bankAllButtonBounds();
                    Point click = ClickPoints.clickPoint(ThievingAgent.random, button.width, button.height, RoutineMouseTiming.enabled);
                    click.translate(button.x, button.y);
                    ThievingAgent.moveMouseHumanly(runId, click);
                    GameThreadDispatcher.runOnGameThread(() -> {
                        checkpoint();
                        if (HomeHeal.isHomeLayout() || BankHelper.getPrimaryId() != -1
                            || BankHelper.getOpenId() != -1) {
                            throw new ThievingAgent.RunStopException("The Bank all items button layout changed.");
                        }
                        queueBankAllCommand(ThievingAgent.client);
                        SwingUtilities.invokeLater(() -> {
                            if (ThievingAgent.isRunCurrent(runId)) {
                                ClickOverlay.placeCursor(ThievingAgent.gameCanvas, click, true, "Bank all items");
                            }
                        });
                    });
                }
                @Override public void pause(long milliseconds) throws Exception {
                    ThievingAgent.pause2(runId, milliseconds);
                }
            });
            ThievingAgent.log(phase + ": Bank all items complete; inventory and equipment confirmed empty. Ready to spawn the selected loadout.");
            BreakScheduler.requestBreak(runId);
        }
}
