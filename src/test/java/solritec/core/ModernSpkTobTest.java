package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Theatre of Blood from Play on the newer SpawnPK client layout (stand-in spk-modern-client.jar), whose scene frames the rooms read. */
class ModernSpkTobTest {
    @AfterAll
    static void stopTheRun() throws Exception {
        SpkTobTest.stopTheRun();
    }

    /**
     * Play: bank all, the saved kit spawned, home Heal, the heart and the ranged switch, the coffer baseline, then the party
     * at the Librarian, Ready and Yes, the arrival in the Theatre (the test moving the player as the server would) and Maiden.
     */
    @Test
    void playPreparesAtHomeThenFightsMaiden() throws Exception {
        SpkThievingTest.start();
        SpkBossesTest.give(SpkTobTest.WORLD);
        TobLoadoutSettings.loadoutName = "Raid hybrid";
        int mark = SpkThievingTest.out().length();
        Set<String> statuses = new LinkedHashSet<>();
        SpkBossesTest.play("Theatre of Blood (development)", "tob");
        SpkCoxTest.await(mark, "ACTION menu Confirm", statuses);
        SpkCoxTest.load(SpkTobTest.THEATRE);
        // The arrival counts the attempt (the progress line).
        SpkThievingTest.waitFor(30_000, () -> TheatreRaid.progress().startsWith("Normal ToB / LOBBY / attempts 1 /"), "no arrival");
        String sent = SpkBossesTest.since(mark);
        String[] steps = {"ACTION button ::bankall\n", "ACTION spawn loadout Raid hybrid\n", "ACTION button ::nurse\n",
            "ACTION menu Invigorate Enchanted heart", "ACTION menu Wield Toxic blowpipe", "ACTION command ::claimcoffer\n",
            "ACTION menu Talk-to Librarian", "ACTION menu Ready", "ACTION menu Confirm"};
        for (int i = 1; i < steps.length; i++) {
            assertTrue(sent.indexOf(steps[i - 1]) >= 0 && sent.indexOf(steps[i]) > sent.indexOf(steps[i - 1]),
                    steps[i] + " not after " + steps[i - 1] + ":\n" + sent);
        }
        assertTrue(statuses.contains("ToB: opening a private Normal raid."), statuses.toString());
        // Maiden's room: Protect from Magic, then Attack; a blood splat under the player makes it walk off that tile.
        int room = SpkThievingTest.out().length();
        SpkThievingTest.waitFor(20_000, () -> SpkThievingTest.out().substring(room).contains("ACTION menu Attack The Maiden of Sugadinti"),
                "Maiden was not attacked: " + ThievingAgent.statusArea.getText());
        String fight = SpkThievingTest.out().substring(room);
        assertTrue(fight.indexOf("Activate Protect from Magic") >= 0
                && fight.indexOf("Activate Protect from Magic") < fight.indexOf("Attack The Maiden"), "no Protect from Magic first:\n" + fight);
        int splat = SpkThievingTest.out().length();
        SpkCoxTest.load(SpkTobTest.THEATRE + "graphic.0=3170,4446\n");
        SpkThievingTest.waitFor(10_000, () -> SpkThievingTest.out().substring(splat).contains("ACTION walk "), "no walk off the blood splat");
        String walk = SpkThievingTest.out().substring(splat).split("ACTION walk ")[1].split("\n")[0];
        assertTrue(!walk.equals("3170,4446"), "walked onto the splat");
    }
}
