package solritec.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * Starts the Roat stand-in client once per test JVM (the agent attaches when its frame class loads),
 * records its ACTION lines and finds the agent's sidebar. Job tests replace the world through the
 * client's reload(Properties).
 */
final class RoatHarness {
    /**
     * Written by the output tee on whatever thread prints and read by tests, so every access
     * synchronizes on the list itself.
     */
    static final List<String> lines = new ArrayList<>();
    /**
     * Stays null until start finishes, which makes it the once-only flag.
     */
    static Object client;

    private RoatHarness() {
    }

    static synchronized void start() throws Exception {
        // Later calls return at once; the method is synchronized, so two tests cannot both launch
        // a client.
        if (client != null) return;
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override public void write(int b) {
                // Each byte still reaches the real console before it is buffered.
                original.write(b);
                if (b == '\n') {
                    synchronized (lines) {
                        // A line is stored only when its '\n' arrives; trim drops a trailing '\r'
                        // and spaces, and bytes are decoded as UTF-8 only once the whole line is
                        // complete.
                        lines.add(line.toString(StandardCharsets.UTF_8).trim());
                    }
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true));
        Path scenario = Paths.get("target", "roat-start.properties");
        Files.createDirectories(scenario.getParent());
        // The client starts in a minimal world; tests replace it later through world.
        Files.writeString(scenario, "player.name=Tester\nplayer.tile=3093,3493,0\n");
        Class.forName("net.runelite.client.ui.rfor").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] { scenario.toString() });
        await("stand-in client", () -> staticField("net.runelite.client.ui.rfor", "client") != null, 10_000);
        client = staticField("net.runelite.client.ui.rfor", "client");
        // Waits up to 20 s for the agent to bind and its sidebar to be found in a window.
        await("the Roat binding", () -> RoatIntegration.gameBinding != null && sidebar() != null, 20_000);
    }

    static Object staticField(String type, String name) {
        try {
            // Returns null if the class or the public field is absent, so callers can poll until
            // it exists.
            return Class.forName(type).getField(name).get(null);
        } catch (ReflectiveOperationException missing) {
            return null;
        }
    }

    /** The client's PKP price table; the agent reads it once, so every world carries the same one. */
    static final String PRICES = "price.1127=500\nprice.1215=300\nprice.9244=9000\n";

    /** Replaces the stand-in's world with a scenario given as properties text. */
    static void world(String scenario) throws Exception {
        Properties properties = new Properties();
        // PRICES comes first; a key the scenario repeats replaces the earlier value, because later
        // lines win when the properties are loaded.
        properties.load(new StringReader(PRICES + scenario));
        client.getClass().getMethod("reload", Properties.class).invoke(client, properties);
    }

    /** Applies an active lease of one minute for the given scripts (qualified, e.g. roat.looter). */
    static void lease(boolean vip, String... scripts) {
        long now = System.currentTimeMillis();
        Properties lease = new Properties();
        lease.setProperty("active", "true");
        // The lease lasts 60,000 ms from now, long enough for one test.
        lease.setProperty("validUntil", Long.toString(now + 60_000L));
        lease.setProperty("rightsVersion", "1");
        // One grant key per script name, for example grant.roat.cox.
        for (String script : scripts) lease.setProperty("grant." + script, "true");
        if (vip) {
            lease.setProperty("vip", "true");
            lease.setProperty("vipUntil", Long.toString(now + 60_000L));
        }
        MembershipGate.applyProperties(lease, now, false);
    }

    /** Stops what runs and drops the lease, so the next test begins behind the gate. */
    static void reset() throws Exception {
        RoatIntegration.stop();
        // Waits until nothing runs before the lease is dropped, so the next test does not meet a
        // script still running.
        await("scripts to stop", () -> !RoatIntegration.running(), 5_000);
        MembershipGate.applyProperties(new Properties(), System.currentTimeMillis(), false);
    }

    static RoatSidebar sidebar() {
        for (Window window : Window.getWindows()) {
            RoatSidebar found = find(window, RoatSidebar.class);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first match, the component itself included.
     */
    static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) return type.cast(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lists the component followed by all its descendants, parents before children.
     */
    static List<Component> all(Component component) {
        List<Component> result = new ArrayList<>();
        result.add(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) result.addAll(all(child));
        }
        return result;
    }

    static int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    static List<String> actionsSince(int mark) {
        synchronized (lines) {
            List<String> result = new ArrayList<>();
            // The subList view is read under the lock and its ACTION lines copied into a new list,
            // so later appends cannot disturb the caller.
            for (String line : lines.subList(mark, lines.size())) if (line.startsWith("ACTION ")) result.add(line);
            return result;
        }
    }

    static String awaitAction(int mark, Predicate<String> wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Returns the earliest matching ACTION line after the mark; each retry rescans from
            // the mark.
            for (String line : actionsSince(mark)) if (wanted.test(line)) return line;
            Thread.sleep(50);
        }
        throw new AssertionError("No matching ACTION line; saw " + actionsSince(mark) + "; status: "
                + RoatIntegration.currentStatus());
    }

    static void await(String what, BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the clock, so a condition already true returns at once,
        // and a timeout fails only after a false check.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what
                    + "; status: " + RoatIntegration.currentStatus());
            Thread.sleep(50);
        }
    }

    /** Waits until the refreshed sidebar shows what the condition asks for. */
    static void awaitShown(String what, BooleanSupplier condition) throws Exception {
        RoatSidebar sidebar = sidebar();
        await(what, () -> {
            try {
                // The sidebar is refreshed on the event thread before each check, so enabled
                // states reflect the latest integration state; a failed refresh counts as not
                // ready yet.
                SwingUtilities.invokeAndWait(sidebar::refresh);
            } catch (Exception interrupted) {
                return false;
            }
            return condition.getAsBoolean();
        }, 5_000);
    }

    /** Presses the sidebar's Play button on the event thread, as a user does. */
    static void pressPlay() throws Exception {
        RoatSidebar sidebar = sidebar();
        // Play is clicked only once it shows enabled, as a user could.
        awaitShown("Play to be enabled", sidebar.playButton::isEnabled);
        SwingUtilities.invokeAndWait(sidebar.playButton::doClick);
    }

    static void select(String task) throws Exception {
        RoatSidebar sidebar = sidebar();
        SwingUtilities.invokeAndWait(() -> {
            // Matches by task id; when no entry matches, nothing is selected and the wait below
            // fails after 2 s.
            for (int i = 0; i < sidebar.taskList.getModel().getSize(); i++) {
                if (sidebar.taskList.getModel().getElementAt(i).id.equals(task)) sidebar.taskList.setSelectedIndex(i);
            }
        });
        // Selection is confirmed when the integration reports the task as selected, not just when
        // the list shows it.
        await("task " + task, () -> task.equals(RoatIntegration.selected), 2_000);
    }
}
