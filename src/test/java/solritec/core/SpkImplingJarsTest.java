/*
 * Drives the Implings job from Play with one Blood impling jar banked below the bank view. It
 * checks that the home step withdraws the jar, moves it into the last inventory slot, loots it and
 * banks the loot, and that the run then spawns the hunting kit. JARS extends SpkImplingsTest.HOME,
 * and the test reuses that class's stop and file reader. The ImplingLoadout switches it sets are
 * static, so they would outlive this class unless reset after the test.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Implings job's home step "Open banked jars" from Play in the SpawnPK stand-in. */
class SpkImplingJarsTest {
    /**
     * At home with the Implings kit and a Banker whose Talk-to opens the bank 5292: the all-tabs button 10324, the
     * note toggle 26008 (on: varp 120), and the scroll area 5385 (400 high content) holding the bank grid 5382 (8 columns)
     * with one Blood impling jar in slot 80, below the view, which Loot uses up.
     */
    static final String JARS = SpkImplingsTest.HOME + "npc.0=Banker,494,3098,3489\nnpcdef.494.actions=Talk-to,Bank,,,\n"
            + "npcdef.494.click=cH:5292\nwidget.5292.children=10324:20:10,26008:300:10,5385:20:40\nwidget.10324.size=30,30\n"
            + "widget.26008.name=Toggle note\nwidget.26008.size=30,30\nwidget.26008.action=4,Toggle note\nwidget.26008.setting=120\nvarp.120=1\n"
            + "widget.5385.size=400,250\nwidget.5385.children=5382:0:0\nwidget.5385.scroll=400\nwidget.5382.size=8,6\n"
            + "widget.5382.items=" + ",".repeat(80) + "30400:1\nitemdef.30400.name=Blood impling jar\n"
            + "itemdef.30400.actions=Loot,,,,Drop\nitemdef.30400.consumes=Loot\n";

    /**
     * Runs once after the test. It stops any run still going and turns jar opening off again, so
     * later test classes do not start with it on.
     */
    @AfterAll
    static void stop() throws Exception {
        SpkImplingsTest.stop();
        ImplingLoadout.openJarsOn = false;
    }

    @Test
    void playWithdrawsTheBankedJarAndLootsItFromSlot28BeforeHunting() throws Exception {
        SpkBossesTest.give(JARS);
        ImplingLoadout.witchesOn = false;
        ImplingLoadout.hexedOn = false;
        ImplingLoadout.openJarsOn = true; // Configure: "Open banked Blood / Cursed / Infernal jars before hunting" (SpkImplingConfigureTest)
        // Both marks are taken before Play, so later reads look only at output and log text this
        // run adds, and text left by earlier runs cannot pass the checks.
        int mark = SpkThievingTest.out().length(), logged = SpkImplingsTest.read(ThievingAgent.logFile).length();
        SpkBossesTest.play("Implings", "implings");
        // The job's reports are status lines, each also written to the log (the status moves on within milliseconds).
        SpkThievingTest.waitFor(90_000, () -> SpkImplingsTest.read(ThievingAgent.logFile).substring(logged)
                .contains("Impling jar opening finished") || !ThievingAgent.running, "the jar opening did not finish");
        String log = SpkImplingsTest.read(ThievingAgent.logFile).substring(logged), sent = SpkBossesTest.since(mark);
        // The exhausted report is searched from the batch report's index, so it must come after
        // it; a missing batch report gives -1 and fails the first half of the check.
        int batch = log.indexOf("] Impling jars: Jar batch 1: 1 Blood impling jar; total confirmed openings 1. Banking loot...");
        assertTrue(batch >= 0 && log.indexOf("] Impling jars: Eligible jars exhausted; Elderblood/Lucky were not withdrawn. "
                + "Opened 1 jars in 1 batches.", batch) > 0, "no jar reports; status: " + ThievingAgent.status + "; log: " + log);
        // The order is checked. bankall empties the inventory before the bank opens. The note
        // toggle (varp 120 starts at 1) is pressed before the withdrawal. The wheel is needed
        // because slot 80 lies in row 10 of the 8-column grid (80 / 8 = 10), below the 250-high
        // view. The jar is dragged from slot 0 to slot 27 before Loot.
        SpkBossesTest.assertSentInOrder(sent,
                "ACTION button ::bankall", "ACTION menu Talk-to Banker", "ACTION bank tab -1",
                "ACTION menu Toggle note type=169", "ACTION wheel ", "ACTION menu Withdraw All Blood impling jar type=431 hash=30400", "ACTION key Escape",
                "ACTION drag 3214 slot 0 -> 27", "ACTION menu Loot Blood impling jar type=74 hash=30400",
                "ACTION menu Talk-to Banker", "ACTION bank tab -1");
        // With a limit of -1, split keeps trailing empty pieces, so exactly 2 pieces means the
        // action appears exactly once, even at the very end of the output.
        assertTrue(sent.split("ACTION menu Withdraw All", -1).length == 2 && sent.split("ACTION menu Loot", -1).length == 2,
                "one withdrawal and one Loot expected: " + sent);
        // The run goes on with the hunting kit.
        SpkThievingTest.waitFor(60_000, () -> SpkBossesTest.since(mark).contains("ACTION spawn loadout Blood imps") || !ThievingAgent.running,
                "no loadout spawn after the jars");
        // Waiting returns early if the run stops, so this check is what fails when the jars ended
        // the run instead of leading into the hunt.
        assertTrue(ThievingAgent.running, "the run stopped after the jars: " + ThievingAgent.status);
    }
}
