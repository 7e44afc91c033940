/*
 * Runs a Cerberus daily from Play against a scripted world, and checks that the configure dialog's
 * zone settings round-trip. The first test seeds a daily-progress file with nine Donator kills. It
 * then follows the sent actions one after another and answers each as the server would: it moves
 * the player, writes the boss's fields through reflection, and waits for the saved count. The
 * second test unticks VIP in the dialog, saves, and reloads the settings. Both tests overwrite
 * shared statics, so copies of the zones, loadout and prayer mode are taken when the class loads
 * and written back after all tests.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Cerberus dailies from Play: preset and Heal at home, the Donator zone command, an Attack, the kill saved, home and Bank all. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkCerberusTest {
    /**
     * At home with nothing carried, the fixed layout, a server that spawns and banks loadouts; loadout "Cerberus" (whip,
     * shark, restore); a Tamed Cerberus (hp 100) at 3134,3454, south of the wilderness.
     */
    static final String WORLD = "username=Tester\ngameState=30\nplayer.x=3099\nplayer.y=3488\nlevel.3=99\nlevel.5=70\nlayout=fixed\nserver.items=true\n"
            + "widget.3214.items=\nwidget.1688.items=\nitemdef.4151.name=Abyssal whip\nitemdef.4151.actions=,Wield,,,\n"
            + "itemdef.385.name=Shark\nitemdef.385.actions=Eat,,,,\nitemdef.3024.name=Super restore(4)\nitemdef.3024.actions=Drink,,,,\n"
            + "loadout.0.name=Cerberus\nloadout.0.items=385:1,3024:1\nloadout.0.worn=3:4151\n"
            + "npc.0=Tamed Cerberus,5862,3134,3454\nnpc.0.hp=100\nnpcdef.5862.actions=,Attack,,,\n";
    /**
     * Read when the class loads, before any test overwrites it.
     */
    static final Set<CerberusRules.CerberusZone> ZONES = CerberusDailies.enabledZones;
    static final String LOADOUT = CerberusDailies.loadout;
    static final CombatBoost.PrayerMode PRAYER = CombatBoost.forPreset("cerberus").prayer;

    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        // Waits even if the run was already stopping, so that the next class starts with no run.
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the Cerberus run did not stop");
        CerberusDailies.enabledZones = ZONES;
        CerberusDailies.loadout = LOADOUT;
        CombatBoost.forPreset("cerberus").prayer = PRAYER;
    }

    static Properties read(Path file) {
        Properties saved = new Properties();
        // A missing or unreadable file yields empty Properties, so a caller polling for a value
        // sees null until the file is written.
        try (InputStream in = Files.newInputStream(file)) {
            saved.load(in);
        } catch (java.io.IOException notYet) {
            // written again after the kill
        }
        return saved;
    }

    /** Donator only, 9 of its 10 kills saved today: the tenth kill ends the zone, then home, Bank all and the finish. */
    @Test
    @Order(1)
    void playSendsTheZoneCommandAttacksTheBossSavesTheKillAndFinishesAtHome() throws Exception {
        SpkBossesTest.give(WORLD);
        CerberusDailies.enabledZones = Set.of(CerberusRules.CerberusZone.DONATOR);
        CerberusDailies.loadout = "Cerberus";
        CombatBoost.forPreset("cerberus").prayer = CombatBoost.PrayerMode.MANUAL;
        // The progress file sits two levels above the slot file's folder, under daily-progress.
        // Its name is the lower-case user name in unpadded URL-safe Base64.
        Path file = EventSlotLock.defaultSlotPath().getParent().getParent().resolve("daily-progress").resolve("cerberus-"
                + Base64.getUrlEncoder().withoutPadding().encodeToString("tester".getBytes(StandardCharsets.UTF_8)) + ".properties");
        Files.createDirectories(file.getParent());
        // A reset time taken from defaultReset of now keeps the seeded count inside the current
        // day. The run therefore sees 9 of 10 Donator kills and needs one more.
        Files.writeString(file, "nextReset=" + CerberusRules.defaultReset(System.currentTimeMillis()) + "\ndonator=9\n");
        int mark = SpkThievingTest.out().length();
        SpkBossesTest.play("Cerberus daily", "cerberus");
        // Each step is looked for after the one before; the test answers as the server.
        int step = SpkThievingSetupTest.sent(mark, "ACTION spawn loadout Cerberus");
        step = SpkThievingSetupTest.sent(step, "ACTION button ::nurse");
        step = SpkThievingSetupTest.sent(step, "ACTION command ::dzone");
        // Places the player near the boss once the zone command has been seen.
        move(3130, 3450); // the teleport into the zone
        step = SpkThievingSetupTest.sent(step, "ACTION menu Attack Tamed Cerberus");
        Object boss = ((Object[]) ThievingAgent.client.getClass().getField("npcs").get(ThievingAgent.client))[0];
        // M is set to 0 first and valid is cleared 500 ms later. This lets the agent observe the
        // change on a still-valid NPC before it disappears.
        boss.getClass().getField("M").setInt(boss, 0); // the boss dies and despawns
        Thread.sleep(500);
        boss.getClass().getField("valid").setBoolean(boss, false);
        // Polls the file because the kill is written while the run goes on; the seeded 9 plus this
        // kill gives 10.
        SpkThievingTest.waitFor(10_000, () -> "10".equals(read(file).getProperty("donator")), "the kill was not saved: " + read(file));
        // The untouched VIP count is still written, as 0.
        assertEquals("0", read(file).getProperty("vip"));
        assertEquals("D 10/10 | E 0/10 | VIP 0/10", CerberusDailies.progress());
        // Searched from the Attack step onward, so a ::home sent before the kill would not count.
        step = SpkThievingSetupTest.sent(step, "ACTION command ::home"); // after the loot wait
        move(3099, 3488);
        SpkThievingSetupTest.sent(step, "ACTION button ::bankall");
        // The run must both stop and show the finished status; either one alone fails.
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running
                && ThievingAgent.statusArea.getText().startsWith("Cerberus dailies finished"), "the run did not finish");
        assertTrue(ThievingAgent.statusArea.getText().contains("D 10/10 | E 0/10 | VIP 0/10"), ThievingAgent.statusArea.getText());
    }

    /** The server moves the player to a world tile (in the loaded region 3048..3151, 3440..3543). */
    static void move(int x, int y) throws Exception {
        Object player = ThievingAgent.client.getClass().getMethod("aJ").invoke(ThievingAgent.client);
        // Coordinates become offsets from the region corner 3048,3440. Worked: move(3130, 3450)
        // sets ac to 82 × 128 + 64 = 10560 and ad to 10 × 128 + 64 = 1344.
        player.getClass().getField("ac").setInt(player, (x - 3048) * 128 + 64);
        player.getClass().getField("ad").setInt(player, (y - 3440) * 128 + 64);
    }

    /** Configure → Cerberus daily: a zone box saved to rspsmate-scripts.properties and read back. */
    @Test
    @Order(2)
    void configureSavesTheZonesAndLoadReadsThemBack() throws Exception {
        // Starts with every zone enabled, so unticking VIP leaves exactly Donator and Extreme.
        CerberusDailies.enabledZones = Set.of(CerberusRules.CerberusZone.values());
        CerberusDailies.loadout = LOADOUT;
        JDialog dialog = SpkReaversTest.configure("Cerberus daily", "cerberus");
        try {
            JCheckBox vip = SpkStartTest.find(dialog, JCheckBox.class).stream()
                    .filter(box -> box.getText().startsWith("VIP (")).findFirst().orElseThrow();
            // One click unticks VIP, which is ticked because every zone was enabled.
            SwingUtilities.invokeAndWait(vip::doClick);
            Properties saved = SpkReaversTest.save(dialog);
            assertEquals("false", saved.getProperty("cerberus.zone.VIP"));
            assertEquals("true", saved.getProperty("cerberus.zone.DONATOR"));
            // Emptied first so that the assertion passes only if loadSettings really reads the
            // saved zones back.
            CerberusDailies.enabledZones = Set.of();
            ScriptSelector.loadSettings();
            assertEquals(Set.of(CerberusRules.CerberusZone.DONATOR, CerberusRules.CerberusZone.EXTREME), CerberusDailies.enabledZones);
        } finally {
            // Restores the zones even on failure; the loadout was already set back to LOADOUT at
            // the start.
            CerberusDailies.enabledZones = ZONES;
            SpkReaversTest.close(dialog);
        }
    }
}
