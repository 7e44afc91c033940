package solritec.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The break profile of each server: timed AFK and scheduled breaks as the Setup tab shows them.
 * A server's profile is kept in memory once bound and saved to
 * profile-settings/&lt;server&gt;-breaks.properties in the data folder; runners read it when a
 * script starts.
 */
final class Activities {
    private static final Map<Server, Activity> profiles = new ConcurrentHashMap<>();

    /** One break profile; AFK and break lengths are in minutes, intervals too. */
    static final class Activity {
        final boolean afkEnabled;
        final int afkIntervalMinutes;
        final int afkMinMinutes;
        final int afkMaxMinutes;
        final boolean breakEnabled;
        final int breakIntervalMinutes;
        final int breakMinMinutes;
        final int breakMaxMinutes;

        /** Refuses values the break schedule cannot run, with BreakConfig's message. */
        Activity(boolean afkEnabled, int afkIntervalMinutes, int afkMinMinutes, int afkMaxMinutes,
                boolean breakEnabled, int breakIntervalMinutes, int breakMinMinutes, int breakMaxMinutes) {
            this.afkEnabled = afkEnabled;
            this.afkIntervalMinutes = afkIntervalMinutes;
            this.afkMinMinutes = afkMinMinutes;
            this.afkMaxMinutes = afkMaxMinutes;
            this.breakEnabled = breakEnabled;
            this.breakIntervalMinutes = breakIntervalMinutes;
            this.breakMinMinutes = breakMinMinutes;
            this.breakMaxMinutes = breakMaxMinutes;
            toConfig();
        }

        static Activity of(BreakScheduler.BreakConfig config) {
            return new Activity(config.afkEnabled, config.afkIntervalMinutes,
                    (config.afkMinSeconds + 59) / 60, (config.afkMaxSeconds + 59) / 60,
                    config.periodicEnabled, config.breakIntervalMinutes,
                    config.breakMinMinutes, config.breakMaxMinutes);
        }

        /** Every server starts from the same schedule: breaks and AFK every two hours. */
        static Activity defaultFor(Server server) {
            return of(BreakScheduler.BreakConfig.defaults());
        }

        BreakScheduler.BreakConfig toConfig() {
            return new BreakScheduler.BreakConfig(breakEnabled, breakIntervalMinutes, breakMinMinutes,
                    breakMaxMinutes, afkEnabled, afkMinMinutes * 60, afkMaxMinutes * 60, afkIntervalMinutes);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Activity)) return false;
            Activity that = (Activity) other;
            return afkEnabled == that.afkEnabled && afkIntervalMinutes == that.afkIntervalMinutes
                    && afkMinMinutes == that.afkMinMinutes && afkMaxMinutes == that.afkMaxMinutes
                    && breakEnabled == that.breakEnabled && breakIntervalMinutes == that.breakIntervalMinutes
                    && breakMinMinutes == that.breakMinMinutes && breakMaxMinutes == that.breakMaxMinutes;
        }

        @Override
        public int hashCode() {
            return Objects.hash(afkEnabled, afkIntervalMinutes, afkMinMinutes, afkMaxMinutes,
                    breakEnabled, breakIntervalMinutes, breakMinMinutes, breakMaxMinutes);
        }
    }

    /** Makes the profile the server's current one, without saving it. */
    static Activity bind(Server server, Activity activity) {
        profiles.put(server, activity);
        return activity;
    }

    /**
     * The server's current profile: the bound one, else the saved file, else the default. A file
     * that cannot be read gives the default.
     */
    static Activity forServer(Server server) {
        Activity bound = profiles.get(server);
        if (bound != null) return bound;
        Activity activity = Activity.defaultFor(server);
        Path file = profileFile(server);
        if (Files.isRegularFile(file)) {
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
                activity = load(p, activity);
            } catch (IOException e) {
                ThievingAgent.log("Break settings unreadable for " + server.key + "; defaults used.");
            }
        }
        Activity loaded = activity;
        return profiles.computeIfAbsent(server, ignored -> loaded);
    }

    /** Binds the profile and writes the server's profile file. */
    static void save(Server server, Activity activity) throws IOException {
        Properties p = new Properties();
        store(p, activity);
        Path file = profileFile(server);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            p.store(out, "RSPSMate break settings");
        }
        bind(server, activity);
    }

    /** Reads the profile keys; missing keys keep the fallback's values, invalid ones give it whole. */
    static Activity load(Properties p, Activity fallback) {
        try {
            return new Activity(
                    Boolean.parseBoolean(p.getProperty("afk.enabled", Boolean.toString(fallback.afkEnabled))),
                    Integer.parseInt(p.getProperty("afk.intervalMinutes", Integer.toString(fallback.afkIntervalMinutes))),
                    Integer.parseInt(p.getProperty("afk.minMinutes", Integer.toString(fallback.afkMinMinutes))),
                    Integer.parseInt(p.getProperty("afk.maxMinutes", Integer.toString(fallback.afkMaxMinutes))),
                    Boolean.parseBoolean(p.getProperty("breaks.enabled", Boolean.toString(fallback.breakEnabled))),
                    Integer.parseInt(p.getProperty("breaks.intervalMinutes", Integer.toString(fallback.breakIntervalMinutes))),
                    Integer.parseInt(p.getProperty("breaks.minMinutes", Integer.toString(fallback.breakMinMinutes))),
                    Integer.parseInt(p.getProperty("breaks.maxMinutes", Integer.toString(fallback.breakMaxMinutes))));
        } catch (IllegalArgumentException invalid) {
            return fallback;
        }
    }

    static void store(Properties p, Activity activity) {
        p.setProperty("afk.enabled", Boolean.toString(activity.afkEnabled));
        p.setProperty("afk.intervalMinutes", Integer.toString(activity.afkIntervalMinutes));
        p.setProperty("afk.minMinutes", Integer.toString(activity.afkMinMinutes));
        p.setProperty("afk.maxMinutes", Integer.toString(activity.afkMaxMinutes));
        p.setProperty("breaks.enabled", Boolean.toString(activity.breakEnabled));
        p.setProperty("breaks.intervalMinutes", Integer.toString(activity.breakIntervalMinutes));
        p.setProperty("breaks.minMinutes", Integer.toString(activity.breakMinMinutes));
        p.setProperty("breaks.maxMinutes", Integer.toString(activity.breakMaxMinutes));
    }

    private static Path profileFile(Server server) {
        return ThievingAgent.scriptDirectory().resolve("profile-settings").resolve(server.key + "-breaks.properties");
    }

    private Activities() {}
}
