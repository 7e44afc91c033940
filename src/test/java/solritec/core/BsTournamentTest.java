/*
 * Runs the PK Tournament task from Home with the bank open. The agent first closes the bank. Once
 * a tournament gate is placed beside the player, it enters the gate and the status reports that it
 * is waiting for registration.
 */
package solritec.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsTournamentTest {
	@AfterEach
	void stop() throws Exception {
		BsStandIn.stop();
		BsStandIn.revoke();
	}

	@Test
	void tournamentBanksEverythingThenEntersTheGate() throws Exception {
		BsStandIn.start();
		BsStandIn.world(BsStandIn.HOME + BsStandIn.BANK_OPEN);
		BsStandIn.lease("tournament");
		int mark = BsStandIn.lines.size();
		BsStandIn.play("tournament");
		BsStandIn.action(mark, "opcode=26", "option=Close");
		mark = BsStandIn.lines.size();
		BsStandIn.world(BsStandIn.HOME + "object.5=26081,3090,3498\nobjdef.26081=Tournament gate|Enter\n");
		BsStandIn.action(mark, "opcode=3", "id=26081", "option=Enter", "target=Tournament gate");
		RuneLiteStandIn.await(() -> BsStandIn.status().contains("WAITING FOR REGISTRATION") ? Boolean.TRUE : null, 5_000);
	}
}
