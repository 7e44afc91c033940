/*
 * Reports the live game session to the launcher and starts SpawnPK tasks by key. Each server binds
 * suppliers for the character name and login state, and the name and login readers turn any
 * failure from those suppliers into "" or false. syncChannel runs on every poll: it advances a
 * pending saved-account login, builds a line-based snapshot from name(), isLoggedIn(), runner()
 * and blocked(), and writes it only when the text has changed. Lookup by key works only on SPK and
 * starts tasks through ScriptActivity.start, the same path as Play.
 */
package solritec.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The game session of whichever server this agent runs in, as one view: each server's start
 * binds where the character name and the logged-in state are read, and the launcher channel and
 * the saved-account login ask here for the character, the running script and whether a server
 * verification holds the session.
 */
public final class SessionControl {
    /**
     * The suppliers are volatile so a bind on one thread is seen by readers on other threads.
     * Before any bind they give "" and false.
     */
    private static volatile Supplier<String> nameSource = () -> "";
    private static volatile BooleanSupplier loggedInSource = () -> false;
    /**
     * Read and written only inside the synchronized syncChannel.
     */
    private static String lastSession = "";

    /** What runs in this session right now. */
    static final class Runner {
        final boolean running;

        Runner(boolean running) {
            this.running = running;
        }
    }

    /** Later binds replace earlier ones, so a client that is attached again reads its new instance. */
    public static void bind(Supplier<String> name, BooleanSupplier loggedIn) {
        nameSource = name;
        loggedInSource = loggedIn;
    }

    /** The logged-in character's name, or "" when none is known; reading failures give "". */
    static String name() {
        try {
            String value = nameSource.get();
            // A null name becomes "". Any other value is passed through ReflectUtil.cleanText
            // first.
            return value == null ? "" : ReflectUtil.cleanText(value);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    static boolean isLoggedIn() {
        try {
            // A RuntimeException from the bound supplier counts as logged out.
            return loggedInSource.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * True while the server's verification screen waits for the player. Only the clients that
     * keep such a flag (Lunite, Impact) report it; the others stop their own scripts on it.
     */
    static boolean blocked() {
        // Reads each client's current bridge instance at call time; a missing instance counts as
        // not blocked. Servers other than Lunite and Impact always report false.
        Server server = Server.current();
        if (server == Server.LUNITE) {
            NativeGameClient client = LuniteBridge.client;
            return client != null && client.verificationRequired;
        }
        if (server == Server.IMPACT) {
            ImpactTrainerBridge game = ImpactAgent.game;
            return game != null && game.verifyingLogout;
        }
        return false;
    }

    static Runner runner() {
        // Each server has its own running check. Any server other than SPK, ROAT or RXPS reports
        // not running.
        Server server = Server.current();
        return new Runner(server == Server.SPK ? ThievingAgent.running
                : server == Server.ROAT ? RoatIntegration.running()
                : server == Server.RXPS && RxpsBootstrap.running());
    }

    /** Only the SpawnPK task list can be started by key; the key is the one the panel uses. */
    static boolean isKnownScript(String key) {
        // False for a null key and on every server except SPK.
        return activity(key) != null;
    }

    /**
     * Starts a task as Play does, through the membership check. Throws when the key is unknown
     * for this server.
     */
    static void startScript(String key) {
        // Any exception from start, including the membership and precondition checks, reaches the
        // caller unchanged.
        ScriptSelector.ScriptActivity activity = activity(key);
        if (activity == null) {
            throw new IllegalArgumentException("Unknown script for this server: " + key);
        }
        activity.start();
    }

    /**
     * A linear scan over all constants with an exact, case-sensitive key match. It ignores the
     * admin filter, so "magearena" resolves here and start does the admin check.
     */
    private static ScriptSelector.ScriptActivity activity(String key) {
        if (Server.current() != Server.SPK || key == null) {
            return null;
        }
        for (ScriptSelector.ScriptActivity activity : ScriptSelector.ScriptActivity.values()) {
            if (activity.key.equals(key)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Called with the launcher channel on every window poll: moves a pending saved-account login
     * on, and publishes the session (character, logged in, running, verification) to
     * session.properties when it changed.
     */
    static synchronized void syncChannel(Path channel) throws Exception {
        // The login step advances on every poll, even when the session text has not changed and
        // nothing is written.
        GameAccountLogin.advanceLogin();
        // The character name is Base64-encoded so a name containing a newline or "=" cannot break
        // the key=value lines. An unknown name encodes to an empty value.
        String session = "pid=" + ProcessHandle.current().pid() + "\n"
                + "server=" + Server.current().key + "\n"
                + "account=" + Base64.getEncoder()
                        .encodeToString(name().getBytes(StandardCharsets.UTF_8)) + "\n"
                + "loggedIn=" + isLoggedIn() + "\n"
                + "running=" + runner().running + "\n"
                + "blocked=" + blocked() + "\n";
        // lastSession is updated only after a successful write. If the write throws, the next poll
        // sees a difference again and retries.
        if (!session.equals(lastSession)) {
            MessageFiles.writeMessage(channel.resolve("session.properties"), session);
            lastSession = session;
        }
    }

    private SessionControl() {}
}
