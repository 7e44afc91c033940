/*
 * Checks what start shows before any lease: the first status, where the panel sits among the
 * client's windows, the single Barrows task already selected, and Play disabled with the gate's
 * block reason both as its tooltip and in the list cell's tooltip. It then clicks Play anyway and
 * checks that no run starts and no ACTION line is printed.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** RXPS start: agent + stand-in client, the sidebar with the Barrows task, Play held by the gate. */
class RxpsStartTest {
    @Test
    void sidebarListsBarrowsAndPlayWaitsForMembership() throws Exception {
        // start is shared across the JVM, so firstStatus comes from whichever test started the
        // client first.
        BarrowsPanel panel = RxpsStandIn.start();
        assertEquals("Ready. Select Barrows, then Play.", RxpsStandIn.firstStatus);
        assertEquals("rs.gui.u", SwingUtilities.getWindowAncestor(panel).getClass().getName());
        Class<?> sidebarPanel = Class.forName("rs.ui.n");
        assertTrue(sidebarPanel.isInstance(SwingUtilities.getAncestorOfClass(sidebarPanel, panel)),
                "the panel sits in the client's own sidebar panel");

        assertEquals(1, panel.scriptList.getModel().getSize());
        Server.ServerTask task = panel.scriptList.getModel().getElementAt(0);
        assertEquals("barrows", task.id);
        assertEquals("Barrows", task.title);
        assertEquals(task, panel.scriptList.getSelectedValue());

        // Without a lease from the launcher's membership service Play stays disabled and says why.
        Thread.sleep(1_000);
        SwingUtilities.invokeAndWait(() -> {
            assertFalse(panel.playButton.isEnabled());
            assertEquals(MembershipGate.getBlockReason(Server.RXPS, "barrows"), panel.playButton.getToolTipText());
            // The renderer is asked for the cell of task as selected and without focus.
            JComponent cell = (JComponent) panel.scriptList.getCellRenderer()
                    .getListCellRendererComponent(panel.scriptList, task, 0, true, false);
            assertFalse(cell.isEnabled());
            assertTrue(cell.getToolTipText().endsWith(MembershipGate.getBlockReason(Server.RXPS, "barrows")));
            // A click on a disabled button fires no action, so this must start nothing.
            panel.playButton.doClick();
        });
        // Lines are counted from here, after the click, and any ACTION line printed in the next
        // 1.5 s fails the test.
        int before = RxpsStandIn.lines.size();
        Thread.sleep(1_500);
        assertFalse(RxpsBootstrap.running());
        assertTrue(RxpsStandIn.lines.subList(before, RxpsStandIn.lines.size()).stream().noneMatch(line -> line.startsWith("ACTION")));
    }
}
