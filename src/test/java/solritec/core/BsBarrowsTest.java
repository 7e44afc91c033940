/*
 * Plays the barrows job against the BsStandIn world. world() sets the state the job sees, and
 * action(mark, ...) expects an action with the given fields once the job has been started with
 * play. Each mark is read from BsStandIn.lines before a step, so action is given the point from
 * which to look. Status text is polled with RuneLiteStandIn.await until it shows the expected
 * message.
 */
package solritec.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsBarrowsTest {
	/**
	 * The kit holds a hitpoints level, an inventory with a spade and sharks, and widget 149.0. It
	 * is appended to every world state so the spade stays available to dig with.
	 */
	private static final String KIT = "level.HITPOINTS=99\ninventory=952:1,385:5\nitem.952=Spade|Dig\nitem.385=Shark|Eat\nwidget.149.0=\n";

	@AfterEach
	void stop() throws Exception {
		BsStandIn.stop();
		BsStandIn.revoke();
	}

	@Test
	void barrowsWalksToAhrimsMoundAndDigs() throws Exception {
		BsStandIn.start();
		BsStandIn.world("player.x=3560\nplayer.y=3289\n" + KIT);
		BsStandIn.lease("barrows");
		int mark = BsStandIn.lines.size();
		BsStandIn.play("barrows");
		BsStandIn.action(mark, "walk");
		mark = BsStandIn.lines.size();
		BsStandIn.world("player.x=3566\nplayer.y=3289\n" + KIT);
		// Standing on the mound, the expected action is the spade's Dig option.
		BsStandIn.action(mark, "p1=9764864", "opcode=33", "id=952", "option=Dig", "target=Spade");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("Digging into Ahrim's crypt.") ? Boolean.TRUE : null, 5_000);

		// The crypt shows its staircase before the coffin: it is left, and the next mound is taken, not Ahrim's again.
		BsStandIn.world("player.x=3557\nplayer.y=9701\nobject.1=20667,3557,9700\nobjdef.20667=Staircase|Climb-up\n" + KIT);
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("Leaving this crypt for the next mound.") ? Boolean.TRUE : null, 5_000);
		// Back on the same surface spot, the status must name Dharok's mound, which shows that
		// Ahrim's was not chosen again.
		BsStandIn.world("player.x=3566\nplayer.y=3289\n" + KIT);
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("Walking to Dharok's mound.") ? Boolean.TRUE : null, 5_000);
	}
}
