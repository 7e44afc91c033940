/*
 * Prepares two settings before a raid: Auto Retaliate is turned off and the standard prayer book
 * is made active. Each setting has a step interface plus a driver, ensureRetaliateOff or
 * ensureStandardPrayerBook, that decides whether to act; disableAutoRetaliate and
 * selectStandardPrayerBook supply the live steps that read widgets and send actions or commands.
 * The retaliate state is read on the game thread only after the widget matches a fixed text, field
 * and action signature, and a mismatch stops the run instead of reading an unknown state.
 */
package solritec.core;

import java.util.Arrays;

/** Native CoX preparation: Auto Retaliate and the standard prayer book. */
final class CoxPreparation {
    static final int AUTO_RETALIATE_ID = 150;
    static final int RETALIATE_ACTION_ID = 172;

    static void ensureRetaliateOff(final RetaliateSteps steps) throws Exception {
        steps.checkpoint();
        // If it is already off, nothing is sent.
        if (!steps.enabled()) {
            return;
        }
        steps.turnOff();
        // A false result stops the run; the live awaitOff either returns true or throws on
        // timeout.
        if (!steps.awaitOff()) {
            throw new ThievingAgent.RunStopException(
                    "Auto Retaliate Off was not confirmed; mining was not started.");
        }
    }

    static boolean enabled() throws Exception {
        // A one-element array carries the result out of the game-thread lambda.
        final boolean[] checked = {false};
        GameThreadDispatcher.runOnGameThread(() -> {
            final Object widget = ThievingAgent.getWidget(AUTO_RETALIATE_ID);
            // The widget must exist and its label and three fields must equal these exact values,
            // or the run stops before any state is read.
            if (widget == null
                    || !SlayerTasks.normalize(String.valueOf(ThievingAgent.getField2(widget, "Q")))
                    .equals("auto retaliate")
                    || !Arrays.equals(
                    (int[]) ThievingAgent.getField2(widget, "aq"), new int[]{1})
                    || !Arrays.equals(
                    (int[]) ThievingAgent.getField2(widget, "I"), new int[]{1})
                    || !Arrays.deepEquals(
                    (int[][]) ThievingAgent.getField2(widget, "X"),
                    new int[][]{{5, RETALIATE_ACTION_ID, 0}})) {
                throw new ThievingAgent.RunStopException(
                        "The native Auto Retaliate binding changed.");
            }
            // The state comes from a reflective call to the client's method "a" with the widget
            // and 0; only 0 or 1 is accepted, and 1 is reported as enabled.
            final int scriptId = ThievingAgent.toInt(ThievingAgent.client.getClass()
                    .getMethod("a", widget.getClass(), int.class)
                    .invoke(ThievingAgent.client, widget, 0));
            if (scriptId != 0 && scriptId != 1) {
                throw new ThievingAgent.RunStopException("Auto Retaliate state is unreadable.");
            }
            checked[0] = scriptId == 1;
        });
        return checked[0];
    }

    static void disableAutoRetaliate(final long runId) throws Exception {
        ensureRetaliateOff(new RetaliateSteps() {
            @Override
            public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
            }

            @Override
            public boolean enabled() throws Exception {
                return CoxPreparation.enabled();
            }

            @Override
            public void turnOff() throws Exception {
                SpawnActions.openTab(runId, "combat");
                // The id resolved after opening the tab is the parent searched for the retaliate
                // widget.
                final int tabId = BankHelper.getResolvedId();
                // Fails if the widget is not reachable from the tab or the interaction is not
                // accepted; the action filter requires the target id, type 169 and retaliate still
                // being on.
                if (!BankHelper.collectReachable(tabId).contains(AUTO_RETALIATE_ID)
                        || !BankHelper.tryInteract(runId, tabId, AUTO_RETALIATE_ID,
                        live -> SlayerTasks.normalize(live).equals("auto retaliate"),
                        (actionName, type, first, second, targetId) -> targetId == AUTO_RETALIATE_ID
                                && type == 169
                                && enabled(), () -> {
                        })) {
                    throw new ThievingAgent.RunStopException(
                            "The native Auto Retaliate action was not found.");
                }
            }

            @Override
            public boolean awaitOff() throws Exception {
                // waitUntil throws after 3.5 seconds, so reaching the return means the off state
                // was seen.
                ThievingAgent.waitUntil(runId, () -> !enabled(), 3_500L,
                        "Auto Retaliate Off acknowledgement timed out.");
                return true;
            }
        });
    }

    interface RetaliateSteps {
        void checkpoint() throws Exception;

        boolean enabled() throws Exception;

        void turnOff() throws Exception;

        boolean awaitOff() throws Exception;
    }

    static void ensureStandardPrayerBook(final PrayerBookSteps steps) throws Exception {
        // Nothing is checked or sent unless the player is settled at home.
        if (!steps.home()) {
            throw new ThievingAgent.RunStopException(
                    "CoX prayer-book preparation requires settled home.");
        }
        final int book = steps.root();
        // These two roots are already accepted as standard, the same pair the acknowledgement wait
        // looks for.
        if (book == 43_501 || book == 5_608) {
            return;
        }
        // Only root 22_500 leads to a change; any other value stops the run without sending a
        // command.
        if (book != 22_500) {
            throw new ThievingAgent.RunStopException(
                    "The native CoX prayer book is unknown; no book change was sent.");
        }
        steps.selectStandard();
        if (!steps.awaitStandard()) {
            throw new ThievingAgent.RunStopException(
                    "The standard CoX prayer book was not acknowledged.");
        }
    }

    static void selectStandardPrayerBook(final long runId) throws Exception {
        ensureStandardPrayerBook(new PrayerBookSteps() {
            @Override
            public boolean home() throws Exception {
                ThievingAgent.checkRunning(runId);
                return SharedSafety.isHomeArrived();
            }

            @Override
            public int root() throws Exception {
                return SpawnActions.activePrayerBook();
            }

            @Override
            public void selectStandard() throws Exception {
                // Home is checked again immediately before the command, so a player who left after
                // the first check gets no command.
                if (!home()) {
                    throw new ThievingAgent.RunStopException(
                            "The player left home before changing the CoX prayer book.");
                }
                SpawnActions.sendGameCommand(runId, "::normalpray");
            }

            @Override
            public boolean awaitStandard() throws Exception {
                // Success needs home and an accepted root together within 5 seconds; otherwise
                // waitUntil stops the run.
                ThievingAgent.waitUntil(runId, () -> home()
                                && (root() == 43_501 || root() == 5_608), 5_000L,
                        "CoX standard prayer-book acknowledgement timed out.");
                return true;
            }
        });
        // Logged only after ensureStandardPrayerBook returns without throwing.
        ThievingAgent.log("CoX standard prayer book confirmed at home; saved loadout contents kept.");
    }

    private CoxPreparation() {
    }

    interface PrayerBookSteps {
        boolean home() throws Exception;

        int root() throws Exception;

        void selectStandard() throws Exception;

        boolean awaitStandard() throws Exception;
    }
}
