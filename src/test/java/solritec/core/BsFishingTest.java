package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsFishingTest {
	@AfterEach
	void stop() throws Exception {
		BsStandIn.stop();
		BsStandIn.revoke();
	}

	@Test
	void fisherCookerBanksThenHarpoonsTheHomeSharkSpot() throws Exception {
		BsStandIn.start();
		final String levels = "level.FISHING=80\nlevel.COOKING=85\n";
		BsStandIn.world(BsStandIn.HOME + BsStandIn.BANK_OPEN + levels);
		BsStandIn.lease("fishing");
		int mark = BsStandIn.lines.size();
		BsStandIn.play("fishing");
		BsStandIn.action(mark, "opcode=26", "option=Close");
		mark = BsStandIn.lines.size();
		BsStandIn.world(BsStandIn.HOME + levels + "npc.7=1520,Fishing spot,3089,3502\nnpc.7.actions=Cage;Harpoon\n");
		BsStandIn.action(mark, "opcode=10", "id=7", "option=Harpoon", "target=Fishing spot");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("FISHING AT HOME") ? Boolean.TRUE : null, 5_000);
		RuneLiteStandIn.onEdt(() -> { BsStandIn.panel().pauseButton.doClick(); return null; });
		assertTrue(BsStandIn.status().contains("Paused by you."), BsStandIn.status());
	}
}
