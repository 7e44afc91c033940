/*
 * Tests the Combat trainer task. The first test checks a single fight: the nearest Rock crab is
 * attacked and the status names the trained skill. The second follows a whole repeat trip driven
 * by saved options: load the Crabs loadout, teleport through the Portal Nexus, fight, commune with
 * the seed pod at low hit points, bank at Home, and start again from the loadout.
 */
package solritec.core;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsTrainingTest {
	@AfterEach
	void stop() throws Exception {
		BsStandIn.stop();
		BsStandIn.revoke();
		// Deletes the options file the second test writes, so saved settings never carry into
		// another test.
		Files.deleteIfExists(ScriptOptions.optionsFile());
	}

	@Test
	void combatTrainerAttacksTheNearestRockCrabOnAStrengthStyle() throws Exception {
		BsStandIn.start();
		// Scimitar (slash sword) on its aggressive style trains Strength, the first goal (70).
		BsStandIn.world("player.x=2700\nplayer.y=3700\nlevel.HITPOINTS=99\nlevel.STRENGTH=50\nvarbit.357=6\n"
				+ "var.ATTACK_STYLE=1\nequipment=-1:0,-1:0,-1:0,4587:1\nitem.4587=Dragon scimitar|;Wield\n"
				+ "npc.1=100,Rock crab,2703,3700\nnpc.1.actions=;Attack\nnpc.2=100,Rock crab,2701,3701\nnpc.2.actions=;Attack\n");
		BsStandIn.lease("training");
		final int mark = BsStandIn.lines.size();
		BsStandIn.play("training");
		// Crab 2 at 2701,3701 is one tile from the player on each axis, while crab 1 is three
		// tiles east, so the attack must name id=2.
		BsStandIn.action(mark, "opcode=10", "id=2", "option=Attack", "target=Rock crab");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("COMBAT TRAINING / STRENGTH 50") ? Boolean.TRUE : null, 5_000);
	}

	@Test
	void repeatTripsLoadTheSavedLoadoutFightTeleportHomeOnTheSeedPodAndBankForTheNextTrip() throws Exception {
		BsStandIn.start();
		Files.createDirectories(ScriptOptions.optionsFile().getParent());
		Files.writeString(ScriptOptions.optionsFile(), "TRAINING.monsterFighter=true\nTRAINING.preset=Crabs\n");
		final String home = BsStandIn.HOME + "widget.629.1=Loadouts\nwidget.629.1.type=1\n";
		final String kit = "level.STRENGTH=50\nvarbit.357=6\nvar.ATTACK_STYLE=1\nequipment=-1:0,-1:0,-1:0,4587:1\n"
				+ "item.4587=Dragon scimitar|;Wield\ninventory=19564:1\nitem.19564=Royal seed pod|Commune\nwidget.149.0=\n";
		final String panel = "widget.629.9=Crabs\nwidget.629.9.actions=Load\n";
		BsStandIn.world(home);
		BsStandIn.lease("training");
		final int mark = BsStandIn.lines.size();
		BsStandIn.play("training");
		// 41222145 is 629 × 65536 + 1, the packed id of widget.629.1 (Loadouts) in home; the next
		// step's 41222153 is widget.629.9, the Crabs preset.
		BsStandIn.action(mark, "opcode=24", "p1=41222145");
		// The server opens the Loadouts panel, then equips the preset the agent loads from it.
		BsStandIn.step(home + panel, "option=Load", "p1=41222153");
		BsStandIn.step(home + panel + kit, "opcode=26", "option=Close");
		BsStandIn.step(home + kit, "option=Teleport Menu", "target=Portal Nexus");
		BsStandIn.step(home + kit + "widget.700.1=Teleports\nwidget.700.2=Rock crabs\nwidget.700.2.actions=Teleport\n", "option=Teleport");
		final String crabs = "player.x=2700\nplayer.y=3700\nlevel.HITPOINTS=99\n" + kit;
		BsStandIn.step(crabs + "npc.1=100,Rock crab,2703,3700\nnpc.1.actions=;Attack\n", "opcode=10", "id=1", "option=Attack");
		// The crab fought back: no food and 20 hitpoints left, so the seed pod takes the loot Home,
		// where the teleport lands 1.5 s later.
		BsStandIn.step(crabs + "boosted.HITPOINTS=20\n", "id=19564", "option=Commune");
		// A real sleep, covering the 1.5 s the teleport takes before the Home world is loaded.
		Thread.sleep(1_500);
		final String bank = home + BsStandIn.BANK_OPEN + "widget.12.42=\nwidget.12.42.actions=Deposit inventory\n";
		BsStandIn.step(home + kit + "boosted.HITPOINTS=20\n", "opcode=4", "option=Bank");
		BsStandIn.step(bank + kit, "option=Deposit inventory");
		// inventory= with nothing after it is the emptied inventory that the deposit leaves.
		BsStandIn.step(bank + "inventory=\n", "opcode=26", "option=Close");
		// Banked: the next trip starts from the saved loadout again.
		BsStandIn.step(home, "opcode=24", "p1=41222145");
	}
}
