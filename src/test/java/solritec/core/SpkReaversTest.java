/*
 * Drives a Blood Reavers run through the control panel, with the test acting as the server by
 * setting client fields through reflection. The static helpers carry that server side: teleport
 * replaces the NPC array and moves the local player, and drop puts items on the ground. The
 * helpers configure, save, named and close open a task's Configure dialog and persist it, and
 * other test classes reuse them. The tests run in order and share one agent and one settings file:
 * test 1 round-trips the looting-bag option before test 2 starts a run. After all tests,
 * stopTheRun ends any run still going.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Blood Reavers from Play in the SpawnPK stand-in, the test answering as the server: Malice first, its useful loot, then a bank. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkReaversTest {
    /**
     * Prayer 70, the loadout "Reavers" (two sharks, a super restore; a whip worn), spawned by the server. Tabs: inventory 3213
     * (grid 3214), prayer book 5608 (Protect Item 21004, Protect from Melee 21003), spellbook 1151 (Money Making 1164);
     * Money Making (opens 18551) lists Blood reavers (60413, shown in 55029 once clicked) and Teleport (55012).
     */
    static final String KIT = "username=Tester\ngameState=30\nlevel.3=99\nlevel.5=70\nserver.items=true\n"
            + "itemdef.4151.name=Abyssal whip\nitemdef.4151.actions=,Wield,,,\nitemdef.385.name=Shark\nitemdef.385.actions=Eat,,,,\n"
            + "itemdef.3024.name=Super restore(4)\nitemdef.3024.actions=Drink,,,,\nitemdef.13307.name=Blood money\nitemdef.532.name=Big bones\n"
            + "loadout.0.name=Reavers\nloadout.0.items=385:1,385:1,3024:1\nloadout.0.worn=3:4151\n"
            + "tab=3\ntab.3=3213\nwidget.3213.children=3214:10:10\nwidget.3214.size=4,7\n"
            + "tab.5=5608\nwidget.5608.children=21004:10:10,21003:60:10\n" + SpkBarrowsTest.prayer(21003, "Melee", 102)
            + "widget.21004.size=40,40\nwidget.21004.action=4,Activate Protect Item\nwidget.21004.name=Protect Item\nwidget.21004.setting=103\n"
            + "tab.6=1151\nwidget.1151.children=1164:10:10\nwidget.1164.size=24,24\nwidget.1164.action=1,Money Making\n"
            + "moneymaking.category=1\nmoneymaking.category.1=Blood reavers,Thieving\n"
            + "widget.18551.children=55029:20:10,60413:20:100,55012:300:100\nwidget.55029.text=Thieving\n"
            + "widget.60413.text=Blood reavers\nwidget.60413.size=120,25\nwidget.60413.action=1,Blood reavers\n"
            + "widget.1164.click=cH:18551\nwidget.60413.click=55029:Blood reavers\n"
            + "widget.55012.size=80,25\nwidget.55012.action=1,Teleport\n";
    /** At home, nothing carried or worn, a Banker by the player; the bank 5292 has its Deposit carried items button 5386. */
    static final String HOME = KIT + "player.x=3099\nplayer.y=3488\nwidget.3214.items=\nwidget.1688.items=\n"
            + "npc.0=Banker,3227,3098,3490\nnpcdef.3227.actions=Talk-to,Bank,,,\nnpcdef.3227.click=cH:5292\nwidget.5292.children=5386:40:40\n"
            + "widget.5386.text=Deposit carried items\nwidget.5386.size=100,30\nwidget.5386.action=1,Deposit carried items\n";
    /**
     * The server's teleport, with no world reload (the agent keeps reading meanwhile): the player lands on (x, y) in the
     * region at (regionX, regionY), among NPCs "name,id,x,y,hp" that can be attacked.
     */
    static void teleport(int regionX, int regionY, int x, int y, String... npcs) throws Exception {
        Object client = ThievingAgent.client;
        Class<?> entity = Class.forName("rs.Entity");
        // The array is created with the client's Entity class as its component type rather than
        // Object, and it then replaces the client's whole npcs array.
        Object[] loaded = (Object[]) Array.newInstance(entity, npcs.length);
        for (int i = 0; i < npcs.length; i++) {
            String[] npc = npcs[i].split(",");
            // The constructor gets the name, the id, 0 and the tile offsets from the region
            // corner. Malice at (3102, 3617) in region (3048, 3576) becomes offset (54, 41).
            loaded[i] = entity.getConstructor(String.class, int.class, int.class, int.class, int.class).newInstance(npc[0],
                    Integer.parseInt(npc[1]), 0, Integer.parseInt(npc[2]) - regionX, Integer.parseInt(npc[3]) - regionY);
            // M and N both receive the fifth value of the NPC string, for example 90 for Malice.
            entity.getField("M").setInt(loaded[i], Integer.parseInt(npc[4]));
            entity.getField("N").setInt(loaded[i], Integer.parseInt(npc[4]));
            // Every NPC placed here gets Attack as its second action, and the agent's "ACTION menu
            // Attack ..." lines are expected to name that action.
            entity.getField("actions").set(loaded[i], new String[] {"", "Attack", "", "", ""});
        }
        // The array is replaced outright, so NPC indices follow the argument order. The main test
        // reads Malice back as index 1.
        client.getClass().getField("npcs").set(client, loaded);
        client.getClass().getField("regionX").setInt(client, regionX);
        client.getClass().getField("regionY").setInt(client, regionY);
        Object player = client.getClass().getField("localPlayer").get(client);
        // The landing tile (3100, 3620) with region (3048, 3576) gives ac = 52 * 128 + 64 = 6720
        // and ad = 44 * 128 + 64 = 5696.
        entity.getField("ac").setInt(player, (x - regionX) * 128 + 64);
        entity.getField("ad").setInt(player, (y - regionY) * 128 + 64);
    }

    /** The server's drop: items "id,quantity,x,y" on the ground. */
    static void drop(String... items) throws Exception {
        Properties ground = new Properties();
        // Items are keyed ground.0, ground.1, … in argument order, and the static load method
        // (invoked on null) receives the client together with these properties.
        for (int i = 0; i < items.length; i++) ground.setProperty("ground." + i, items[i]);
        Class.forName("rs.a.g").getMethod("load", ThievingAgent.client.getClass(), Properties.class).invoke(null, ThievingAgent.client, ground);
    }

    /** With the test's own lease for the task, selects it and opens its Configure dialog (modal) as the user does, with no run going. */
    static JDialog configure(String task, String key) throws Exception {
        SpkThievingTest.start();
        // Configure is only usable with no run going, so the helper first waits up to a minute for
        // an earlier run to end.
        SpkThievingTest.waitFor(60_000, () -> !ThievingAgent.running, "the previous run did not end");
        SpkBossesTest.select(task, key);
        AbstractButton configure = SpkCoxTest.button("Configure");
        SpkThievingTest.waitFor(10_000, configure::isEnabled, "Configure stayed disabled");
        SwingUtilities.invokeLater(configure::doClick); // a modal dialog: not invokeAndWait
        // A one-element array lets the polling lambda hand the found dialog back out.
        JDialog[] dialog = new JDialog[1];
        SpkThievingTest.waitFor(10_000, () -> {
            for (Window window : Window.getWindows()) {
                // Matching on the title built from the task name means an unrelated open dialog is
                // never returned.
                if (window instanceof JDialog && window.isShowing()
                        && ((JDialog) window).getTitle().equals("RSPSMate - Configure " + task)) dialog[0] = (JDialog) window;
            }
            return dialog[0] != null;
        }, "Configure did not open");
        return dialog[0];
    }

    /** Presses Save & close and returns what rspsmate-scripts.properties now holds. */
    static Properties save(JDialog dialog) throws Exception {
        AbstractButton save = SpkStartTest.find(dialog, AbstractButton.class).stream()
                .filter(button -> "Save & close".equals(button.getText())).findFirst().orElseThrow();
        // invokeAndWait makes the save finish before the file is read. The properties come from
        // disk, so the caller checks what was actually written.
        SwingUtilities.invokeAndWait(save::doClick);
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(ThievingAgent.scriptDirectory().resolve("rspsmate-scripts.properties"))) {
            saved.load(in);
        }
        return saved;
    }

    /** The dialog's component of the type with the name (the name a setting's control is given). */
    static <T extends Component> T named(JDialog dialog, Class<T> type, String name) {
        // Controls are matched by getName, the setting key they carry, not by their visible text.
        // A missing control throws and fails the test.
        return SpkStartTest.find(dialog, type).stream().filter(component -> name.equals(component.getName())).findFirst().orElseThrow();
    }

    /** After a Configure test has put its settings back: saves them and closes the dialog if it is still open. */
    static void close(JDialog dialog) throws Exception {
        // This writes the restored in-memory values back to the file so the test's change does not
        // persist. Save & close may already have closed the dialog, hence the isShowing check.
        ScriptSelector.saveSettings();
        if (dialog.isShowing()) SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    @Order(1)
    void theLootingBagOptionIsSavedAndReadBack() throws Exception {
        // "reavers" is the settings prefix, as the saved key reavers.useBag shows.
        JDialog dialog = configure("Blood Reavers", "reavers");
        // The starting value is remembered so the test works whichever way the box was set,
        // expecting the flip !before.
        boolean before = BloodReaverBot.useBag;
        try {
            AbstractButton bag = SpkStartTest.find(dialog, AbstractButton.class).stream()
                    .filter(box -> "Use an available looting bag".equals(box.getText())).findFirst().orElseThrow();
            SwingUtilities.invokeAndWait(bag::doClick);
            assertEquals(!before, BloodReaverBot.useBag, "the box did not change the setting");
            assertEquals(Boolean.toString(!before), save(dialog).getProperty("reavers.useBag"));
            // The static is reset before loadSettings, so the only way it can become !before again
            // is by reading the saved file.
            BloodReaverBot.useBag = before;
            ScriptSelector.loadSettings();
            assertEquals(!before, BloodReaverBot.useBag, "the saved setting was not read back");
        } finally {
            // The restore runs even when an assertion fails, and close then saves this original
            // value back to disk.
            BloodReaverBot.useBag = before;
            close(dialog);
        }
    }

    @AfterAll
    static void stopTheRun() throws Exception {
        SpkBossesTest.stopTheRun();
    }

    @Test
    @Order(2)
    void maliceIsAttackedFirstItsLootKeptByTheRulesThenTheTripBanks() throws Exception {
        // give loads HOME: the player is at home with nothing carried and a Banker next to them.
        SpkBossesTest.give(HOME);
        BloodReaverBot.loadoutName = "Reavers";
        BloodReaverBot.buyVintage = false;
        // Output before this mark belongs to earlier tests, so every search starts here.
        int mark = SpkThievingTest.out().length();
        SpkBossesTest.play("Blood Reavers", "reavers");
        // Each sent call returns an output position that later calls use as their start. The spawn
        // and ::nurse checks start from the deposit, so they must come after it.
        SpkThievingSetupTest.sent(mark, "ACTION menu Talk-to Banker"); // the server opens the bank
        int deposit = SpkThievingSetupTest.sent(mark, "ACTION menu Deposit carried items"); // then Escape closes it
        SpkThievingSetupTest.sent(deposit, "ACTION spawn loadout Reavers");
        SpkThievingSetupTest.sent(deposit, "ACTION button ::nurse");
        SpkThievingSetupTest.sent(mark, "ACTION menu Money Making type=315");
        SpkThievingSetupTest.sent(mark, "ACTION menu Blood reavers type=315");
        int teleport = SpkThievingSetupTest.sent(mark, "ACTION menu Teleport type=315");
        // The landing tile (3100,3620) in level 13 wilderness: an ordinary reaver next to it, Malice two tiles further.
        teleport(3048, 3576, 3100, 3620, "Blood reaver,8017,3100,3619,40", "Malice blood reaver,8218,3102,3617,90");
        // The trailing space matches the first Attack on any target, whatever its name.
        int attack = SpkThievingSetupTest.sent(teleport, "ACTION menu Attack ");
        String sent = SpkThievingTest.out().substring(mark);
        // Reading the text at that exact position proves that the first Attack sent named Malice.
        assertTrue(SpkThievingTest.out().startsWith("ACTION menu Attack Malice blood reaver", attack), "not Malice first:\n" + sent);
        // The text "Attack Blood reaver" cannot match "Attack Malice blood reaver", so this
        // catches only the ordinary reaver at (3100, 3619).
        assertFalse(sent.contains("ACTION menu Attack Blood reaver"), "the ordinary reaver came first:\n" + sent);
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().startsWith("Malice: fighting"), "no Malice status");
        // Index 1 is the second NPC passed to teleport, Malice.
        Object malice = ((Object[]) ThievingAgent.client.getClass().getField("npcs").get(ThievingAgent.client))[1];
        malice.getClass().getField("M").setInt(malice, 0); // the server: Malice dies, drops blood money and big bones, and goes
        Thread.sleep(1_000);
        // Both stacks land on Malice's tile (3102, 3617): 50 blood money and 1 big bones.
        drop("13307,50,3102,3617", "532,1,3102,3617");
        malice.getClass().getField("valid").setBoolean(malice, false);
        // Looting must follow the attack, and the ::home command must follow the loot.
        int take = SpkThievingSetupTest.sent(attack, "ACTION menu Take Blood money");
        SpkThievingSetupTest.sent(take, "ACTION command ::home");
        sent = SpkThievingTest.out().substring(attack);
        // The big bones lie on the ground next to the blood money, yet the agent's loot rules must
        // leave them.
        assertFalse(sent.contains("Take Big bones"), "big bones were taken:\n" + sent);
        // Only the text before the first Take Blood money is checked, so an attack on an ordinary
        // reaver is allowed only after Malice's loot.
        assertFalse(sent.substring(0, sent.indexOf("Take Blood money")).contains("Attack Blood reaver"), "attacked before looting Malice:\n" + sent);
        assertTrue(BloodReaverBot.progress().contains("Malice 1"), BloodReaverBot.progress());
    }
}
