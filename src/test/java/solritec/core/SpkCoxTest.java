/*
 * Builds the property-text worlds that the scripted client loads, and drives the start of a
 * Chambers of Xeric run through them. Shared helpers load a world into the client through
 * reflection, poll the output for an action while recording every status, and wait for the run to
 * end. SpkCoxRewardTest reuses these helpers and the world strings. The first test checks the
 * order of the home preparation and raid-opening actions, and the protection chosen for Tekton.
 * The second test exercises LootLedger directly: a coffer gain counts only for the active attempt,
 * only with the chest searched, and only once.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Chambers of Xeric from Play in the SpawnPK stand-in: home preparation, the private party, the lobby, the first room;
 * and the coffer-delta rule of the reward check. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkCoxTest {
    /**
     * Combat stats 99, Auto Retaliate and autocast off, the standard prayer book (protection toggles 21001..21003, Piety 21004), the
     * inventory tab shown, and one saved hybrid loadout "Raid hybrid" (whip worn; blowpipe, Ancient staff, trident, rune
     * pouch, heart, food, brews, restores, antifire, anti-venom; levels 99, Ancients). server.items: ::bankall empties
     * inventory and equipment, Spawn Loadout fills them, Wield swaps.
     */
    static final String KIT = "username=Tester\ngameState=30\nserver.items=true\n"
            + "widget.150.name=Auto Retaliate\nwidget.150.setting=172\nwidget.350.setting=108\n"
            + "tab.5=5608\nwidget.5608.children=21001:10:10,21002:60:10,21003:110:10,21004:10:60\n" + prayer(21001, "Protect from Magic", 100)
            + prayer(21002, "Protect from Missiles", 101) + prayer(21003, "Protect from Melee", 102) + prayer(21004, "Piety", 103)
            + "level.0=99\nlevel.1=99\nlevel.2=99\nlevel.3=99\nlevel.4=99\nlevel.5=99\nlevel.6=99\n"
            + "tab=3\ntab.3=3213\nwidget.3213.children=3214:10:10\nwidget.3214.size=4,7\nitemdef.995.name=Coins\n"
            + "itemdef.4151.name=Abyssal whip\nitemdef.4151.actions=,Wield,,,\nitemdef.12926.name=Toxic blowpipe\nitemdef.12926.actions=,Wield,,,\n"
            + "itemdef.4675.name=Ancient staff\nitemdef.4675.actions=,Wield,,,\nitemdef.12899.name=Trident of the swamp\nitemdef.12899.actions=,Wield,,,\n"
            + "itemdef.6819.name=Rune pouch\nitemdef.21095.name=Enchanted heart\nitemdef.21095.actions=Invigorate,,,,\nitemdef.385.name=Shark\n"
            + "itemdef.6685.name=Saradomin brew(4)\nitemdef.3024.name=Super restore(4)\nitemdef.2452.name=Antifire potion(4)\nitemdef.12908.name=Anti-venom(4)\n"
            + "loadout.0.name=Raid hybrid\nloadout.0.worn=3:4151\nloadout.0.levels=99,99,99,99,99,99,99\nloadout.0.spellbook=Ancients\n"
            + "loadout.0.items=" + SpkCoxTest.CARRIED + "\n";
    /**
     * Must stay a compile-time constant. KIT reads it before this line runs, and only the inlined
     * constant makes that read see the text instead of null. ARENA's replace calls also match
     * exact substrings of it, so reordering these entries would leave those replacements doing
     * nothing.
     */
    static final String CARRIED = "12926:1,4675:1,12899:1,6819:1,21095:1,385:1,385:1,6685:1,6685:1,6685:1,6685:1,6685:1,"
            + "3024:1,3024:1,3024:1,3024:1,3024:1,3024:1,3024:1,3024:1,2452:1,12908:1";
    /**
     * At home next to the Librarian with a coin stack carried. ::claimcoffer opens the reward coffer; Talk-to opens the private
     * party (Chambers of Xeric (Normal), solo, no afflictions), whose Ready opens the start question.
     */
    static final String WORLD = KIT + "player.x=3084\nplayer.y=3491\nwidget.3214.items=995:1000\nwidget.1688.items=\n"
            + "npc.0=Librarian,2165,3083,3492\nnpcdef.2165.actions=Talk-to,,,,\nopens.claimcoffer=36000\n"
            + "widget.36000.children=36001:0:0,36025:0:20\nwidget.36001.text=Coffer of Unclaimed Rewards & Prizes\n"
            + "widget.36025.type=2\nwidget.36025.items=995:5000\nnpcdef.2165.click=cH:32300\n"
            + "widget.32300.children=32308:10:10,32314:10:30,32425:10:50,32419:10:70,32458:10:100\n"
            + "widget.32308.text=Chambers of Xeric (Normal)\nwidget.32314.text=Members (1/100)\nwidget.32425.text=Ready\n"
            + "widget.32419.text=Mark yourself as ready for the raid!\nwidget.32419.size=200,20\nwidget.32419.action=1,Ready\n"
            + "widget.32419.click=gp:14170\nwidget.32458.amounts=0\nwidget.32429.dropdown=Chambers of Xeric,Theatre of Blood|0\n"
            + "widget.32430.dropdown=Normal,Adept,Expert,Master,Grandmaster|0\nwidget.14170.children=14182:10:10,14175:10:40\n"
            + "widget.14182.text=Are you sure you're ready to start the raid?\nwidget.14175.text=Yes\nwidget.14175.size=60,20\n"
            + "widget.14175.action=1,Confirm\n";
    /** After Yes: the raid lobby, at its Passage (3352,5196), the kit carried and the whip worn. */
    static final String LOBBY = KIT + "region.x=3296\nregion.y=5152\nplayer.x=3348\nplayer.y=5196\nwidget.3214.items=" + CARRIED
            + "\nwidget.1688.items=,,,4151:1\nobjectdef.29789.name=Passage\nobjectdef.29789.actions=Enter,,,,\nobject.0=29789,3352,5196\n";
    /** After the Passage: the first room, Tekton (300 hitpoints) three tiles away. */
    static final String ROOM = KIT + "region.x=3264\nregion.y=5200\nplayer.x=3320\nplayer.y=5260\nwidget.3214.items=" + CARRIED
            + "\nwidget.1688.items=,,,4151:1\nnpc.0=Tekton,5657,3322,5263\nnpc.0.hp=300\nnpcdef.5657.actions=,Attack,,,\n";

    /** A prayer toggle of the prayer book: widget id, the prayer, the setting it flips. */
    static String prayer(int id, String name, int setting) {
        // Worked: prayer(21001, "Protect from Magic", 100) yields widget.21001.size=40,40,
        // widget.21001.action=4,Activate Protect from Magic, widget.21001.name=Protect from Magic
        // and widget.21001.setting=100. Each line ends in a newline, so results can be
        // concatenated.
        return "widget." + id + ".size=40,40\nwidget." + id + ".action=4,Activate " + name + "\nwidget." + id
                + ".name=" + name + "\nwidget." + id + ".setting=" + setting + "\n";
    }

    static AbstractButton button(String text) {
        // Matches the exact label in the script panel and throws if no button matches.
        return SpkStartTest.find(SpkThievingTest.panel, AbstractButton.class).stream()
                .filter(button -> text.equals(button.getText())).findFirst().orElseThrow();
    }

    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        // Waits up to 20 seconds, so the next class starts with no run.
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the CoX run did not stop");
    }

    /** The server moves the player: the test gives the client the next world. */
    static void load(String world) throws Exception {
        Properties properties = new Properties();
        // Parsed as Properties, so a world uses the same key=value lines as the constants.
        properties.load(new java.io.StringReader(world));
        // Looks up a public load(Properties) on the client's runtime class and invokes it.
        ThievingAgent.client.getClass().getMethod("load", Properties.class).invoke(ThievingAgent.client, properties);
    }

    static void await(int mark, String action, Set<String> statuses) throws Exception {
        // Every poll adds the current status, so the set keeps each status in first-seen order,
        // even ones shown only briefly.
        SpkThievingTest.waitFor(60_000, () -> {
            statuses.add(ThievingAgent.statusArea.getText());
            // Searches only the output written after mark.
            return SpkBossesTest.since(mark).contains(action);
        }, "no " + action);
    }

    /** Waits for the run to end, keeping each status it showed. */
    static void awaitEnd(Set<String> statuses, String failure) throws Exception {
        SpkThievingTest.waitFor(60_000, () -> {
            statuses.add(ThievingAgent.statusArea.getText());
            // The failure message lists every status seen.
            return !ThievingAgent.running;
        }, failure + statuses);
    }

    /**
     * Play: Bank all, the saved kit spawned, home Heal, the coffer baseline, the private party at the Librarian, Ready and
     * Yes; then (the test moving the player as the server would) the lobby Passage, and in Tekton's room Protect from Melee
     * and the attack.
     */
    @Test
    @Order(1)
    void playPreparesOpensTheRaidAndAttacksTheFirstBossUnderProtection() throws Exception {
        SpkBossesTest.give(WORLD);
        // These statics choose the loadout that is spawned and turn boosting off.
        CoxSettings.loadoutName = "Raid hybrid";
        CoxSettings.hybridBoost = BoostPolicy.BoostMode.NONE;
        int mark = SpkThievingTest.out().length();
        Set<String> statuses = new LinkedHashSet<>();
        SpkBossesTest.play("Chambers of Xeric", "cox");
        // Confirm is the Yes dialog's action; only after it does the test move the player into the
        // lobby.
        await(mark, "ACTION menu Confirm", statuses);
        load(LOBBY);
        await(mark, "ACTION menu Enter Passage", statuses);
        load(ROOM);
        await(mark, "ACTION menu Attack Tekton", statuses);
        String sent = SpkBossesTest.since(mark);
        String[] steps = {"ACTION command ::bankall\n", "ACTION spawn loadout Raid hybrid\n", "ACTION button ::nurse\n",
            "ACTION command ::claimcoffer\n", "ACTION menu Talk-to Librarian", "ACTION menu Ready", "ACTION menu Confirm",
            "ACTION menu Enter Passage", "ACTION menu Activate Protect from Melee", "ACTION menu Attack Tekton"};
        // Each step's first occurrence must come after the previous step's first occurrence; for
        // example, Enter Passage must appear after Confirm.
        for (int i = 1; i < steps.length; i++) {
            assertTrue(sent.indexOf(steps[i - 1]) >= 0 && sent.indexOf(steps[i]) > sent.indexOf(steps[i - 1]),
                    steps[i] + " not after " + steps[i - 1] + ":\n" + sent);
        }
        // Checked against the recorded set rather than the current text, because the run has moved
        // past this status by now.
        assertTrue(statuses.contains("CoX practice: Opening private Normal raid / attempt 1 of 5."), statuses.toString());
        SpkThievingTest.waitFor(10_000, () -> ThievingAgent.statusArea.getText().equals(
                "CoX practice: Tekton / melee / automatic brews, food, restores and protection."), "no Tekton status");
        // Only Protect from Melee may be sent for Tekton.
        assertFalse(sent.contains("Protect from Magic") || sent.contains("Protect from Missiles"), "a wrong protection: " + sent);
    }

    /**
     * The reward check's rule (the run reaches it only after Olm is cleared and the chest searched): the coffer gain over the
     * baseline, split stacks summed, counts for the open attempt only, with the chest searched, and only once.
     */
    @Test
    @Order(2)
    void theRewardCheckCreditsTheCofferGainOfTheOpenAttemptOnce() {
        LootLedger ledger = new LootLedger();
        // Only attempt 1 is active, so crediting any other token fails.
        ledger.setActive("attempt 1");
        // after splits the coins into 5000 and 200. Summed, that is 5200, a gain of 200 coins plus
        // one scroll over before.
        java.util.List<BarrowsLootTracker.LootEntry> before = java.util.List.of(new BarrowsLootTracker.LootEntry(995, "Coins", 5000)),
                after = java.util.List.of(new BarrowsLootTracker.LootEntry(995, "Coins", 5000),
                        new BarrowsLootTracker.LootEntry(21034, "Dexterous prayer scroll", 1), new BarrowsLootTracker.LootEntry(995, "Coins", 200));
        // Identical before and after lists give no gain.
        assertFalse(ledger.creditLootDeltaChecked("attempt 1", true, true, before, before), "credited without a gain");
        assertFalse(ledger.creditLootDeltaChecked("attempt 0", true, true, before, after), "credited another attempt");
        assertFalse(ledger.creditLootDeltaChecked("attempt 1", true, false, before, after), "credited without the chest search");
        assertTrue(ledger.creditLootDeltaChecked("attempt 1", true, true, before, after));
        // A second credit for the same attempt is refused, even with the same gain.
        assertFalse(ledger.creditLootDeltaChecked("attempt 1", true, true, before, after), "credited twice");
        StringBuilder totals = new StringBuilder();
        for (BarrowsLootTracker.LootEntry entry : ledger.getLootTotals()) totals.append(entry.itemId).append('x').append(entry.quantity).append(' ');
        // The totals hold only the gain: 200 coins, then one scroll.
        org.junit.jupiter.api.Assertions.assertEquals("995x200 21034x1 ", totals.toString());
        // One successful credit counts as one completed token.
        org.junit.jupiter.api.Assertions.assertEquals(1, ledger.getCompletedTokenCount());
    }
}
