package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsWoodcuttingTest {
	/**
	 * The player stands at 1600,3500 with a rune axe, and tree 1276 is one tile east; item 5070 is
	 * named so a nest can be placed later.
	 */
	private static final String GUILD = "player.x=1600\nplayer.y=3500\nlevel.WOODCUTTING=40\ninventory=1359:1\n"
			+ "item.1359=Rune axe\nitem.5070=Bird nest\nobject.1=1276,1601,3500\nobjdef.1276=Tree|Chop down\n";

	@AfterEach
	void stop() throws Exception {
		BsStandIn.stop();
		BsStandIn.revoke();
		Files.deleteIfExists(ScriptOptions.optionsFile());
	}

	@Test
	void woodcuttingChopsTheTreeNextToThePlayerInTheGuild() throws Exception {
		BsStandIn.start();
		BsStandIn.world(GUILD);
		BsStandIn.lease("woodcutting");
		// Recording the log size before play means only lines the script writes afterwards are
		// matched.
		final int mark = BsStandIn.lines.size();
		BsStandIn.play("woodcutting");
		BsStandIn.action(mark, "menuAction", "opcode=3", "id=1276", "option=Chop down", "target=Tree");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("Cutting Normal trees until the inventory is full.") ? Boolean.TRUE : null, 5_000);
	}

	@Test
	void theEastOfHomeLocationChopsATreeWithinReachOfTheHomePortalNexus() throws Exception {
		BsStandIn.start();
		Files.createDirectories(ScriptOptions.optionsFile().getParent());
		Files.writeString(ScriptOptions.optionsFile(), "wood.resource=TREE\nwood.location=WOOD_HOME\nwood.nests=false\n");
		// The tree is one tile east of the player, and the Portal Nexus is eleven tiles west, at
		// 3100.
		BsStandIn.world("player.x=3110\nplayer.y=3500\nlevel.WOODCUTTING=40\ninventory=1359:1\nitem.1359=Rune axe\n"
				+ "object.1=1276,3111,3500\nobjdef.1276=Tree|Chop down\nobject.2=33410,3100,3500\nobjdef.33410=Portal Nexus|Teleport Menu\n");
		BsStandIn.lease("woodcutting");
		final int mark = BsStandIn.lines.size();
		BsStandIn.play("woodcutting");
		BsStandIn.action(mark, "menuAction", "opcode=3", "id=1276", "option=Chop down", "target=Tree");
	}

	@Test
	void aBirdNestOnTheGroundIsPickedUpBeforeTheTree() throws Exception {
		final int mark = startWithNestOnTheGround(true);
		final String take = BsStandIn.action(mark, "menuAction", "opcode=20", "id=5070", "option=Take", "target=Bird nest");
		// No chop line may appear between the mark and the take line, so the nest is taken first.
		assertTrue(BsStandIn.lines.subList(mark, BsStandIn.lines.indexOf(take)).stream().noneMatch(l -> l.contains("option=Chop down")), take);
	}

	@Test
	void theSavedNoBirdNestsChoiceIsReadBackSoTheNestIsLeft() throws Exception {
		final int mark = startWithNestOnTheGround(false);
		final String chop = BsStandIn.action(mark, "option=Chop down", "target=Tree");
		// With nests=false the check is reversed: no take may come before the chop.
		assertTrue(BsStandIn.lines.subList(mark, BsStandIn.lines.indexOf(chop)).stream().noneMatch(l -> l.contains("option=Take")), chop);
	}

	/** Saves the bird-nest choice as Configure does, then plays Woodcutting next to a tree and a nest. */
	private static int startWithNestOnTheGround(final boolean nests) throws Exception {
		BsStandIn.start();
		Files.createDirectories(ScriptOptions.optionsFile().getParent());
		Files.writeString(ScriptOptions.optionsFile(), "wood.resource=TREE\nwood.location=AUTO\nwood.nests=" + nests + "\n");
		// The nest lies at 1599,3500, one tile west of the player.
		BsStandIn.world(GUILD + "ground.1=5070,1,1599,3500\n");
		BsStandIn.lease("woodcutting");
		final int mark = BsStandIn.lines.size();
		BsStandIn.play("woodcutting");
		return mark;
	}
}
