/*
 * Runs one Zulrah trip end to end against a scripted world, with the test playing the server where
 * the world must react. KIT builds the scenario properties: skills, item names, a loadout, and tab
 * and widget trees that include the Boss Teleports dialog. HOME adds the start tile and empty item
 * lists. The second test loads HOME, starts the Zulrah script through play and checks the ACTION
 * lines printed after a mark. The server thread watches the same output for Drink and rewrites the
 * inventory slot by reflection, while the test moves the player, kills Zulrah and drops loot. The
 * first test checks that the boost chosen in the settings dialog is saved and read back; the run
 * started by play is stopped only in stopTheRun, after both tests.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A Zulrah trip from Play in the SpawnPK stand-in, the test answering as the server: the form seen sets prayer and gear; loot. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkZulrahTest {
    /**
     * Prayer 70, the loadout "Zulrah" (a Magic shortbow switch, two sharks, a super restore, an anti-venom; a Trident of
     * the swamp worn), spawned by the server (server.items). Tabs: inventory 3213 (grid 3214), prayer book 5608 (toggles
     * 21001..21003 on settings 100..102), spellbook 1151 (Boss Teleports 1170, opens 60400); Auto Retaliate 150 off (setting 172).
     * Boss Teleports 60400: title 60410, the Zulrah row 60412, the selected name 60405, Teleport 60448.
     */
    static final String KIT = "username=Tester\ngameState=30\nlevel.3=99\nlevel.4=99\nlevel.5=70\nlevel.6=99\nserver.items=true\n"
            + "itemdef.12899.name=Trident of the swamp\nitemdef.12899.actions=,Wield,,,\nitemdef.861.name=Magic shortbow\n"
            + "itemdef.861.actions=,Wield,,,\nitemdef.385.name=Shark\nitemdef.385.actions=Eat,,,,\nitemdef.3024.name=Super restore(4)\n"
            + "itemdef.3024.actions=Drink,,,,\nitemdef.12908.name=Anti-venom(4)\nitemdef.12908.actions=Drink,,,,\n"
            + "itemdef.12910.name=Anti-venom(3)\nitemdef.12910.actions=Drink,,,,\n"
            + "itemdef.12922.name=Tanzanite fang\nitemdef.12934.name=Zulrah's scales\n"
            + "loadout.0.name=Zulrah\nloadout.0.items=861:1,385:1,385:1,3024:1,12908:1\nloadout.0.worn=3:12899\n"
            + "tab=3\ntab.3=3213\nwidget.3213.children=3214:10:10\nwidget.3214.size=4,7\n"
            + "tab.5=5608\nwidget.5608.children=21001:10:10,21002:60:10,21003:110:10\n" + SpkBarrowsTest.prayer(21001, "Magic", 100)
            + SpkBarrowsTest.prayer(21002, "Missiles", 101) + SpkBarrowsTest.prayer(21003, "Melee", 102)
            + "widget.150.name=Auto Retaliate\nwidget.150.setting=172\n"
            + "tab.6=1151\nwidget.1151.children=1170:10:10\nwidget.1170.size=24,24\nwidget.1170.action=1,Boss Teleports\n"
            + "widget.1170.click=cH:60400\n"
            + "widget.60400.children=60410:20:10,60412:20:60,60405:200:10,60448:300:100\n"
            + "widget.60410.text=Boss Teleportation Network\nwidget.60405.text=Zulrah\nwidget.60412.text=Zulrah\n"
            + "widget.60412.name=Select this teleport\nwidget.60412.size=120,25\nwidget.60412.action=1,Select this teleport\n"
            + "widget.60448.text=Teleport\nwidget.60448.size=80,25\nwidget.60448.action=1,Teleport to boss\n";
    /**
     * The start tile 3099,3488 is away from the shrine, and widgets 3214 and 1688 get empty item
     * lists, so the trip begins with nothing carried there.
     */
    static final String HOME = KIT + "player.x=3099\nplayer.y=3488\nwidget.3214.items=\nwidget.1688.items=\n";
    /** The server's answer to Drink on the anti-venom: a dose less (Wield is answered by the stand-in, server.items). */
    static Thread server(int mark) {
        Thread server = new Thread(() -> {
            int seen = mark;
            try {
                while (true) {
                    String out = SpkThievingTest.out();
                    // A line is taken only once its newline has been printed, so a half-written
                    // line waits for the next pass; seen moves past each line handled, so each
                    // Drink is answered once however often out() is read again.
                    for (int at; (at = out.indexOf("ACTION menu ", seen)) >= 0 && out.indexOf('\n', at) > 0; ) {
                        String line = out.substring(at, out.indexOf('\n', at)).trim();
                        seen = at + line.length();
                        // The number after the last hash= is passed to move as the item id; for a
                        // line ending hash=12908 that is move(12908, 12910).
                        int id = Integer.parseInt(line.substring(line.lastIndexOf("hash=") + 5));
                        if (line.startsWith("ACTION menu Drink Anti-venom(4)")) move(id, 12910);
                    }
                    // Polls every 50 ms; the interrupt from the test's finally block throws out of
                    // this sleep, and that exception, like any other, ends the loop.
                    Thread.sleep(50);
                }
            } catch (Exception stopped) {
                // the test ended
            }
        }, "zulrah-server");
        // A daemon thread, so one left running cannot keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        return server;
    }

    /** Replaces item id in its inventory slot by another. */
    static void move(int id, int replacement) throws Exception {
        // Reads the static field H of rs.n.e by reflection and, from its entry 3214 (the inventory
        // grid in KIT), the int array az; a missing class or field throws, which ends the server
        // thread.
        Object[] widgets = (Object[]) Class.forName("rs.n.e").getField("H").get(null);
        int[] carried = (int[]) widgets[3214].getClass().getField("az").get(widgets[3214]);
        // A slot matches when it holds id + 1 and is rewritten to replacement + 1, so move(12908,
        // 12910) turns 12909 into 12911; every matching slot is replaced, and with no match
        // nothing changes.
        for (int slot = 0; slot < carried.length; slot++) if (carried[slot] == id + 1) carried[slot] = replacement + 1;
    }

    @Test
    @Order(1)
    void theOffensiveBoostIsSavedAndReadBack() throws Exception {
        JDialog dialog = SpkReaversTest.configure("Zulrah (development)", "zulrah");
        BoostPolicy.BoostMode before = BotCoordinator.activeBoost;
        try {
            JComboBox<?> boost = SpkReaversTest.named(dialog, JComboBox.class, "zulrah.hybridBoost");
            // The choice is made on the Swing event thread, and invokeAndWait returns only after
            // the combo's listeners have run, so activeBoost can be checked on the next line.
            SwingUtilities.invokeAndWait(() -> boost.setSelectedItem(BoostPolicy.BoostMode.POTIONS));
            assertEquals(BoostPolicy.BoostMode.POTIONS, BotCoordinator.activeBoost, "the choice did not change the setting");
            assertEquals("POTIONS", SpkReaversTest.save(dialog).getProperty("zulrah.hybridBoost"));
            // activeBoost is reset first, so the check after loadSettings passes only if POTIONS
            // came back from the saved settings.
            BotCoordinator.activeBoost = before;
            ScriptSelector.loadSettings();
            assertEquals(BoostPolicy.BoostMode.POTIONS, BotCoordinator.activeBoost, "the saved setting was not read back");
        } finally {
            // Restored again so a failed assertion does not leave POTIONS in the shared static
            // field for the trip test.
            BotCoordinator.activeBoost = before;
            SpkReaversTest.close(dialog);
        }
    }

    @AfterAll
    static void stopTheRun() throws Exception {
        // The run that play started is stopped once, after every test in this class.
        SpkBossesTest.stopTheRun();
    }

    @Test
    @Order(2)
    void theMagmaFormSeenGetsItsPrayerAndGearThenTheUniqueLootComesFirst() throws Exception {
        SpkBossesTest.give(HOME);
        Object[] widgets = (Object[]) Class.forName("rs.n.e").getField("H").get(null);
        widgets[150].getClass().getField("I").set(widgets[150], new int[] {1});
        // The loadout name must match loadout.0.name in KIT, and boost NONE keeps any boost step
        // out of the lines checked below.
        BotCoordinator.activeLoadout = "Zulrah";
        BotCoordinator.activeBoost = BoostPolicy.BoostMode.NONE;
        // Output printed before this length is ignored both by the server thread and by every sent
        // check that starts from mark.
        int mark = SpkThievingTest.out().length();
        Thread server = server(mark);
        try {
            SpkBossesTest.play("Zulrah (development)", "zulrah");
            // These five searches all start at mark and their results are never compared, so this
            // test sets no order among them; order is checked only from teleport on.
            SpkThievingSetupTest.sent(mark, "ACTION command ::bankall");
            SpkThievingSetupTest.sent(mark, "ACTION spawn loadout Zulrah");
            SpkThievingSetupTest.sent(mark, "ACTION button ::nurse");
            SpkThievingSetupTest.sent(mark, "ACTION menu Wield Magic shortbow");
            SpkThievingSetupTest.sent(mark, "ACTION menu Drink Anti-venom(4)");
            SpkThievingSetupTest.sent(mark, "ACTION menu Activate Protect from Missiles type=169");
            SpkThievingSetupTest.sent(mark, "ACTION menu Boss Teleports type=315"); // the server opens Boss Teleports
            // teleport is the start for the fight checks; each later search starts from it or from
            // a later result.
            int teleport = SpkThievingSetupTest.sent(mark, "ACTION menu Teleport to boss type=315");
            // NPC id 2044 is the form that ZulrahUtil maps to Protect from Melee (see
            // ZulrahRulesTest), so Melee, not Magic, is the prayer expected from here on.
            SpkReaversTest.teleport(2224, 3024, 2268, 3069, "Zulrah,2044,2268,3073,500"); // the shrine; Zulrah in its Magma form
            int prayer = SpkThievingSetupTest.sent(teleport, "ACTION menu Activate Protect from Melee type=169");
            int wield = SpkThievingSetupTest.sent(teleport, "ACTION menu Wield Trident of the swamp");
            int attack = SpkThievingSetupTest.sent(teleport, "ACTION menu Attack Zulrah");
            String sent = SpkThievingTest.out().substring(teleport);
            // Both the Melee prayer and the Trident wield must come before the first Attack after
            // the teleport.
            assertTrue(prayer < attack && wield < attack, "attacked before the Magma prayer and the magic switch:\n" + sent);
            assertTrue(!sent.contains("Protect from Magic"), "a wrong prayer for the Magma form:\n" + sent);
            // The status names the form, the prayer and the attack style, and is polled for up to
            // 5000 ms.
            SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().startsWith("Zulrah: Magma / Protect from Melee / MAGIC"),
                    "no Magma fight status");
            // The server: Zulrah dies and drops its scales next to the player and a fang a little further.
            Object zulrah = ((Object[]) ThievingAgent.client.getClass().getField("npcs").get(ThievingAgent.client))[0];
            // Field M of the first NPC in the client's npcs array is set to 0, as the death
            // described above.
            zulrah.getClass().getField("M").setInt(zulrah, 0);
            // The scales (100) lie at 2268,3070 and one fang lies at 2266,3072; from the tile
            // 2268,3069 given to teleport, that is 1 tile against 3, so taking the fang first
            // shows that class 0 in classifyLoot outranks the nearer class 1.
            SpkReaversTest.drop("12934,100,2268,3070", "12922,1,2266,3072");
            int fang = SpkThievingSetupTest.sent(attack, "ACTION menu Take Tanzanite fang");
            int scales = SpkThievingSetupTest.sent(attack, "ACTION menu Take Zulrah's scales");
            // ::home must follow the last pickup, so the trip ends only after both items are
            // taken.
            SpkThievingSetupTest.sent(scales, "ACTION command ::home");
            assertTrue(fang < scales, "the nearer scales were taken before the unique fang:\n" + SpkThievingTest.out().substring(attack));
            // After the single death, progress() must begin "1 kills"; its full text is the
            // failure message.
            assertTrue(ZulrahTrip.progress().startsWith("1 kills"), ZulrahTrip.progress());
        } finally {
            // Ends the server thread even when an assertion above failed.
            server.interrupt();
        }
    }
}
