/*
 * Checks a Rock crab training run. The agent should send ::train, attack the nearest Rock crab
 * rather than the cow or the Rocks NPC, count XP gains in its status, and end once a kill limit of
 * one is met. The test loads WORLD into the client, then acts as the server by raising XP entries
 * and setting fields on the player and the crab, waiting on the agent's output and status text
 * after each step.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Rock crab training from Play in the SpawnPK stand-in: ::train, Attack on a crab, kill limit. */
class SpkRockCrabTest {
    /** At the Rock crabs (not home) with two crabs of 50 HP, a disguised one (Rocks) and a cow near by. */
    static final String WORLD = "username=Tester\ngameState=30\nregion.x=2624\nregion.y=3648\nplayer.x=2672\nplayer.y=3712\n"
            + "level.0=60\nlevel.1=60\nlevel.2=60\nlevel.3=60\nlevel.5=43\nxp.0=273742\nxp.1=273742\nxp.2=273742\nxp.3=273742\n"
            + "widget.3214.items=\nwidget.1688.items=\nnpcdef.100.actions=,Attack,,,Examine\nnpcdef.101.actions=,Attack,,,Examine\n"
            + "npc.0=Cow,101,2671,3711\nnpc.0.hp=8\nnpc.1=Rock crab,100,2674,3713\nnpc.1.hp=50\n"
            + "npc.2=Rock crab,100,2682,3722\nnpc.2.hp=50\nnpc.3=Rocks,102,2690,3700\n";

    /** The test's own active lease for spk.training (the launcher's membership reply), then Play on the task. */
    static void play() throws Exception {
        SpkBossesTest.play("Rock crab training", "training");
    }

    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the training run did not stop");
    }

    static Object npc(int index) throws Exception {
        // The element at the given index of the array that aK returns. Array.get reads it without
        // knowing the array's type.
        return java.lang.reflect.Array.get(ThievingAgent.client.getClass().getMethod("aK").invoke(ThievingAgent.client), index);
    }

    @Test
    void playTeleportsWithTrainAttacksTheNearestCrabAndStopsAtTheKillLimit() throws Exception {
        SpkThievingTest.start();
        SpkThievingTest.waitFor(60_000, () -> !ThievingAgent.running, "the previous run did not end");
        Properties world = new Properties();
        world.load(new StringReader(WORLD));
        // The client's load takes the parsed WORLD properties, replacing the world an earlier test
        // left.
        ThievingAgent.client.getClass().getMethod("load", Properties.class).invoke(ThievingAgent.client, world);
        // With a limit of 1, a single confirmed kill should end the run.
        CrabTrainingAgent.killLimit = 1;
        int mark = SpkThievingTest.out().length();
        play();
        // npc.1 is two tiles east and one north of the player at (2672, 3712), while npc.2 is ten
        // tiles east and ten north. The nearest crab is therefore expected as hash=1.
        String attack = "ACTION menu Attack Rock crab type=412 hash=1";
        // The wait also ends if the run stops, so a failed start reports its status and output at
        // once.
        SpkThievingTest.waitFor(40_000, () -> SpkThievingTest.out().indexOf(attack, mark) >= 0 || !ThievingAgent.running, "no Attack");
        String sent = SpkThievingTest.out().substring(mark);
        assertTrue(sent.contains(attack), "no Attack on the nearest Rock crab: " + ThievingAgent.status + "\n" + sent);
        // ::train must be present and come before the Attack.
        assertTrue(sent.indexOf("ACTION command ::train") >= 0 && sent.indexOf("ACTION command ::train") < sent.indexOf(attack),
                "::train was not sent before the Attack:\n" + sent);
        // The cow, the farther crab (hash=2) and the Rocks NPC must never appear in the output.
        assertTrue(!sent.contains("Cow") && !sent.contains("hash=2") && !sent.contains("Rocks"), "attacked something else:\n" + sent);
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().startsWith("Rock crab training: 0 crabs / XP +0 / AFK 0"),
                "the status does not show the training line");

        // The server's answer: the player gains XP, fights crab 1 and the crab dies.
        int[] xp = (int[]) ThievingAgent.client.getClass().getField("ka").get(ThievingAgent.client);
        // The two gains add up to 160 + 53 = 213, which the status must show as XP +213.
        xp[0] += 160;
        xp[3] += 53;
        SpkThievingTest.waitFor(10_000, () -> ThievingAgent.statusArea.getText().startsWith("Rock crab training: 0 crabs / XP +213 / AFK 0"),
                "the status does not count the XP");
        Object player = ThievingAgent.client.getClass().getMethod("aJ").invoke(ThievingAgent.client);
        // The player's m is set to 1 and the crab's M to 0, after which the run must count one
        // kill and stop.
        player.getClass().getField("m").setInt(player, 1);
        npc(1).getClass().getField("M").setInt(npc(1), 0);
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the kill limit of 1 did not end the run");
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().startsWith("Training: completed"), "no completion status");
        // The full final line is compared, so both the kill count and the XP total must be exact.
        assertEquals("Training: completed 1 confirmed Rock crab kills; XP +213.", ThievingAgent.statusArea.getText());
    }
}
