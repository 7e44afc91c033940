/*
 * Runs the Implings job end to end in a fixed order. The first test starts from HOME, plays the
 * job and switches the world to WILD once the teleport is sent. It then checks the Catch, status
 * lines, radar tab, overlay and CSV rows. The second test relies on that run still hunting. The
 * world texts are built from key=value lines by button and prayers, and other test classes reuse
 * them, along with read and stop.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Implings job from Play in the SpawnPK stand-in: home kit, native PK teleport, then Catch in the wilderness. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkImplingsTest {
    /** The saved kit "Blood imps" (swift bow, Enchanted heart, food, restore, opened looting bag; net worn), carried and worn. */
    static final String KIT = "itemdef.10010.name=Blood butterfly net\nitemdef.10010.actions=,Wield,,,Drop\n"
            + "itemdef.20997.name=Swift bow\nitemdef.20997.actions=,Wield,,,Drop\nitemdef.20724.name=Enchanted heart\n"
            + "itemdef.20724.actions=Invigorate,,,,Drop\nitemdef.385.name=Shark\nitemdef.385.actions=Eat,,,,Drop\n"
            + "itemdef.3024.name=Super restore(4)\nitemdef.3024.actions=Drink,,,,Drop\nitemdef.11941.name=Looting bag\n"
            + "itemdef.11941.actions=Close,,,,Destroy\nloadout.0.name=Blood imps\n"
            + "loadout.0.items=20997:1,20724:1,385:1,385:1,3024:1,11941:1\nloadout.0.worn=3:10010\n"
            + "widget.3214.items=20997:1,20724:1,385:1,385:1,3024:1,11941:1\nwidget.1688.items=,,,10010:1\n"
            + "tab=3\ntab.3=3213\nwidget.3213.children=3214:10:10\nwidget.3214.size=4,7\n"
            + "username=Tester\ngameState=30\nlayout=fixed\nserver.items=true\nlevel.3=99\nlevel.5=70\n"
            + prayers("Protect Item", "Protect from Magic", "Protect from Missiles", "Protect from Melee");
    /**
     * At home; the spellbook (tab 6) has PK and Boss Teleports, each opening the teleport window 60400: title 60410,
     * one row 60412 (selecting it fills in the name 60405 and the level 60406), Teleport 60448 and Close 60402.
     */
    static final String HOME = KIT + "player.x=3099\nplayer.y=3488\ntab.6=1151\nwidget.1151.children=1152:0:0,1153:0:30\n"
            + button(1152, "PK Teleports", "cH:60400;60410:Wilderness Teleportation Network;60412:Graveyard;60405:;60406:")
            + button(1153, "Boss Teleports", "cH:60400;60410:Boss Teleportation Network;60412:Coming soon;60405:;60406:")
            + "widget.60400.children=60410:0:0,60402:460:0,60412:0:30,60405:200:30,60448:200:60,60406:200:90\n"
            + "widget.60410.size=200,20\nwidget.60405.size=150,20\nwidget.60406.size=150,20\n"
            + button(60402, "Close Window", "cH:-1") + button(60448, "Teleport to boss", "")
            + button(60412, "Select this teleport", "60405:Graveyard;60406:Level 12 singles") + "widget.60412.name=Select this teleport\n";
    /**
     * Level 12 wilderness (3100,3610) after the teleport: a Blood impling next to us, an Infernal impling on the next
     * tile (already near: no route is needed), and a Guardian imp 3 tiles away that fights another player (index 7).
     */
    static final String WILD = KIT + "region.x=3048\nregion.y=3560\nplayer.x=3100\nplayer.y=3610\n"
            + "npc.0=Blood impling,8085,3101,3611\nnpc.1=Infernal impling,8087,3101,3610\nnpc.2=Guardian imp,8153,3098,3608\n"
            + "npc.2.m=32775\nnpcdef.8085.actions=Catch\nnpcdef.8087.actions=Catch\nnpcdef.8153.actions=,Attack\n";

    /**
     * Builds the lines for a 100 by 20 text widget whose menu action is its own text. The click
     * line is written only when click is not empty.
     */
    static String button(int id, String text, String click) {
        String w = "widget." + id;
        return w + ".text=" + text + "\n" + w + ".size=100,20\n" + w + ".action=1," + text + "\n"
                + (click.isEmpty() ? "" : w + ".click=" + click + "\n");
    }

    /** The prayer book (side tab 5): each prayer a toggle whose state is a setting. */
    static String prayers(String... names) {
        StringBuilder book = new StringBuilder("tab.5=5608\nwidget.5608.children=");
        // Children sit 37 pixels apart in one row. With four prayers, widgets 5609 to 5612 sit at
        // x 0, 37, 74 and 111.
        for (int i = 0; i < names.length; i++) book.append(i == 0 ? "" : ",").append(5609 + i).append(':').append(i * 37).append(":0");
        for (int i = 0; i < names.length; i++) {
            String w = "\nwidget." + (5609 + i);
            // Each prayer gets an Activate action and setting 80 + i. In the KIT order, Protect
            // Item is setting 80 and Protect from Melee is setting 83.
            book.append(w).append(".size=30,30").append(w).append(".action=4,Activate ").append(names[i])
                    .append(w).append(".name=").append(names[i]).append(w).append(".setting=").append(80 + i);
        }
        // Each widget block starts with a newline, so the final newline is what ends the last
        // line.
        return book.append('\n').toString();
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops only a run still going, then waits up to 20 seconds for the running flag to drop
        // before touching the UI.
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the Implings run did not stop");
        // The box is clicked only when selected, on the event thread, and doClick fires its action
        // as a user click would.
        SwingUtilities.invokeAndWait(() -> radar().ifPresent(box -> { if (box.isSelected()) box.doClick(); })); // radar off again
    }

    @Test
    @Order(1)
    void playTeleportsToTheWildernessAndCatchesTheBestImpling() throws Exception {
        SpkBossesTest.give(HOME);
        ImplingLoadout.witchesOn = false; // Configure: no Dark witches, no Hexed demon (no Poltergust in the kit)
        ImplingLoadout.hexedOn = false;
        // orElseThrow fails the test at once if the panel has no radar checkbox.
        JCheckBox radar = radar().orElseThrow();
        SwingUtilities.invokeAndWait(() -> { if (!radar.isSelected()) radar.doClick(); }); // Radar tab: radar on
        Path sightings = ThievingAgent.scriptDirectory().resolve("impling-sightings.csv");
        Path journal = ThievingAgent.scriptDirectory().resolve("impling-observations.csv");
        // Only text past these offsets is searched below. read gives "" for a file that does not
        // exist yet, so the offset is then 0.
        int sighted = read(sightings).length(), journaled = read(journal).length(); // both files only grow
        int mark = SpkThievingTest.out().length();
        SpkBossesTest.play("Implings", "implings");
        // The wait also ends when the run stops, so a stopped run fails here with its status
        // instead of after the full 90 seconds.
        SpkThievingTest.waitFor(90_000, () -> SpkBossesTest.since(mark).contains("ACTION menu Teleport to boss") || !ThievingAgent.running,
                "no teleport");
        assertTrue(SpkBossesTest.since(mark).contains("ACTION menu Teleport to boss"), "no teleport: " + ThievingAgent.status);
        // The world changes only after the teleport is sent. WILD puts the Infernal impling on the
        // next tile, so no walking is needed before the Catch.
        SpkAntiPkTest.load(WILD); // the server moves us to the Graveyard
        SpkThievingTest.waitFor(60_000, () -> SpkBossesTest.since(mark).contains("ACTION menu Catch") || !ThievingAgent.running, "no Catch");
        String sent = SpkBossesTest.since(mark);
        // The Blood impling is adjacent too but ranks below the Infernal. The Guardian imp fights
        // another player (npc.2.m=32775), so neither may be acted on.
        assertTrue(sent.contains("ACTION menu Catch Infernal impling"), "no Catch on the Infernal impling: " + ThievingAgent.status);
        assertFalse(sent.contains("Catch Blood impling") || sent.contains("Attack Guardian"), "caught the wrong target: " + sent);
        SpkThievingTest.waitFor(5_000, () -> shows("Catch Infernal impling - player escape has priority..."), "no Catch status");
        SpkThievingTest.waitFor(5_000, () -> shows("Trip: Graveyard / "), "the Status tab does not show the trip");
        JTabbedPane tabs = SpkStartTest.find(SpkThievingTest.panel, JTabbedPane.class).get(0);
        // Radar lines are checked with the Radar tab selected. The finally block puts the first
        // tab back even when a wait fails.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Radar")));
        try {
            SpkThievingTest.waitFor(5_000, () -> shows("Infernal impling @ 3101,3610,0 - visible"), "the Radar tab does not list the impling");
            SpkThievingTest.waitFor(5_000, () -> shows("Infernal: 1 | 1 tiles | 3101,3610"), "no Nearby implings summary");
        } finally {
            SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(0));
        }
        // Any showing JWindow is taken as the target overlay.
        SpkThievingTest.waitFor(5_000, () -> java.util.Arrays.stream(java.awt.Window.getWindows())
                .anyMatch(window -> window instanceof JWindow && window.isShowing()), "no target overlay over the game");
        SpkThievingTest.waitFor(5_000, () -> read(sightings).substring(sighted).contains(",8087,Infernal impling,3101,3610,0"), "no radar sighting row");
        String row = read(sightings).substring(sighted).lines().filter(line -> line.contains(",8087,")).findFirst().orElseThrow();
        // The first column must lie within 600,000 ms (ten minutes) of now, which fails for a
        // value in seconds or any other unit.
        assertTrue(Math.abs(Long.parseLong(row.split(",")[0]) - System.currentTimeMillis()) < 600_000, "not observed_epoch_ms: " + row);
        // Matched as a fragment inside the row, so columns before and after it may hold anything.
        SpkThievingTest.waitFor(5_000, () -> read(journal).substring(journaled).contains(",infernal,R3JhdmV5YXJk,3101,3610,0,1,"), "no journal row"); // Graveyard
    }

    /** On the same trip the Guardian imp 3 tiles away stops fighting the other player: it goes before every Catch. */
    @Test
    @Order(2)
    void aFreeGuardianImpNearbyIsFoughtBeforeAnyCatch() throws Exception {
        // Depends on the first test (Order 2): this test plays nothing itself and acts on the run
        // that test started.
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.running, "the Implings run is not hunting");
        int mark = SpkThievingTest.out().length();
        // Element 2 is matched to npc.2, the Guardian imp in WILD. Its m is set to -1, replacing
        // the 32775 given by WILD's npc.2.m line.
        Object guardian = java.lang.reflect.Array.get(ThievingAgent.client.getClass().getMethod("aK").invoke(ThievingAgent.client), 2);
        guardian.getClass().getField("m").setInt(guardian, -1); // the other player left it: it fights nobody now
        // Wielding the Swift bow is taken as the sign that the Guardian fight has begun.
        SpkThievingTest.waitFor(20_000, () -> SpkBossesTest.since(mark).contains("ACTION menu Wield Swift bow") || !ThievingAgent.running,
                "no switch to the ranged weapon");
        assertTrue(SpkBossesTest.since(mark).contains("ACTION menu Wield Swift bow"), "no Guardian fight: " + ThievingAgent.status);
        String sent = SpkBossesTest.since(mark);
        // Only the output before the first Wield is searched, so a Catch after the fight starts is
        // allowed.
        assertFalse(sent.substring(0, sent.indexOf("ACTION menu Wield Swift bow")).contains("ACTION menu Catch"),
                "caught an impling before the Guardian: " + sent);
        // 0/1 reads as one Guardian spawn seen and no kill yet.
        SpkThievingTest.waitFor(5_000, () -> shows("Guardian imps: 0/1 (kills/spawns)"), "the Status tab does not count the Guardian");
    }

    /**
     * Finds the checkbox by its exact label. It is empty when there is none: stop then skips the
     * reset, and the first test fails.
     */
    static java.util.Optional<JCheckBox> radar() {
        return SpkStartTest.find(SpkThievingTest.panel, JCheckBox.class).stream()
                .filter(box -> box.getText().equals("Impling radar (loaded area)")).findFirst();
    }

    /** Some text field of the Control Center (any tab) shows this text. */
    static boolean shows(String text) {
        // Substring match, so a line with more text around the wanted part still counts.
        return SpkStartTest.find(SpkThievingTest.panel, JTextComponent.class).stream().anyMatch(area -> area.getText().contains(text));
    }

    static String read(Path file) {
        try {
            // A missing file and a read error both give "", so callers can take lengths and
            // substrings before the file exists.
            return Files.isRegularFile(file) ? Files.readString(file) : "";
        } catch (java.io.IOException unreadable) {
            return "";
        }
    }
}
