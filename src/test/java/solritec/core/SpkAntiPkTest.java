/*
 * Tests Anti-PK two ways: live against the running client, and as a bare rule against the Rules
 * context. The live test toggles the test's lease between no VIP and VIP, adds or removes the
 * threat player by reloading the world, and searches console text after a mark for the ::home
 * command. The rule test calls EscapeMonitor.evaluate, which plans through schedule into
 * Rules.task, then confirmEscape with that task, and counts home() calls. The finally block puts
 * the lease and world back because later tests share the client.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/**
 * The always-on Client Anti-PK (VIP only): in the wilderness, with no script running, a player
 * targeting us makes the agent submit ::home; without VIP nothing is sent.
 */
class SpkAntiPkTest {
    /** Level 11 wilderness (3100,3600); "Pker Bob" (index 1, no skull) two tiles away interacts with us (32768 + di 0). */
    static final String WILDERNESS = "username=Tester\ngameState=30\nlevel.3=99\nregion.x=3048\nregion.y=3560\n"
            + "player.x=3100\nplayer.y=3600\n";
    /**
     * Added to WILDERNESS to put the threat in the world and left off to take it out again.
     */
    static final String THREAT = "players.1=Pker Bob,3102,3601,-1,32768\n";

    @Test
    void aPlayerTargetingUsInTheWildernessSendsHomeOnlyWithVip() throws Exception {
        // Starts or reuses the shared client and waits for any script from an earlier test to end,
        // since Anti-PK is only meant to act with no script running.
        SpkThievingTest.start();
        SpkThievingTest.waitFor(60_000, () -> !ThievingAgent.running, "a script is still running");
        // Only output after this mark is searched, so commands sent by earlier tests do not count.
        int mark = SpkThievingTest.out().length();
        try {
            lease(false);
            load(WILDERNESS + THREAT);
            // A fixed 2-second pause gives the agent time to act; the absence of any command
            // afterwards is the pass condition.
            Thread.sleep(2_000);
            assertFalse(SpkThievingTest.out().substring(mark).contains("ACTION command"), "Anti-PK acted without VIP");

            JCheckBox toggle = SpkStartTest.find(SpkThievingTest.panel, JCheckBox.class).stream() // in the PK Assist tab
                    .filter(box -> box.getText().contains("Anti-PK")).findFirst().orElseThrow();
            // Without VIP the switch must become disabled.
            SpkThievingTest.waitFor(5_000, () -> !toggle.isEnabled(), "the Anti-PK switch is usable without VIP");
            // The threat is taken away before VIP is granted, so granting VIP alone must send
            // nothing.
            load(WILDERNESS);
            lease(true);
            // With VIP the switch must be both enabled and shown on.
            SpkThievingTest.waitFor(5_000, () -> toggle.isEnabled() && toggle.isSelected(), "the Anti-PK switch does not show ON with VIP");
            Thread.sleep(1_000);
            assertFalse(SpkThievingTest.out().substring(mark).contains("ACTION command"), "Anti-PK acted with no threat");

            load(WILDERNESS + THREAT); // the player appears
            SpkThievingTest.waitFor(10_000, () -> SpkThievingTest.out().substring(mark).contains("ACTION command ::home"),
                    "no ::home on a player targeting us");
            SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText()
                    .equals("Anti-PK: enemy detected; automatic ::home requested."), "no Anti-PK status");
        } finally {
            // Runs whether the test passed or failed, dropping VIP and reloading the shared
            // scenario so later tests start from the same world.
            lease(false);
            load(Files.readString(Path.of("src/test/resources/spk-scenario.properties"))); // back home, as started
        }
    }

    /** The test's own lease (the launcher's membership reply), with or without VIP. */
    static void lease(boolean vip) {
        // validUntil and vipUntil are both 3,600,000 ms, one hour, after now, and the same now is
        // passed to applyProperties so both times are measured from one instant.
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
        // The world is handed to the client's public load method reflectively.
        ThievingAgent.client.getClass().getMethod("load", Properties.class).invoke(ThievingAgent.client, properties);
    }

    /** The escape rule: a player targeting us in the wilderness gives ::home once, confirmed only while the threat lasts. */
    @Test
    void theEscapeRuleSendsHomeOnlyForALastingWildernessThreatWithoutAScript() throws Exception {
        Rules wild = new Rules(new Point(3100, 3600));
        // For a threat at (3100,3600) evaluate must plan an escape, which schedule stores in task.
        wild.monitor.evaluate(wild);
        assertNotNull(wild.task, "no escape planned for a player targeting us at level 11");
        // Confirming while threat() is still true must call home() exactly once.
        wild.monitor.confirmEscape(wild.task, wild);
        assertEquals(1, wild.homes.get(), "the planned escape did not send ::home");

        Rules gone = new Rules(new Point(3100, 3600));
        gone.monitor.evaluate(gone);
        gone.threat = false; // the attacker left before the game thread confirmed
        // The same plan is confirmed, but with threat() now false home() must not be called.
        gone.monitor.confirmEscape(gone.task, gone);
        assertEquals(0, gone.homes.get(), "sent ::home for a threat that was gone");

        Rules scripted = new Rules(new Point(3100, 3600));
        scripted.script = true; // a running script has its own safety
        scripted.monitor.evaluate(scripted);
        assertNull(scripted.task, "Anti-PK acted while a script runs");

        Rules outside = new Rules(new Point(3100, 3500)); // south of the wilderness ditch
        // (3100,3500) is 100 tiles south of the threat case; with the same player and threat no
        // task may be planned.
        outside.monitor.evaluate(outside);
        assertNull(outside.task, "Anti-PK acted outside the wilderness");
    }

    /** A world for the escape rule: logged in at a tile, a player targeting us unless threat is cleared. */
    static final class Rules implements AntiPkController.PkContext {
        /**
         * Each Rules owns its monitor, so the four cases share no escape state.
         */
        final AntiPkController.EscapeMonitor monitor = new AntiPkController.EscapeMonitor();
        final Object source = new Object(), actor = new Object();
        final LocalPlayer.Entity position;
        final AtomicInteger homes = new AtomicInteger();
        AntiPkController.EscapeTask task;
        /**
         * threat starts true and script false, the live-threat default each case then changes.
         */
        boolean threat = true, script;

        Rules(Point tile) {
            // The tile is passed together with tile.x - 48 and tile.y - 48, so (3100,3600) also
            // gives 3052 and 3552; the other arguments are the same for every case.
            position = new LocalPlayer.Entity(source, null, source, 30, tile, tile.x - 48, tile.y - 48, 0, false, null, false);
        }

        /**
         * Real clock time, so any timing inside the monitor runs against System.currentTimeMillis.
         */
        public long time() { return System.currentTimeMillis(); }
        /**
         * enabled true, readOnly false and hp 99 are fixed, leaving script, position and threat as
         * the only inputs that differ between cases.
         */
        public boolean enabled() { return true; }
        public boolean readOnly() { return false; }
        public boolean script() { return script; }
        public Object source() { return source; }
        public Object actor() { return actor; }
        public LocalPlayer.Entity position() { return position; }
        public int hp() { return 99; }
        public boolean threat() { return threat; }
        /**
         * Keeps only the last planned task; a case reads it as null when nothing was planned.
         */
        public void schedule(AntiPkController.EscapeTask planned) { task = planned; }
        public void home() { homes.incrementAndGet(); }
        /**
         * Reports are dropped; the cases check task and homes instead.
         */
        public void report(String message) { }
    }
}
