package solritec.core;

/** Watches server chat for jail and release messages and blocks bot input while jailed. */
final class JailGuard {
    private static final JailState jail = new JailState();
    private static final ChatParser tracker = new ChatParser();
    private static Object source;
    private static boolean wasJailed;

    static boolean blocked() {
        return jail.blocked();
    }

    /** Throws while the server reports jail. */
    static void throwIfBlocked() throws ScriptControl.SchedulerTimeout {
        if (blocked()) {
            throw new ScriptControl.SchedulerTimeout();
        }
    }

    static synchronized void reset() {
        jail.clear();
        tracker.reset();
        wasJailed = false;
    }

    static synchronized void checkJail() {
        if (ThievingAgent.client == null) {
            return;
        }
        try {
            if (source != ThievingAgent.client) {
                source = ThievingAgent.client;
                jail.clear();
                tracker.reset();
                wasJailed = false;
            }
            for (ChatParser.ChatMessage message : BarrowsProgress.collectItems(ThievingAgent.client, tracker)) {
                if (jail.matchesJailMessage(message)) {
                    if (blocked()) {
                        wasJailed = false;
                        CameraController.releaseAllKeys();
                        // Drop pending home commands so they are not retried while jailed.
                        if ("::home".equals(ThievingAgent.getField2(ThievingAgent.client, "at"))) {
                            ThievingAgent.setField(ThievingAgent.client, "at", null);
                        }
                        if ("::home".equals(ThievingAgent.getField2(ThievingAgent.client, "dk"))) {
                            ThievingAgent.setField(ThievingAgent.client, "dk", "");
                            ThievingAgent.setField(ThievingAgent.client, "fM", Boolean.valueOf(true));
                        }
                        ThievingAgent.log("Server jail confirmed; bot input and home retries blocked. Waiting for release or a new login.");
                        if (ThievingAgent.running) {
                            ThievingAgent.setStatus("Server reports jail. Waiting for release; no teleport retries.");
                        }
                    } else {
                        ThievingAgent.log("Server jail release confirmed; automatic recovery may resume.");
                        wasJailed = false;
                    }
                }
            }
            if (!blocked()) {
                return;
            }
            LocalPlayer.Entity state = LocalPlayer.snapshot();
            if (state.isLoaded() && !state.home()) {
                wasJailed = true;
            }
            if (wasJailed && state.isLoaded() && state.home() && state.isSettled()) {
                jail.clear();
                wasJailed = false;
                ThievingAgent.log("Jail restriction cleared after confirmed return home.");
            }
        } catch (LocalPlayer.UnavailableException | LocalPlayer.StaleStateException ignored) {
        } catch (Exception error) {
            ThievingAgent.log("Server restriction check: " + ThievingAgent.describeError(error));
        }
    }

    private JailGuard() {
    }

    /** Tracks jail state from server chat messages. */
    static final class JailState {
        private boolean jailed;

        synchronized boolean matchesJailMessage(ChatParser.ChatMessage message) {
            if (!message.isGameMessage()) {
                return false;
            }
            String text = SlayerTasks.normalize(message.text).replaceAll("[.!]+$", "").trim();
            if (text.matches("(?:you (?:can't|cannot|can not) teleport while jailed|you are (?:currently )?jailed)")) {
                boolean changed = !jailed;
                jailed = true;
                return changed;
            }
            if (text.matches("(?:you are no longer jailed|you have been released from jail|you are released from jail)")) {
                boolean changed = jailed;
                jailed = false;
                return changed;
            }
            return false;
        }

        synchronized boolean blocked() {
            return jailed;
        }

        synchronized void clear() {
            jailed = false;
        }
    }
}
