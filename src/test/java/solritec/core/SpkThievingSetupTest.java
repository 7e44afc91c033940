package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Thieving setup when the player is away from the stalls: Money Making, Thieving, Track, Teleport, then the stalls. */
class SpkThievingSetupTest {
    /**
     * Level 30 at 3060,3470 (off the home area), the home stalls 3099..3101,3490: the Food stall (level 25) is the best.
     * The spellbook (tab 6, root 1151) holds the Money Making button 1164; interface 18551 (loaded, not open) holds
     * the activity buttons 60412/60413, Track 55002, Teleport 55012 and the labels 55004, 55011, 55029, 55792, 55793.
     */
    static final String WORLD = "username=Tester\ngameState=30\nlevel.17=30\nlevel.3=99\nlevel.5=99\nxp.17=13363\n"
            + "player.x=3060\nplayer.y=3470\nwidget.3214.items=995:1000\nitemdef.995.name=Coins\n"
            + "tab=3\ntab.6=1151\nwidget.1151.children=1164:10:10\nwidget.1164.size=24,24\nwidget.1164.action=1,Money Making\n"
            + "moneymaking.category=1\nmoneymaking.category.1=Implings,Thieving\n"
            + "widget.18551.children=55029:20:10,55793:20:30,55792:20:50,60412:20:100,60413:20:130,"
            + "55004:300:10,55011:300:30,55002:300:60,55012:300:100\n"
            + "widget.55029.text=Implings\nwidget.55793.text=Catch implings\nwidget.55792.text=(0/25)\n"
            + "widget.55004.text=Track\nwidget.55011.text=\n"
            + "widget.60412.text=Thieving\nwidget.60412.size=120,25\nwidget.60412.action=1,Thieving\n"
            + "widget.60413.text=Implings\nwidget.60413.size=120,25\nwidget.60413.action=1,Implings\n"
            + "widget.55002.size=80,25\nwidget.55002.action=1,Track\nwidget.55012.size=80,25\nwidget.55012.action=1,Teleport\n"
            + "objectdef.4875.name=Food stall\nobjectdef.4875.actions=Steal-from,,,,Examine\nobject.0=4875,3099,3490\n"
            + "objectdef.4876.name=General stall\nobjectdef.4876.actions=Steal-from,,,,Examine\nobject.1=4876,3101,3490\n";

    static Object client() {
        return ThievingAgent.client;
    }

    /** The server's answer: sets widget texts in this order. */
    static void text(Object... idAndText) throws Exception {
        Object[] widgets = (Object[]) Class.forName("rs.n.e").getField("H").get(null);
        for (int i = 0; i < idAndText.length; i += 2) widgets[(Integer) idAndText[i]].getClass().getField("at").set(widgets[(Integer) idAndText[i]], idAndText[i + 1]);
    }

    /** Waits for an ACTION line sent after mark; returns its place. */
    static int sent(int mark, String line) throws Exception {
        SpkThievingTest.waitFor(20_000, () -> SpkThievingTest.out().indexOf(line, mark) >= 0 || !ThievingAgent.running,
                "no '" + line + "'");
        int at = SpkThievingTest.out().indexOf(line, mark);
        assertTrue(at >= 0, "no '" + line + "'; status: " + ThievingAgent.status + "\n" + SpkThievingTest.out().substring(mark));
        return at;
    }

    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the Thieving run did not stop");
    }

    @Test
    void awayFromTheStallsPlayOpensMoneyMakingTracksThievingTeleportsAndSteals() throws Exception {
        SpkThievingTest.start();
        SpkThievingTest.waitFor(60_000, () -> !ThievingAgent.running, "the previous run did not end");
        Properties world = new Properties();
        world.load(new StringReader(WORLD));
        client().getClass().getMethod("load", Properties.class).invoke(client(), world);
        int mark = SpkThievingTest.out().length();
        SpkThievingTest.play();

        int tab = sent(mark, "ACTION tab 6");
        int open = sent(mark, "ACTION menu Money Making type=315");
        client().getClass().getField("cH").setInt(client(), 18551); // the server opens Money Making
        int select = sent(mark, "ACTION menu Thieving type=315");
        text(55793, "Steal from the stalls", 55792, "(3/25)", 55029, "Thieving"); // the server selects Thieving
        int track = sent(mark, "ACTION menu Track type=315");
        text(55011, "(3/25)", 55004, "Untrack"); // the server tracks it
        int teleport = sent(mark, "ACTION menu Teleport type=315");
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().equals("Teleporting to the Thieving stalls..."),
                "the status does not show the teleport");
        // The server teleports the player next to the stalls and closes the interface.
        Object player = client().getClass().getMethod("aJ").invoke(client());
        player.getClass().getField("ac").setInt(player, (3099 - 3048) * 128 + 64);
        player.getClass().getField("ad").setInt(player, (3489 - 3440) * 128 + 64);
        client().getClass().getField("cH").setInt(client(), -1);
        int steal = sent(mark, "ACTION menu Steal-from Food stall");

        String actions = SpkThievingTest.out().substring(mark);
        assertTrue(tab < open && open < select && select < track && track < teleport && teleport < steal,
                "the setup steps are out of order:\n" + actions);
        assertTrue(!actions.contains("ACTION menu Implings") && !actions.contains("Steal-from General stall") && !actions.contains("::home"),
                "a wrong activity, stall or home command was sent:\n" + actions);
        assertEquals(3, ThievingAgent.dailyProgress, "the (n/25) count was not read");
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().startsWith("Thieving: level 30 / Food stall / XP +"),
                "the status does not show the Thieving line");
    }
}
