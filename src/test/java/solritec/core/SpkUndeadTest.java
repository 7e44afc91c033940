package solritec.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Undead Pkers with a named loadout from Play in the SpawnPK stand-in: bank, loadout, Heal, Money Making teleport, prayer, fight, loot. */
class SpkUndeadTest {
    /** Levels, the saved loadout "Undead" (spawned by the server), the spellbook (Money Making 1164), the prayer book (Protect Item on). */
    static final String KIT = "username=Tester\ngameState=30\nlevel.0=80\nlevel.1=80\nlevel.2=80\nlevel.3=99\nlevel.5=70\nserver.items=true\n"
            + "itemdef.4151.name=Abyssal whip\nitemdef.14413.name=Super restore flask (4)\nitemdef.14413.actions=Drink,,,,Drop\n"
            + "itemdef.526.name=Bones\nitemdef.1333.name=Rune scimitar\n"
            + "loadout.0.name=Undead\nloadout.0.items=14413:1,14413:1\nloadout.0.worn=3:4151\ntab=3\n"
            + "tab.6=1151\nwidget.1151.children=1164:10:10\nwidget.1164.size=24,24\nwidget.1164.action=1,Money Making\n"
            + "tab.5=5608\nwidget.5608.children=5609:10:10,5610:50:10\nwidget.5609.size=30,30\nwidget.5609.action=4,Activate Protect from Melee\n"
            + "widget.5609.name=Protect from Melee\nwidget.5609.setting=83\nwidget.5610.size=30,30\nwidget.5610.action=4,Activate Protect Item\n"
            + "widget.5610.name=Protect Item\nwidget.5610.setting=84\nvarp.84=1\n";
    /**
     * At home with nothing carried, a Banker one tile away; the bank 5292 (Deposit carried items, Close Window) and
     * Money Making 18551 with Undead Pkers selected (Teleport 55012, which opens the wilderness question 19200), neither open.
     */
    static final String HOME = KIT + "player.x=3099\nplayer.y=3488\nwidget.3214.items=\nwidget.1688.items=\n"
            + "npc.0=Banker,2897,3100,3489\nnpcdef.2897.actions=Talk-to,,Bank,,Examine\n"
            + "widget.5292.children=5293:40:280,5294:470:10\nwidget.5293.text=Deposit carried items\nwidget.5293.size=120,25\n"
            + "widget.5293.action=1,Deposit carried items\nwidget.5294.text=Close Window\nwidget.5294.size=20,20\nwidget.5294.action=1,Close Window\n"
            + "widget.18551.children=55029:20:10,55012:300:100\nwidget.55029.text=Undead Pkers\n"
            + "widget.55012.size=80,25\nwidget.55012.action=1,Teleport\nwidget.55012.click=gp:19200\n"
            + "widget.19200.children=19201:0:0,19202:0:20\nwidget.19201.text=This teleport leads into the Wilderness. Teleport anyway?\n"
            + "widget.19202.text=Yes, teleport me.\nwidget.19202.size=200,14\nwidget.19202.action=1,Continue\n";
    /** The Undead Pkers camp after the teleport: the kit and Protect Item on, one Undead pker of 40 HP two tiles away, a Rune scimitar and Bones on the ground. */
    static final String CAMP = KIT + "region.x=3136\nregion.y=3648\nplayer.x=3180\nplayer.y=3690\n"
            + "widget.3214.items=14413:1,14413:1\nwidget.1688.items=-1:0,-1:0,-1:0,4151:1\n"
            + "npc.0=Undead pker,7250,3182,3690\nnpcdef.7250.actions=,Attack,,,Examine\nnpc.0.hp=40\n"
            + "ground.0=526,1,3181,3689\nground.1=1333,1,3181,3691\n";

    @AfterAll
    static void stopTheRun() throws Exception {
        if (ThievingAgent.running) ThievingAgent.stopWithMessage("Stopped by the test.");
        SpkThievingTest.waitFor(20_000, () -> !ThievingAgent.running, "the Undead Pkers run did not stop");
        UndeadAgent.loadout = "";
    }

    /** Waits for the first of the lines sent after mark; returns its place. */
    static int sentAny(int mark, String... lines) throws Exception {
        int[] at = {-1};
        SpkThievingTest.waitFor(20_000, () -> {
            for (String line : lines) {
                int found = SpkThievingTest.out().indexOf(line, mark);
                if (found >= 0 && (at[0] < 0 || found < at[0])) at[0] = found;
            }
            return at[0] >= 0 || !ThievingAgent.running;
        }, "none of " + String.join(", ", lines));
        assertTrue(at[0] >= 0, "none of " + String.join(", ", lines) + "; status: " + ThievingAgent.status);
        return at[0];
    }

    @Test
    void playBanksTeleportsPraysProtectFromMeleeLootsAllButBonesAndFights() throws Exception {
        SpkBossesTest.give(HOME);
        UndeadAgent.loadout = "Undead";
        int mark = SpkThievingTest.out().length();
        SpkBossesTest.play("Undead Pkers", "undead");
        int at = sentAny(mark, "ACTION menu Talk-to Banker", "ACTION menu Bank Banker");
        SpkSlayerTest.set("cH", 5292);
        at = SpkThievingSetupTest.sent(at, "ACTION menu Deposit carried items");
        at = sentAny(at, "ACTION menu Close Window", "ACTION key Escape");
        SpkSlayerTest.set("cH", -1);
        at = SpkThievingSetupTest.sent(at, "ACTION spawn loadout Undead");
        at = SpkThievingSetupTest.sent(at, "ACTION button ::nurse");
        at = SpkThievingSetupTest.sent(at, "ACTION menu Money Making");
        SpkSlayerTest.set("cH", 18551);
        at = SpkThievingSetupTest.sent(at, "ACTION menu Teleport type=315");
        at = SpkThievingSetupTest.sent(at, "ACTION menu Continue type=315"); // "Yes, teleport me." to the wilderness question
        SpkSlayerTest.set("cH", -1);
        SpkSlayerTest.load(CAMP.substring(0, CAMP.indexOf("npc.0=")) + "varp.84=0\n"); // landed with Protect Item off, no pker yet
        at = SpkThievingSetupTest.sent(at, "ACTION menu Activate Protect Item type=169"); // the arrival wait's safety check
        SpkSlayerTest.load(CAMP); // Protect Item on; the pkers show
        at = SpkThievingSetupTest.sent(at, "ACTION menu Activate Protect from Melee type=169");
        at = SpkThievingSetupTest.sent(at, "ACTION menu Take Rune scimitar type=234 hash=1333");
        SpkThievingTest.waitFor(5_000, () -> UndeadAgent.lootPickups == 1, "the Rune scimitar pickup was not counted");
        at = SpkThievingSetupTest.sent(at, "ACTION menu Attack Undead pker type=412");
        assertFalse(SpkThievingTest.out().substring(mark).contains("Take Bones"), "took the Bones");
        SpkThievingTest.waitFor(5_000, () -> ThievingAgent.statusArea.getText().startsWith("Undead Pkers: fighting with melee protection."),
                "the status does not show the fight");
        assertTrue(UndeadAgent.protecting, "Protect from Melee is not kept during the fight");
        assertFalse(SpkThievingTest.out().substring(mark).contains("::home"), "turned home on arrival");
    }

    /** The loot rule: everything but bones is picked. */
    @Test
    void lootIsEverythingButBones() {
        assertTrue(PrerequisiteChecks.isUsefulDrop("Rune scimitar"));
        assertTrue(PrerequisiteChecks.isUsefulDrop("Coins"));
        assertTrue(PrerequisiteChecks.isUsefulDrop("Bonemeal"));
        assertFalse(PrerequisiteChecks.isUsefulDrop("Bones"));
        assertFalse(PrerequisiteChecks.isUsefulDrop("Big bones"));
        assertFalse(PrerequisiteChecks.isUsefulDrop("Dragon bones"));
        assertFalse(PrerequisiteChecks.isUsefulDrop(" "));
    }
}
