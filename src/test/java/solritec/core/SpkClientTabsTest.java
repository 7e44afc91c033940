/*
 * Checks that the "+" tab button launches a second client process and that closing its tab ends
 * it. A shell script placed where the bridge executable is expected keeps the launch path alive
 * for 30 seconds. The test then finds the session folder created after the click, reads the
 * child's log and state file, and waits for the new tab. The finally block force-kills any
 * leftover spk-client child processes and deletes the script.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The "+" client tab: a second stand-in client starts as its own JVM with the agent, in session mode with a
 * child data folder; its state file names it to the first client, whose tab then shows it. Closed at the end.
 */
class SpkClientTabsTest {
    @Test
    void plusStartsASecondClientInSessionMode() throws Exception {
        SpkThievingTest.start();
        // The bridge script and the child's data folder are resolved against this folder.
        Path launcherDir = Paths.get("target").toAbsolutePath(); // the agent jar's folder
        // The launcher's bridge helper (a program outside this project) stands in as a script that waits.
        Path bridge = launcherDir.resolve("RSPSMate.exe");
        // A /bin/sh script, so this test needs a POSIX shell.
        Files.writeString(bridge, "#!/bin/sh\nexec sleep 30\n");
        bridge.toFile().setExecutable(true);
        Path childLog = launcherDir.resolve("clients/client-2/diagnostic-logs/agent/rspsmate-0.187.3.log");
        // Deleted so that only a log written by this child can match.
        Files.deleteIfExists(childLog);
        AbstractButton plus = button("+");
        // Taken a second before the click, so a launch.log whose modification time is rounded down
        // still counts as newer.
        long clicked = System.currentTimeMillis() - 1_000;
        try {
            SwingUtilities.invokeAndWait(plus::doClick);
            // A one-slot array lets the polling lambda hand back the folder it found.
            Path[] session = new Path[1];
            SpkThievingTest.waitFor(20_000, () -> (session[0] = sessionDir(launcherDir, clicked)) != null, "no session folder");
            String id = session[0].getFileName().toString();
            // The session folder's name is the client id that the child must log. On failure, the
            // message carries both logs.
            SpkThievingTest.waitFor(60_000, () -> read(childLog).contains("Session mode: client " + id),
                    "the second client's log does not show session mode:\n" + read(childLog) + read(session[0].resolve("launch.log")));
            assertTrue(read(childLog).contains("; data " + launcherDir.resolve("clients/client-2")), read(childLog));
            Path state = session[0].resolve("state.properties");
            SpkThievingTest.waitFor(30_000, () -> read(state).contains("id=" + id), "the second client wrote no state");
            Properties values = new Properties();
            values.load(new java.io.StringReader(read(state)));
            assertEquals("GAME", values.getProperty("phase"));
            // The pid from the state file must belong to a live process, not just parse.
            assertTrue(ProcessHandle.of(Long.parseLong(values.getProperty("pid"))).isPresent(), "the state names no live process");
            SpkThievingTest.waitFor(10_000, () -> button("Client 2") != null, "the tab does not show Client 2");
            SwingUtilities.invokeAndWait(button("\u00d7")::doClick); // the tab's close button
            ProcessHandle child = ProcessHandle.of(Long.parseLong(values.getProperty("pid"))).orElseThrow();
            SpkThievingTest.waitFor(20_000, () -> !child.isAlive(), "the second client did not close with its tab");
        } finally {
            // Runs even on failure, so no second client stays alive after the test.
            ProcessHandle.current().children().filter(process -> process.info().commandLine().orElse("").contains("spk-client"))
                    .forEach(ProcessHandle::destroyForcibly);
            Files.deleteIfExists(bridge);
        }
    }

    /** The channel folder of the session started after the click: it holds the child's launch.log. */
    private static Path sessionDir(Path launcherDir, long after) {
        // Walks at most three levels under .multiclient and returns the folder of the first
        // launch.log not older than the given time.
        try (Stream<Path> files = Files.walk(launcherDir.resolve(".multiclient"), 3)) {
            return files.filter(file -> file.getFileName().toString().equals("launch.log") && file.toFile().lastModified() >= after)
                    .map(Path::getParent).findFirst().orElse(null);
        } catch (Exception notYet) {
            return null;
        }
    }

    private static String read(Path file) {
        try {
            // Returns an empty string for a missing or unreadable file, so contains checks fail
            // instead of throwing while the child starts.
            return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        } catch (Exception notYet) {
            return "";
        }
    }

    private static AbstractButton button(String text) {
        // Uses orElse(null) rather than throwing, so waitFor can poll until the tab appears.
        return SpkStartTest.find(ThievingAgent.gameFrame, AbstractButton.class).stream()
                .filter(button -> text.equals(button.getText())).findFirst().orElse(null);
    }
}
