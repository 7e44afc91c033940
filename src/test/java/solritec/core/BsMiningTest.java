package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsMiningTest {
	@AfterEach
	void stop() throws Exception {
		BsStandIn.stop();
		BsStandIn.revoke();
	}

	@Test
	void miningClicksTheEssenceRockNextToThePlayer() throws Exception {
		BsStandIn.start();
		BsStandIn.world("player.x=2910\nplayer.y=4830\nlevel.MINING=30\ninventory=1275:1\nitem.1275=Rune pickaxe\n"
				+ "object.1=34773,2911,4830\nobjdef.34773=Rune Essence|Mine\n");
		BsStandIn.lease("mining");
		final int mark = BsStandIn.lines.size();
		BsStandIn.play("mining");
		final String click = BsStandIn.action(mark, "menuAction", "opcode=3", "id=34773", "option=Mine", "target=Rune Essence");
		assertTrue(click.contains("p0=53 p1=52"), click);
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("Mining Essence until the inventory is full.") ? Boolean.TRUE : null, 5_000);
		assertTrue(MembershipGate.buildHeartbeat(System.currentTimeMillis()).contains("\"bs.mining\""));
		// Pause, then Resume carries on clicking the rock; Stop ends the run.
		RuneLiteStandIn.onEdt(() -> { BsStandIn.panel().pauseButton.doClick(); return null; });
		assertTrue(BsStandIn.status().contains("Paused by you."), BsStandIn.status());
		assertEquals("Resume", RuneLiteStandIn.onEdt(() -> BsStandIn.panel().playButton.getText()));
		// The mark is taken after Pause, so the Mine line found next must come from the resumed
		// run and not from clicks sent before the pause.
		final int paused = BsStandIn.lines.size();
		RuneLiteStandIn.onEdt(() -> { BsStandIn.panel().playButton.doClick(); return null; });
		BsStandIn.action(paused, "opcode=3", "id=34773", "option=Mine");
		BsStandIn.stop();
		assertTrue(BsStandIn.status().contains("Stopped by you."), BsStandIn.status());
	}
}
