/*
 * Round-trips the Slayer task limit through the Configure dialog: it sets the spinner to 3, saves,
 * and checks the file. It then zeroes the static and reloads to prove that the value comes back
 * from disk.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Slayer Configure values in the SpawnPK stand-in's Control Center. */
class SpkSlayerConfigureTest {
    /** Configure → Task limit → Save & close writes rspsmate-scripts.properties; the next start reads it back. */
    @Test
    void theTaskLimitIsSavedAndReadBack() throws Exception {
        JDialog dialog = SpkReaversTest.configure("Slayer", "slayer"); // Configure is gated like Play
        try {
            // The spinner is found by its setting key, the same key written to the properties
            // file.
            JSpinner limit = SpkReaversTest.named(dialog, JSpinner.class, "slayer.taskLimit");
            SwingUtilities.invokeAndWait(() -> limit.setValue(3));
            Properties saved = SpkReaversTest.save(dialog);
            assertEquals("3", saved.getProperty("slayer.taskLimit"));
            // Zeroing the static before reloading means only the saved file can bring it back to
            // 3.
            SlayerPanel.taskLimit = 0;
            ScriptSelector.loadSettings();
            assertEquals(3, SlayerPanel.taskLimit, "the saved task limit was not read back");
        } finally {
            // The limit returns to 0, and close saves that value so later tests see no limit.
            SlayerPanel.taskLimit = 0;
            SpkReaversTest.close(dialog);
        }
    }
}
