/*
 * Exercises a regular Slayer run and the parsing of task texts. The main test follows the agent
 * step by step, waiting for each expected action in the output. It then answers as the server
 * would: it sets the client fields gp and cH, loads the spawner zone, changes widget text, adds a
 * task counter and spawns Hill giants. set, load, counters and npc are the reflective helpers for
 * those answers, and stopTheRun clears the panel settings afterwards. A second test calls the
 * SlayerTasks parsers and classifier directly.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Regular Slayer from Play in the SpawnPK stand-in: a task from the master, Training › Monster Spawner, spawn, Attack. */
class SpkSlayerTest {
    /** Levels, the saved loadout "Slayer" (spawned by the server), the spellbook (Training Teleport 1167) and the prayer book. */
    static final String KIT = "username=Tester\ngameState=30\nlevel.0=80\nlevel.1=80\nlevel.2=80\nlevel.3=99\nlevel.5=70\nserver.items=true\n"
            + "itemdef.4151.name=Abyssal whip\nitemdef.385.name=Shark\nitemdef.3024.name=Super restore(4)\n"
            + "loadout.0.name=Slayer\nloadout.0.items=385:1,385:1,3024:1\nloadout.0.worn=3:4151\ntab=3\n"
            + "tab.6=1151\nwidget.1151.children=1167:10:10\nwidget.1167.size=24,24\nwidget.1167.action=1,Training Teleport\n"
            + "tab.5=5608\nwidget.5608.children=5609:10:10\nwidget.5609.size=30,30\nwidget.5609.action=4,Activate Protect from Melee\n"
            + "widget.5609.name=Protect from Melee\nwidget.5609.setting=83\n";
    /** At home, nothing carried, the master Vannaka two tiles east; his dialogue 4882 and the Training teleport 18516 (not open). */
    static final String HOME = KIT + "player.x=3099\nplayer.y=3488\nwidget.3214.items=\nwidget.1688.items=\n"
            + "npc.0=Vannaka,403,3101,3488\nnpcdef.403.actions=Talk-to,,,,Examine\n"
            + "widget.4882.children=4883:10:5,4884:10:40,4885:10:60\nwidget.4883.text=Vannaka: What do you need?\n"
            + "widget.4884.text=Regular task\nwidget.4884.size=200,16\nwidget.4884.action=1,Regular task\n"
            + "widget.4885.text=Boss task\nwidget.4885.size=200,16\nwidget.4885.action=1,Boss task\n"
            + "widget.18516.children=18520:20:20,63745:20:60\nwidget.18520.text=Monster Spawner\n"
            + "widget.63745.text=Teleport\nwidget.63745.size=80,25\nwidget.63745.action=1,Teleport\n";
    /** The spawner zone after the teleport: the kit worn, the task counter, the Monster spawn orb and its window 41000 (not open). */
    static final String ZONE = KIT + "region.x=2560\nregion.y=4928\nplayer.x=2600\nplayer.y=4968\n"
            + "widget.3214.items=385:1,385:1,3024:1\nwidget.1688.items=-1:0,-1:0,-1:0,4151:1\ncounter.0=Slayer Task|Hill giants|15|\n"
            + "objectdef.26400.name=Monster spawn orb\nobjectdef.26400.actions=Spawn,,,,Examine\nobject.0=26400,2602,4968\n"
            + "widget.41000.children=41019:20:10,41016:20:30,41007:250:30,41020:20:60,41021:20:70,41022:20:95\n"
            + "widget.41019.text=You have selected: None\nwidget.41016.text=Activate (x5)\nwidget.41007.text=Toggle spawner\n"
            + "widget.41007.size=100,20\nwidget.41007.action=1,Toggle spawner\nwidget.41020.size=200,150\n"
            + "widget.41021.text=Cow\nwidget.41021.size=150,20\nwidget.41021.action=1,Select\n"
            + "widget.41022.text=Hill giant\nwidget.41022.size=150,20\nwidget.41022.action=1,Select\n";

    /**
     * Sets a named int field on the client, used here for gp and cH.
     */
    static void set(String field, int value) throws Exception { ThievingAgent.client.getClass().getField(field).setInt(ThievingAgent.client, value); }

    /** The server moves the player: the client loads that world. */
    static void load(String world) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(world));
        // The client's load replaces its world with the parsed properties while the run keeps
        // going.
        ThievingAgent.client.getClass().getMethod("load", Properties.class).invoke(ThievingAgent.client, properties);
    }

    @SuppressWarnings("unchecked")
    static List<Object> counters() throws Exception {
        // The list behind the static counters overlay's shown field. Tests add entries to it and
        // edit them in place.
        Object overlay = Class.forName("rs.ui.a.f").getField("counters").get(null);
        return (List<Object>) overlay.getClass().getField("shown").get(overlay);
    }

    /** The server's spawn: a monster with Attack on tile x,y of the loaded region. */
    static void npc(String name, int x, int y) throws Exception {
        Object client = ThievingAgent.client;
        Object[] old = (Object[]) client.getClass().getField("npcs").get(client);
        Class<?> type = Class.forName("rs.Entity");
        // Every spawned monster gets id 2098, and its tile is made relative to the loaded region.
        // Point (2598, 4966) in region (2560, 4928) gives offset (38, 38).
        Object npc = type.getConstructor(String.class, int.class, int.class, int.class, int.class).newInstance(name, 2098, 0,
                x - client.getClass().getField("regionX").getInt(client), y - client.getClass().getField("regionY").getInt(client));
        // Both M and N start at 35.
        type.getField("M").setInt(npc, 35); type.getField("N").setInt(npc, 35);
        type.getField("actions").set(npc, new String[] {"", "Attack", "", "", "Examine"});
        // The array is copied with one extra slot, so existing NPCs keep their indices and the new
        // one goes last.
        Object[] npcs = java.util.Arrays.copyOf(old, old.length + 1);
        npcs[old.length] = npc;
        client.getClass().getField("npcs").set(client, npcs);
    }

    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the Slayer run did not stop");
        // The panel statics are reset so later tests start with no loadout and no task limit.
        SlayerPanel.loadout = "";
        SlayerPanel.taskLimit = 0;
    }

    @Test
    void playTakesATaskFromTheMasterSpawnsItAtTheMonsterSpawnerAndAttacks() throws Exception {
        SpkBossesTest.give(HOME);
        SlayerPanel.loadout = "Slayer";
        // A limit of 1 means the run should end after the first finished task.
        SlayerPanel.taskLimit = 1;
        int mark = SpkThievingTest.out().length();
        SpkBossesTest.play("Slayer", "slayer");
        // Each sent call returns a position that the next one starts from, which forces this exact
        // order of actions.
        int at = SpkThievingSetupTest.sent(mark, "ACTION spawn loadout Slayer");
        at = SpkThievingSetupTest.sent(at, "ACTION menu Talk-to Vannaka");
        set("gp", 4882);
        at = SpkThievingSetupTest.sent(at, "ACTION menu Regular task");
        // The master's line changes to the assignment, and both option texts are emptied.
        SpkThievingSetupTest.text(4883, "Vannaka: You have been assigned to kill 15 Hill giants.", 4884, "", 4885, "");
        // The task counter uses the group|name|value|tooltip text, here with an empty tooltip.
        counters().add(Class.forName("rs.ui.a.b").getConstructor(String.class).newInstance("Slayer Task|Hill giants|15|"));
        at = SpkThievingSetupTest.sent(at, "ACTION key Escape");
        set("gp", -1);
        at = SpkThievingSetupTest.sent(at, "ACTION menu Training Teleport type=315");
        set("cH", 18516);
        at = SpkThievingSetupTest.sent(at, "ACTION menu Teleport type=315");
        // ZONE replaces the world with the kit worn, the task counter and the spawn orb.
        load(ZONE);
        set("cH", -1);
        at = SpkThievingSetupTest.sent(at, "ACTION menu Spawn Monster spawn orb");
        set("cH", 41000);
        at = SpkThievingSetupTest.sent(at, "ACTION menu Select type=315");
        SpkThievingSetupTest.text(41019, "You have selected: Hill giant");
        at = SpkThievingSetupTest.sent(at, "ACTION menu Toggle spawner type=315");
        // The button text changes after the toggle, as the server would change it.
        SpkThievingSetupTest.text(41016, "Deactivate (x5)");
        // Relative to the player at (2600, 4968), the giants stand at (-2, -2) and (-1, +3).
        npc("Hill giant", 2598, 4966);
        npc("Hill giant", 2599, 4971);
        at = SpkThievingSetupTest.sent(at, "ACTION key Escape");
        set("cH", -1);
        at = SpkThievingSetupTest.sent(at, "ACTION menu Attack Hill giant type=412");
        // Only the actions up to the Attack are searched, so the prayer must come first.
        String sent = SpkThievingTest.out().substring(mark, at);
        assertTrue(sent.contains("ACTION menu Activate Protect from Melee type=169"), "no Protect from Melee before the Attack:\n" + sent);
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().startsWith("Regular Slayer: Hill giants - 15 remaining."),
                "the status does not show the task");

        // The server ends the task: the counter reaches 0, and the task limit of 1 ends the run.
        counters().get(0).getClass().getField("value").set(counters().get(0), "0");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the finished task did not end the run");
        // The exact text requires the completion to be counted against the configured limit of 1.
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().equals("Slayer: completed the configured 1 regular tasks."),
                "no completion status");
    }

    /**
     * Gives "name xcount", or null when nothing was parsed, so assertNull can check refusals.
     */
    static String of(SlayerTasks.Assignment task) { return task == null ? null : task.name + " x" + task.count; }

    /** The master's and the counter's task texts give the monster and the count; boss tasks are refused. */
    @Test
    void taskTextsGiveTheMonsterAndTheCount() {
        // The master's dialogue line gives the count and the plural monster name.
        assertEquals("Hill giants x15", of(SlayerTasks.parseAssignment("Vannaka: You have been assigned to kill 15 Hill giants.")));
        // The form "name - count left" is read too.
        assertEquals("Abyssal demons x120", of(SlayerTasks.parseAssignment("Your task: Abyssal demons - 120 left")));
        // Group, value and tooltip text as a counter holds them give the same assignment.
        assertEquals("Hill giants x7", of(SlayerTasks.parseAssignmentFromText("Hill giants", "7", "")));
        // A boss assignment yields no assignment.
        assertNull(SlayerTasks.parseAssignment("You have been assigned to kill 5 boss Kraken."));
        // A generic "Slayer task" name is refused, even with a count.
        assertNull(SlayerTasks.parseAssignmentFromText("Slayer task", "7", ""));
        // The plural task name matches the singular NPC name.
        assertTrue(SlayerTasks.sameTask("Hill giants", "Hill giant"));
        assertEquals(SlayerTasks.TaskType.REGULAR, SlayerTasks.classifyRequest("Regular task"));
        // Asking for a boss task classifies as NONE, so only regular tasks are requested.
        assertEquals(SlayerTasks.TaskType.NONE, SlayerTasks.classifyRequest("Boss task"));
    }
}
