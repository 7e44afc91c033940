package solritec.core;

import java.util.Locale;

/**
 * Follows one escape at a time (a script's PK escape, or a home request of the client Anti-PK)
 * and sends the optional escape chat of the Safety settings: often silent, at most one message
 * per escape, either while fleeing or once home. Only an empty chat input is used, so a draft the
 * player is typing is never replaced.
 */
final class GameStateCheck {
    private static final String[] DURING = { "Gtfo dude", "get off plz", "Leave me alone", "???", "Bruh" };
    private static final String[] AFTER = { "Gg mate", "GG", "Too slow", "Not today" };

    private enum ChatPlan { NONE, DURING, AFTER }

    private static long escapeId = Long.MIN_VALUE;
    private static long startedAt;
    private static long homeRequestedAt;
    private static long arrivedAt;
    private static long chatAt;
    private static ChatPlan plan = ChatPlan.NONE;
    private static boolean sent;

    /** The escape reasons that name another player: attackers, skulls, bounty targets. */
    static boolean isPlayerThreat(String reason) {
        String text = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        return text.contains("player") || text.contains("bounty")
                || text.contains("skulled") || text.contains("enemy");
    }

    /** The chat input is free only while it holds no draft. */
    static boolean isChatInputReady(Object captured) {
        return captured == null || captured instanceof String && ((String) captured).isEmpty();
    }

    /**
     * A script escape starts: decides once whether this escape chats at all (about half stay
     * silent) and whether while fleeing, after a short delay, or once home.
     */
    static synchronized void onEscapeStart(long taskId) {
        begin(taskId);
        if (!SharedSafety.optionalChatEnabled) return;
        int roll = ThievingAgent.random.nextInt(100);
        plan = roll < 55 ? ChatPlan.NONE : roll < 75 ? ChatPlan.DURING : ChatPlan.AFTER;
        chatAt = startedAt + 1_500L + ThievingAgent.random.nextInt(2_500);
    }

    /** Called between the escape's own steps; sends the "while fleeing" line once it is due. */
    static void duringEscape(long taskId) {
        String line;
        synchronized (GameStateCheck.class) {
            if (taskId != escapeId || plan != ChatPlan.DURING || sent
                    || ThievingAgent.nowMillis() < chatAt) return;
            line = DURING[ThievingAgent.random.nextInt(DURING.length)];
        }
        send(taskId, line);
    }

    /** The escape arrived home; sends the "once home" line if this escape chose one. */
    static void afterEscape(long taskId) {
        recordArrival(taskId);
        String line;
        synchronized (GameStateCheck.class) {
            if (taskId != escapeId || plan != ChatPlan.AFTER || sent) return;
            line = AFTER[ThievingAgent.random.nextInt(AFTER.length)];
        }
        send(taskId, line);
    }

    /**
     * A home request outside a script (the client Anti-PK passes -1): starts a new escape that
     * never chats, since the player is at the keyboard.
     */
    static synchronized void recordHomeRequest(long taskId) {
        if (taskId != escapeId || arrivedAt != 0L) begin(taskId);
        homeRequestedAt = ThievingAgent.nowMillis();
    }

    static synchronized void recordArrival(long taskId) {
        if (taskId == escapeId && arrivedAt == 0L) {
            arrivedAt = ThievingAgent.nowMillis();
            ThievingAgent.log("Escape arrival confirmed; elapsedMs=" + (arrivedAt - startedAt)
                    + (homeRequestedAt == 0L ? "" : " sinceHomeRequestMs=" + (arrivedAt - homeRequestedAt)));
        }
    }

    private static void begin(long taskId) {
        escapeId = taskId;
        startedAt = ThievingAgent.nowMillis();
        homeRequestedAt = 0L;
        arrivedAt = 0L;
        plan = ChatPlan.NONE;
        sent = false;
    }

    /** Types the line on the game thread; a busy or drafted input leaves it for a later call. */
    private static void send(long taskId, String line) {
        try {
            boolean[] delivered = { false };
            GameThreadDispatcher.runOnGameThread(() ->
                    delivered[0] = NativeChatSubmitter.submitChat(ThievingAgent.client, line));
            if (delivered[0]) {
                synchronized (GameStateCheck.class) {
                    if (taskId == escapeId) sent = true;
                }
                ThievingAgent.log("Optional escape chat sent.");
            }
        } catch (Exception e) {
            synchronized (GameStateCheck.class) {
                // One failed attempt ends the chat for this escape; the escape itself goes on.
                if (taskId == escapeId) sent = true;
            }
            ThievingAgent.log("Optional escape chat skipped: " + ThievingAgent.describeError(e));
        }
    }

    private GameStateCheck() {}
}
