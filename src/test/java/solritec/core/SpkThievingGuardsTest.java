package solritec.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Array;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The guards of the Thieving loop: the AFK patrol guard is talked to before any Steal, a jail pauses the run until release. */
class SpkThievingGuardsTest {
    @AfterAll
    static void stopTheRun() throws Exception {
        SpkThievingStopsTest.stopTheRun();
    }

    /** The patrol guard stands next to the player at level 60; once talked to, the server takes him away. */
    @Test
    void theAfkPatrolGuardIsTalkedToThenTheRunSteals() throws Exception {
        SpkBossesTest.give(String.format(SpkThievingStopsTest.HOME, 60)
                + "npc.0=AFK patrol guard,3001,3102,3489\nnpcdef.3001.actions=Talk-to,,,,\n");
        int mark = SpkThievingTest.out().length();
        SpkThievingTest.play();
        int talk = SpkThievingSetupTest.sent(mark, "ACTION menu Talk-to AFK patrol guard");
        assertFalse(SpkThievingTest.out().substring(mark, talk).contains("ACTION menu Steal-from"), "stole with the guard around");
        Object guard = Array.get(ThievingAgent.client.getClass().getMethod("aK").invoke(ThievingAgent.client), 0);
        guard.getClass().getField("valid").setBoolean(guard, false); // the guard leaves
        SpkThievingSetupTest.sent(talk, "ACTION menu Steal-from General stall");
        assertTrue(ThievingAgent.running, "the run stopped: " + ThievingAgent.status);
    }

    /** "You are jailed." stops all input until "You are no longer jailed."; then the run steals again. */
    @Test
    void aJailPausesTheRunUntilTheRelease() throws Exception {
        SpkBossesTest.give(String.format(SpkThievingStopsTest.HOME, 60));
        int mark = SpkThievingTest.out().length();
        SpkThievingTest.play();
        SpkThievingSetupTest.sent(mark, "ACTION menu Steal-from General stall");
        Object client = ThievingAgent.client;
        client.getClass().getMethod("chat", String.class).invoke(client, "You are jailed.");
        SpkThievingTest.waitFor(5_000, JailGuard::blocked, "the jail message was not seen");
        Thread.sleep(1_000); // a click under way ends
        int jailed = SpkThievingTest.out().length();
        Thread.sleep(6_000);
        assertFalse(SpkThievingTest.out().substring(jailed).contains("ACTION "), "input while jailed: " + SpkThievingTest.out().substring(jailed));
        assertTrue(ThievingAgent.running, "the jail stopped the run: " + ThievingAgent.status);
        client.getClass().getMethod("chat", String.class).invoke(client, "You are no longer jailed.");
        SpkThievingSetupTest.sent(jailed, "ACTION menu Steal-from General stall");
    }
}
