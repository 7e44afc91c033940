package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** Starts the SpawnPK stand-in client in this JVM, which runs with the agent (-javaagent, spk). */
class SpkStartTest {
    @Test
    void controlCenterOpensWithTheTasksAndTheSignInStatus() throws Exception {
        Path scenario = Path.of("src/test/resources/spk-scenario.properties");
        // All Spk tests share this JVM and its one client: the first of them starts it. No lease here.
        MembershipGate.applyProperties(new java.util.Properties(), System.currentTimeMillis(), false);
        Class<?> launcher = Class.forName("rs.gui.Launcher");
        if (launcher.getMethod("n").invoke(null) == null) {
            launcher.getMethod("main", String[].class).invoke(null, (Object) new String[] {scenario.toString()});
        }

        JDialog panel = null;
        for (long end = System.currentTimeMillis() + 30_000; panel == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && ((JDialog) window).getTitle().equals("RSPSMate 0.187.3 - Control Center")) panel = (JDialog) window;
            }
        }
        assertNotNull(panel, "the Control Center did not open");
        JTabbedPane tabs = find(panel, JTabbedPane.class).get(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
        assertEquals(List.of("Tasks", "PK Assist", "Status", "Radar", "Account", "Setup"), titles);
        JList<?> tasks = find(panel, JList.class).get(0);
        // Twelve of the thirteen tasks: the Mage Arena admin test is listed only for administrators.
        assertEquals(12, tasks.getModel().getSize());
        assertEquals("Thieving", tasks.getModel().getElementAt(0).toString());
        Thread.sleep(1000);
        AbstractButton play = find(panel, AbstractButton.class).stream()
                .filter(button -> "Play".equals(button.getText())).findFirst().orElseThrow();
        assertFalse(play.isEnabled(), "Play passed the membership gate");
        assertTrue(play.getToolTipText().startsWith("Requires permanent ownership"));
        assertTrue(MembershipGate.getStatusMessage().contains("Sign in"), "the gate does not ask to sign in");
    }

    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) found.addAll(find(child, type));
        }
        return found;
    }
}
