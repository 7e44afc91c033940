package solritec.core;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The always-on Client Anti-PK (VIP only): in the wilderness, with no script running, a player
 * targeting us makes the agent submit ::home; without VIP nothing is sent.
 */
class SpkAntiPkTest {
    /** Level 11 wilderness (3100,3600); "Pker Bob" (index 1, no skull) two tiles away interacts with us (32768 + di 0). */
    static final String WILDERNESS = "username=Tester\ngameState=30\nlevel.3=99\nregion.x=3048\nregion.y=3560\n"
            + "player.x=3100\nplayer.y=3600\n";
    static final String THREAT = "players.1=Pker Bob,3102,3601,-1,32768\n";

    @Test
    void aPlayerTargetingUsInTheWildernessSendsHomeOnlyWithVip() throws Exception {
        SpkThievingTest.start();
        SpkThievingTest.waitFor(60_000, () -> !ThievingAgent.running, "a script is still running");
        int mark = SpkThievingTest.out().length();
        try {
            lease(false);
            load(WILDERNESS + THREAT);
            Thread.sleep(2_000);
            assertFalse(SpkThievingTest.out().substring(mark).contains("ACTION command"), "Anti-PK acted without VIP");

            load(WILDERNESS);
            lease(true);
            Thread.sleep(1_000);
            assertFalse(SpkThievingTest.out().substring(mark).contains("ACTION command"), "Anti-PK acted with no threat");

            load(WILDERNESS + THREAT); // the player appears
            SpkThievingTest.waitFor(10_000, () -> SpkThievingTest.out().substring(mark).contains("ACTION command ::home"),
                    "no ::home on a player targeting us");
            SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText()
                    .equals("Anti-PK: enemy detected; automatic ::home requested."), "no Anti-PK status");
        } finally {
            lease(false);
            load(Files.readString(Path.of("src/test/resources/spk-scenario.properties"))); // back home, as started
        }
    }

    /** The test's own lease (the launcher's membership reply), with or without VIP. */
    static void lease(boolean vip) {
        long now = System.currentTimeMillis();
        Properties reply = new Properties();
        reply.putAll(Map.of("active", "true", "rightsVersion", "1", "validUntil", Long.toString(now + 3_600_000L)));
        if (vip) reply.putAll(Map.of("vip", "true", "vipUntil", Long.toString(now + 3_600_000L)));
        MembershipGate.applyProperties(reply, now, false);
    }

    /** Gives the running stand-in client this world. */
    static void load(String world) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(world));
        ThievingAgent.client.getClass().getMethod("load", Properties.class).invoke(ThievingAgent.client, properties);
    }
}
