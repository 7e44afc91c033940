package solritec.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsTrainingTest {
	@AfterEach
	void stop() throws Exception {
		BsStandIn.stop();
		BsStandIn.revoke();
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
		BsStandIn.action(mark, "opcode=10", "id=2", "option=Attack", "target=Rock crab");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("COMBAT TRAINING / STRENGTH 50") ? Boolean.TRUE : null, 5_000);
	}
}
