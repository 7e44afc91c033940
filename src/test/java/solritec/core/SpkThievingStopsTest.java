package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Thieving stop for a level below every stall, and the "Stop after daily completion" setting. */
class SpkThievingStopsTest {
    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the Thieving run did not stop");
    }

    /** The setup world at level 20: below the Food (25) and General (50) stalls, the only ones at home. */
    @Test
    void aLevelTooLowForEveryStallStopsTheRunWithoutStealing() throws Exception {
        SpkThievingTest.start();
        SpkThievingTest.waitFor(60_000, () -> !ThievingAgent.running, "the previous run did not end");
        Object client = ThievingAgent.client;
        Properties world = new Properties();
        world.load(new StringReader(SpkThievingSetupTest.WORLD.replace("level.17=30", "level.17=20").replace("xp.17=13363", "xp.17=4470")));
        client.getClass().getMethod("load", Properties.class).invoke(client, world);
        int mark = SpkThievingTest.out().length();
        SpkThievingTest.play();
        // The server's side of the setup, as in SpkThievingSetupTest: open, select, track, teleport.
        SpkThievingSetupTest.sent(mark, "ACTION menu Money Making type=315");
        client.getClass().getField("cH").setInt(client, 18551);
        SpkThievingSetupTest.sent(mark, "ACTION menu Thieving type=315");
        SpkThievingSetupTest.text(55793, "Steal from the stalls", 55792, "(3/25)", 55029, "Thieving");
        SpkThievingSetupTest.sent(mark, "ACTION menu Track type=315");
        SpkThievingSetupTest.text(55011, "(3/25)", 55004, "Untrack");
        SpkThievingSetupTest.sent(mark, "ACTION menu Teleport type=315");
        Object player = client.getClass().getMethod("aJ").invoke(client);
        player.getClass().getField("ac").setInt(player, (3099 - 3048) * 128 + 64);
        player.getClass().getField("ad").setInt(player, (3489 - 3440) * 128 + 64);
        client.getClass().getField("cH").setInt(client, -1);
        // No stall for the level at home: the return to the stalls teleports once more, then gives up.
        int again = SpkThievingTest.out().indexOf("ACTION menu Teleport type=315", mark) + 1;
        SpkThievingSetupTest.sent(again, "ACTION menu Money Making type=315");
        client.getClass().getField("cH").setInt(client, 18551);
        SpkThievingSetupTest.sent(again, "ACTION menu Teleport type=315");
        client.getClass().getField("cH").setInt(client, -1);
        SpkThievingTest.waitFor(60_000, () -> !ThievingAgent.running, "the run kept going with no stall for its level");
        // The stop names the missing stalls, not the level (issue 3 asks for the level to be reported).
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().equals(
                "The Thieving stalls are not loaded at the current position."), "the status does not show the stop");
        assertFalse(SpkThievingTest.out().substring(mark).contains("ACTION menu Steal-from"), "stole from a stall above the level");
    }

    /** Configure → "Stop after daily completion" → Save & close writes rspsmate-scripts.properties, read back at load. */
    @Test
    void stopAfterDailyCompletionIsSavedAndReadBack() throws Exception {
        SpkThievingTest.start();
        SpkThievingTest.waitFor(60_000, () -> !ThievingAgent.running, "the previous run did not end");
        JList<?> tasks = SpkStartTest.find(SpkThievingTest.panel, JList.class).get(0);
        SwingUtilities.invokeAndWait(() -> tasks.setSelectedIndex(0));
        AbstractButton configure = SpkStartTest.find(SpkThievingTest.panel, AbstractButton.class).stream()
                .filter(button -> "Configure".equals(button.getText())).findFirst().orElseThrow();
        SpkThievingTest.waitFor(10_000, configure::isEnabled, "Configure stayed disabled");
        SwingUtilities.invokeLater(configure::doClick); // a modal dialog: not invokeAndWait
        JDialog[] dialog = new JDialog[1];
        SpkThievingTest.waitFor(10_000, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && ((JDialog) window).getTitle().equals("RSPSMate - Configure Thieving")) dialog[0] = (JDialog) window;
            }
            return dialog[0] != null;
        }, "Configure did not open");
        boolean before = ThievingAgent.stopAfterDaily;
        try {
            SwingUtilities.invokeAndWait(() -> ControlPanel.usernameBox.doClick());
            assertEquals(!before, ThievingAgent.stopAfterDaily, "the box did not change the setting");
            AbstractButton save = SpkStartTest.find(dialog[0], AbstractButton.class).stream()
                    .filter(button -> "Save & close".equals(button.getText())).findFirst().orElseThrow();
            SwingUtilities.invokeAndWait(save::doClick);
            Properties saved = new Properties();
            try (InputStream in = Files.newInputStream(ThievingAgent.scriptDirectory().resolve("rspsmate-scripts.properties"))) {
                saved.load(in);
            }
            assertEquals(Boolean.toString(!before), saved.getProperty("thieving.dailyOnly"));
            ThievingAgent.stopAfterDaily = before;
            ScriptPanel2.loadSettings();
            assertEquals(!before, ThievingAgent.stopAfterDaily, "the saved setting was not read back");
        } finally { // the next tests run in continuous mode
            ThievingAgent.stopAfterDaily = before;
            ScriptPanel2.saveSettings();
            if (dialog[0].isShowing()) SwingUtilities.invokeAndWait(dialog[0]::dispose);
        }
    }
}
