/*
 * Flips three Implings options in the Configure dialog, saves them, then resets the statics and
 * reloads to prove the values come back from the saved properties. ImplingLoadout.openJarsOn,
 * ImplingLoadout.catchTypes and ImplingTask.escapeFromPlayers are shared with other tests. Their
 * values are captured first and restored in finally. box finds a button by its exact label and
 * throws if none matches.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Implings Configure values (ImplingTask.buildOptionsPanel) in the SpawnPK stand-in's Control Center. */
class SpkImplingConfigureTest {
    /** Configure → three boxes → Save & close writes implings.* to rspsmate-scripts.properties; the next start reads them back. */
    @Test
    void theImplingOptionsAreSavedAndReadBack() throws Exception {
        // Starting values, kept so the assertions can expect their negation and the finally block
        // can restore them.
        boolean jars = ImplingLoadout.openJarsOn, escape = ImplingTask.escapeFromPlayers;
        Set<String> catches = ImplingLoadout.catchTypes;
        JDialog dialog = SpkReaversTest.configure("Implings", "implings"); // Configure is gated like Play
        try {
            SwingUtilities.invokeAndWait(() -> {
                box(dialog, "Open banked Blood / Cursed / Infernal jars before hunting").doClick();
                // Cursed is turned on if it is off, so the next click always leaves it off
                // whatever its starting state.
                if (!box(dialog, "Cursed impling").isSelected()) box(dialog, "Cursed impling").doClick(); // on, then off
                box(dialog, "Cursed impling").doClick();
                box(dialog, "Escape from any nearby player (24 tiles)").doClick();
            });
            // The jar box changes the static at once, before any save.
            assertEquals(!jars, ImplingLoadout.openJarsOn, "the jar box did not change the setting");
            Properties saved = SpkReaversTest.save(dialog);
            assertEquals(Boolean.toString(!jars), saved.getProperty("implings.openJars"));
            assertEquals("false", saved.getProperty("implings.catch.cursed"));
            assertEquals(Boolean.toString(!escape), saved.getProperty("implings.escapeAnyPlayer"));
            // The statics are set to values unlike the saved ones, with catchTypes holding only
            // cursed, so only loadSettings can make the next assertions pass.
            ImplingLoadout.openJarsOn = jars; // the next start begins with other values, then loads
            ImplingLoadout.catchTypes = Set.of("cursed");
            ImplingTask.escapeFromPlayers = escape;
            ScriptSelector.loadSettings();
            assertEquals(!jars, ImplingLoadout.openJarsOn, "the jar option was not read back");
            assertFalse(ImplingLoadout.catchTypes.contains("cursed"), "Cursed implings read back as caught");
            // Blood was not touched, so after the reload its membership must match the starting
            // set even though catchTypes was replaced.
            assertEquals(catches.contains("blood"), ImplingLoadout.catchTypes.contains("blood"), "another catch type changed");
            assertEquals(!escape, ImplingTask.escapeFromPlayers, "the escape option was not read back");
        } finally {
            ImplingLoadout.openJarsOn = jars;
            ImplingLoadout.catchTypes = catches;
            ImplingTask.escapeFromPlayers = escape;
            SpkReaversTest.close(dialog);
        }
    }

    /**
     * Returns the first button in the dialog whose text equals the label; orElseThrow raises
     * NoSuchElementException when none matches.
     */
    static AbstractButton box(JDialog dialog, String text) {
        return SpkStartTest.find(dialog, AbstractButton.class).stream().filter(box -> text.equals(box.getText())).findFirst().orElseThrow();
    }
}
