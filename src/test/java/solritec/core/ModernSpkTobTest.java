/*
 * Drives one full Theatre of Blood run through the Play path and checks the actions it sends, in
 * order, in the shared log returned by SpkThievingTest.out(). Each phase first records the log's
 * length as a mark, then loads a scene with SpkCoxTest.load and waits for text written after that
 * mark, so each check sees only what that phase produced. The room and clearRoom helpers build
 * each boss room from SpkTobTest.THEATRE and walk the run through the rooms in raid order,
 * renewing the "tob" lease at each one. The treasure room and the return home then end in a reward
 * check against both the progress line and the ToB trace file.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Theatre of Blood from Play on the newer SpawnPK client layout (stand-in spk-modern-client.jar), whose scene frames the rooms read. */
class ModernSpkTobTest {
    /**
     * Hands teardown to SpkTobTest.stopTheRun, so this class and SpkTobTest stop the run the same
     * way after their tests.
     */
    @AfterAll
    static void stopTheRun() throws Exception {
        SpkTobTest.stopTheRun();
    }

    /**
     * Play: bank all, the saved kit spawned, home Heal, the heart and the ranged switch, the coffer baseline, then the party
     * at the Librarian, Ready and Yes, the arrival in the Theatre (the test moving the player as the server would) and Maiden.
     */
    @Test
    void playRunsTheRaidToItsReward() throws Exception {
        SpkThievingTest.start();
        SpkBossesTest.give(SpkTobTest.WORLD);
        // Set before Play starts, because the step list below expects the run to send "ACTION
        // spawn loadout Raid hybrid".
        TobLoadoutSettings.loadoutName = "Raid hybrid";
        // The log only grows while the test reads it, so this offset separates this test's actions
        // from output left by earlier tests.
        int mark = SpkThievingTest.out().length();
        Set<String> statuses = new LinkedHashSet<>();
        SpkBossesTest.play("Theatre of Blood (development)", "tob");
        // Collects status lines into statuses until the Confirm menu action appears after mark;
        // the LinkedHashSet keeps first-seen order and drops repeats.
        SpkCoxTest.await(mark, "ACTION menu Confirm", statuses);
        SpkCoxTest.load(SpkTobTest.THEATRE);
        // The arrival counts the attempt (the progress line), whichever room the raid has reached by then.
        SpkThievingTest.waitFor(30_000, () -> TheatreRaid.progress().matches("Normal ToB / \\w+ / attempts 1 / .*"), "no arrival");
        String sent = SpkBossesTest.since(mark);
        // Expected steps in the order the run must send them, from banking through the party
        // confirmation.
        String[] steps = {"ACTION button ::bankall\n", "ACTION spawn loadout Raid hybrid\n", "ACTION button ::nurse\n",
            "ACTION menu Invigorate Enchanted heart", "ACTION menu Wield Toxic blowpipe", "ACTION command ::claimcoffer\n",
            "ACTION menu Talk-to Librarian", "ACTION menu Ready", "ACTION menu Confirm"};
        // indexOf finds first occurrences, so each step's first appearance must come after the
        // previous step's first appearance. For example, if "::nurse" first shows at offset 120
        // and "Invigorate Enchanted heart" at 90, the check fails even if the heart is invigorated
        // again later.
        for (int i = 1; i < steps.length; i++) {
            assertTrue(sent.indexOf(steps[i - 1]) >= 0 && sent.indexOf(steps[i]) > sent.indexOf(steps[i - 1]),
                    steps[i] + " not after " + steps[i - 1] + ":\n" + sent);
        }
        assertTrue(statuses.contains("ToB: opening a private Normal raid."), statuses.toString());
        // Maiden's room: Protect from Magic, then Attack; a blood splat under the player makes it walk off that tile.
        int room = SpkThievingTest.out().length();
        SpkThievingTest.waitFor(20_000, () -> SpkThievingTest.out().substring(room).contains("ACTION menu Attack The Maiden of Sugadinti"),
                "Maiden was not attacked: " + ThievingAgent.statusArea.getText());
        String fight = SpkThievingTest.out().substring(room);
        // Both positions are first occurrences within the room's slice of the log, so the prayer
        // must be switched on before the first attack and not only afterwards.
        assertTrue(fight.indexOf("Activate Protect from Magic") >= 0
                && fight.indexOf("Activate Protect from Magic") < fight.indexOf("Attack The Maiden"), "no Protect from Magic first:\n" + fight);
        int splat = SpkThievingTest.out().length();
        // Reloads Maiden's room with graphic.0 on the tile the player stands on, 3170,4446, to
        // trigger the step off it.
        SpkCoxTest.load(room(3170, "The Maiden of Sugadinti,6350,3166,4444\nnpc.0.hp=2500") + "graphic.0=3170,4446\n");
        SpkThievingTest.waitFor(10_000, () -> SpkThievingTest.out().substring(splat).contains("ACTION walk "), "no walk off the blood splat");
        // Takes the text after the first "ACTION walk " up to the end of that line, an "x,y" pair
        // such as "3172,4446".
        String walk = SpkThievingTest.out().substring(splat).split("ACTION walk ")[1].split("\n")[0];
        assertTrue(!walk.equals("3170,4446"), "walked onto the splat");
        // Rebuilds the Maiden scene with x taken from room and y set by replacing player.y=4446,
        // and with no graphic line, so the next load shows the player on the walked-to tile.
        String arrived = room(Integer.parseInt(walk.split(",")[0]), "The Maiden of Sugadinti,6350,3166,4444\nnpc.0.hp=2500")
                .replace("player.y=4446", "player.y=" + walk.split(",")[1]); // arrived there; the splat has gone

        clearRoom(arrived, "The Maiden of Sugadinti", "Protect from Magic");
        // Bloat's room alone gets the PILLAR object.
        clearRoom(room(3190, "Pestilent Bloat,6357,3193,4446\nnpc.0.hp=2000") + PILLAR, "Pestilent Bloat", "Protect from Missiles");
        // Passing 6360 makes clearRoom change the NPC's id four seconds after the scene loads.
        clearRoom(room(3210, "Nylocas Vasilias,6358,3213,4446\nnpc.0.hp=300"), "Nylocas Vasilias", "Protect from Missiles", 6360);
        clearRoom(room(3225, "Xarpus,5616,3228,4446\nnpc.0.hp=5000"), "Xarpus", "Protect from Missiles");
        // The rooms go in raid order, Maiden through Verzik; the trace check at the end looks for
        // the VERZIK stage these rooms reach.
        clearRoom(room(3150, "Verzik Vitur,2578,3153,4446\nnpc.0.hp=3000"), "Verzik Vitur", "Protect from Missiles");

        // The treasure room's chest Searched, ::home, and the coffer there holds a new reward: the reward check confirms it.
        int treasure = SpkThievingTest.out().length();
        // The lease is renewed here as in clearRoom, because no clearRoom call precedes the
        // treasure room.
        SpkThievingTest.lease("tob");
        // room(3190, null) builds a room with no boss; the chest object is added with Search as
        // its first action, at 3192,4450.
        SpkCoxTest.load(room(3190, null) + "objectdef.32758.name=Monumental chest\nobjectdef.32758.actions=Search,,,,\nobject.7=32758,3192,4450\n");
        SpkThievingTest.waitFor(20_000, () -> SpkThievingTest.out().substring(treasure).contains("ACTION command ::home"), "no ::home after the chest");
        assertTrue(SpkThievingTest.out().substring(treasure).contains("ACTION menu Search Monumental chest"), "the chest was not searched");
        // Back in the world scene, widget 36025 now holds 5000 of item 995 and one item 22486,
        // named Scythe of vitur, so the reward check finds something new against the coffer
        // baseline.
        SpkCoxTest.load(SpkTobTest.WORLD + "widget.36025.items=995:5000,22486:1\nitemdef.22486.name=Scythe of vitur\n");
        SpkThievingTest.waitFor(30_000, () -> TheatreRaid.progress().contains("/ rewards 1 /"), "the coffer reward was not confirmed");
        java.nio.file.Path logs = ThievingAgent.scriptDirectory().resolve("diagnostic-logs"); // the ToB trace (TobTrace)
        // The trace file starting "tob-" must contain a tab-separated reward line with the count
        // 1; the wait allows for it being written after the progress line changes.
        SpkThievingTest.waitFor(5_000, () -> ModernSpkCoxTraceTest.trace(logs, "tob-").contains("\treward\t1\n"), "no reward in the ToB trace");
        assertTrue(ModernSpkCoxTraceTest.trace(logs, "tob-").contains("\tstage\tVERZIK\n"), "no Verzik stage in the ToB trace");
    }

    /** Bloat's room: a Supporting pillar (the cover the rules keep to once Bloat walks) away from the player's line to Bloat. */
    static final String PILLAR = "objectdef.32700.name=Supporting pillar\nobject.8=32700,3190,4438\n";

    /** A room of the Theatre: the kit carried (with a Dawnbringer), the player at x, the boss npc.0 and a Barrier beside the player. */
    static String room(int x, String boss) {
        // Keeps THEATRE only up to its first "npc.0=", which drops its own boss and every line
        // after it. It then moves player.x from 3170 to x, inserts item 21652 after 4151 in widget
        // 3214, names that item, and adds the boss (its id is the second comma field, given Attack
        // as second action). Last come a Barrier with Pass at x+2, 4448, and server.walks=true.
        // For example, room(3190, "Pestilent Bloat,6357,...") yields
        // npcdef.6357.actions=,Attack,,, and object.9=32755,3192,4448.
        return SpkTobTest.THEATRE.substring(0, SpkTobTest.THEATRE.indexOf("npc.0=")).replace("player.x=3170", "player.x=" + x)
                .replace("widget.3214.items=4151:1,", "widget.3214.items=4151:1,21652:1,") + "itemdef.21652.name=Dawnbringer\n"
                + (boss == null ? "" : "npc.0=" + boss + "\nnpcdef." + boss.split(",")[1] + ".actions=,Attack,,,\n") + "objectdef.32755.name=Barrier\n"
                + "objectdef.32755.actions=Pass,,,,\nobject.9=32755," + (x + 2) + ",4448\nserver.walks=true\n";
    }

    /**
     * In this room the boss is attacked under its protection prayer; the test kills it (hp 0 on the same NPC), lets it
     * despawn a second later, and the run passes the Barrier.
     */
    static void clearRoom(String scene, String boss, String prayer) throws Exception {
        // A switchTo of 0 skips the form change, since the overload changes the id only when
        // switchTo is positive.
        clearRoom(scene, boss, prayer, 0);
    }

    /** As above; 4 s after arriving the boss turns into the form switchTo (Nylocas Vasilias is attacked just after a switch). */
    static void clearRoom(String scene, String boss, String prayer, int switchTo) throws Exception {
        // Actions after this offset belong to this room only; the waits below read from it.
        int mark = SpkThievingTest.out().length();
        SpkThievingTest.lease("tob"); // renewed as the launcher does while the raid runs
        SpkCoxTest.load(scene);
        if (switchTo > 0) {
            // This sleep supplies the four seconds before the switch. The id is then set by
            // reflection on element 0 of the static field c of class rs.d.z, changing the object
            // in place rather than through a scene load.
            Thread.sleep(4_000);
            Object npc = java.lang.reflect.Array.get(Class.forName("rs.d.z").getField("c").get(null), 0);
            npc.getClass().getField("id").setInt(npc, switchTo);
        }
        SpkThievingTest.waitFor(20_000, () -> SpkThievingTest.out().substring(mark).contains("ACTION menu Attack " + boss),
                boss + " was not attacked: " + ThievingAgent.statusArea.getText());
        // An exception while reading the prayer state counts as not active, so waitFor keeps
        // polling until its five seconds run out instead of failing at once.
        SpkThievingTest.waitFor(5_000, () -> {
            try {
                return SpawnActions.isPrayerActive(prayer);
            } catch (Exception unreadable) {
                return false;
            }
        }, prayer + " is not on against " + boss);
        Object npc = java.lang.reflect.Array.get(Class.forName("rs.d.z").getField("c").get(null), 0);
        // Sets the int field M of that same element 0 to 0, then waits a second before removing
        // the boss from the scene.
        npc.getClass().getField("M").setInt(npc, 0);
        Thread.sleep(1_000);
        // The regex deletes every line starting with "npc.0", both the npc.0= line and npc.0.hp=.
        // The npcdef line and the Barrier stay, so the scene still offers Pass.
        SpkCoxTest.load(scene.replaceAll("npc\\.0[^\n]*\n", ""));
        SpkThievingTest.waitFor(20_000, () -> SpkThievingTest.out().substring(mark).contains("ACTION menu Pass Barrier"),
                "the run did not leave " + boss + "'s room: " + ThievingAgent.statusArea.getText());
    }
}
