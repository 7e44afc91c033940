/*
 * Shared setup and Play helpers for the script tests, plus two checks of what Play sends. give
 * loads a world into the running client and waits until the console goes quiet, select and play
 * grant the test's lease and drive the task list and Play button like a user, and since slices the
 * shared output after a mark. The tests run in order: Undead Pkers refused without a loadout, then
 * Barrows banking before it spawns its loadout; stopTheRun ends any run left after the class.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Undead Pkers refused without a loadout, and the first Barrows steps, from Play in the SpawnPK stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkBossesTest {
    /** At home (3099,3488) with Prayer 70, nothing carried or worn, one saved loadout "Barrows" (whip, sharks, a super restore). */
    static final String WORLD = "username=Tester\ngameState=30\nplayer.x=3099\nplayer.y=3488\nlevel.3=99\nlevel.5=70\n"
            + "widget.3214.items=\nwidget.1688.items=\nitemdef.4151.name=Abyssal whip\nitemdef.385.name=Shark\n"
            + "itemdef.3024.name=Super restore(4)\nloadout.0.name=Barrows\nloadout.0.items=385:1,385:1,3024:1\nloadout.0.worn=3:4151\n";

    static void give(String world) throws Exception {
        SpkThievingTest.start();
        // Waits up to 60 seconds for an earlier run to end before its world is replaced.
        SpkThievingTest.waitFor(60_000, () -> !ThievingAgent.running, "the previous run did not end");
        Properties properties = new Properties();
        properties.load(new StringReader(world));
        // The world is handed to the client's public load method reflectively.
        ThievingAgent.client.getClass().getMethod("load", Properties.class).invoke(ThievingAgent.client, properties);
        // What the agent sends on its own for the new world (friends of a saved account) comes before the test's mark.
        for (int length = -1; length != SpkThievingTest.out().length(); Thread.sleep(3_000)) length = SpkThievingTest.out().length();
    }

    /** Each step was sent after the one before it (the search for a step starts past the previous step's match). */
    static void assertSentInOrder(String sent, String... steps) {
        // at starts at -1 so the first step is searched from index 0; each later search begins one
        // past the previous match, so a step listed twice must appear twice.
        for (int i = 0, at = -1; i < steps.length; i++) {
            int found = sent.indexOf(steps[i], at + 1);
            // found > at also fails when indexOf returns -1 for a missing step.
            assertTrue(found > at, steps[i] + " not after " + (i > 0 ? steps[i - 1] : "the start") + ":\n" + sent);
            at = found;
        }
    }

    /**
     * The test's own active lease for the task (the launcher's membership reply), then, once the task list is refreshed for
     * the lease (a refresh selects the first task again), the task selected in the list as the user does.
     */
    static JList<?> select(String task, String key) throws Exception {
        SpkThievingTest.lease(key);
        JList<?> tasks = SpkStartTest.find(SpkThievingTest.panel, JList.class).get(0);
        // The list counts as refreshed once its size equals availableActivities().length; the task
        // is selected only after that, since a refresh reselects the first task.
        SpkThievingTest.waitFor(10_000, () -> tasks.getModel().getSize() == ScriptSelector.availableActivities().length,
                "the task list was not refreshed for the lease");
        SwingUtilities.invokeAndWait(() -> {
            ListModel<?> model = tasks.getModel();
            // Matches by display text; if two entries share the text, the last one stays selected.
            for (int i = 0; i < model.getSize(); i++) if (model.getElementAt(i).toString().equals(task)) tasks.setSelectedIndex(i);
        });
        return tasks;
    }

    /** The test's own active lease for the task, then Play on that task. */
    static void play(String task, String key) throws Exception {
        JList<?> tasks = select(task, key);
        // Fails here when no list entry carried the task's text.
        assertEquals(task, String.valueOf(tasks.getSelectedValue()));
        AbstractButton play = SpkStartTest.find(SpkThievingTest.panel, AbstractButton.class).stream()
                .filter(button -> "Play".equals(button.getText())).findFirst().orElseThrow();
        // Play is polled for up to 10 seconds because it stays disabled until the lease has been
        // applied.
        SpkThievingTest.waitFor(10_000, play::isEnabled, "Play stayed disabled with an active lease");
        // The click runs on the event thread and this returns once its handler has finished.
        SwingUtilities.invokeAndWait(play::doClick);
    }

    @AfterAll
    static void stopTheRun() throws Exception {
        // Stops only a run still going, then waits up to 20 seconds for it to end.
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the Barrows run did not stop");
    }

    static String since(int mark) {
        return SpkThievingTest.out().substring(mark);
    }

    @Test
    @Order(1)
    void undeadPkersWithoutANamedLoadoutIsRefusedAndSendsNothing() throws Exception {
        give(WORLD);
        // An empty loadout name is the case that must be refused.
        UndeadAgent.loadout = "";
        int mark = SpkThievingTest.out().length();
        play("Undead Pkers", "undead");
        String refusal = "Choose a named Undead Pkers loadout in Configure before Play.";
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().equals(refusal), "no refusal status");
        // A pause after the refusal, so a late start or a late action would still be caught by the
        // checks below.
        Thread.sleep(1_500);
        assertFalse(ThievingAgent.running, "the run started without a loadout");
        assertFalse(since(mark).contains("ACTION "), "something was sent: " + since(mark));
    }

    @Test
    @Order(2)
    void barrowsBanksEverythingAndSpawnsTheLoadoutFirst() throws Exception {
        give(WORLD);
        BarrowsAgent.loadoutName = "Barrows";
        int mark = SpkThievingTest.out().length();
        play("Barrows", "barrows");
        // Each wait also ends when the run stops, so a failed run reaches the assertion with its
        // status instead of running out the full wait.
        SpkThievingTest.waitFor(60_000, () -> since(mark).contains("ACTION command ::bankall") || !ThievingAgent.running,
                "no ::bankall");
        assertTrue(since(mark).contains("ACTION command ::bankall"), "no ::bankall; status: " + ThievingAgent.status);
        SpkThievingTest.waitFor(30_000, () -> since(mark).contains("ACTION spawn loadout Barrows") || !ThievingAgent.running,
                "no loadout spawn");
        assertTrue(since(mark).contains("ACTION spawn loadout Barrows"), "the saved loadout was not spawned: " + ThievingAgent.status);
        // Cut from the first ACTION line on, so at home ::bankall must be the very first action
        // and the spawn must come after it.
        String sent = since(mark).substring(since(mark).indexOf("ACTION "));
        assertTrue(sent.startsWith("ACTION command ::bankall\n"), "at home the run banks first, yet sent: " + sent);
        assertTrue(sent.indexOf("ACTION spawn loadout") > sent.indexOf("::bankall"), "spawned before Bank all");
        // The status must then show the spawning message for the loadout by name.
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().equals("Barrows: spawning saved loadout 'Barrows'..."),
                "no spawning status");
    }
}
