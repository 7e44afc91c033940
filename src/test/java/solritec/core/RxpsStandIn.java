/*
 * Starts the RXPS client once per JVM through its launcher, keeps every println line, and finds
 * the BarrowsPanel by walking all windows. Tests then reset the world from the scenario file,
 * grant or end a lease through MembershipGate, press Play, and move the world on by writing public
 * fields with set. waitFor, action and status poll until the run's next ACTION line or status text
 * appears. The fields and the panel are static, so every test in the JVM shares one client, one
 * panel and one line list.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Starts the RXPS stand-in client (stubs/rxps) once per test JVM, the way the user starts it: its
 * main class with the scenario file, the agent already loaded by -javaagent. Collects the ACTION
 * lines it prints and finds the agent's sidebar panel among the windows.
 */
final class RxpsStandIn {
    /**
     * Synchronized because the client prints from its own threads; a reader that iterates must
     * hold the list's lock, as action does.
     */
    static final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    static Object client;
    static BarrowsPanel panel;
    /**
     * The first status the panel showed after start; only start sets it.
     */
    static String firstStatus;

    static synchronized BarrowsPanel start() throws Exception {
        if (panel != null) return panel;
        // Only println(String) is captured; other print calls pass through without being kept.
        System.setOut(new PrintStream(System.out, true) {
            @Override public void println(String line) { lines.add(line); super.println(line); }
        });
        Class<?> launcher = Class.forName("rs.gui.Launcher");
        launcher.getMethod("main", String[].class).invoke(null, (Object) new String[] {scenario()});
        // client is what n returns for the object that m returns; set, get and reset act on it.
        Object running = launcher.getMethod("m").invoke(null);
        client = launcher.getMethod("n").invoke(running);
        // Polls all windows for up to 60 s until one of them holds a showing BarrowsPanel.
        panel = waitFor("the RSPSMate sidebar", 60_000, () -> {
            for (Window window : Window.getWindows()) {
                BarrowsPanel found = find(window);
                if (found != null && found.isShowing()) return found;
            }
            return null;
        });
        // Not ready while the bootstrap status starts with Waiting or the panel still shows other
        // text; after that the panel's text is the first status.
        firstStatus = waitFor("the sidebar status", 5_000, () -> RxpsBootstrap.status.startsWith("Waiting")
                || !RxpsBootstrap.status.equals(panel.statusArea.getText()) ? null : panel.statusArea.getText());
        return panel;
    }

    static String scenario() throws Exception {
        return Path.of(RxpsStandIn.class.getResource("/rxps-scenario.properties").toURI()).toString();
    }

    /** Puts the stand-in's world back to the scenario file (a test moves it as the server would). */
    static void reset() throws Exception {
        // The scenario file is read afresh on each call and passed with client to
        // rs.Scenario.apply, looked up with client's own class as the parameter type.
        Properties world = new Properties();
        try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(Path.of(scenario()))) {
            world.load(reader);
        }
        Class.forName("rs.Scenario").getMethod("apply", Properties.class, client.getClass()).invoke(null, world, client);
    }

    /** The test's own lease for rxps.barrows (as the launcher's membership service would grant), then Play. */
    static void play() throws Exception {
        // A fresh 60 s lease comes first, because Play stays disabled without one, as
        // RxpsStartTest shows.
        lease();
        waitFor("Play to be enabled", 5_000, panel.playButton::isEnabled);
        // invokeAndWait returns once the click's handlers have run on the event thread.
        SwingUtilities.invokeAndWait(panel.playButton::doClick);
    }

    static void lease() {
        long now = System.currentTimeMillis();
        Properties lease = new Properties();
        lease.setProperty("active", "true");
        lease.setProperty("validUntil", Long.toString(now + 60_000L));
        lease.setProperty("rightsVersion", "1");
        lease.setProperty("grant.rxps.barrows", "true");
        MembershipGate.applyProperties(lease, now, false);
    }

    static void endLease() {
        MembershipGate.applyProperties(new Properties(), System.currentTimeMillis(), false);
    }

    static void status(String expected) throws InterruptedException {
        // The whole text must match exactly, within 10 s.
        waitFor("status \"" + expected + "\"", 10_000, () -> panel.statusArea.getText().equals(expected));
    }

    static Object widget(int id) throws Exception {
        return ((Object[]) Class.forName("rs.m.f").getField("G").get(null))[id];
    }

    static BarrowsPanel find(Component component) {
        // Depth-first, and the first BarrowsPanel found wins whether it is showing or not; start
        // checks that it is showing.
        if (component instanceof BarrowsPanel) return (BarrowsPanel) component;
        if (component instanceof Container) for (Component child : ((Container) component).getComponents()) {
            BarrowsPanel found = find(child);
            if (found != null) return found;
        }
        return null;
    }

    static <T> T waitFor(String what, long millis, Supplier<T> probe) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            T value = probe.get();
            // Both null and Boolean.FALSE mean not yet, so a probe may return a condition's
            // boolean or the object it finds.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        // The failure message carries the bootstrap status and every captured line, to show where
        // the run stopped.
        fail("Timed out waiting for " + what + "; status: " + RxpsBootstrap.status + "; output: " + lines);
        // Never reached, because fail always throws.
        return null;
    }

    /** Waits for the first ACTION line after {@code from} that starts with {@code prefix}. */
    static String action(int from, String prefix) throws InterruptedException {
        return waitFor("ACTION " + prefix, 10_000, () -> {
            synchronized (lines) {
                // Math.min keeps the sublist valid if from is past the end; the lock keeps the
                // client's println from changing the list during the scan.
                for (String line : lines.subList(Math.min(from, lines.size()), lines.size()))
                    if (line.startsWith("ACTION " + prefix)) return line;
            }
            return null;
        });
    }

    /** Sets a public field of a stand-in object (or a static one, given a class name). */
    static void set(Object owner, String name, Object value) throws Exception {
        // A String owner names a class and the field is static, so the target is null; any other
        // owner is the instance, and its runtime class is searched. getField finds public fields
        // only, inherited ones included.
        Class<?> type = owner instanceof String ? Class.forName((String) owner) : owner.getClass();
        Field field = type.getField(name);
        field.set(owner instanceof String ? null : owner, value);
    }

    static Object get(Object owner, String name) throws Exception {
        // Reads instance fields only; unlike set, it does not read a String owner as a class name.
        return owner.getClass().getField(name).get(owner);
    }

    private RxpsStandIn() {}
}
