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

		// Steel takes 1 iron + 2 coal: with 14 coal in the bank the batch is 7 bars, not 28 / 3 = 9;
		// the 7 iron are typed into the amount prompt (Withdraw-X), the 14 coal are all there is.
		final String bank = BsStandIn.HOME + BsStandIn.BANK_OPEN + "level.SMITHING=40\nbank=440:200,453:14\n"
				+ "item.440=Iron ore\nitem.453=Coal\n";
		mark = BsStandIn.lines.size();
		BsStandIn.world(bank);
		// p1=786445 is 12 × 65536 + 13, the packed id of widget.12.13, which is the bank's item
		// container in BANK_OPEN.
		BsStandIn.action(mark, "p1=786445", "id=440", "option=Withdraw-X", "target=Iron ore");
		BsStandIn.world(bank + "widget.162.5=Enter amount:\n");
		// The amount prompt appears only in the world loaded just above, and the search reuses the
		// same mark because the Withdraw-X line already came before it.
		BsStandIn.action(mark, "amount 7");
		BsStandIn.step(bank + "inventory=" + "440:1,".repeat(7) + "\n", "p1=786445", "id=453", "option=Withdraw-All", "target=Coal");

		// The batch is in the inventory: close the bank, then smelt at the furnace east of it.
		final String ores = "inventory=" + "440:1,".repeat(7) + "453:1,".repeat(14) + "\n";
		BsStandIn.step(bank + ores, "opcode=26", "option=Close");
		final String furnace = BsStandIn.HOME + "level.SMITHING=40\nobject.7=16469,3092,3499\nobjdef.16469=Furnace|;Smelt\n";
		BsStandIn.step(furnace + ores, "opcode=4", "id=16469", "option=Smelt", "target=Furnace");
		BsStandIn.productionMenu(furnace + ores, 2353); // the furnace's menu: All, then the steel bar
		// The server smelts the batch: 7 bars for the ores, then the next batch is banked for.
		BsStandIn.step(furnace + "inventory=" + "2353:1,".repeat(7) + "\n", "opcode=4", "id=10583", "option=Bank", "target=Bank booth");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("Produced 7 |") ? Boolean.TRUE : null, 5_000);
	}
}
