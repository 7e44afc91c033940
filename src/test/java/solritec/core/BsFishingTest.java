/*
 * Drives the fisher-cooker job through one whole cycle against the BsStandIn world. A batch of 1
 * is written to the options file. step then pairs each world state with the action the job is
 * expected to send in it: close the bank, harpoon, bank the catch, withdraw it, cook it on the
 * range, and use the cooking menu. The test ends by pausing the run from the panel.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsFishingTest {
	@AfterEach
	void stop() throws Exception {
		BsStandIn.stop();
		BsStandIn.revoke();
		Files.deleteIfExists(ScriptOptions.optionsFile());
	}

	@Test
	void fisherCookerBanksThenHarpoonsTheHomeSharkSpotAndCooksTheBatchThroughTheCookingMenu() throws Exception {
		BsStandIn.start();
		Files.createDirectories(ScriptOptions.optionsFile().getParent());
		// A batch of 1 means a single raw shark fills it, which keeps the cycle short.
		Files.writeString(ScriptOptions.optionsFile(), "FISHING.fishBatch=1\n");
		final String levels = "level.FISHING=80\nlevel.COOKING=85\n";
		// The run begins with the bank open, so the job's first action must close it.
		BsStandIn.world(BsStandIn.HOME + BsStandIn.BANK_OPEN + levels);
		BsStandIn.lease("fishing");
		int mark = BsStandIn.lines.size();
		BsStandIn.play("fishing");
		BsStandIn.action(mark, "opcode=26", "option=Close");
		mark = BsStandIn.lines.size();
		// The fishing spot is NPC index 7 with a Harpoon option, which is the click expected next.
		BsStandIn.world(BsStandIn.HOME + levels + "npc.7=1520,Fishing spot,3089,3502\nnpc.7.actions=Cage;Harpoon\n");
		BsStandIn.action(mark, "opcode=10", "id=7", "option=Harpoon", "target=Fishing spot");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("FISHING AT HOME") ? Boolean.TRUE : null, 5_000);
		// One raw shark fills the batch of 1: banked, withdrawn again and cooked on the Home range.
		final String bank = BsStandIn.HOME + BsStandIn.BANK_OPEN + levels + "bank=383:1\nitem.383=Raw shark\n"
				+ "widget.12.42=\nwidget.12.42.actions=Deposit inventory\n";
		BsStandIn.step(BsStandIn.HOME + levels + "inventory=383:1\n", "opcode=4", "option=Bank");
		// With the bank open and a shark in the inventory, the job first deposits the inventory.
		BsStandIn.step(bank + "inventory=383:1\n", "option=Deposit inventory");
		// The bank now holds one raw shark, and the job withdraws exactly one.
		BsStandIn.step(bank, "id=383", "option=Withdraw-1");
		BsStandIn.step(bank + "inventory=383:1\n", "opcode=26", "option=Close");
		final String range = BsStandIn.HOME + levels + "inventory=383:1\nitem.383=Raw shark\nobject.8=9682,3091,3499\nobjdef.9682=Range|;Cook\n";
		// The range is object 8 with a Cook option, and the job uses it with the shark in its
		// inventory.
		BsStandIn.step(range, "id=9682", "option=Cook", "target=Range");
		// The cooking menu: All clicked on the canvas, then the shark picked by its key.
		BsStandIn.productionMenu(range, 383);
		// The pause click runs on the event thread, and the status must then say the user paused
		// the run.
		RuneLiteStandIn.onEdt(() -> { BsStandIn.panel().pauseButton.doClick(); return null; });
		assertTrue(BsStandIn.status().contains("Paused by you."), BsStandIn.status());
	}
}
