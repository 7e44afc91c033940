/*
 * Starts the Ragnar client through RuneLiteStandIn with a small scenario and checks the sidebar
 * and the administrator gate. Without administrator access no task is listed and Play stays
 * disabled with its tooltip. Calling RagnarBootstrap.play directly, first with no lease and then
 * with a lease made with false, only sets the refusal status and sends no actions.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RagnarStartTest {
	/**
	 * The scenario as properties text: player and levels, plus one object with an Enter option two
	 * tiles north of the player.
	 */
	static final String SCENARIO = "title=Ragnar\nusername=tester\ntickMillis=200\nplayer.x=3168\nplayer.y=4320\n"
			+ "level.HITPOINTS=99\nlevel.PRAYER=70\nobject.0=32653,Verzik Only,3168,4322,Enter\n";

	@Test
	void sidebarOpensAndVerzikStaysAnAdministratorPreview() throws Exception {
		final Container panel = RuneLiteStandIn.start("Ragnar", SCENARIO, () -> RagnarBootstrap.sidebarPanel);
		// Applies empty properties, the same call RagnarVerzikTest uses to end its lease, so the
		// test starts with no access.
		MembershipGate.applyProperties(new Properties(), System.currentTimeMillis(), false);
		final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(panel);
		assertEquals("Ragnar", frame.getTitle());
		// The sidebar tab is the agent's entry, opened on its panel.
		assertTrue(RuneLiteStandIn.onEdt(() -> RuneLiteStandIn.all(frame, JTabbedPane.class).stream().anyMatch(tabs -> {
			final int tab = tabs.indexOfTab("RSPSMate - Ragnar");
			return tab >= 0 && tabs.getSelectedIndex() == tab && SwingUtilities.isDescendingFrom(panel, tabs.getComponentAt(tab));
		})));

		// Without administrator access no task is listed and Play stays disabled.
		assertEquals(List.of(), RuneLiteStandIn.tasks());
		final AbstractButton play = RuneLiteStandIn.button("Play");
		// await polls until the supplier returns non-null; this one returns TRUE only while Play
		// is disabled, read on the event thread.
		RuneLiteStandIn.await(() -> RuneLiteStandIn.onEdt(() -> play.isEnabled() ? null : Boolean.TRUE), 5_000);
		assertEquals("Private administrator test.", RuneLiteStandIn.onEdt(play::getToolTipText));

		// A direct start is refused, with no lease and with a member lease that grants the task.
		final int mark = RuneLiteStandIn.lines.size();
		RagnarBootstrap.play();
		RuneLiteStandIn.await(() -> RuneLiteStandIn.status().contains("Verzik is a private administrator preview.") ? Boolean.TRUE : null, 5_000);
		// Clearing the status keeps the second wait from passing on the first refusal's text.
		RagnarBootstrap.status = "";
		// The first argument is false here; RagnarVerzikTest passes true to get past the gate.
		RuneLiteStandIn.lease(false, "ragnar.verzik");
		RagnarBootstrap.play();
		RuneLiteStandIn.await(() -> RuneLiteStandIn.status().contains("Verzik is a private administrator preview.") ? Boolean.TRUE : null, 5_000);
		// Gives a run one second to act if one had started, before asserting that Play is disabled
		// and no run is active.
		Thread.sleep(1000);
		assertFalse(RuneLiteStandIn.onEdt(play::isEnabled));
		assertFalse(RagnarBootstrap.run != null && RagnarBootstrap.run.active);
		assertEquals(List.of(), RuneLiteStandIn.actionsSince(mark));
	}
}
