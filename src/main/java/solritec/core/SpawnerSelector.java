/*
 * Selects the assigned monster in the Monster Spawner window, switches the spawner on and waits
 * for that monster to appear. activateMonster holds the decision order and talks only to a
 * SpawnerSession, while spawnMonster supplies a session backed by the live widgets, menu actions
 * and scene searches of one run. The steps are: resolve the row, stop a spawner running for
 * another monster, select and confirm the row, activate unless already running, then wait for a
 * spawn. An already running spawner that produced nothing is restarted once.
 */
package solritec.core;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

final class SpawnerSelector {

    /**
     * The spawner operations that activateMonster drives. select and toggle return false when the
     * action could not be made, and the wait methods block until the expected state shows.
     */
    interface SpawnerSession {
        String selected() throws Exception;

        List<String> monsters() throws Exception;

        boolean select(String task) throws Exception;

        String activation() throws Exception;

        boolean toggle(String monster, boolean activate) throws Exception;

        void waitSelection(String monster) throws Exception;

        void waitState(boolean active) throws Exception;

        void waitSpawn(String monster) throws Exception;
    }

    /**
     * A separate type, so activateMonster can catch only the case where activation went through
     * but no monster showed up.
     */
    static final class NoAssignedMonsterException extends ThievingAgent.RunStopException {
        NoAssignedMonsterException() {
            super("No assigned monster appeared after spawner activation.");
        }
    }

    static final int SPAWNER_WINDOW = 41000;
    static final int SCROLL_BAR = 41020;
    static final int TOGGLE_BUTTON = 41007;
    static final int ACTIVATION_TEXT = 41016;
    static final int SELECTED_TEXT = 41019;

    /**
     * Example: "You have selected: Hill giant" splits at the first colon. The prefix must
     * normalize to "you have selected" and the trimmed rest must be the same task as monster. Text
     * with no colon never matches.
     */
    static boolean selectionMatches(String text, String monster) {
        String clean = SlayerTasks.clean(text);
        int colon = clean.indexOf(':');
        return colon >= 0
                && SlayerTasks.normalize(clean.substring(0, colon)).equals("you have selected")
                && SlayerTasks.sameTask(monster, clean.substring(colon + 1).trim());
    }

    /**
     * The normalized label must be exactly activate or reactivate, with or without a hyphen,
     * followed by (x5).
     */
    static boolean isActivate(String text) {
        return SlayerTasks.normalize(text).matches("(?:activate|re-?activate)\\s*\\(x5\\)");
    }

    /**
     * Deactivate is accepted alone or with a count from (x0) to (x5).
     */
    static boolean isDeactivate(String text) {
        return SlayerTasks.normalize(text).matches("deactivate(?:\\s*\\(x[0-5]\\))?");
    }

    /**
     * Rows are ids 41021 to 41042 inclusive, 22 ids, directly after SCROLL_BAR.
     */
    static boolean isMonsterRow(int id) {
        return id >= 41021 && id <= 41042;
    }

    static String activateMonster(String task, SpawnerSession session) throws Exception {
        // The returned name is the resolved row, which can differ from task when an alias matched.
        String monster = SpawnerMatcher.resolveSpawnerRow(task, session.monsters());
        String activation = session.activation();
        if (!isActivate(activation) && !isDeactivate(activation))
            throw new ThievingAgent.RunStopException("Unknown Monster Spawner activation state: "
                    + SlayerTasks.clean(activation));
        if (!selectionMatches(session.selected(), monster)) {
            // A running spawner is switched off before the selection changes, and waitState(true)
            // waits for the activate label to return.
            if (isDeactivate(activation)) {
                if (!session.toggle(monster, false))
                    throw new ThievingAgent.RunStopException(
                            "The previous monster's spawner could not be stopped.");
                session.waitState(true);
            }
            if (!session.select(monster))
                throw new ThievingAgent.RunStopException(
                        "The Monster Spawner has no confirmed selection for " + task + ".");
            session.waitSelection(monster);
        }
        // Re-read after any selection, so activation proceeds only on a confirmed selection.
        if (!selectionMatches(session.selected(), monster))
            throw new ThievingAgent.RunStopException(
                    "The server did not confirm the selected Slayer monster.");
        // Captured before activating; only a spawner that was already running earns the single
        // restart below.
        boolean alreadyRunning = isDeactivate(session.activation());
        if (!alreadyRunning) {
            if (!isActivate(session.activation()) || !session.toggle(monster, true))
                throw new ThievingAgent.RunStopException(
                        "The Monster Spawner activation action was not confirmed.");
            session.waitState(false);
        }
        try {
            session.waitSpawn(monster);
        } catch (NoAssignedMonsterException absent) {
            // A spawner activated just now that yields nothing fails straight away. If any step of
            // the restart fails, the original exception is rethrown.
            if (!alreadyRunning)
                throw absent;
            // The spawner was already running but nothing appeared: restart it once.
            if (isDeactivate(session.activation())) {
                if (!session.toggle(monster, false))
                    throw absent;
                session.waitState(true);
            }
            if (!isActivate(session.activation()) || !session.toggle(monster, true))
                throw absent;
            session.waitState(false);
            session.waitSpawn(monster);
        }
        return monster;
    }

    /**
     * Collects row ids reachable from the spawner window, or returns an empty list when that
     * window is not the primary interface.
     */
    static List<Integer> rows() throws Exception {
        List<Integer> rows = new ArrayList<>();
        if (BankHelper.getPrimaryId() != SPAWNER_WINDOW)
            return rows;
        for (int id : BankHelper.collectReachable(SPAWNER_WINDOW))
            if (isMonsterRow(id)) rows.add(id);
        return rows;
    }

    static String spawnMonster(long runId, String task) throws Exception {
        if (BankHelper.getPrimaryId() != SPAWNER_WINDOW) throw new ThievingAgent.RunStopException("The native Monster Spawner window is not open.");
        return activateMonster(task, new SpawnerSession() {
            // Set by toggle and read by waitState, so activation can be confirmed by this monster
            // being visible before the label changes.
            private String activeMonster = task;

            @Override
            public String selected() throws Exception {
                return BankHelper.getItemName(SELECTED_TEXT);
            }

            @Override
            public List<String> monsters() throws Exception {
                List<String> monsters = new ArrayList<>();
                for (int row : rows()) monsters.add(BankHelper.getItemName(row));
                return monsters;
            }

            @Override
            public boolean select(String monster) throws Exception {
                for (int row : rows()) if (SlayerTasks.sameTask(monster, BankHelper.getItemName(row))) {
                    scrollToRow(runId, row);
                    return BankHelper.clickItem(runId, SPAWNER_WINDOW, row,
                            value -> SlayerTasks.sameTask(monster, value));
                }
                return false;
            }

            @Override
            public String activation() throws Exception {
                return BankHelper.getItemName(ACTIVATION_TEXT);
            }

            @Override
            public boolean toggle(String monster, boolean activate) throws Exception {
                activeMonster = monster;
                if (!(BankHelper.getPrimaryId() == SPAWNER_WINDOW)) return false;
                return BankHelper.tryInteract(runId, SPAWNER_WINDOW, TOGGLE_BUTTON, text -> SlayerTasks.normalize(text).equals("toggle spawner"),
                        (option, opcode, id, slot, parent) -> parent == TOGGLE_BUTTON && (opcode == 315 || opcode == 646)
                                && SlayerTasks.normalize(option).equals("toggle spawner") && (activate
                                ? isActivate(BankHelper.getItemName(ACTIVATION_TEXT)) && selectionMatches(BankHelper.getItemName(SELECTED_TEXT), monster)
                                : isDeactivate(BankHelper.getItemName(ACTIVATION_TEXT))), () -> {
                });
            }

            @Override
            public void waitSelection(String monster) throws Exception {
                ThievingAgent.waitUntil(runId, () -> BankHelper.getPrimaryId() == SPAWNER_WINDOW
                                && selectionMatches(BankHelper.getItemName(SELECTED_TEXT), monster), 5_000,
                        "Monster selection was not acknowledged by the server.");
            }

            @Override
            public void waitState(boolean active) throws Exception {
                ThievingAgent.waitUntil(runId, () -> BankHelper.getPrimaryId() == SPAWNER_WINDOW
                                && (active ? isActivate(BankHelper.getItemName(ACTIVATION_TEXT))
                                : isDeactivate(BankHelper.getItemName(ACTIVATION_TEXT)))
                                || !active && !RegularSlayer.findTargets(activeMonster).isEmpty(), 8_000,
                        "Spawner state was not acknowledged by the server.");
            }

            @Override
            public void waitSpawn(String monster) throws Exception {
                long deadline = ThievingAgent.nowMillis() + 10_000;
                while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
                    ThievingAgent.checkRunning(runId);
                    if (RegularSlayer.isFightFinished() || !RegularSlayer.findTargets(monster).isEmpty()) {
                        BankHelper.closeBankPrompt(runId);
                        return;
                    }
                    ThievingAgent.pause2(runId, 150);
                }
                if (!ThievingAgent.isRunCurrent(runId)) throw new ThievingAgent.NotRunningException();
                throw new NoAssignedMonsterException();
            }
        });
    }

    /**
     * Turns the wheel up to ten times until the row lies fully within the scroll bar's vertical
     * span, re-measuring both each round. Example: a bar at y=100 with height 200 and a row at
     * y=290 with height 20 ends at 310, past 300, so the wheel turns down.
     */
    private static void scrollToRow(long runId, int row) throws Exception {
        for (int i = 0; i < 10; i++) {
            if (BankHelper.getPrimaryId() != SPAWNER_WINDOW)
                throw new ThievingAgent.RunStopException("The Monster Spawner window closed during selection.");
            Point rowPoint = ThievingAgent.findWidgetPoint(SPAWNER_WINDOW, row, new HashSet<>());
            Point barPoint = ThievingAgent.findWidgetPoint(SPAWNER_WINDOW, SCROLL_BAR, new HashSet<>());
            int height = BankHelper.dimensionOf(ThievingAgent.getWidget(SCROLL_BAR)).height;
            if (rowPoint == null || barPoint == null)
                throw new ThievingAgent.RunStopException("The Monster Spawner scroll bounds are unavailable.");
            if (rowPoint.y >= barPoint.y && rowPoint.y + BankHelper.dimensionOf(ThievingAgent.getWidget(row)).height
                    <= barPoint.y + height)
                return;
            // The wheel turns up when the row starts above the bar. Each event sends scroll amount
            // 3 and a rotation of three notches in that direction.
            int rotation = rowPoint.y < barPoint.y ? -1 : 1;
            // Wheel over the middle of the scrollable list area.
            Point target = new Point(4 + barPoint.x + 30,
                    4 + barPoint.y + height / 2);
            ThievingAgent.moveMouseHumanly(runId, target);
            // The run and the window are checked again right before dispatch, since either can
            // change during the mouse movement.
            ThievingAgent.runOnClient(() -> {
                ThievingAgent.checkRunning(runId);
                if (!(BankHelper.getPrimaryId() == SPAWNER_WINDOW))
                    throw new ThievingAgent.RunStopException("Spawner changed before scrolling.");
                InputInjector.dispatchInput("mouseWheelMoved", new MouseWheelEvent(ThievingAgent.gameCanvas,
                        MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, target.x, target.y, 0, false,
                        MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation * 3));
            });
            ThievingAgent.pause2(runId, 100);
        }
        // Ten rounds without the row fitting stop the run.
        throw new ThievingAgent.RunStopException("The assigned monster could not be revealed in the spawner list.");
    }

    private SpawnerSelector() {
    }
}
