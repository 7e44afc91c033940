package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Thieving stops (a level below every stall, six scans without a clickable stall, 25/25 in daily mode) and the daily setting. */
class SpkThievingStopsTest {
    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the Thieving run did not stop");
    }

    /** At home (3101,3489) next to the Food (level 25) and General (level 50) stalls; %d is the Thieving level. */
    static final String HOME = "username=Tester\ngameState=30\nlevel.17=%d\nlevel.3=99\nlevel.5=99\nxp.17=273742\n"
            + "player.x=3101\nplayer.y=3489\nwidget.3214.items=995:1000\nitemdef.995.name=Coins\n"
            + "objectdef.4875.name=Food stall\nobjectdef.4875.actions=Steal-from,,,,Examine\nobject.0=4875,3099,3490\n"
            + "objectdef.4876.name=General stall\nobjectdef.4876.actions=Steal-from,,,,Examine\nobject.1=4876,3101,3490\n";

    /** Plays Thieving in the world and waits for the run to stop with the status. */
    static void playUntilStopped(String world, String status, long millis) throws Exception {
        SpkBossesTest.give(world);
        int mark = SpkThievingTest.out().length();
        SpkThievingTest.play();
        SpkThievingTest.waitFor(millis, () -> !ThievingAgent.running && ThievingAgent.statusArea.getText().equals(status),
                "no stop '" + status + "'; status: " + ThievingAgent.statusArea.getText());
        if (status.contains("level")) assertFalse(SpkThievingTest.out().substring(mark).contains("ACTION menu Steal-from"), "stole anyway");
    }

    @Test
    void aLevelTooLowForEveryStallStopsTheRunAndNamesTheLevel() throws Exception {
        playUntilStopped(String.format(HOME, 20),
                "Stopped: Thieving level 20 is too low for every stall here (the lowest needs level 25).", 30_000);
    }

    /** A man stands on the General stall: his Talk-to is the top menu row, so no Steal can be clicked. */
    @Test
    void sixScansWithoutAClickableStallStopTheRun() throws Exception {
        playUntilStopped(String.format(HOME, 60) + "npc.0=Man,3000,3101,3490\nnpcdef.3000.actions=Talk-to,,,,\n",
                "No clickable stall. Turn the camera towards the stalls and restart.", 120_000);
    }

    /** "Stop after daily completion": the tracked counter reaching 25/25 ends the run as complete. */
    @Test
    void theDailyModeStopsAtTwentyFiveOfTwentyFive() throws Exception {
        SpkBossesTest.give(String.format(HOME, 60) + "widget.55004.text=Untrack\nwidget.55029.text=Thieving\n"
                + "widget.55793.text=Steal from the stalls\nwidget.55011.text=(24/25)\n");
        ThievingAgent.stopAfterDaily = true;
        try {
            int mark = SpkThievingTest.out().length();
            SpkThievingTest.play();
            SpkThievingSetupTest.sent(mark, "ACTION menu Steal-from General stall");
            SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().endsWith("/ daily 24/25"), "no daily status");
            SpkThievingSetupTest.text(55011, "(25/25)"); // the server counts the last steal
            SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running
                    && ThievingAgent.statusArea.getText().equals("Complete: Thieving daily 25/25."), "the run went on at 25/25");
        } finally {
            ThievingAgent.stopAfterDaily = false;
        }
    }

    /** Configure → "Stop after daily completion" → Save & close writes rspsmate-scripts.properties, read back at load. */
    @Test
    void stopAfterDailyCompletionIsSavedAndReadBack() throws Exception {
        JDialog dialog = SpkReaversTest.configure("Thieving", "thieving");
        boolean before = ThievingAgent.stopAfterDaily;
        try {
            SwingUtilities.invokeAndWait(() -> ControlPanel.usernameBox.doClick());
            assertEquals(!before, ThievingAgent.stopAfterDaily, "the box did not change the setting");
            assertEquals(Boolean.toString(!before), SpkReaversTest.save(dialog).getProperty("thieving.dailyOnly"));
            ThievingAgent.stopAfterDaily = before;
            ScriptSelector.loadSettings();
            assertEquals(!before, ThievingAgent.stopAfterDaily, "the saved setting was not read back");
        } finally { // the next tests run in continuous mode
            ThievingAgent.stopAfterDaily = before;
            SpkReaversTest.close(dialog);
        }
    }
}
