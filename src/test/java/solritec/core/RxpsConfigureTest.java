/*
 * Opens the Configure dialog, fills it, saves with OK, then checks the settings file, a fresh load
 * and what the next Play does with those settings. Dialog fields are found by type in depth-first
 * order, so the first text field, the first three spinners and the first check box stand for food,
 * max chests, eat percent, prayer percent and use loadout. Everything the test changes (the file,
 * the default settings, the cN field and the lease) is undone in finally, so later tests in the
 * same JVM start from the usual state.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solritec.core.RxpsStandIn.action;
import static solritec.core.RxpsStandIn.status;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * RXPS Barrows Configure: the dialog's values are saved to profile-settings/rxps-barrows.properties
 * next to the agent jar, a fresh load reads them back, and the next run uses them: with Shark as
 * the food and no bank loadout, the Monkfish carried is not enough, and the bank has no Shark.
 */
class RxpsConfigureTest {
    @Test
    void savedConfigurationIsReadBackAndUsedByTheNextRun() throws Exception {
        BarrowsPanel panel = RxpsStandIn.start();
        // Kept so that finally can put the default settings back after the save.
        BarrowsController.BarrowsSettings before = RxpsBootstrap.defaultState;
        Path file = BarrowsSettingsStore.settingsPath();
        try {
            // Deleted first, so that the file existing later shows that this save wrote it.
            Files.deleteIfExists(file);
            RxpsStandIn.lease();
            RxpsStandIn.waitFor("Configure to be enabled", 5_000, panel.configureButton::isEnabled);
            // invokeLater rather than invokeAndWait, so the test thread keeps going even if
            // showing the dialog holds the event thread until the dialog closes.
            SwingUtilities.invokeLater(panel.configureButton::doClick);
            // Found by its title among all windows, polled until it is showing.
            JDialog dialog = RxpsStandIn.waitFor("the configuration dialog", 5_000, () -> {
                for (Window window : Window.getWindows())
                    if (window instanceof JDialog && window.isShowing()
                            && "RXPS Barrows configuration".equals(((JDialog) window).getTitle())) return (JDialog) window;
                return null;
            });
            SwingUtilities.invokeAndWait(() -> {
                // Lists every nested component depth-first; the typed lookups below depend on that
                // order.
                List<Component> fields = components(dialog, new ArrayList<>());
                JTextField food = (JTextField) fields.stream().filter(JTextField.class::isInstance).findFirst().get();
                food.setText("Shark");
                List<JSpinner> spinners = fields.stream().filter(JSpinner.class::isInstance).map(JSpinner.class::cast).toList();
                spinners.get(0).setValue(3);
                spinners.get(1).setValue(70);
                spinners.get(2).setValue(30);
                ((JCheckBox) fields.stream().filter(JCheckBox.class::isInstance).findFirst().get()).setSelected(false);
                // The OK button is matched by the look-and-feel's own OK text, so the match holds
                // whatever that label reads.
                fields.stream().filter(c -> c instanceof JButton
                        && UIManager.getString("OptionPane.okButtonText").equals(((JButton) c).getText()))
                        .map(JButton.class::cast).findFirst().get().doClick();
            });
            // Saving counts as done only when the dialog has closed and the file exists, within 5
            // s.
            RxpsStandIn.waitFor("the saved settings file", 5_000, () -> !dialog.isShowing() && Files.exists(file));

            // The path is passed as the message, so a failure shows where the file actually went.
            assertTrue(file.endsWith(Path.of("target", "profile-settings", "rxps-barrows.properties")), file.toString());
            assertTrue(Files.readAllLines(file).contains("food=Shark"));
            BarrowsController.BarrowsSettings saved = BarrowsSettingsStore.loadSettings();
            assertEquals("Shark", saved.foodName);
            assertEquals(3, saved.maxChests);
            assertEquals(70, saved.eatPercent);
            assertEquals(30, saved.prayerPercent);
            assertFalse(saved.useLoadout);
            // loadoutName keeps Barrows even with the loadout box cleared; only useLoadout turns
            // off.
            assertEquals("Barrows", saved.loadoutName);

            // The next Play restocks at Home instead of travelling, looks for Shark in the bank and
            // stops there rather than restoring a bank loadout.
            RxpsStandIn.reset();
            int from = RxpsStandIn.lines.size();
            RxpsStandIn.play();
            assertTrue(action(from, "menu Bank Banker").contains("opcode=412"));
            // Set to 5292 after the banker action, the same value RxpsRestockTest sets before the
            // deposit step.
            RxpsStandIn.set(RxpsStandIn.client, "cN", 5292);
            action(from, "menu Deposit carried items");
            status("Barrows stopped: the bank has no Shark.");
            // No travel and no loadout action may appear anywhere after from.
            assertTrue(RxpsStandIn.lines.subList(from, RxpsStandIn.lines.size()).stream()
                    .noneMatch(line -> line.startsWith("ACTION menu Money Making") || line.startsWith("ACTION menu View bank loadouts")));
        } finally {
            // Runs whether or not the assertions passed: cN goes back to -1, the file is removed,
            // the default settings are restored and the lease ends.
            RxpsStandIn.set(RxpsStandIn.client, "cN", -1);
            Files.deleteIfExists(file);
            RxpsBootstrap.defaultState = before;
            RxpsStandIn.endLease();
        }
    }

    /**
     * Adds children depth-first, each before its own children, to found and returns that same
     * list; the container itself is not added.
     */
    static List<Component> components(Container container, List<Component> found) {
        for (Component child : container.getComponents()) {
            found.add(child);
            if (child instanceof Container) components((Container) child, found);
        }
        return found;
    }
}
