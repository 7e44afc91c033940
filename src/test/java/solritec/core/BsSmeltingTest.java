package solritec.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsSmeltingTest {
	@AfterEach
	void stop() throws Exception {
		BsStandIn.stop();
		BsStandIn.revoke();
	}

	@Test
	void smeltingOpensTheHomeBankAndWithdrawsOreBatchesTheBankCanFill() throws Exception {
		BsStandIn.start();
		BsStandIn.world(BsStandIn.HOME + "level.SMITHING=40\n");
		BsStandIn.lease("smithing");
		int mark = BsStandIn.lines.size();
		BsStandIn.play("smithing");
		BsStandIn.action(mark, "opcode=4", "id=10583", "option=Bank", "target=Bank booth");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("HOME BANK / PRODUCTION") ? Boolean.TRUE : null, 5_000);

		// Steel takes 1 iron + 2 coal: with 5 iron in the bank the batch is 5 bars, not 28 / 3 = 9.
		final String bank = BsStandIn.HOME + BsStandIn.BANK_OPEN + "level.SMITHING=40\nbank=440:5,453:200\n"
				+ "item.440=Iron ore\nitem.453=Coal\n";
		mark = BsStandIn.lines.size();
		BsStandIn.world(bank);
		BsStandIn.action(mark, "p1=786445", "id=440", "option=Withdraw-5", "target=Iron ore");
		mark = BsStandIn.lines.size();
		BsStandIn.world(bank + "inventory=440:1,440:1,440:1,440:1,440:1\n");
		BsStandIn.action(mark, "p1=786445", "id=453", "option=Withdraw-10", "target=Coal");

		// The batch is in the inventory: close the bank, then smelt at the furnace east of it.
		final String ores = "inventory=" + "440:1,".repeat(5) + "453:1,".repeat(10) + "\n";
		mark = BsStandIn.lines.size();
		BsStandIn.world(bank + ores);
		BsStandIn.action(mark, "opcode=26", "option=Close");
		mark = BsStandIn.lines.size();
		BsStandIn.world(BsStandIn.HOME + "level.SMITHING=40\n" + ores + "object.7=16469,3092,3499\nobjdef.16469=Furnace|;Smelt\n");
		BsStandIn.action(mark, "opcode=4", "id=16469", "option=Smelt", "target=Furnace");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("SMELTING / ") ? Boolean.TRUE : null, 5_000);
	}
}
