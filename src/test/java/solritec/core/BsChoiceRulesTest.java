/*
 * Checks two choice rules without a game world. BattleScapeWoodLocation tells which trees grow at
 * which woodcutting locations and how each pairing is labelled. SkillingCourtesy decides, with a
 * seeded Random, whether to avoid a rock keyed by a string.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import solritec.core.BattleScapeMining.Location;
import solritec.core.BattleScapeMining.Resource;

/** The choice rules the woodcutting and mining jobs rest on: where a tree grows, and crowd-aware rock choice. */
class BsChoiceRulesTest {
	@Test
	void treesAreOfferedOnlyWhereTheyGrow() {
		// supports rejects three cases: a tree that does not grow at a wood location, any tree at
		// a location that is not a wood location (GUILD), and a resource that is not a tree
		// (COAL).
		assertTrue(BattleScapeWoodLocation.supports(Resource.WILLOW, Location.WOOD_DRAYNOR));
		assertFalse(BattleScapeWoodLocation.supports(Resource.MAPLE, Location.WOOD_DRAYNOR));
		assertTrue(BattleScapeWoodLocation.supports(Resource.YEW, Location.WOOD_SEERS));
		assertFalse(BattleScapeWoodLocation.supports(Resource.REDWOOD, Location.WOOD_HOME));
		assertFalse(BattleScapeWoodLocation.supports(Resource.OAK, Location.GUILD));
		assertFalse(BattleScapeWoodLocation.supports(Resource.COAL, Location.WOOD_GUILD));
		// category and destination give the group label and place name shown for a tree at a
		// location.
		assertEquals("Cities", BattleScapeWoodLocation.category(Resource.OAK, Location.WOOD_SEERS));
		assertEquals("Seers' Village", BattleScapeWoodLocation.destination(Resource.OAK, Location.WOOD_SEERS));
	}

	@Test
	void anOccupiedRockKeepsItsDecisionAndAFreeOneIsNeverSkipped() {
		final SkillingCourtesy courtesy = new SkillingCourtesy(new Random(7));
		final boolean first = courtesy.avoid("0:10:10", true, 1_000L);
		// While the rock stays occupied, every call from 1000 to 19000 gives the same answer as
		// the first call.
		for (long now = 1_000L; now < 20_000L; now += 1_000L) assertEquals(first, courtesy.avoid("0:10:10", true, now));
		// A free rock is never avoided, even right after it was occupied.
		assertFalse(courtesy.avoid("0:10:10", false, 21_000L));
		final SkillingCourtesy crowd = new SkillingCourtesy(new Random(11));
		int avoided = 0;
		// Each i gives a distinct key, so each of the 200 rocks gets a decision of its own.
		for (int i = 0; i < 200; i++) if (crowd.avoid("0:" + i + ":5", true, 0L)) avoided++;
		// More than 120 of the 200 must be avoided, but not all, so the choice is neither a coin
		// toss nor certain.
		assertTrue(avoided > 120 && avoided < 200, "avoided " + avoided + " of 200");
	}
}
