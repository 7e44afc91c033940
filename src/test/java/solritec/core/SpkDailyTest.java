package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Daily Activities from Play (Money Making select, track, bank, follow-up) and its Configure settings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkDailyTest {
    /** At home by the Food stall, nothing carried, SpkThievingSetupTest's Money Making; fixed layout, a server that spawns and banks. */
    static final String WORLD = SpkThievingSetupTest.WORLD.replace("player.x=3060\nplayer.y=3470\n", "player.x=3099\nplayer.y=3489\n")
            .replace("widget.3214.items=995:1000\n", "widget.3214.items=\nwidget.1688.items=\n")
            + "layout=fixed\nserver.items=true\nloadout.0.name=Barrows\nloadout.0.items=385:1\nloadout.1.name=Thieving\nloadout.1.items=995:1000\n";
    /**
     * Captured when the class loads, before either test replaces the plan.
     */
    static final DailyActivityPlanning.DailyPlan SAVED = DailyConfigPanel.plan;

    /**
     * Runs after both tests. It stops a run still going, waits up to 20 seconds for it to end, and
     * restores the plan.
     */
    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the follow-up run did not stop");
        DailyConfigPanel.plan = SAVED;
    }

    /**
     * Writes a public int field of the client by reflection; an absent name throws and fails the
     * test.
     */
    static void setField(String name, int value) throws Exception {
        ThievingAgent.client.getClass().getField(name).setInt(ThievingAgent.client, value);
    }

    /** Only Thieving enabled (its loadout "Thieving"), Barrows after; the server's count stands at 24/25. */
    @Test
    @Order(1)
    void playSelectsTracksAndRunsTheActivityToItsTargetThenBanksAndStartsTheFollowUp() throws Exception {
        SpkBossesTest.give(WORLD);
        // Only THIEVING is enabled, with its loadout named Thieving and BARROWS as the follow-up
        // with loadout Barrows. Both names match loadouts the world defines.
        DailyConfigPanel.plan = new DailyActivityPlanning.DailyPlan(EnumSet.of(DailyActivityPlanning.Activity.THIEVING),
                Map.of(DailyActivityPlanning.Activity.THIEVING, "Thieving"), DailyActivityPlanning.AfterAction.BARROWS, "Barrows");
        int mark = SpkThievingTest.out().length();
        SpkBossesTest.play("Daily Activities", "daily");
        // Each step is looked for after the one before; the test answers as the server.
        int step = SpkThievingSetupTest.sent(mark, "ACTION menu Money Making type=315");
        // cH is set to 18551 while the menu step is answered, then returned to -1 after Escape.
        setField("cH", 18551);
        step = SpkThievingSetupTest.sent(step, "ACTION menu Thieving type=315");
        // The arguments come in pairs of widget id and text. The count reads 24/25, one steal
        // short of the target.
        SpkThievingSetupTest.text(55793, "Steal from the stalls", 55792, "(24/25)", 55029, "Thieving");
        step = SpkThievingSetupTest.sent(step, "ACTION menu Track type=315");
        SpkThievingSetupTest.text(55011, "(24/25)", 55004, "Untrack");
        step = SpkThievingSetupTest.sent(step, "ACTION key Escape");
        setField("cH", -1);
        step = SpkThievingSetupTest.sent(step, "ACTION spawn loadout Thieving"); // the loadout, then Heal, then the stall
        step = SpkThievingSetupTest.sent(step, "ACTION button ::nurse");
        step = SpkThievingSetupTest.sent(step, "ACTION menu Steal-from Food stall");
        // Both widgets show 25/25 after this steal, so the agent sees the target reached and moves
        // on to banking.
        SpkThievingSetupTest.text(55011, "(25/25)", 55792, "(25/25)"); // the last steal of the day counts
        step = SpkThievingSetupTest.sent(step, "ACTION button ::bankall");
        step = SpkThievingSetupTest.sent(step, "ACTION menu Money Making type=315"); // the count re-read at home
        setField("cH", 18551);
        SpkThievingSetupTest.sent(step, "ACTION key Escape");
        setField("cH", -1);
        // The Barrows follow-up must be running within 30 seconds, which happens only after the
        // pass finishes.
        SpkThievingTest.waitFor(30_000, () -> ThievingAgent.running && ThievingAgent.mode.equals("barrows"),
                "the Barrows follow-up did not start");
        assertFalse(DailyActivities.isActive(), "the daily pass is still active");
        assertEquals("Easy pass complete / 1 activities", DailyActivities.progress(), "the activity was not counted as done");
        String sent = SpkThievingTest.out().substring(mark);
        // None of these may appear in the output: another activity's menu, a teleport, or the
        // General stall.
        assertFalse(sent.contains("ACTION menu Implings") || sent.contains("ACTION menu Teleport") || sent.contains("General stall"),
                "a wrong activity, a teleport or a stall above the level was sent:\n" + sent);
        // The run is stopped and waited on, so the Configure test and the AfterAll hook find
        // nothing running.
        ThievingAgent.stopWithMessage("Stopped by the test."); // the Barrows run is another job's
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the follow-up run did not stop");
    }

    /** Configure → Daily Activities: a box and the follow-up saved to rspsmate-scripts.properties and read back. */
    @Test
    @Order(2)
    void configureSavesTheDailyPlanAndLoadReadsItBack() throws Exception {
        // Starting from defaults gives the single click a known effect. The saved values then
        // expect Barrows off and Thieving still on.
        DailyConfigPanel.plan = DailyActivityPlanning.DailyPlan.defaults();
        JDialog dialog = SpkReaversTest.configure("Daily Activities", "daily");
        try {
            JCheckBox barrows = SpkReaversTest.named(dialog, JCheckBox.class, "daily.BARROWS.enabled");
            JComboBox<?> after = SpkReaversTest.named(dialog, JComboBox.class, "daily.after");
            // Both changes run in one event-thread task before the save.
            SwingUtilities.invokeAndWait(() -> {
                barrows.doClick();
                after.setSelectedItem(DailyActivityPlanning.AfterAction.STOP);
            });
            Properties saved = SpkReaversTest.save(dialog);
            // Saved keys take the form daily.easy.<activity>.enabled in lower case, unlike the
            // component name daily.BARROWS.enabled.
            assertEquals("false", saved.getProperty("daily.easy.barrows.enabled"));
            assertEquals("true", saved.getProperty("daily.easy.thieving.enabled"));
            assertEquals("STOP", saved.getProperty("daily.after"));
            DailyConfigPanel.plan = DailyActivityPlanning.DailyPlan.defaults(); // the next start begins with defaults, then loads
            // Resetting to defaults first means only loadSettings can put the saved choices back.
            ScriptSelector.loadSettings();
            assertFalse(DailyConfigPanel.plan.enabledActivities.contains(DailyActivityPlanning.Activity.BARROWS), "Barrows read back enabled");
            assertTrue(DailyConfigPanel.plan.enabledActivities.contains(DailyActivityPlanning.Activity.THIEVING), "Thieving read back disabled");
            assertEquals(DailyActivityPlanning.AfterAction.STOP, DailyConfigPanel.plan.after, "the follow-up was not read back");
        } finally {
            DailyConfigPanel.plan = SAVED;
            SpkReaversTest.close(dialog);
        }
    }
}
