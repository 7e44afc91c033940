/*
 * Checks the Barrows rules without a running world, plus one Configure round trip. brotherOrder,
 * the prayers and findBrother are asserted directly, and BarrowsRoute.runRoute is driven through
 * an inline RouteHost that records each call as a string, so the whole visit order is compared in
 * one assertion. The Configure test edits the dialog, saves, clears the BarrowsAgent static
 * fields, reloads the settings and then restores the fields for later tests.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Barrows rules the route rests on (brother order, prayers, a deferred tunnel) and its Configure values. */
class SpkBarrowsRulesTest {
    /**
     * Short aliases for the six brothers used in the expected lists.
     */
    static final BarrowsHelper.Brother AHRIM = BarrowsHelper.Brother.AHRIM, DHAROK = BarrowsHelper.Brother.DHAROK,
            GUTHAN = BarrowsHelper.Brother.GUTHAN, KARIL = BarrowsHelper.Brother.KARIL, TORAG = BarrowsHelper.Brother.TORAG,
            VERAC = BarrowsHelper.Brother.VERAC;

    @Test
    void theChosenLastBrotherGoesToTheEndAndEachBrotherHasHisProtectionPrayer() {
        // With Verac last the list runs alphabetically from Ahrim; choosing Dharok moves him from
        // second place to the end and keeps the rest in order.
        assertEquals(List.of(AHRIM, DHAROK, GUTHAN, KARIL, TORAG, VERAC), BarrowsHelper.brotherOrder(VERAC));
        assertEquals(List.of(AHRIM, GUTHAN, KARIL, TORAG, VERAC, DHAROK), BarrowsHelper.brotherOrder(DHAROK));
        assertEquals("Protect from Magic", AHRIM.prayer);
        assertEquals("Protect from Missiles", KARIL.prayer);
        for (BarrowsHelper.Brother melee : List.of(DHAROK, GUTHAN, TORAG, VERAC)) assertEquals("Protect from Melee", melee.prayer);
        assertEquals(AHRIM, BarrowsHelper.findBrother("Ahrim the Blighted"));
        // The full name resolves to Ahrim while "Ahrim pet" gives null, so a name merely starting
        // with a brother's name does not match.
        assertNull(BarrowsHelper.findBrother("Ahrim pet"));
    }

    /** The tunnel found (and deferred) at Karil makes him the last brother; the planned last one, Verac, is visited like the others. */
    @Test
    void aDeferredTunnelMakesThatBrotherTheLastOne() throws Exception {
        BrotherTracker tracker = new BrotherTracker();
        // Guthan is already down, so the expected visits never include him.
        tracker.markKilled(GUTHAN, "earlier this round");
        List<String> visits = new ArrayList<>();
        BarrowsRoute.runRoute(tracker, VERAC, new BarrowsRoute.RouteHost() {
            @Override public List<BarrowsHelper.Brother> rotation() { return BarrowsHelper.brotherOrder(VERAC); }
            @Override public void dig(BarrowsHelper.Brother brother) { visits.add("dig " + brother); }
            // Every enter succeeds except Karil's, which returns false; the expected order shows
            // the route then leaves and comes back to Karil after everyone else.
            @Override public boolean enter(BarrowsHelper.Brother brother) { visits.add("enter " + brother); return brother != KARIL; }
            @Override public void leave() { visits.add("leave"); }
            @Override public BarrowsChestLooter.BrotherEncounter last(BarrowsHelper.Brother brother) {
                return new BarrowsChestLooter.BrotherEncounter() {
                    // defeated reads the tracker and fight marks the brother killed, so after
                    // fight the route sees him as down.
                    @Override public boolean defeated() { return tracker.isKilled(brother); }
                    @Override public boolean present() { return false; }
                    @Override public void summon() { visits.add("summon " + brother); }
                    @Override public void fight() { visits.add("fight " + brother); tracker.markKilled(brother, "test"); }
                    @Override public void loot() { visits.add("loot"); }
                };
            }
        });
        // Traced: Guthan is skipped, Karil's refused enter defers him, Verac is entered like the
        // others, then Karil's crypt is dug again and there summon, fight and loot each run once.
        assertEquals(List.of("dig Ahrim", "enter Ahrim", "leave", "dig Dharok", "enter Dharok", "leave", "dig Karil", "enter Karil", "leave",
                "dig Torag", "enter Torag", "leave", "dig Verac", "enter Verac", "leave", "dig Karil", "enter Karil", "summon Karil",
                "fight Karil", "loot"), visits);
    }

    /** Configure → loadout, last brother, chests to run → Save & close writes rspsmate-scripts.properties, read back at load. */
    @Test
    void theBarrowsConfigureValuesAreSavedAndReadBack() throws Exception {
        // Loads the WORLD world into the running client before Configure is opened.
        SpkBossesTest.give(SpkBossesTest.WORLD);
        JDialog dialog = SpkReaversTest.configure("Barrows", "barrows");
        // The current loadout name is kept so that finally can put it back.
        String loadout = BarrowsAgent.loadoutName;
        try {
            SwingUtilities.invokeAndWait(() -> {
                SpkStartTest.find(dialog, LoadoutPanel.class).get(0).loadoutBox.setSelectedItem("Barrows");
                // The last-brother box is the combo box whose first item is AHRIM; it is set to
                // KARIL.
                for (JComboBox<?> box : SpkStartTest.find(dialog, JComboBox.class)) if (box.getItemAt(0) == AHRIM) box.setSelectedItem(KARIL);
                // The first spinner in the dialog is taken as the chests-to-run count.
                SpkStartTest.find(dialog, JSpinner.class).get(0).setValue(3);
            });
            Properties saved = SpkReaversTest.save(dialog);
            // Saved as the loadout name, the enum constant's name and the count as a string.
            assertEquals(List.of("Barrows", "KARIL", "3"), List.of(saved.getProperty("barrows.loadout"),
                    saved.getProperty("barrows.lastBrother"), saved.getProperty("barrows.roundLimit")));
            // The fields are cleared to values unlike the saved ones, so loadSettings must set all
            // three itself.
            BarrowsAgent.loadoutName = "";
            BarrowsAgent.preferredBrother = VERAC;
            BarrowsAgent.chestsToRun = 0;
            ScriptSelector.loadSettings();
            assertEquals(List.of("Barrows", KARIL, 3), List.of(BarrowsAgent.loadoutName, BarrowsAgent.preferredBrother, BarrowsAgent.chestsToRun));
        } finally { // the other tests run with their own values
            // Runs whether the test passed or failed: last brother back to Verac and chests to 0,
            // the values the other Barrows tests expect.
            BarrowsAgent.loadoutName = loadout;
            BarrowsAgent.preferredBrother = VERAC;
            BarrowsAgent.chestsToRun = 0;
            SpkReaversTest.close(dialog);
        }
    }
}
