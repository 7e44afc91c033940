/*
 * Checks that setting solritec.diagnostics makes the running agent write client-compatibility.txt.
 * The test invokes the client's main only if the static n on rs.gui.Launcher returns null. It then
 * waits for the Control Center dialog and for any earlier run to stop, loads a small world into
 * the client, sets the property and polls for the file. The report must carry the authentication
 * state, the inventory widget's items and the item name, but not the username.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/** -Dsolritec.diagnostics: the running agent writes client-compatibility.txt once the inventory widget is loaded. */
class SpkDiagnosticsTest {
    @Test
    void theDiagnosticsPropertyWritesTheClientCompatibilityReport() throws Exception {
        Class<?> launcher = Class.forName("rs.gui.Launcher");
        // main is invoked with the scenario file only when n returns null; otherwise the test
        // continues with the client already present.
        if (launcher.getMethod("n").invoke(null) == null) {
            launcher.getMethod("main", String[].class).invoke(null, (Object) new String[] {"src/test/resources/spk-scenario.properties"});
        }
        JDialog panel = null;
        // Polls every 200 ms for up to 30 seconds for a showing JDialog with exactly this title.
        for (long end = System.currentTimeMillis() + 30_000; panel == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && "RSPSMate 0.187.3 - Control Center".equals(((JDialog) window).getTitle())) panel = (JDialog) window;
            }
        }
        assertNotNull(panel, "the Control Center did not open");
        // Waits up to 10 seconds for a run left by an earlier test to end, so the diagnostics come
        // from this world only.
        for (long end = System.currentTimeMillis() + 10_000; ThievingAgent.running && System.currentTimeMillis() < end; ) Thread.sleep(100);
        assertFalse(ThievingAgent.running, "a task of an earlier test still runs");

        Properties world = new Properties();
        // The world holds username Tester, state 30, and three of item 385 in widget 3214, named
        // Shark.
        world.load(new StringReader("username=Tester\ngameState=30\nwidget.3214.items=385:3\nitemdef.385.name=Shark\n"));
        ThievingAgent.client.getClass().getMethod("load", Properties.class).invoke(ThievingAgent.client, world);
        Path report = ThievingAgent.scriptDirectory().resolve("client-compatibility.txt");
        // Deleting the file before the property is set means the later check can only pass on a
        // file written afterwards.
        Files.deleteIfExists(report);
        report.toFile().deleteOnExit(); // the data folder is target/classes here: keep it out of the next jar
        System.setProperty("solritec.diagnostics", "true");
        try {
            for (long end = System.currentTimeMillis() + 20_000; !Files.isRegularFile(report) && System.currentTimeMillis() < end; ) Thread.sleep(200);
        } finally {
            // Cleared even on timeout, so later tests do not produce the report.
            System.clearProperty("solritec.diagnostics");
        }
        assertTrue(Files.isRegularFile(report), report + " was not written");
        List<String> lines = Files.readAllLines(report, StandardCharsets.UTF_8);
        assertEquals("authenticated=true state=30", lines.get(0));
        // The widget line must end with 28 entries: 386 followed by 27 zeros, built as "386, 0, 0"
        // plus 25 copies of ", 0". Item 385 was loaded, yet the array holds 386.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("widget=3214 ") && line.endsWith(" items=[386, 0, 0"
                + ", 0".repeat(25) + "]")), String.join("\n", lines));
        assertTrue(lines.contains("item=385 name=Shark"), String.join("\n", lines));
        // The username Tester must not appear anywhere in the report.
        assertFalse(String.join("\n", lines).contains("Tester"), "the report names the account");
    }
}
