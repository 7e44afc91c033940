/*
 * Sorts dialogue text into tunnel-related views and drives the tunnel dialogue through a Host
 * until the reward room loads. classify reads the text line by line, marking option headers, enter
 * prompts and decline prompts, and tests the remaining text for a tunnel hint. resolve polls the
 * Host's view until it shows ROOM, confirming a choice once and advancing a message until an
 * advance succeeds, all within 12 seconds.
 */
package solritec.core;

final class DialogueClassifier {

    enum DialogueView { NONE, MESSAGE, CHOICE, ROOM }
    enum TunnelResult { NONE, DEFERRED, ENTERED }

    interface Host {
        long time();
        void checkpoint() throws Exception;
        DialogueView view() throws Exception;
        boolean enter() throws Exception;
        boolean advance() throws Exception;
        void decline() throws Exception;
        void pause() throws Exception;
    }

    /**
     * Returns NONE whenever hasReward is false. Blank lines and the literal "null" are skipped.
     * For example, lines "Select an option", an enter prompt and a decline prompt make choice,
     * enter and cancel true with onlyChoice still true, giving CHOICE with no hint text at all.
     */
    static DialogueView classify(String text, boolean hasReward) {
        if (!hasReward) return DialogueView.NONE;
        boolean choice = false;
        boolean enter = false;
        boolean cancel = false;
        boolean onlyChoice = true;
        StringBuilder content = new StringBuilder();
        for (String raw : text.split("\\R")) {
            String line = SlayerTasks.normalize(raw);
            if (line.isEmpty() || line.equals("null")) continue;
            if (line.matches("select (?:an? )?option[.!:]?")) {
                choice = true;
            } else if (BarrowsHelper.isEnterPrompt(line)) {
                enter = true;
            } else if (BarrowsHelper.isDeclinePrompt(line)) {
                cancel = true;
            } else {
                onlyChoice = false;
                content.append(line).append(' ');
            }
        }
        boolean messageIsTunnel = BarrowsHelper.isTunnelHint(content.toString());
        // A choice needs an enter prompt plus either tunnel hint text or a menu made up only of
        // the header and both prompts. Hint text without that combination is classified as
        // MESSAGE.
        if (enter && (messageIsTunnel || (choice && cancel && onlyChoice))) {
            return DialogueView.CHOICE;
        }
        return messageIsTunnel ? DialogueView.MESSAGE : DialogueView.NONE;
    }

    /**
     * True when every brother except current is killed. With current null, every brother must be
     * killed.
     */
    static boolean allOthersDone(BrotherTracker statuses, BarrowsHelper.Brother current) {
        for (BarrowsHelper.Brother brother : BarrowsHelper.Brother.values()) {
            if (brother != current && !statuses.isKilled(brother)) return false;
        }
        return true;
    }

    /**
     * Returns at once for NONE or ROOM. Otherwise the current target is recorded and the Host is
     * polled for 12 seconds. A failed enter() stops the run, and advance() is retried on later
     * polls until it returns true.
     */
    static TunnelResult resolve(
            BrotherTracker statuses, BarrowsHelper.Brother brother, Host context) throws Exception {
        context.checkpoint();
        DialogueView first = context.view();
        if (first == DialogueView.NONE) return TunnelResult.NONE;
        if (first == DialogueView.ROOM) return TunnelResult.ENTERED;

        statuses.setCurrentTarget(brother);
        long deadline = context.time() + 12000L;
        boolean chose = false;
        boolean continued = false;
        while (context.time() < deadline) {
            context.checkpoint();
            DialogueView view = context.view();
            if (view == DialogueView.ROOM) return TunnelResult.ENTERED;
            if (view == DialogueView.CHOICE && !chose) {
                chose = context.enter();
                if (!chose) throw new ThievingAgent.RunStopException(
                        "The Barrows tunnel's affirmative option was not confirmed by the native menu.");
            } else if (view == DialogueView.MESSAGE && !continued) {
                continued = context.advance();
            }
            context.pause();
        }
        throw new ThievingAgent.RunStopException(
                "The Barrows tunnel choice did not lead to a loaded reward chest.");
    }

    private DialogueClassifier() {
    }
}
