/*
 * Plays the Implings job in a home world whose event timer puts the Hexed demon 45 seconds away,
 * and checks that the run detours into the Hole instead of teleporting. HOME builds on
 * SpkImplingsTest.HOME: item 25000 is added to both the loadout and the inventory and named with a
 * Wield action, ::e opens widget 21000 showing the timer text, and a Hole object offers Enter. The
 * test finds the sent ACTION lines by position to check their order: the timer query, then the
 * Poltergust and Protect from Magic, then Enter Hole. The AfterAll hook stops the run and sets
 * hexedOn back to true.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Hexed demon detour of the Implings run (HexedDemonHunter) from Play in the SpawnPK stand-in. */
class SpkImplingHexedTest {
    /**
     * SpkImplingsTest's home with a Poltergust T1 in the kit; ::e opens the event timer 21000 (the safe boss rises in
     * 45 seconds), and a Hole with Enter lies three tiles north of the player.
     */
    static final String HOME = SpkImplingsTest.HOME.replace("loadout.0.items=20997:1,", "loadout.0.items=20997:1,25000:1,")
            .replace("widget.3214.items=20997:1,", "widget.3214.items=20997:1,25000:1,")
            + "itemdef.25000.name=Poltergust T1\nitemdef.25000.actions=,Wield,,,Drop\nopens.e=21000\n"
            + "widget.21000.children=21001:10:10\nwidget.21001.text=Hexed demon (safe boss) rises in: 45 sec\n"
            + "objectdef.30000.name=Hole\nobjectdef.30000.actions=Enter,,,,\nobject.0=30000,3099,3491\n";

    @AfterAll
    static void stop() throws Exception {
        // Stops the Implings run this test started.
        SpkBossesTest.stopTheRun();
        ImplingLoadout.hexedOn = true;
    }

    /** With the spawn under a minute away, the run leaves for the Hole instead of the wilderness: Poltergust, then Enter. */
    @Test
    void aHexedSpawnUnderAMinuteAwaySendsTheRunIntoTheHoleBeforeAnyTeleport() throws Exception {
        SpkBossesTest.give(HOME);
        ImplingLoadout.witchesOn = false; // Configure: no Dark witches, the Hexed demon on
        ImplingLoadout.hexedOn = true;
        int mark = SpkThievingTest.out().length();
        SpkBossesTest.play("Implings", "implings");
        // Waits up to 90 seconds and returns early if the run stops, so a stopped run fails on the
        // next assertion with its status and output.
        SpkThievingTest.waitFor(90_000, () -> SpkBossesTest.since(mark).contains("ACTION menu Enter Hole") || !ThievingAgent.running,
                "no Enter Hole");
        String sent = SpkBossesTest.since(mark);
        assertTrue(sent.contains("ACTION menu Enter Hole"), "no Enter Hole: " + ThievingAgent.status + "\n" + sent);
        // indexOf returns -1 for a missing line. timer must be at least 0 and each comparison is
        // strict, so all three lines must be present and in this order.
        int timer = sent.indexOf("ACTION command ::e\n"), wield = sent.indexOf("ACTION menu Wield Poltergust T1");
        assertTrue(timer >= 0 && timer < wield && wield < sent.indexOf("ACTION menu Enter Hole"),
                "not the timer query, then the Poltergust, then the Hole:\n" + sent);
        int magic = sent.indexOf("ACTION menu Activate Protect from Magic");
        // Protect from Magic must come after the timer query and before the Hole.
        assertTrue(magic > timer && magic < sent.indexOf("ACTION menu Enter Hole"), "no Protect from Magic before the Hole:\n" + sent);
        assertFalse(sent.contains("Teleport to boss"), "teleported to the wilderness:\n" + sent);
        // After Enter, HexedDemonHunter.active must report true within 5 seconds.
        SpkThievingTest.waitFor(5_000, () -> HexedDemonHunter.active(), "the detour is not active");
    }
}
