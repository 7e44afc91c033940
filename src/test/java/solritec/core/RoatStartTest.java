package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The agent attaches to the Roat stand-in, shows its sidebar, and keeps Play behind the gate. */
class RoatStartTest {
    @Test
    void sidebarShowsTasksAndPlayStaysBehindTheGate() throws Exception {
        RoatHarness.start();
        RoatHarness.reset();
        RoatSidebar sidebar = RoatHarness.sidebar();
        RoatHarness.await("the sidebar to show", sidebar::isShowing, 5_000);

        List<String> tasks = new ArrayList<>();
        for (int i = 0; i < sidebar.taskList.getModel().getSize(); i++) {
            tasks.add(sidebar.taskList.getModel().getElementAt(i).id);
        }
        assertEquals(List.of("cox", "viplooter", "looter"), tasks);
        JTabbedPane tabs = RoatHarness.find(sidebar, JTabbedPane.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
        assertTrue(titles.contains("◆ PK Assist"), titles.toString());
        assertTrue(titles.contains("Watchlist"), titles.toString());

        // Without a lease, Play is disabled and says why.
        SwingUtilities.invokeAndWait(sidebar::refresh);
        assertFalse(sidebar.playButton.isEnabled());
        assertTrue(sidebar.playButton.getToolTipText().contains("Requires permanent ownership"),
                sidebar.playButton.getToolTipText());

        // Even a Play that reaches the agent is refused by the gate: no game action, a sign-in status.
        int mark = RoatHarness.mark();
        RoatIntegration.play();
        RoatHarness.await("the gate's answer", () -> RoatIntegration.pendingActions.isEmpty()
                && RoatIntegration.currentStatus().contains("Sign in"), 5_000);
        SwingUtilities.invokeAndWait(sidebar::refresh);
        assertTrue(sidebar.statusText.getText().contains("Sign in"), sidebar.statusText.getText());
        assertFalse(RoatIntegration.running());
        Thread.sleep(500);
        assertEquals(List.of(), RoatHarness.actionsSince(mark));
    }
}
