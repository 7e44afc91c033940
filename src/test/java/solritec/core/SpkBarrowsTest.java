/*
 * Plays Barrows rounds against the running client with the test answering as the server. It waits
 * for each ACTION line the agent prints, then answers by loading a new world, setting widget
 * fields or sending chat. Worlds are built from KIT plus a scene, and the position where each step
 * was found is reused as the search start of a later step, so the order of steps is enforced. Test
 * 1 follows a round through Ahrim into Dharok's crypt; test 2 starts with five brothers down and
 * goes through the tunnel, chest, loot and banking, then checks the status and the files written.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Barrows rounds from Play in the SpawnPK stand-in, the test answering as the server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkBarrowsTest {
    /**
     * Prayer 70, the loadout "Barrows" (two sharks, a super restore; a whip worn), spawned by the server (server.items).
     * Tabs: inventory 3213 (grid 3214), prayer book 5608 (toggles 21001..21003 on settings 100..102), spellbook 1151
     * (Money Making 1164); Money Making 18551 lists Barrows (60412) and Teleport (55012).
     */
    static final String KIT = "username=Tester\ngameState=30\nlevel.3=99\nlevel.5=70\nserver.items=true\n"
            + "itemdef.4151.name=Abyssal whip\nitemdef.385.name=Shark\nitemdef.385.actions=Eat,,,,\n"
            + "itemdef.4740.name=Bolt rack\nitemdef.3024.name=Super restore(4)\nitemdef.3024.actions=Drink,,,,\nitemdef.952.name=Spade\nitemdef.952.actions=Dig,,,,\n"
            + "loadout.0.name=Barrows\nloadout.0.items=385:1,385:1,3024:1\nloadout.0.worn=3:4151\n"
            + "tab=3\ntab.3=3213\nwidget.3213.children=3214:10:10\nwidget.3214.size=4,7\n"
            + "tab.5=5608\nwidget.5608.children=21001:10:10,21002:60:10,21003:110:10\n"
            + prayer(21001, "Magic", 100) + prayer(21002, "Missiles", 101) + prayer(21003, "Melee", 102)
            + "tab.6=1151\nwidget.1151.children=1164:10:10\nwidget.1164.size=24,24\nwidget.1164.action=1,Money Making\n"
            + "moneymaking.category=1\nmoneymaking.category.1=Barrows,Thieving\n"
            + "widget.18551.children=55029:20:10,60412:20:100,55012:300:100\nwidget.55029.text=Thieving\n"
            + "widget.60412.text=Barrows\nwidget.60412.size=120,25\nwidget.60412.action=1,Barrows\n"
            + "widget.55012.size=80,25\nwidget.55012.action=1,Teleport\n";
    /**
     * Slot 3 of widget 1688 holds the whip, and 3214 holds the two sharks, the super restore and
     * the spade.
     */
    static final String WORN = "widget.1688.items=,,,4151:1\nwidget.3214.items=385:1,385:1,3024:1,952:1\n";
    /**
     * Both item widgets are emptied, so Play must start by banking and spawning the loadout.
     */
    static final String HOME = KIT + "player.x=3099\nplayer.y=3488\nwidget.3214.items=\nwidget.1688.items=\n";
    /** The mounds after the teleport, on Ahrim's mound (3566,3289), the spade given by the teleport; a walk takes the player there. */
    static final String MOUNDS = KIT + WORN + "region.x=3520\nregion.y=3240\nplayer.x=3566\nplayer.y=3289\nserver.walks=true\n";
    /** A brother's crypt: his sarcophagus (3558,9703), the staircase up (3556,9699) and the tunnel prompt 19000 (closed). */
    static final String CRYPT = KIT + WORN + "region.x=3520\nregion.y=9650\nplayer.x=3557\nplayer.y=9701\n"
            + "objectdef.20770.name=Sarcophagus\nobjectdef.20770.actions=Search,,,,\nobject.0=20770,3558,9703\n"
            + "objectdef.20667.name=Staircase\nobjectdef.20667.actions=Climb-up,,,,\nobject.1=20667,3556,9699\n"
            + "npcdef.1672.actions=,Attack,,,\nnpcdef.1677.actions=,Attack,,,\n"
            + "widget.19000.children=19001:0:0,19002:0:20,19003:0:40\nwidget.19001.text=You've found a hidden tunnel, do you want to enter?\n"
            + "widget.19002.text=Yes, I'm fearless.\nwidget.19002.size=200,14\nwidget.19002.action=1,Continue\n"
            + "widget.19003.text=No way!\nwidget.19003.size=200,14\nwidget.19003.action=1,Continue\n";
    /** The reward room: the chest (3551,9694), first offering Open, then Search. */
    static final String TUNNEL = CRYPT.replace("player.x=3557\nplayer.y=9701", "player.x=3551\nplayer.y=9692")
            + "objectdef.20973.name=Chest\nobject.2=20973,3551,9694\nvarp.102=1\nobjectdef.20973.actions=";

    /**
     * Builds the four properties of one prayer toggle: prayer(21001, "Magic", 100) gives size
     * 40,40, the action "Activate Protect from Magic", that name and setting 100.
     */
    static String prayer(int id, String style, int setting) {
        return "widget." + id + ".size=40,40\nwidget." + id + ".action=4,Activate Protect from " + style + "\nwidget." + id
                + ".name=Protect from " + style + "\nwidget." + id + ".setting=" + setting + "\n";
    }

    static void set(Object target, String field, int value) throws Exception {
        // Writes a public int field reflectively, on the client itself or on an object it returns.
        target.getClass().getField(field).setInt(target, value);
    }

    static void world(String world) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(world));
        // The world goes through loadBetweenCycles while a run is active, not through the load
        // method the setup helpers use.
        ThievingAgent.client.getClass().getMethod("loadBetweenCycles", Properties.class).invoke(ThievingAgent.client, properties);
    }

    @AfterAll
    static void stopTheRun() throws Exception {
        // Stops any run still going after the last test of the class.
        SpkBossesTest.stopTheRun();
    }

    /** At home with the loadout "Barrows" and Verac last, Play; returns the output's length before Play. */
    static int play() throws Exception {
        // give waits for any earlier run to end, loads HOME and lets the console settle, so the
        // mark below follows the agent's own reactions to the load.
        SpkBossesTest.give(HOME);
        BarrowsAgent.loadoutName = "Barrows";
        BarrowsAgent.preferredBrother = BarrowsHelper.Brother.VERAC;
        // Taken before Play so every step of this run lies after it.
        int mark = SpkThievingTest.out().length();
        SpkBossesTest.play("Barrows", "barrows");
        return mark;
    }

    /** The test answering as the server from Money Making to the teleport to the mounds; returns where the teleport was sent. */
    static int teleport(int mark) throws Exception {
        // Each awaited line is searched for after the mark given, and the returned positions are
        // chained into later searches to keep the steps in order.
        SpkThievingSetupTest.sent(mark, "ACTION menu Money Making type=315");
        set(ThievingAgent.client, "cH", 18551); // the server opens Money Making
        // After the Money Making menu opens, the Barrows entry must be chosen and then Teleport,
        // whose position is returned.
        SpkThievingSetupTest.sent(mark, "ACTION menu Barrows type=315");
        SpkThievingSetupTest.text(55029, "Barrows");
        return SpkThievingSetupTest.sent(mark, "ACTION menu Teleport type=315");
    }

    @Test
    @Order(1)
    void aRoundDigsSearchesTheCoffinAndFightsEachBrotherUnderHisPrayer() throws Exception {
        int mark = play();
        SpkThievingSetupTest.sent(mark, "ACTION command ::bankall");
        SpkThievingSetupTest.sent(mark, "ACTION spawn loadout Barrows");
        SpkThievingSetupTest.sent(mark, "ACTION button ::nurse");
        int teleport = teleport(mark);
        // The teleport is answered by placing the player on Ahrim's mound with the kit worn and
        // carried.
        world(MOUNDS);
        int dig = SpkThievingSetupTest.sent(teleport, "ACTION menu Dig Spade");
        world(CRYPT);
        // Both the prayer and the search are searched for after the dig; their positions are
        // compared below to prove the prayer came first.
        int prayer = SpkThievingSetupTest.sent(dig, "ACTION menu Activate Protect from Magic type=169");
        int search = SpkThievingSetupTest.sent(dig, "ACTION menu Search Sarcophagus");
        // Ahrim appears as npc 0 with 100 hp, and varp 100 is set to 1, the setting KIT gives
        // Protect from Magic.
        world(CRYPT + "npc.0=Ahrim the Blighted,1672,3558,9702\nnpc.0.hp=100\nvarp.100=1\n");
        int attack = SpkThievingSetupTest.sent(search, "ACTION menu Attack Ahrim the Blighted");
        // Everything sent from Play up to the attack is checked for a wrong prayer.
        String sent = SpkThievingTest.out().substring(mark, attack);
        assertTrue(prayer < search, "the coffin was searched before Protect from Magic:\n" + sent);
        assertFalse(sent.contains("Protect from Melee") || sent.contains("Protect from Missiles"), "a wrong prayer for Ahrim:\n" + sent);
        set(((Object[]) ThievingAgent.client.getClass().getMethod("aK").invoke(ThievingAgent.client))[0], "M", 0); // Ahrim dies
        // Once Ahrim is down the agent must climb the staircase out of the crypt.
        int climb = SpkThievingSetupTest.sent(attack, "ACTION menu Climb-up Staircase");
        world(MOUNDS + "varp.100=1\n"); // back on Ahrim's mound; Dharok's (3575,3298) is next
        // The trailing newline makes the match exact, so a longer coordinate starting with these
        // digits does not count.
        int walk = SpkThievingSetupTest.sent(climb, "ACTION walk 3575,3298\n"); // onto the mound tile itself
        int dharok = SpkThievingSetupTest.sent(walk, "ACTION menu Dig Spade");
        world(CRYPT + "varp.100=1\n"); // Dharok's crypt
        SpkThievingSetupTest.sent(dharok, "ACTION menu Activate Protect from Melee type=169");
        // The kill must also reach BarrowsAgent.killTracker within 5 seconds.
        SpkThievingTest.waitFor(5_000, () -> BarrowsAgent.killTracker.isKilled(BarrowsHelper.Brother.AHRIM), "Ahrim's kill was not counted");
        stopTheRun();
    }

    @Test
    @Order(2)
    void theLastBrotherIsFoughtThroughTheTunnelAndTheChestIsLootedOnce() throws Exception {
        // One chest, so the run ends after this round's loot is banked; finally sets it back to 0.
        BarrowsAgent.chestsToRun = 1;
        try {
            int teleport = teleport(play());
            // Five defeat messages in chat leave Verac as the only brother not yet down this
            // round.
            for (String brother : new String[] {"Ahrim the Blighted", "Dharok the Wretched", "Guthan the Infested", "Karil the Tainted",
                    "Torag the Corrupted"}) ThievingAgent.client.getClass().getMethod("chat", String.class).invoke(ThievingAgent.client,
                    "You have defeated " + brother + "."); // the server: five brothers of this round are down
            world(MOUNDS); // the teleport lands on Ahrim's mound
            // The agent must walk to (3557,3298) and dig there, the mound of Verac, the only one
            // left.
            int dig = SpkThievingSetupTest.sent(SpkThievingSetupTest.sent(teleport, "ACTION walk 3557,3298\n"), "ACTION menu Dig Spade");
            world(CRYPT);
            int search = SpkThievingSetupTest.sent(dig, "ACTION menu Search Sarcophagus");
            set(ThievingAgent.client, "gp", 19000); // the tunnel prompt
            // Answering the prompt is awaited as a Continue click, the action both of its options
            // carry.
            int yes = SpkThievingSetupTest.sent(search, "ACTION menu Continue type=315");
            // TUNNEL ends with the chest's actions key, so the text appended here sets its first
            // action to Open and the later world to Search.
            world(TUNNEL + "Open,,,,\n");
            set(ThievingAgent.client, "gp", -1);
            int open = SpkThievingSetupTest.sent(yes, "ACTION menu Open Chest");
            // Verac appears next to the chest once it has been opened.
            world(TUNNEL + "Search,,,,\nnpc.0=Verac the Defiled,1677,3552,9693\nnpc.0.hp=100\n");
            int attack = SpkThievingSetupTest.sent(open, "ACTION menu Attack Verac the Defiled");
            set(((Object[]) ThievingAgent.client.getClass().getMethod("aK").invoke(ThievingAgent.client))[0], "M", 0);
            int loot = SpkThievingSetupTest.sent(attack, "ACTION menu Search Chest");
            // The reward is written straight into slot 4 of entry 3214: az gets 4740 + 1 and ax
            // gets 30, and the CSV below must then record item 4740 with count 30.
            Object inventory = ((Object[]) Class.forName("rs.n.e").getField("H").get(null))[3214];
            ((int[]) inventory.getClass().getField("az").get(inventory))[4] = 4740 + 1; // the reward: 30 bolt racks
            ((int[]) inventory.getClass().getField("ax").get(inventory))[4] = 30;
            // After looting the run must go home; the next world puts the player at (3099,3488)
            // still carrying the kit, so ::bankall follows.
            int home = SpkThievingSetupTest.sent(loot, "ACTION command ::home");
            world(KIT + WORN + "player.x=3099\nplayer.y=3488\n");
            SpkThievingSetupTest.sent(home, "ACTION command ::bankall");
            SpkThievingTest.waitFor(30_000, () -> ThievingAgent.statusArea.getText().startsWith("Barrows finished"), "the run did not finish");
            // The final status must name exactly one chest, matching chestsToRun.
            assertEquals("Barrows finished: 1 chest(s) looted and banked.", ThievingAgent.statusArea.getText());
            // From the teleport to the chest opening only Protect from Melee may appear, since
            // Verac is the only brother visited.
            String sent = SpkThievingTest.out().substring(teleport, open);
            assertTrue(sent.contains("Activate Protect from Melee") && !sent.contains("Magic") && !sent.contains("Missiles"),
                    "Verac's crypt and chest without (only) Protect from Melee:\n" + sent);
            // The loot log must hold a chest row with item 4740, its name and count 30, and the
            // loadout check file must report the kit ready.
            String csv = java.nio.file.Files.readString(ThievingAgent.scriptDirectory().resolve("barrows-loot.csv"));
            assertTrue(csv.contains("\"chest\"") && csv.contains("4740,\"Bolt rack\",30"), csv);
            assertTrue(java.nio.file.Files.readString(ThievingAgent.scriptDirectory().resolve("barrows-loadout-check.txt"))
                    .contains("Combat kit ready"), "no loadout check file");
        } finally {
            // Runs whether the test passed or failed, so later Barrows runs go on with no chest
            // limit.
            BarrowsAgent.chestsToRun = 0;
        }
    }
}
