/*
 * Drives a Thieving run through one timed AFK pause and checks that the run resumes. On the event
 * thread, the test ticks the AFK box, clears the scheduled-breaks box and sets the first three
 * spinners to 1, then checks that the settings were stored. While the run plays, a daemon thread
 * answers each Steal with XP and renews the lease. The test waits for the AFK status, measures the
 * time until the next Steal, and checks that no menu action was sent in between. Whatever the
 * outcome, the finally block writes the earlier SPK activity back into BreakScheduler, the saved
 * activity and the script settings, in that order.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A timed AFK set on the Setup tab pauses a running Thieving run at home for its length, then the run resumes. */
class SpkBreakTest {
    @AfterAll
    static void stopTheRun() throws Exception {
        // Reuses the Thieving stop routine so that the run started here does not outlive the
        // class.
        SpkThievingStopsTest.stopTheRun();
    }

    @Test
    void anAfkSetOnTheSetupTabPausesTheRunAndResumesIt() throws Exception {
        // Starts at home, using the HOME template filled in with 60 through String.format.
        SpkBossesTest.give(String.format(SpkThievingStopsTest.HOME, 60));
        // Captured before any UI change so that the finally block can restore exactly these
        // settings.
        Activities.Activity before = Activities.forServer(Server.SPK);
        Thread server = null;
        try {
            // Setup tab → Breaks: timed AFK every minute for one minute, scheduled breaks off.
            AbstractButton afk = box("Enable timed AFK"), breaks = box("Enable scheduled breaks");
            List<JSpinner> spinners = SpkStartTest.find((Container) afk.getParent(), JSpinner.class);
            // Clicks a box only when it is in the wrong state, because doClick toggles it.
            // invokeAndWait makes sure the values are in place before the check below.
            SwingUtilities.invokeAndWait(() -> {
                if (!afk.isSelected()) afk.doClick();
                if (breaks.isSelected()) breaks.doClick();
                for (int i = 0; i < 3; i++) spinners.get(i).setValue(1); // every 1 min, 1 to 1 min
            });
            Activities.Activity saved = Activities.forServer(Server.SPK);
            assertTrue(saved.afkEnabled && !saved.breakEnabled && saved.afkIntervalMinutes == 1 && saved.afkMaxMinutes == 1,
                    "the Setup tab did not save the AFK settings");

            // Output offsets mark where to search, so Steals sent before this test are ignored.
            int mark = SpkThievingTest.out().length();
            server = xpForEachSteal(mark);
            SpkThievingTest.play();
            SpkThievingSetupTest.sent(mark, "ACTION menu Steal-from General stall");
            // 80 seconds leaves room for the one-minute interval plus polling. The status prefix
            // is how the pause shows.
            SpkThievingTest.waitFor(80_000, () -> ThievingAgent.statusArea.getText().startsWith("Scheduled AFK / "),
                    "no AFK after a minute; status: " + ThievingAgent.statusArea.getText());
            long started = System.currentTimeMillis();
            // Output length when the pause began. Any "ACTION menu" after it and before the next
            // Steal would be a click during the AFK.
            int paused = SpkThievingTest.out().length();
            assertTrue(ThievingAgent.statusArea.getText().endsWith(" remaining. Resumes automatically."), ThievingAgent.statusArea.getText());
            String steal = "ACTION menu Steal-from General stall";
            SpkThievingTest.waitFor(80_000, () -> SpkThievingTest.out().indexOf(steal, paused) >= 0, "no Steal after the AFK");
            int resumed = SpkThievingTest.out().indexOf(steal, paused);
            long pausedFor = System.currentTimeMillis() - started;
            // For a one-minute AFK, accepts 50 to 80 seconds between the status appearing and the
            // next Steal; for example, 61200 ms passes.
            assertTrue(pausedFor > 50_000 && pausedFor < 80_000, "the AFK lasted " + pausedFor + " ms");
            assertFalse(SpkThievingTest.out().substring(paused, resumed).contains("ACTION menu"), "clicked during the AFK");
            assertTrue(ThievingAgent.running && BreakScheduler.getTotalBreakMs() >= 55_000, "the run did not resume after the AFK");
        } finally { // the other tests run without breaks soon
            // The interrupt breaks the server thread out of its sleep, which ends its loop through
            // the catch.
            if (server != null) server.interrupt();
            Properties settings = new Properties();
            Activities.store(settings, before);
            BreakScheduler.loadSettings(settings);
            Activities.save(Server.SPK, before);
            ScriptSelector.saveSettings();
        }
    }

    /**
     * The server's side: each Steal gives Thieving XP (a run that gains none for 45 seconds stops); and the
     * launcher's side: the lease, which lasts a minute at most, is renewed every 10 seconds.
     */
    private static Thread xpForEachSteal(int from) {
        Thread server = new Thread(() -> {
            try {
                for (int seen = from, renewals = 0; ; ) {
                    // Renews on the first pass and then on every 50th pass. Idle passes sleep 200
                    // ms, so 50 of them come to about 10 seconds.
                    if (renewals++ % 50 == 0) SpkThievingTest.lease();
                    int at = SpkThievingTest.out().indexOf("ACTION menu Steal-from", seen);
                    if (at < 0) { Thread.sleep(200); continue; }
                    // Moving past the Steal just found means each Steal adds 25 to entry 17 of ka
                    // only once.
                    seen = at + 1;
                    ((int[]) ThievingAgent.client.getClass().getField("ka").get(ThievingAgent.client))[17] += 25;
                }
            } catch (Exception stopped) { // interrupted at the end of the test
            }
        }, "test-server-xp");
        // A daemon thread, so one that misses the interrupt cannot keep the JVM alive.
        server.setDaemon(true);
        server.start();
        return server;
    }

    private static AbstractButton box(String text) {
        // Matches the exact label in the script panel and throws if no button matches.
        return SpkStartTest.find(SpkThievingTest.panel, AbstractButton.class).stream()
                .filter(button -> text.equals(button.getText())).findFirst().orElseThrow();
    }
}
