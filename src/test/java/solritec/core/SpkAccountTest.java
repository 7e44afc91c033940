/*
 * Drives the Account tab end to end through Swing, reflection and the console. System.out is teed
 * into the out buffer so every "ACTION ..." line the client prints can be searched, and the
 * client's public fields are read and written reflectively to check the login values and to raise
 * a PIN prompt. The steps run in a fixed order: a refused blank save, three saves, the stored-file
 * check, login, the friend requests and then Auto PIN. Each step polls the shared status area or
 * the console text, because the dialogs and the agent react on other threads.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Account tab: save characters (refused without a name), see them listed and stored, log in with one, the others become
 * friends, Auto PIN answers the account PIN prompt. */
class SpkAccountTest {
    /**
     * Receives only what is written after the tee below is installed, so console lines printed
     * earlier by other tests in the same JVM are not in it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Test
    void savesAnAccountAndLogsInWithIt() throws Exception {
        // The previous stream is kept so that every byte still reaches the console as well as the
        // buffer.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            // The synchronized write keeps the agent's threads and the test from writing the
            // buffer at once, and autoflush true passes each println through immediately.
            @Override public synchronized void write(int b) { console.write(b); out.write(b); }
        }, true));
        // A temporary scenario is written and the launcher's main invoked only when n() returns
        // null, so a client already started by another test is reused.
        if (Class.forName("rs.gui.Launcher").getMethod("n").invoke(null) == null) {
            Path scenario = Files.createTempFile("spk", ".properties");
            Files.writeString(scenario, "username=\ngameState=10\n");
            Class.forName("rs.gui.Launcher").getMethod("main", String[].class).invoke(null, (Object) new String[] {scenario.toString()});
        }
        // Waits up to 30 seconds for the dialog to show; a null result fails the next assertion.
        JDialog panel = dialog("RSPSMate 0.187.3 - Control Center");
        assertNotNull(panel, "the Control Center did not open");
        Object client = ThievingAgent.client;
        client.getClass().getField("fc").setBoolean(client, false); // logged out, whichever test started the client
        JTabbedPane tabs = SpkStartTest.find(panel, JTabbedPane.class).get(0);
        // The tab is selected on the event thread and the test waits for it before looking up the
        // tab's controls.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Account")));
        AbstractButton save = button(panel, "Save account");
        // The account list is the first combo box in the same container as the Save account
        // button.
        JComboBox<?> accounts = SpkStartTest.find(save.getParent(), JComboBox.class).get(0);

        // A name of two spaces is expected to be refused with the prompt below, so a blank name
        // counts as missing.
        fillCharacterSave(save, "  ", "secret", "");
        assertStatus("Enter the character name to save.");

        // Each save is confirmed by its own status text before the next one starts; afterwards the
        // list must hold exactly three entries with the last one saved selected.
        for (String name : new String[] {"Main One", "Pure Two", "Alt Tester"}) {
            fillCharacterSave(save, name, "hunter22", "12345");
            assertStatus("Account saved: " + name);
        }
        assertEquals(3, accounts.getItemCount());
        assertTrue(waitFor(() -> accounts.getSelectedItem() != null && accounts.getSelectedItem().toString().equals("Alt Tester")));
        Path saves = ThievingAgent.scriptDirectory().resolve("character-saves.dat");
        saves.toFile().deleteOnExit(); // the data folder is target/classes here: keep it out of the next jar
        assertTrue(Files.isRegularFile(saves), saves + " was not written");
        // ISO-8859-1 maps each byte to one char, so the password is found whether it was written
        // one byte per letter or as UTF-16 with a zero byte after each letter.
        String stored = new String(Files.readAllBytes(saves), StandardCharsets.ISO_8859_1); // UTF-8 or UTF-16 plain text
        assertFalse(stored.contains("hunter22") || stored.contains("h\0u\0n\0t\0e\0r"), "the password is stored in plain text");

        // The click is queued rather than waited for, leaving the test thread free to poll the
        // console while the login runs.
        SwingUtilities.invokeLater(button(panel, "Log in")::doClick);
        assertTrue(waitFor(() -> out.toString().contains("ACTION login Alt Tester")), "no login was sent");
        // After the login fk must hold the selected name, fl its password and fm an empty string.
        assertEquals("Alt Tester", client.getClass().getField("fk").get(client));
        assertEquals("hunter22", client.getClass().getField("fl").get(client));
        assertEquals("", client.getClass().getField("fm").get(client));
        assertStatus("Logged in as Alt Tester.");

        // Once logged in, the other saved names become friends, one at a time; the own name is skipped.
        JLabel friends = SpkStartTest.find(panel, JLabel.class).stream()
                .filter(label -> String.valueOf(label.getText()).startsWith("Saved accounts")).findFirst().orElseThrow();
        // Two of two because three accounts are saved and the logged-in one, Alt Tester, is
        // skipped.
        assertTrue(waitFor(() -> friends.getText().equals("Saved accounts: 2/2 friends confirmed")), friends.getText());
        // The friend names are lowercased with spaces turned into underscores and come in save
        // order: "Main One" becomes main_one.
        assertEquals(List.of("ACTION friend main_one", "ACTION friend pure_two"),
                out.toString().lines().filter(line -> line.startsWith("ACTION friend")).toList());

        // Auto PIN: the logged-in account's PIN goes into a recognized account PIN prompt, then Enter.
        client.getClass().getField("dW").set(client, "Please enter your account PIN");
        client.getClass().getField("fN").setInt(client, 1);
        assertStatus("Account PIN entered; waiting for confirmation.");
        assertEquals("12345", client.getClass().getField("dY").get(client));
        assertTrue(out.toString().contains("ACTION key Enter"), "Enter was not pressed");
        // fN is put back to 0 so the prompt condition does not stay raised for later tests on the
        // same client.
        client.getClass().getField("fN").setInt(client, 0);
    }

    /** Presses Save account and fills in the "Character save" dialog the user sees, then OK. */
    private static void fillCharacterSave(AbstractButton save, String name, String password, String pin) throws Exception {
        // The click is queued rather than waited for, so the test can find and fill the dialog it
        // opens while the event thread is still inside the click.
        SwingUtilities.invokeLater(save::doClick);
        JDialog prompt = dialog("Character save"); // null (no dialog) fails below
        SwingUtilities.invokeAndWait(() -> {
            // JPasswordField extends JTextField, so password fields are excluded to reach the name
            // field.
            SpkStartTest.find(prompt, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().orElseThrow().setText(name);
            // The first password field takes the password and the second the PIN; the blank-name
            // case passes an empty PIN.
            SpkStartTest.find(prompt, JPasswordField.class).get(0).setText(password);
            SpkStartTest.find(prompt, JPasswordField.class).get(1).setText(pin);
            // Setting the option pane's value to OK_OPTION closes the dialog as if OK were
            // pressed.
            SpkStartTest.find(prompt, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
        });
    }

    private static JDialog dialog(String title) throws Exception {
        // Checks all windows every 200 ms for up to 30 seconds; only a showing JDialog with
        // exactly this title counts, so a hidden dialog from an earlier step is skipped.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) return (JDialog) window;
            }
        }
        return null;
    }

    private static AbstractButton button(JDialog panel, String text) {
        // Matches the exact button text and throws NoSuchElementException when no button has it.
        return SpkStartTest.find(panel, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static void assertStatus(String expected) throws InterruptedException {
        // Waits up to 10 seconds for an exact match; the failure message shows the status text
        // found instead.
        assertTrue(waitFor(() -> ThievingAgent.statusArea.getText().equals(expected)), "status: " + ThievingAgent.statusArea.getText());
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 100 ms for up to 10 seconds and returns false on timeout, leaving the
        // failure to the caller's assertion.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }
}
