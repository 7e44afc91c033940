package solritec.core;

import javax.swing.JLabel;

/** Observes AFK guards and keeps counters for the control panel. */
final class AfkGuardMonitor {
    private static Object source, lastGuard;
    private static long lastPollMs, lastSeenMs;
    private static int seenCount, talks, clearedCount;
    private static JLabel label;

    static void poll() {
        if (ThievingAgent.client == null || !ThievingAgent.running || ThievingAgent.nowMillis() - lastPollMs < 200) return;
        lastPollMs = ThievingAgent.nowMillis();
        try {
            if (source != ThievingAgent.client) {
                source = ThievingAgent.client;
                lastGuard = null;
                seenCount = talks = clearedCount = 0;
            }
            if (ThievingAgent.gameState != 30) return;
            ThievingAgent.AfkGuard guard = ThievingAgent.findAfkGuard();
            if (guard == null) {
                lastGuard = null;
                return;
            }
            if (lastGuard == guard.guardObject) return;
            lastGuard = guard.guardObject;
            lastSeenMs = ThievingAgent.nowMillis();
            seenCount++;
            ThievingAgent.patrolVisible = true;
            ThievingAgent.log("AFK guard observed: name=" + DailyLogic.clean(String.valueOf(ThievingAgent.invokeGetter(guard.guardObject, "o")))
                    + " index=" + guard.guardIndex + " distance=" + Math.round(guard.guardDistance)
                    + " interaction=" + ThievingAgent.toInt(ThievingAgent.getField2(guard.guardObject, "m"))
                    + " " + LocalPlayer.current().describe());
        } catch (LocalPlayer.UnavailableException | LocalPlayer.ClientGoneException ignored) {
        } catch (Exception e) {
            ThievingAgent.log("AFK observation unavailable: " + ThievingAgent.describeError(e));
        }
    }

    static void recordTalk(ThievingAgent.AfkGuard guard) {
        talks++;
        ThievingAgent.log("Talk-to AFK guard dispatched; index=" + guard.guardIndex + " responseDelayMs="
                + (lastSeenMs == 0 ? -1 : ThievingAgent.nowMillis() - lastSeenMs) + " talks=" + talks);
    }

    static void recordCleared() {
        clearedCount++;
        ThievingAgent.log("AFK guard no longer active after Talk-to: disappeared or player relocated; handled=" + clearedCount);
    }

    static JLabel createLabel() {
        label = ControlPanel.createMutedLabel(summary());
        return label;
    }

    static void refresh() {
        if (label != null) label.setText(summary());
    }

    private static String summary() {
        return "AFK guards: " + seenCount + " seen / " + talks + " Talk-to / "
                + clearedCount + " cleared";
    }

    private AfkGuardMonitor() {
    }
}
