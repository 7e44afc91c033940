/*
 * Drives a Verzik solo through the run stages ENTER, START and FIGHT by loading successive scenes
 * into the client's static game object and waiting for menu actions and status text. Each stage
 * records the action-log size as mark first, so action(mark, ...) only matches lines written after
 * that scene. The try block runs under an administrator lease. finally always ends the lease and
 * waits for the run to stop and for Play to return to disabled. The last assertion then checks the
 * note the run leaves behind.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/** Verzik solo, past the gate on the test's own administrator lease: entry, P1 Attack, prayer, hazard walk. */
class RagnarVerzikTest {
	/** Scene base 3116,4268; the three protection prayers of the prayer book (group 541). */
	static final String BASE = "title=Ragnar\nusername=tester\ntickMillis=200\nbase.x=3116\nbase.y=4268\n"
			+ "level.HITPOINTS=99\nlevel.PRAYER=70\nwidget.0=541,21,Protect from Magic,Activate\n"
			+ "widget.1=541,22,Protect from Missiles,Activate\nwidget.2=541,23,Protect from Melee,Activate\n";
	/**
	 * The entrance offers Enter and Verzik Only; the test expects the second.
	 */
	static final String OUTSIDE = BASE + "player.x=3168\nplayer.y=4320\nobject.0=32653,Theatre entrance,3168,4322,Enter|Verzik Only\n";
	/** Past the room door (3168,4330), Verzik at 3168,4340. */
	static final String ROOM = BASE + "player.x=3168\nplayer.y=4332\nobject.0=32659,Door,3168,4330,Enter\n";
	/**
	 * Packs group 541 into the high 16 bits and child 21 into the low: 541 × 65536 + 21 =
	 * 35454997. The same packing with 22 gives the Missiles button checked below.
	 */
	static final String MAGIC_PRAYER = "p1=" + (541 << 16 | 21);

	/**
	 * Parses the scenario as Properties and passes it by reflection to load on the static field
	 * game of class Ragnar, replacing the scene the run reads.
	 */
	static void world(final String scenario) throws Exception {
		final Properties world = new Properties();
		world.load(new StringReader(scenario));
		final Object game = Class.forName("Ragnar").getField("game").get(null);
		game.getClass().getMethod("load", Properties.class).invoke(game, world);
	}

	static void awaitStatus(final String text) throws Exception {
		RuneLiteStandIn.await(() -> RuneLiteStandIn.status().contains(text) ? Boolean.TRUE : null, 10_000);
	}

	@Test
	void playEntersStartsP1PraysForTheProjectileAndWalksOffTheHazard() throws Exception {
		RuneLiteStandIn.start("Ragnar", OUTSIDE, () -> RagnarBootstrap.sidebarPanel);
		world(OUTSIDE);
		final AbstractButton play = RuneLiteStandIn.button("Play");
		try {
			RuneLiteStandIn.lease(true, "ragnar.verzik");
			// Play enables only after the administrator lease takes effect.
			RuneLiteStandIn.await(() -> RuneLiteStandIn.onEdt(() -> play.isEnabled() ? Boolean.TRUE : null), 5_000);
			int mark = RuneLiteStandIn.lines.size();
			// The lambda returns null because the click has no result to wait for.
			RuneLiteStandIn.onEdt(() -> { play.doClick(); return null; });

			// ENTER: the entrance's "Verzik Only" option (its second).
			RuneLiteStandIn.action(mark, "menu Verzik Only Theatre entrance", "type=GAME_OBJECT_SECOND_OPTION", "id=32653");
			awaitStatus("Choosing Ragnar's native Verzik Only entrance.");
			assertTrue(RuneLiteStandIn.status().contains("Stage: ENTER"));

			// Inside the room, past its door: START, Verzik (8369) is started with Quick-start.
			mark = RuneLiteStandIn.lines.size();
			// Quick-start is the second of Talk-to|Quick-start, hence NPC_SECOND_OPTION.
			world(ROOM + "npc.0=Verzik Vitur,8369,3168,4340,Talk-to|Quick-start\n");
			RuneLiteStandIn.action(mark, "menu Quick-start Verzik Vitur", "type=NPC_SECOND_OPTION");
			awaitStatus("Stage: START");

			// P1 (8370): Protect from Missiles for her phase, then the Attack, and FIGHT.
			mark = RuneLiteStandIn.lines.size();
			world(ROOM + "npc.0=Verzik Vitur,8370,3168,4340,Attack\n");
			RuneLiteStandIn.action(mark, "menu Activate Protect from Missiles", "type=CC_OP", "p1=" + (541 << 16 | 22));
			RuneLiteStandIn.action(mark, "menu Attack Verzik Vitur", "type=NPC_FIRST_OPTION");
			awaitStatus("Stage: FIGHT");

			// A magic projectile (1594) at the player: Protect from Magic, never Missiles while it flies.
			final String fight = ROOM + "npc.0=Verzik Vitur,8370,3168,4340,Attack\nplayer.interacting=0\nprojectile.0=1594,40\n";
			world(fight);
			mark = RuneLiteStandIn.lines.size();
			RuneLiteStandIn.action(mark, "menu Activate Protect from Magic", "type=CC_OP", MAGIC_PRAYER);
			// A 1.5 s window in which no Missiles action may be logged while the magic projectile
			// is present.
			Thread.sleep(1_500);
			assertFalse(RuneLiteStandIn.actionsSince(mark).stream().anyMatch(line -> line.contains("Protect from Missiles")));

			// A tornado graphic (1590) two tiles north, Protect from Magic on: a walk away from it.
			world(fight + "prayers=PROTECT_FROM_MAGIC\ngraphic.0=1590,3168,4334\n");
			mark = RuneLiteStandIn.lines.size();
			RuneLiteStandIn.action(mark, "mouse move");
			// p0 and p1 are offsets from the scene base 3116,4268. For example, p0=54 p1=64 gives
			// 3170,4332, which is √8 ≈ 2.83 from the hazard, more than the player's current 2.
			final Matcher walk = Pattern.compile("p0=(-?\\d+) p1=(-?\\d+)").matcher(RuneLiteStandIn.action(mark, "menu Walk here", "type=WALK"));
			assertTrue(walk.find());
			final Point tile = new Point(3116 + Integer.parseInt(walk.group(1)), 4268 + Integer.parseInt(walk.group(2)));
			final Point hazard = new Point(3168, 4334);
			assertTrue(tile.distance(hazard) >= 2 && tile.distance(hazard) > new Point(3168, 4332).distance(hazard), "away from the hazard: " + tile);
			// The door is at y 4330, so any tile at 4331 or above stays in Verzik's room.
			assertTrue(tile.y >= 4331, "stays on Verzik's side of the door: " + tile);
			assertFalse(RuneLiteStandIn.actionsSince(mark).stream().anyMatch(line -> line.contains("Activate")), "the active prayer is not clicked again");
			awaitStatus("Stage: FIGHT");
		} finally {
			// The lease ends with the test; the run then halts on its next tick.
			MembershipGate.applyProperties(new Properties(), System.currentTimeMillis(), false);
			// Either no run exists or the current one has stopped after the lease ended.
			RuneLiteStandIn.await(() -> RagnarBootstrap.run == null || !RagnarBootstrap.run.active ? Boolean.TRUE : null, 5_000);
			RuneLiteStandIn.await(() -> RuneLiteStandIn.onEdt(() -> "Private administrator test.".equals(play.getToolTipText()) && !play.isEnabled() ? Boolean.TRUE : null), 5_000);
		}
		// Read after finally, so it checks the note set when access was withdrawn.
		assertEquals("Administrator access expired. Sign in through RSPSMate.", RagnarBootstrap.run.note);
	}
}
