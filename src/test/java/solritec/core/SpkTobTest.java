package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Theatre of Blood from Play and its Configure values, in the SpawnPK stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkTobTest {
    /**
     * The CoX home (the saved hybrid "Raid hybrid" with trident, rune pouch and heart; the Librarian) on the Ancient spellbook,
     * in the fixed layout (its Bank all items button), the Librarian's party set to Theatre of Blood (Normal).
     */
    static final String WORLD = SpkCoxTest.WORLD + "tab.6=12855\nlayout=fixed\nwidget.32308.text=Theatre of Blood (Normal)\n"
            + "widget.32429.dropdown=Chambers of Xeric,Theatre of Blood|1\n";
    /** After Yes: the Theatre, Maiden's room, with the kit carried and the blowpipe worn. */
    static final String THEATRE = SpkCoxTest.KIT + "tab.6=12855\nregion.x=3136\nregion.y=4400\nplayer.x=3170\nplayer.y=4446\n"
            + "widget.3214.items=4151:1," + SpkCoxTest.CARRIED.substring(SpkCoxTest.CARRIED.indexOf(',') + 1) + "\nwidget.1688.items=,,,12926:1\n"
            + "npc.0=The Maiden of Sugadinti,6350,3166,4444\nnpc.0.hp=2500\nnpcdef.6350.actions=,Attack,,,\n";

    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running && !TheatreRaid.starting, "the ToB run did not stop");
    }

    /** Configure on Theatre of Blood: difficulty and repeat are saved as tob.* and read back. */
    @Test
    @Order(1)
    void theConfigureChoicesAreSavedAndReadBack() throws Exception {
        JDialog dialog = SpkReaversTest.configure("Theatre of Blood (development)", "tob");
        try {
            JComboBox<?> difficulty = SpkReaversTest.named(dialog, JComboBox.class, "tob.difficulty");
            SwingUtilities.invokeAndWait(() -> difficulty.setSelectedItem(RaidRules.AfflictionTier.EXPERT));
            SwingUtilities.invokeAndWait(SpkStartTest.find(dialog, AbstractButton.class).stream()
                    .filter(box -> "Bank, regear and repeat completed raids".equals(box.getText())).findFirst().orElseThrow()::doClick);
            assertEquals(false, TobLoadoutSettings.repeat, "the repeat box did not change the setting");
            Properties saved = SpkReaversTest.save(dialog);
            assertEquals("EXPERT", saved.getProperty("tob.difficulty"));
            assertEquals("false", saved.getProperty("tob.repeat"));
            TobLoadoutSettings.loadSettings(new Properties()); // the defaults: Normal, repeat on
            ScriptSelector.loadSettings();
            assertEquals(RaidRules.AfflictionTier.EXPERT, TobLoadoutSettings.difficulty, "the difficulty was not read back");
            assertEquals(false, TobLoadoutSettings.repeat, "the repeat choice was not read back");
        } finally {
            TobLoadoutSettings.loadSettings(new Properties());
            SpkReaversTest.close(dialog);
        }
    }
}
