/*
 * Tests VerzikRaidScript's prayer choice and hazard stepping without a game client. at builds a
 * GameSnapshot at a tile and verzik builds her SceneObject. script wires a java.lang.reflect.Proxy
 * of ScriptActions that returns the snapshot for read, answers reachable from a predicate, and
 * records every pray and walk argument in sent. Each script starts in FIGHT with stageStartedAt
 * equal to the snapshot time. sent is shared by all scripts within one test, so the tests clear it
 * between cases.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import solritec.core.VerzikRaidScript.AttackStyle;
import solritec.core.VerzikRaidScript.GameSnapshot;

/** Verzik rules: which protection prayer for which phase, place and projectile; where to step off a hazard. */
class RagnarRulesTest {
	final List<Object> sent = new ArrayList<>();

	/**
	 * The footprint is a size-by-size rectangle cornered at x - size/2, y - size/2 with integer
	 * division. Size 5 at 3168,4340 covers 3166..3170 by 4338..4342; size 1 covers only its own
	 * tile.
	 */
	static VerzikRaidScript.SceneObject verzik(final int id, final int x, final int y, final int size, final String... actions) {
		return new VerzikRaidScript.SceneObject(null, id, 0, "Verzik Vitur", new Point(x, y), new Rectangle(x - size / 2, y - size / 2, size, size), actions);
	}

	static GameSnapshot at(final int x, final int y, final VerzikRaidScript.SceneObject verzik) {
		final GameSnapshot s = new GameSnapshot();
		// A fixed now lets the tests advance time by exact offsets such as 300 ms; hp and prayer
		// start at their maximums.
		s.now = 100_000L; s.logged = true; s.playerTile = new Point(x, y); s.verzik = verzik;
		s.hp = s.maxHp = 99; s.prayer = s.maxPrayer = 70;
		return s;
	}

	/** A script in FIGHT whose pray and walk calls are recorded in sent; reachable decides the paths. */
	VerzikRaidScript script(final GameSnapshot s, final boolean prayers, final Predicate<Point> reachable) {
		final VerzikRaidScript.ScriptActions actions = (VerzikRaidScript.ScriptActions) Proxy.newProxyInstance(
				VerzikRaidScript.ScriptActions.class.getClassLoader(), new Class<?>[] {VerzikRaidScript.ScriptActions.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "read" -> s;
					case "reachable" -> reachable.test((Point) args[0]);
					case "pray", "walk" -> sent.add(args[0]);
					default -> false;
				});
		// The third FoodConfig argument is the prayers switch that the tests toggle.
		final VerzikRaidScript script = new VerzikRaidScript(actions, new VerzikRaidScript.FoodConfig("", 50, prayers));
		script.active = true; script.stage = VerzikRaidScript.RaidStage.FIGHT; script.stageStartedAt = s.now;
		return script;
	}

	@Test
	void protectionFollowsTheProjectileThenThePhaseThenThePlace() throws Exception {
		// phaseOf for ids 8368..8376: 8369–8371 give 1, 8372–8373 give 2, 8374–8375 give 3, and
		// both 8368 and 8376 give 0.
		assertEquals(List.of(0, 1, 1, 1, 2, 2, 3, 3, 0), List.of(8368, 8369, 8370, 8371, 8372, 8373, 8374, 8375, 8376).stream().map(VerzikRaidScript::phaseOf).toList());
		// P1 ranges even when the player stands in her; P2 in her is melee, P3 at a distance magic.
		assertEquals(AttackStyle.RANGED, VerzikRaidScript.attackStyleFor(at(3168, 4340, verzik(8370, 3168, 4340, 5))));
		// 3169,4341 lies inside the size-5 footprint of phase-2 id 8372, so melee. On the next
		// line, 3168,4334 is six tiles south of phase-3 id 8374's centre, outside her, so magic.
		assertEquals(AttackStyle.MELEE, VerzikRaidScript.attackStyleFor(at(3169, 4341, verzik(8372, 3168, 4340, 5))));
		assertEquals(AttackStyle.MAGIC, VerzikRaidScript.attackStyleFor(at(3168, 4334, verzik(8374, 3168, 4340, 5))));
		// The projectile seen wins over where the player stands.
		final GameSnapshot magicBolt = at(3168, 4340, verzik(8373, 3168, 4340, 5, "Attack"));
		magicBolt.styleOverride = AttackStyle.MAGIC;
		assertEquals(AttackStyle.MAGIC, VerzikRaidScript.attackStyleFor(magicBolt));

		// With prayers on and every tile reachable, one tick sends exactly one pray call, MAGIC.
		script(magicBolt, true, p -> true).tick(magicBolt.now);
		assertEquals(List.of(AttackStyle.MAGIC), sent);
		// No prayer with prayers off, no prayer points, or a Verzik that can't be attacked.
		sent.clear();
		// The three ticks that follow must send nothing: prayers off, then prayer points at 0,
		// then id 8372 with no actions, which cannot be attacked.
		script(magicBolt, false, p -> true).tick(magicBolt.now);
		magicBolt.prayer = 0;
		script(magicBolt, true, p -> true).tick(magicBolt.now);
		final GameSnapshot transforming = at(3168, 4334, verzik(8372, 3168, 4340, 5));
		script(transforming, true, p -> true).tick(transforming.now);
		assertEquals(List.of(), sent);
	}

	@Test
	void stepsToTheTileFarthestFromTheHazardOnHerSideOfTheDoor() throws Exception {
		// Door at 10,9 and Verzik (1 tile) at 16,16: safe tiles have y >= 10 and are not hers.
		final GameSnapshot s = at(10, 10, verzik(8372, 16, 16, 1, "Attack"));
		s.hazardTiles.add(new Point(9, 11));
		VerzikRaidScript script = script(s, true, p -> true);
		script.doorPoint = new Point(10, 9); script.verzikPoint = new Point(10, 30);
		// From hazard 9,11, tile 16,16 is Verzik's own, so 16,15 is farthest at √65 ≈ 8.06, ahead
		// of 15,16 at √61 ≈ 7.81.
		assertTrue(script.moveOutOfDanger(s));
		assertEquals(List.of(new Point(16, 15)), sent);
		assertEquals(new Point(16, 15), script.moveTarget);

		// Unreachable tiles are skipped for the next farthest.
		sent.clear();
		// With 16,15 unreachable, the next farthest, 15,16, is chosen.
		script = script(s, true, p -> !p.equals(new Point(16, 15)));
		script.doorPoint = new Point(10, 9); script.verzikPoint = new Point(10, 30);
		assertTrue(script.moveOutOfDanger(s));
		assertEquals(List.of(new Point(15, 16)), sent);

		// Within 600 ms of that walk nothing new; later the walk target is kept for 2 s unless the
		// hazard comes within a tile.
		sent.clear();
		s.now += 300;
		// 300 ms after the walk is inside the 600 ms hold. On the next call, 1000 ms is inside the
		// 2 s target hold. The hazard at 10,11 is one tile from the player at 10,10, which forces
		// a new walk.
		assertFalse(script.moveOutOfDanger(s));
		s.now += 700;
		assertFalse(script.moveOutOfDanger(s));
		s.hazardTiles.add(new Point(10, 11));
		assertTrue(script.moveOutOfDanger(s));
		assertEquals(1, sent.size());

		// A hazard 3 tiles off is dodged, 4 tiles off is not.
		sent.clear();
		// Hazard 10,13 is three tiles from 10,10 and is dodged; 10,14 is four and is not. That
		// leaves exactly one recorded walk.
		assertTrue(script(at(10, 10, null), true, p -> true).moveOutOfDanger(withHazard(at(10, 10, null), 10, 13)));
		assertFalse(script(at(10, 10, null), true, p -> true).moveOutOfDanger(withHazard(at(10, 10, null), 10, 14)));
		assertEquals(1, sent.size());
		final Point step = (Point) sent.get(0);
		// The step is at least 4 from the hazard by Euclidean distance and at least 3 tiles from
		// the start by the larger axis offset.
		assertTrue(step.distance(10, 13) >= 4 && Math.max(Math.abs(step.x - 10), Math.abs(step.y - 10)) >= 3, "off the hazard: " + step);
		// Tiles nearer than 4 to a hazard are never stepped to, even when only they can be reached.
		final VerzikRaidScript cornered = script(at(10, 10, null), true, p -> p.distance(10, 13) < 4);
		assertFalse(cornered.moveOutOfDanger(withHazard(at(10, 10, null), 10, 13)));
		assertEquals("No verified safe movement path around the observed hazard.", cornered.note);
	}

	static GameSnapshot withHazard(final GameSnapshot s, final int x, final int y) {
		s.hazardTiles.add(new Point(x, y));
		return s;
	}
}
