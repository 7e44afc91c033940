package solritec.core;

import java.util.Properties;

/**
 * Prayer state that belongs to one logged-in account: the prayers the server rejected
 * (PrayerSwitcher) and the protection prayer picked from nearby targets (PrayerHelper).
 * AccountManager clears it before it logs in another account; update, called every game frame,
 * clears it when the client shows a different account than before (a login made by hand).
 * The {@code prayer.*} entries of the script settings file are kept across a save.
 */
final class PrayerSettings {
    private static final String PREFIX = "prayer.";
    /** The prayer.* entries last read from the settings file. */
    private static final Properties stored = new Properties();
    /** Name of the account the prayer state belongs to; empty until one is seen. */
    private static volatile String account = "";
    private static long lastCheckTime;

    private PrayerSettings() {
    }

    /** Forgets the prayer state of the previous account. */
    static void resetState() {
        PrayerSwitcher.reset();
        PrayerHelper.targetPrayer = null;
        account = "";
    }

    /**
     * Runs on the game thread every frame, at most once per 600 ms. A logged-out client (no
     * local player name) keeps the state, so a relog of the same account does not clear it.
     */
    static void update() {
        if (ThievingAgent.client == null || ThievingAgent.nowMillis() - lastCheckTime < 600L) return;
        lastCheckTime = ThievingAgent.nowMillis();
        try {
            String name = PkClientActions.getLocalPlayerName();
            if (name.isEmpty() || name.equals("null") || name.equals(account)) return;
            if (!account.isEmpty()) {
                resetState();
                ThievingAgent.log("Account changed; prayer state of the previous account cleared.");
            }
            account = name;
        } catch (Exception ignored) {
            // The player is not readable in this frame; the next frame tries again.
        }
    }

    static void loadSettings(Properties properties) {
        synchronized (stored) {
            stored.clear();
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(PREFIX)) stored.setProperty(key, properties.getProperty(key));
            }
        }
    }

    static void saveSettings(Properties properties) {
        synchronized (stored) {
            for (String key : stored.stringPropertyNames()) properties.setProperty(key, stored.getProperty(key));
        }
    }
}
