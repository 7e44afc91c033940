package solritec.core;

import java.util.Properties;

/**
 * The {@code healing.*} entries of the script settings file. The shared eat and restore limits
 * are SharedSafety's ({@code safety.eatPercent}, {@code safety.restoreAt}); the entries here are
 * kept as read, so saving the settings does not drop them.
 */
final class HealingSettings {
    private static final String PREFIX = "healing.";
    /** The healing.* entries last read from the settings file. */
    private static final Properties stored = new Properties();

    private HealingSettings() {
    }

    static void load(Properties properties) {
        synchronized (stored) {
            stored.clear();
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(PREFIX)) stored.setProperty(key, properties.getProperty(key));
            }
        }
    }

    static void save(Properties properties) {
        synchronized (stored) {
            for (String key : stored.stringPropertyNames()) properties.setProperty(key, stored.getProperty(key));
        }
    }
}
