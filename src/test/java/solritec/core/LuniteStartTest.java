package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LuniteStartTest {
	static final String SCENARIO = "title=Lunite\nusername=tester\ntickMillis=200\nplayer.x=2673\nplayer.y=3713\nstat.3=99,99\n"
			+ "npc.0=Rock crab,1265,2678,3713,50,50,|Attack\n"
			+ "npc.1=Goblin,3029,2674,3713,5,5,|Attack\n"
			+ "npc.2=Rock crab,1265,2675,3714,50,50,|Attack\n"
			+ "npc.3=Rock crab,1265,2690,3713,50,50,|Attack\n"
			+ "itemdef.385=Shark,Eat|||Drop\ninv.0=385,1\ninv.1=385,1\n";

	static Container start() throws Exception {
		return RuneLiteStandIn.start("org.necrotic.client.Launcher", SCENARIO, () -> LuniteBridge.sidebarPanel);
	}

	@Test
	void sidebarShowsTheTrainerAndPlayStaysBehindTheSignIn() throws Exception {
		final Container panel = start();
		MembershipGate.applyProperties(new Properties(), System.currentTimeMillis(), false);
		final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(panel);
		assertEquals("Lunite", frame.getTitle());
		assertTrue(RuneLiteStandIn.onEdt(() -> RuneLiteStandIn.all(frame, AbstractButton.class).stream()
				.anyMatch(button -> "RSPSMate - Lunite".equals(button.getToolTipText()))));
		assertEquals(List.of("Combat trainer"), RuneLiteStandIn.tasks());

		// No lease: Play stays disabled, and even a direct start is refused with the sign-in status.
		final AbstractButton play = RuneLiteStandIn.button("Play");
		RuneLiteStandIn.await(() -> RuneLiteStandIn.onEdt(() -> play.isEnabled() ? null : Boolean.TRUE), 5_000);
		final int mark = RuneLiteStandIn.lines.size();
		LuniteBridge.status = "";
		LuniteBridge.play();
		RuneLiteStandIn.await(() -> RuneLiteStandIn.status().contains("Sign in through the RSPSMate launcher") ? Boolean.TRUE : null, 5_000);
		Thread.sleep(1000);
		assertFalse(LuniteBridge.session != null && LuniteBridge.session.active);
		assertEquals(List.of(), RuneLiteStandIn.actionsSince(mark));
	}
}
