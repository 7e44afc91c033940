package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Impact start: the loop hook pulses, the sidebar docks beside the canvas, Play waits for membership. */
class ImpactStartTest {
    @Test
    void sidebarListsRockCrabsAndPlayWaitsForMembership() throws Exception {
        Container sidebar = ImpactStandIn.start();

        // The patched game loop calls the agent every cycle: the bridge exists and pulses go on.
        assertNotNull(ImpactAgent.game);
        long pulse = ImpactAgent.lastPulseTime;
        ImpactStandIn.waitFor("another pulse", 5_000, () -> ImpactAgent.lastPulseTime > pulse);
        assertEquals("Tester", ImpactAgent.game.loggedInName());

        // The 350 x 503 sidebar sits east of the client's canvas in the client's own window.
        Component canvas = (Component) Class.forName("local.loader.Launcher").getField("canvas").get(null);
        assertEquals(ImpactStandIn.frame, SwingUtilities.getWindowAncestor(sidebar));
        assertEquals(350, sidebar.getWidth());
        assertTrue(sidebar.getLocationOnScreen().x >= canvas.getLocationOnScreen().x + canvas.getWidth());

        // One task without administrator rights: Rock crabs training.
        @SuppressWarnings("unchecked")
        JList<Server.ServerTask> list = ImpactStandIn.find(sidebar, JList.class, l -> true);
        assertEquals(1, list.getModel().getSize());
        assertEquals("training", list.getModel().getElementAt(0).id);
        assertEquals("training", list.getSelectedValue().id);

        // Without a lease from the launcher's membership service Play stays disabled and says why;
        // the start path itself refuses too and the status asks to sign in.
        AbstractButton play = ImpactStandIn.button(sidebar, "Play");
        Thread.sleep(1_000);
        SwingUtilities.invokeAndWait(() -> {
            assertFalse(play.isEnabled());
            assertEquals(MembershipGate.getBlockReason(Server.IMPACT, "training"), play.getToolTipText());
        });
        int before = ImpactStandIn.lines.size();
        ImpactAgent.play();
        ImpactStandIn.waitFor("the sign-in status", 5_000, () -> ImpactStandIn.status().contains("Sign in"));
        Thread.sleep(1_000);
        assertFalse(ImpactAgent.engine.active);
        assertTrue(ImpactStandIn.lines.subList(before, ImpactStandIn.lines.size()).stream()
                .noneMatch(line -> line.startsWith("ACTION")));
    }
}
