/*
 * Plays one full Chambers of Xeric raid, answering each sent action by loading the next world into
 * the client. Repetition is turned off so the run ends after the reward check. The test passes
 * through the lobby, Tekton, the supply room and the Olm corridor, swaps the potion doses, kills
 * the three Olm parts, and returns home to a larger coffer. It then checks the order of every sent
 * action, the log written since the run began, and the final status. The world strings build on
 * SpkCoxTest's KIT and CARRIED, so changes there carry into every stage.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Chambers of Xeric from Play to the reward check in the SpawnPK stand-in: after Tekton (SpkCoxTest's worlds) the room's
 * Passage, the supply room's Passage, the Olm preparation outside the barrier and its Quick-pass, the Olm claws and head
 * fought under Protect from Magic, the Ancient chest Search, and at home the coffer delta confirmed through ::claimcoffer.
 */
class SpkCoxRewardTest {
    /** Tekton gone: the player two tiles from the room's recorded exit Passage (3352,5328). */
    static final String CLEARED = SpkCoxTest.KIT + "region.x=3296\nregion.y=5272\nplayer.x=3352\nplayer.y=5326\nwidget.3214.items="
            + SpkCoxTest.CARRIED + "\nwidget.1688.items=,,,4151:1\nobjectdef.29789.name=Passage\nobjectdef.29789.actions=Enter,,,,\n"
            + "object.0=29789,3352,5328\n";
    /** The supply room: its Passage (3311,5471) two tiles away and the gourd tree (3304,5450). */
    static final String SUPPLY = SpkCoxTest.KIT + "region.x=3264\nregion.y=5400\nplayer.x=3311\nplayer.y=5469\nwidget.3214.items="
            + SpkCoxTest.CARRIED + "\nwidget.1688.items=,,,4151:1\nobjectdef.29789.name=Passage\nobjectdef.29789.actions=Enter,,,,\n"
            + "object.0=29789,3311,5471\nobjectdef.29772.name=Gourd tree\nobjectdef.29772.actions=Pick-from,,,,\nobject.1=29772,3304,5450\n";
    /**
     * Outside the Olm barrier (3231,5729): the corridor, the barrier with Quick-pass and the rope (3232,5718); the potions
     * drinkable and Mystic Might in the prayer book.
     */
    static final String OLM = SpkCoxTest.KIT + "region.x=3184\nregion.y=5680\nitemdef.12908.actions=Drink,,,,\nitemdef.2452.actions=Drink,,,,\n"
            + "itemdef.12910.name=Anti-venom(3)\nitemdef.2454.name=Antifire potion(3)\n"
            + "widget.5608.children=21001:10:10,21002:60:10,21003:110:10,21004:10:60,21005:60:60\n" + SpkCoxTest.prayer(21005, "Mystic Might", 104)
            + "objectdef.29879.name=Mystical barrier\nobjectdef.29879.actions=Pass,Quick-pass,,,\nobject.0=29879,3231,5729\n"
            + "objectdef.29996.name=Rope\nobjectdef.29996.actions=Climb,,,,\nobject.1=29996,3232,5718\n";
    /**
     * The Olm world with the player two tiles south of the barrier, carrying the full kit with
     * 4151 in the equipment list.
     */
    static final String CORRIDOR = OLM + "player.x=3231\nplayer.y=5727\nwidget.3214.items=" + SpkCoxTest.CARRIED + "\nwidget.1688.items=,,,4151:1\n";
    /**
     * Past the barrier, six tiles from the Ancient chest (3233,5751; walks arrive): the trident worn (the whip where it was carried), a dose
     * drunk from both protection potions; the right claw, the head and the left claw (600 hitpoints each).
     */
    static final String ARENA = OLM + "player.x=3233\nplayer.y=5745\nserver.walks=true\nwidget.1688.items=,,,12899:1\nwidget.3214.items="
            + SpkCoxTest.CARRIED.replace("12899:1", "4151:1").replace("2452:1,12908:1", "2454:1,12910:1") + "\nobjectdef.30028.name=Ancient chest\n"
            + "objectdef.30028.actions=Search,,,,\nobject.2=30028,3233,5751\nnpc.0=Great Olm (Right claw),5651,3230,5747\nnpc.0.hp=600\n"
            + "npc.1=Great Olm,5652,3233,5747\nnpc.1.hp=600\nnpc.2=Great Olm (Left claw),5653,3236,5747\nnpc.2.hp=600\n"
            + "npcdef.5651.actions=,Attack,,,\nnpcdef.5652.actions=,Attack,,,\nnpcdef.5653.actions=,Attack,,,\n";
    /** Home again: the coffer now holds the raid's reward beside the baseline's coins. */
    static final String HOME = SpkCoxTest.WORLD + "widget.36025.items=995:5000,21034:1\nitemdef.21034.name=Dexterous prayer scroll\n";

    @AfterAll
    static void stopTheRun() throws Exception {
        SpkCoxTest.stopTheRun();
    }

    /** The server's kill: the NPC at index i of the client's NPC array (the object the agent tracks) reaches 0 hitpoints. */
    static void kill(int i) throws Exception {
        // Calls the client's aK and sets M to 0 on element i. The index follows the npc.N order of
        // the world that is loaded.
        Object npc = ((Object[]) ThievingAgent.client.getClass().getMethod("aK").invoke(ThievingAgent.client))[i];
        npc.getClass().getField("M").setInt(npc, 0);
    }

    /** Waits for the action after mark, then gives the client the next world; returns the new mark. */
    static int next(int mark, String action, String world, Set<String> statuses) throws Exception {
        // The mark is taken after the action is seen and before the world changes, so the next
        // search starts past this action.
        SpkCoxTest.await(mark, action, statuses);
        int now = SpkThievingTest.out().length();
        // A null world waits for the action without moving the player.
        if (world != null) SpkCoxTest.load(world);
        return now;
    }

    @Test
    void playClearsTektonEntersOlmFightsItSearchesTheChestAndConfirmsTheCofferReward() throws Exception {
        SpkBossesTest.give(SpkCoxTest.WORLD);
        java.util.Properties once = new java.util.Properties();
        // Goes through CoxRoutine.loadSettings, the same path that saved settings take.
        once.setProperty("cox.repeatRaids", "false"); // one raid: the run ends after its reward check
        CoxRoutine.loadSettings(once);
        CoxSettings.loadoutName = "Raid hybrid";
        CoxSettings.hybridBoost = BoostPolicy.BoostMode.NONE;
        int mark = SpkThievingTest.out().length();
        // Byte size of the log before the run, so only what this run writes is searched later;
        // zero if no log exists yet.
        long logStart = Files.exists(ThievingAgent.logFile) ? Files.size(ThievingAgent.logFile) : 0;
        Set<String> statuses = new LinkedHashSet<>();
        SpkBossesTest.play("Chambers of Xeric", "cox");
        int step = next(mark, "ACTION menu Confirm", SpkCoxTest.LOBBY, statuses);
        step = next(step, "ACTION menu Enter Passage", SpkCoxTest.ROOM, statuses);
        // No world change here: the Tekton room stays loaded until the kill.
        step = next(step, "ACTION menu Attack Tekton", null, statuses);
        kill(0);
        Thread.sleep(1_000); // the agent sees Tekton at 0 hitpoints; then the server removes it
        // An empty action always matches, so this step only loads the cleared room after the
        // pause.
        step = next(step, "", CLEARED, statuses);
        step = next(step, "ACTION menu Enter Passage", SUPPLY, statuses);
        step = next(step, "ACTION menu Enter Passage", CORRIDOR, statuses);
        // Both drinks are searched from the same step because both come in the corridor before the
        // Quick-pass.
        SpkCoxTest.await(step, "ACTION menu Drink Anti-venom(4)", statuses);
        SpkZulrahTest.move(12908, 12910); // the server's answer to Drink: a dose less
        SpkCoxTest.await(step, "ACTION menu Drink Antifire potion(4)", statuses);
        SpkZulrahTest.move(2452, 2454);
        // The Quick-pass answer is the arena world, where the Olm parts stand.
        step = next(step, "ACTION menu Quick-pass Mystical barrier", ARENA, statuses);
        String[] parts = {"Great Olm (Right claw)", "Great Olm (Left claw)", "Great Olm type"}; // "type": the head's own menu row
        // Maps attack order to NPC index: in ARENA the right claw is npc.0, the left claw npc.2
        // and the head npc.1.
        int[] index = {0, 2, 1};
        for (int i = 0; i < parts.length; i++) {
            SpkCoxTest.await(step, "ACTION menu Attack " + parts[i], statuses);
            kill(index[i]);
        }
        // HOME adds a Dexterous prayer scroll beside the coffer's 5000 coins; that is the gain the
        // reward check must find.
        step = next(step, "ACTION command ::home", HOME, statuses);
        SpkCoxTest.awaitEnd(statuses, "the run did not end after the reward check: ");
        String sent = SpkBossesTest.since(mark);
        // The list starts with the baseline ::claimcoffer at home and ends with the confirming
        // one. Protect from Magic appears once before the Quick-pass and again in the arena.
        String[] steps = {"ACTION command ::claimcoffer\n", "ACTION menu Attack Tekton", "ACTION menu Enter Passage",
            "ACTION menu Enter Passage", "ACTION menu Drink Anti-venom(4)", "ACTION menu Drink Antifire potion(4)",
            "ACTION menu Activate Protect from Magic", "ACTION menu Quick-pass Mystical barrier", "ACTION menu Activate Protect from Magic",
            "ACTION menu Attack Great Olm (Right claw)", "ACTION menu Attack Great Olm (Left claw)", "ACTION menu Attack Great Olm type",
            "ACTION menu Search Ancient chest", "ACTION command ::home\n", "ACTION command ::claimcoffer\n"};
        SpkBossesTest.assertSentInOrder(sent, steps);
        byte[] logged = Files.readAllBytes(ThievingAgent.logFile);
        // Decodes only the bytes after logStart; the int casts hold while the log stays under 2
        // GB.
        String log = new String(logged, (int) logStart, logged.length - (int) logStart, java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(log.contains("CoX completed Normal raid and native coffer reward confirmed: Normal CoX / attempts 1 / completed 1"
                + " / rewards 1"), log);
        // The exact text also shows that repetition stayed off.
        SpkThievingTest.waitFor(10_000, () -> ThievingAgent.statusArea.getText().equals(
                "CoX practice: Normal CoX / attempts 1 / completed 1 / rewards 1. Reward confirmed; repetition disabled."),
                "no reward status: " + ThievingAgent.statusArea.getText());
    }
}
