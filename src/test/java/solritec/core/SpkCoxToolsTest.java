package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The CoX tools of the Setup tab (kit check, gameplay snapshot, Budget preset) and the CoX Configure values, in the SpawnPK stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkCoxToolsTest {
    @Test
    @Order(1)
    void theKitCheckAndTheSnapshotButtonsWriteTheirReports() throws Exception {
        // Loads the base world so the kit check reads a known inventory, equipment and level set.
        SpkBossesTest.give(SpkCoxTest.WORLD);
        Path logs = ThievingAgent.scriptDirectory().resolve("diagnostic-logs");
        Path report = logs.resolve("cox-kit-check.txt");
        // Deleting any old report means the later readString can only see what this click wrote.
        Files.deleteIfExists(report);
        // doClick runs on the event thread through invokeAndWait, but the check finishes
        // asynchronously, so its result is polled below.
        SwingUtilities.invokeAndWait(SpkCoxTest.button("Check CoX kit / bank")::doClick);
        // Waits up to 10 seconds for any "CoX: " status before asserting its exact start and end.
        // A slow check then fails with the status text rather than with a mismatched prefix.
        SpkThievingTest.waitFor(10_000, () -> ThievingAgent.statusArea.getText().startsWith("CoX: "), "no kit check status");
        assertTrue(ThievingAgent.statusArea.getText().startsWith("CoX: levels ready; "), ThievingAgent.statusArea.getText());
        assertTrue(ThievingAgent.statusArea.getText().endsWith("(inventory/equipment only). Report: diagnostic-logs/cox-kit-check.txt"));
        String text = Files.readString(report);
        // Each section is matched with a leading newline, so LEVEL ISSUES, NOT VISIBLE and SWITCH
        // MELEE must each start a line. The level section must read none.
        assertTrue(text.contains("\nLEVEL ISSUES: none\n") && text.contains("\nNOT VISIBLE ") && text.contains("\nSWITCH MELEE "), text);
        report.toFile().deleteOnExit();

        // Counting snapshot files before the click lets the assertion prove exactly one new file
        // appeared, whatever earlier runs left in the folder.
        long before = snapshots(logs);
        SwingUtilities.invokeAndWait(SpkCoxTest.button("CoX gameplay snapshot")::doClick);
        SpkThievingTest.waitFor(10_000, () -> ThievingAgent.statusArea.getText().startsWith("CoX snapshot saved: diagnostic-logs/cox-snapshot-"),
                "no snapshot status");
        assertEquals(before + 1, snapshots(logs));
        // The file name is cut from the status text after its fixed prefix, so the assertion reads
        // the very snapshot this click announced.
        Path snapshot = logs.resolve(ThievingAgent.statusArea.getText().substring("CoX snapshot saved: diagnostic-logs/".length()));
        snapshot.toFile().deleteOnExit();
        assertTrue(Files.readString(snapshot).contains("\nLOADOUT Raid hybrid inventory="), Files.readString(snapshot));
    }

    /**
     * Returns 0 when the folder does not exist yet; otherwise it counts entries whose names begin
     * with cox-snapshot-. The stream sits in try-with-resources because Files.list holds the
     * directory open until it is closed.
     */
    static long snapshots(Path logs) throws Exception {
        if (!Files.isDirectory(logs)) return 0;
        try (Stream<Path> files = Files.list(logs)) {
            return files.filter(file -> file.getFileName().toString().startsWith("cox-snapshot-")).count();
        }
    }

    /** Configure on Chambers of Xeric: the difficulty and repeat choices are saved as cox.* and read back. */
    @Test
    @Order(2)
    void theConfigureChoicesAreSavedAndReadBack() throws Exception {
        // The dialog is closed in finally, so a failed assertion does not leave it open for the
        // next test.
        JDialog dialog = SpkReaversTest.configure("Chambers of Xeric", "cox");
        try {
            JComboBox<?> difficulty = SpkReaversTest.named(dialog, JComboBox.class, "cox.difficulty");
            // The repeat box is found by its exact label text; orElseThrow fails the test if no
            // button carries that label.
            AbstractButton repeat = SpkStartTest.find(dialog, AbstractButton.class).stream()
                    .filter(box -> "Repeat raids after confirmed reward".equals(box.getText())).findFirst().orElseThrow();
            SwingUtilities.invokeAndWait(() -> difficulty.setSelectedItem(RaidRules.AfflictionTier.ADEPT));
            // The current state is recorded so the test flips it instead of assuming a default;
            // every later check compares against its negation.
            boolean repeatBefore = repeat.isSelected();
            SwingUtilities.invokeAndWait(repeat::doClick);
            // A fresh box from createRepeatCheckBox shows the shared setting, so this proves the
            // click changed the setting itself and not only this widget.
            assertEquals(!repeatBefore, CoxRoutine.createRepeatCheckBox().isSelected(), "the repeat box did not change the setting");
            Properties saved = SpkReaversTest.save(dialog);
            assertEquals(RaidRules.AfflictionTier.ADEPT.name(), saved.getProperty("cox.difficulty"));
            assertEquals(Boolean.toString(!repeatBefore), saved.getProperty("cox.repeatRaids"));
            // Resetting to defaults before loadSettings proves the values read back come from the
            // saved properties and not from memory. ADEPT differs from the default Normal, so a
            // read-back that failed would show.
            CoxRoutine.loadSettings(new Properties()); // the defaults: Normal, repeat on
            ScriptSelector.loadSettings();
            assertEquals(RaidRules.AfflictionTier.ADEPT, CoxSettings.difficulty, "the difficulty was not read back");
            assertEquals(!repeatBefore, CoxRoutine.createRepeatCheckBox().isSelected(), "the repeat choice was not read back");
        } finally {
            // Leaves the defaults in place for later tests whatever the outcome.
            CoxRoutine.loadSettings(new Properties());
            SpkReaversTest.close(dialog);
        }
    }

    /** Save CoX Budget preset: the native store and its folder file gain "CoX Budget" (melee worn, 28 slots); nothing is spawned. */
    @Test
    @Order(3)
    void theBudgetPresetIsSavedInTheNativeLoadoutStore() throws Exception {
        SpkBossesTest.give(SpkCoxTest.WORLD);
        // The output length is marked so since(mark) later holds only what this save sent.
        int mark = SpkThievingTest.out().length();
        SwingUtilities.invokeAndWait(SpkCoxTest.button("Save CoX Budget preset")::doClick);
        // The regex also accepts a CoX preparation status, so a refusal ends the wait early and
        // the exact-text assertion below reports it.
        SpkThievingTest.waitFor(20_000, () -> ThievingAgent.statusArea.getText().matches("(Saved|CoX preparation).*"), "no save status");
        assertEquals("Saved 'CoX Budget'. No items were bought or spawned. Recreate after training if its stat preset needs updating.",
                ThievingAgent.statusArea.getText());
        // Class.forName with initialize false loads the class through the client's loader. The
        // test then invokes its static n and follows the getters k and f to the store that
        // findLoadout searches.
        Object launcher = Class.forName("rs.gui.Launcher", false, ThievingAgent.clientLoader).getMethod("n").invoke(null);
        Object store = ThievingAgent.invokeGetter(ThievingAgent.invokeGetter(launcher, "k"), "f");
        LoadoutResolver.SavedLoadout saved = LoadoutResolver.findLoadout(store, "CoX Budget");
        // The worn items must equal the budget layout's melee list, and the inventory list must
        // hold 28 slots.
        assertEquals(CoxBudgetKit.budgetLayout.styleItems.get(GearSwitch.Style.MELEE), saved.equipmentIds);
        assertEquals(28, saved.slotItemIds.size());
        // The Loadouts file is resolved inside the folder named by the static string field a of
        // rs.gui.b.b.e.
        Path file = Path.of((String) Class.forName("rs.gui.b.b.e", false, ThievingAgent.clientLoader).getField("a").get(null), "Loadouts");
        java.util.List<String> lines = Files.readAllLines(file);
        // Exactly two lines must be present. The world's Raid hybrid entry stays first, and the
        // CoX Budget entry follows with seven 99 values and the entry 3:26103:1.
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("Raid hybrid\t") && lines.get(1).startsWith("CoX Budget\t99,99,99,99,99,99,99\t")
                && lines.get(1).contains("3:26103:1"), lines.toString());
        String sent = SpkBossesTest.since(mark);
        // The save must be issued, and no spawn or command may be sent, in line with the status
        // saying nothing was bought or spawned.
        assertTrue(sent.contains("ACTION save loadouts Loadouts") && !sent.contains("ACTION spawn") && !sent.contains("ACTION command"), sent);
    }

    /** The names the room test's kit check reads: the preset's fillers (food), brew flasks and restore flasks. */
    static final String BREWS = "itemdef.15272.name=Rocktail\nitemdef.23351.name=Saradomin brew flask(6)\nitemdef.23399.name=Super restore flask(6)\n";

    /**
     * Test selected CoX room, Tekton (the room-test start, -Dsolritec.cox.recordRooms=true): the "CoX Budget Brews" preset saved
     * and spawned at home, the raid opened, Tekton attacked under Protect from Melee; at its death the test ends at home.
     */
    @Test
    @Order(4)
    void theRoomTestFightsTektonUnderProtectionAndEndsAtHome() throws Exception {
        // BREWS adds the item names that the kit check reads.
        SpkBossesTest.give(SpkCoxTest.WORLD + BREWS);
        // Set before the click and cleared in finally, so no other test runs with the property on.
        System.setProperty("solritec.cox.recordRooms", "true");
        // The route box is picked by the type of its first item rather than by a name; an empty
        // box is skipped.
        JComboBox<?> routes = SpkStartTest.find(SpkThievingTest.panel, JComboBox.class).stream()
                .filter(box -> box.getItemCount() > 0 && box.getItemAt(0) instanceof CoxRoutine.RaidRoute).findFirst().orElseThrow();
        try {
            SwingUtilities.invokeAndWait(() -> routes.setSelectedItem(CoxRoutine.RaidRoute.TEKTON));
            int mark = SpkThievingTest.out().length();
            // The first click runs under a lease without cox. It must get the authorization status
            // and, after two seconds, no running job and no ACTION output.
            SpkThievingTest.lease("barrows"); // a lease without cox: the gate refuses the room test
            SwingUtilities.invokeAndWait(SpkCoxTest.button("Test selected CoX room")::doClick);
            assertEquals("Runtime authorization required for spk.cox. Check credits, trial time or permanent access.", ThievingAgent.status);
            Thread.sleep(2_000);
            assertTrue(!ThievingAgent.running && !SpkBossesTest.since(mark).contains("ACTION"), SpkBossesTest.since(mark));
            // The same mark is reused after the refused click, which holds only because that click
            // sent nothing.
            SpkThievingTest.lease("cox"); // the test's own lease, without Play
            Set<String> statuses = new LinkedHashSet<>();
            SwingUtilities.invokeAndWait(SpkCoxTest.button("Test selected CoX room")::doClick);
            // Each await blocks until the named ACTION appears, and statuses collects the texts
            // seen on the way. The test then loads the next scene as the server would: the lobby
            // after Confirm, the room after Enter Passage.
            SpkCoxTest.await(mark, "ACTION menu Confirm", statuses);
            SpkCoxTest.load(SpkCoxTest.LOBBY);
            SpkCoxTest.await(mark, "ACTION menu Enter Passage", statuses);
            SpkCoxTest.load(SpkCoxTest.ROOM);
            SpkCoxTest.await(mark, "ACTION menu Attack Tekton", statuses);
            // Takes the first element of the array that aK returns on the client and sets its int
            // field M to 0.
            Object tekton = ((Object[]) ThievingAgent.client.getClass().getMethod("aK").invoke(ThievingAgent.client))[0];
            tekton.getClass().getField("M").setInt(tekton, 0); // the server's kill
            Thread.sleep(1_000); // the agent sees Tekton at 0 hitpoints; then the server removes it
            // Reloads the room text cut just before npc.0=, so the scene holds no NPC entries.
            SpkCoxTest.load(SpkCoxTest.ROOM.substring(0, SpkCoxTest.ROOM.indexOf("npc.0=")));
            SpkCoxTest.await(mark, "ACTION command ::home", statuses);
            SpkCoxTest.load(SpkCoxTest.WORLD + BREWS);
            SpkCoxTest.awaitEnd(statuses, "the room test did not end at home: ");
            String sent = SpkBossesTest.since(mark);
            // The expected order is bank, spawn the Brews preset, Librarian, Confirm, Enter,
            // Protect from Melee, attack, then home. assertSentInOrder checks only the order, so
            // other lines may fall between the steps.
            String[] steps = {"ACTION command ::bankall\n", "ACTION spawn loadout CoX Budget Brews\n", "ACTION menu Talk-to Librarian",
                "ACTION menu Confirm", "ACTION menu Enter Passage", "ACTION menu Activate Protect from Melee", "ACTION menu Attack Tekton",
                "ACTION command ::home\n"};
            SpkBossesTest.assertSentInOrder(sent, steps);
            // Only Protect from Melee may be activated during the fight.
            assertTrue(!sent.contains("Protect from Magic") && !sent.contains("Protect from Missiles"), "a wrong protection: " + sent);
            String end = "CoX practice: Tekton defeated. One-room test finished; the raid is not complete.";
            SpkThievingTest.waitFor(10_000, () -> ThievingAgent.statusArea.getText().equals(end), "no end status: " + ThievingAgent.statusArea.getText());
        } finally {
            System.clearProperty("solritec.cox.recordRooms");
            // Stops the run and resets the route to PREPARATION, so the Setup buttons behave as
            // they did before this test.
            SpkCoxTest.stopTheRun();
            SwingUtilities.invokeAndWait(() -> routes.setSelectedItem(CoxRoutine.RaidRoute.PREPARATION));
        }
    }
}
