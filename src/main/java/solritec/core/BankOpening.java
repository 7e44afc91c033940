/*
 * Recognizes the bank interface by its root id, finds and clicks the widget whose text reads as a
 * deposit-carried command, and drives the banker conversation through the BankOpenSteps callbacks.
 * openBank is a polling loop with a twenty-second limit. listDepositCandidates feeds
 * depositCarriedItems, which takes the current primary id as the bank root.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the bank through a banker and finds the native "Deposit carried items" command.
 */
final class BankOpening {
    private BankOpening() {
    }

    /** Banker action tried after Talk-to. */
    static final String BANK_ACTION = "Bank";

    /** First banker action tried. */
    static final String BANKER_TALK_ACTION = "Talk-to";

    static boolean isBankRoot(int rootId) {
        return rootId == 5292 || rootId == 23000;
    }

    /**
     * The text is normalized first, and matches() must cover the whole string, so only "deposit
     * carried items" and the variant "deposit carried tems" pass.
     */
    static boolean isDepositCarriedCommand(String text) {
        String normalized = SlayerTasks.normalize(text);
        return normalized.matches("deposit carried (?:items|tems)");
    }

    /**
     * Returns an empty list unless the root is one of the two bank roots. Otherwise it keeps each
     * reachable child whose field M reads 1 or 5, whose text passes isDepositCarriedCommand and
     * whose width and height are both non-zero, in the order collectReachable yields them.
     */
    static List<Integer> listDepositCandidates(int bankRootId) throws Exception {
        List<Integer> candidates = new ArrayList<>();
        if (!isBankRoot(bankRootId)) {
            return candidates;
        }
        for (int childId : BankHelper.collectReachable(bankRootId)) {
            Object widget = ThievingAgent.getWidget(childId);
            int type = ThievingAgent.toInt(ThievingAgent.getField2(widget, "M"));
            if (type != 1 && type != 5) {
                continue;
            }
            if (isDepositCarriedCommand(BankHelper.getItemName(childId))
                    && BankHelper.dimensionOf(widget).width > 0
                    && BankHelper.dimensionOf(widget).height > 0) {
                candidates.add(Integer.valueOf(childId));
            }
        }
        return candidates;
    }

    /**
     * Tries each candidate in turn and stops at the first click BankHelper reports as sent;
     * returns false when there is no candidate or every click fails.
     */
    static boolean depositCarriedItems(long run) throws Exception {
        int root = BankHelper.getPrimaryId();
        for (int id : listDepositCandidates(root)) {
            if (BankHelper.clickItemWhere(run, root, id,
                    BankOpening::isDepositCarriedCommand,
                    BankOpening::isDepositCarriedCommand)) {
                ThievingAgent.log("Impling bank: Deposit carried items dispatched; root="
                        + root + " widget=" + id);
                return true;
            }
        }
        return false;
    }

    /**
     * Trailing punctuation is stripped, then one trailing ", please" or " please". For example a
     * normalized "i'd like to access my bank account, please." becomes "i'd like to access my bank
     * account" and matches, as do "open bank" and plain "bank".
     */
    static boolean isBankCommand(String text) {
        String normalized = SlayerTasks.normalize(text)
                .replaceAll("[.!?]+$", "")
                .replaceFirst(",? please$", "");
        return normalized.matches("(?:i(?:'d| would)? like to )?(?:(?:open|access) )?"
                + "(?:(?:my|the|your) )?bank(?: account)?");
    }

    /**
     * Polls every 150 ms for up to 20 seconds and returns once opened() is true. While a dialogue
     * shows it only advances it; otherwise, when not approaching, it speaks to the banker at most
     * three times, six seconds apart, with Talk-to on the first attempt and Bank on the second and
     * third. A failed speak stops the run at once, and running out of time stops it with a hint.
     */
    static void openBank(BankOpenSteps steps) throws Exception {
        long deadline = steps.time() + 20_000L;
        long nextSpeak = 0L;
        int attempts = 0;
        while (steps.time() < deadline) {
            steps.checkpoint();
            if (steps.opened()) {
                return;
            }
            if (steps.dialogue()) {
                // If neither a bank choice nor a continuation succeeded, control falls through to
                // the 150 ms pause and retries; no new speak is sent while a dialogue is open.
                if (steps.chooseBank() || steps.continueDialogue()) {
                    steps.pause(350L);
                    continue;
                }
            } else if (!steps.approaching() && steps.time() >= nextSpeak
                    && attempts < 3) {
                // Try Talk-to first, then the Bank action.
                String action = attempts++ == 0 ? BANKER_TALK_ACTION : BANK_ACTION;
                if (!steps.speak(action)) {
                    throw new ThievingAgent.RunStopException(
                            "No validated Talk-to/Bank Banker action was found. Check the camera or bank location.");
                }
                nextSpeak = steps.time() + 6_000L;
            }
            steps.pause(150L);
        }
        throw new ThievingAgent.RunStopException(
                "Talk-to Banker did not open the bank. Check the dialogue and impling-bank-check.txt.");
    }

    interface BankOpenSteps {
        long time();
        void checkpoint() throws Exception;
        boolean opened() throws Exception;
        boolean dialogue() throws Exception;
        default boolean approaching() throws Exception {
            return false;
        }
        boolean speak(String command) throws Exception;
        boolean chooseBank() throws Exception;
        boolean continueDialogue() throws Exception;
        void pause(long milliseconds) throws Exception;
    }
}
