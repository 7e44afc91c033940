package solritec.core;

final class ActionRules {

    static final long READY_WINDOW_MS = 3000L, SAFE_WINDOW_MS = 2800L;

    static boolean isReadyToAct(long actMs, long attackMs, long nowMs, boolean ready,
                                boolean hasPkers, int count, boolean programAction, boolean blockingDialog) {
        return ready && !hasPkers && count > 0
                && programAction && !blockingDialog && nowMs - Math.max(actMs, attackMs) >= READY_WINDOW_MS;
    }

    static boolean isLowRisk(long lastPlayerMs, long nowMs, int uniqueViewers, int totalPlayers,
                             int remaining, boolean revenantTarget) {
        return revenantTarget || uniqueViewers * 100L / Math.max(1, totalPlayers) <= 20 || remaining <= 5
                || (lastPlayerMs > 0L && nowMs - lastPlayerMs >= SAFE_WINDOW_MS);
    }

    static String teleportBlockReason(ChatParser.ChatMessage message) {
        if (!message.isNew() || !message.isServerMessage()) return null;
        String text = SlayerTasks.normalize(message.text);
        if (text.matches(".*(?:no longer|worn off|expired|removed|has ended).*")) return null;
        return text.contains("teleblock") || text.contains("magic sickness") ||
                text.matches(".*(?:cannot|can't|can not|unable to) teleport.*") ||
                text.matches(".*teleport(?:ation)? (?:blocked|disabled|failed|cancelled|canceled|restricted).*")
                ? SlayerTasks.clean(message.text) : null;
    }

    private ActionRules() {}
}
