/*
 * Checks the Mage Arena activity under MembershipGate leases. Under a non-admin lease it is absent
 * from the task list. Under an admin lease it appears, and Play then drives the banker, deposit,
 * spawn, heal, Flames of Zamorak autocast and the teleport to the lever. The test moves the game
 * world on only after sent has seen the expected action, so each input arrives after the step that
 * needs it. WORLD is the Barrows world text reshaped by string replacements, and the after-all
 * hook restores a non-admin lease.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Mage Arena, a private administrator test: hidden without an admin lease; with the test's own admin lease, its first steps from Play. */
class SpkMageArenaTest {
    /**
     * At home with a Banker (dialogue 19100; bank 5292: Deposit carried items, Close Window), Prayer 70, Magic 99, the loadout "Mage Arena"
     * (a shark, a super restore, a rune scimitar for the webs; a Zamorak staff worn). The combat tab 328 has the staff's
     * Select (350, autocast on setting 108); the picker 12050 holds Flames of Zamorak (12055, text Ok; spell 12083).
     */
    static final String WORLD = SpkBarrowsTest.KIT.replace("loadout.0.name=Barrows", "loadout.0.name=Mage Arena")
            .replace("loadout.0.items=385:1,385:1,3024:1\nloadout.0.worn=3:4151", "loadout.0.items=385:1,3024:1,1333:1\nloadout.0.worn=3:2417")
            .replace("Barrows,Thieving", "Battle mages,Thieving").replace("60412.text=Barrows", "60412.text=Battle mages")
            .replace("60412.action=1,Barrows", "60412.action=1,Battle mages").replace("55012.action=1,Teleport", "55012.action=1,Teleport to this activity")
            .replace("21003:110:10", "21003:110:10,21004:160:10") + "widget.21004.size=40,40\nwidget.21004.action=4,Activate Protect Item\n"
            + "widget.21004.name=Protect Item\nwidget.21004.setting=103\nlevel.6=99\nplayer.x=3099\nplayer.y=3488\nwidget.3214.items=\nwidget.1688.items=\n"
            + "itemdef.2417.name=Zamorak staff\nitemdef.2417.actions=,Wield,,,\nitemdef.1333.name=Rune scimitar\nitemdef.1333.actions=,Wield,,,\n"
            + "npc.0=Banker,494,3098,3489\nnpc.0.hp=10\nnpcdef.494.actions=Talk-to,Bank,,,\n"
            + "widget.5292.children=5386:100:300,5384:400:10\nwidget.5386.text=Deposit carried items\nwidget.5386.size=36,36\n"
            + "widget.5386.action=1,Deposit carried items\nwidget.5384.text=Close Window\nwidget.5384.size=20,20\nwidget.5384.action=1,Close Window\n"
            + "tab.0=328\nwidget.328.children=350:20:20\nwidget.350.text=Select\nwidget.350.size=60,20\nwidget.350.action=1,Select\nwidget.350.setting=108\n"
            + "widget.12050.children=12055:20:20\nwidget.12055.text=Ok\nwidget.12055.size=30,30\nwidget.12055.action=1,Flames of Zamorak\n"
            + "widget.19100.children=19101:0:20\nwidget.19101.text=I'd like to access my bank account, please.\nwidget.19101.size=200,14\n"
            + "widget.19101.action=1,Continue\nwidget.12083.text=Level 60: Flames of Zamorak\nvarp.200=1\nvarp.201=1\nvarp.202=1\nvarp.203=1\n";

    /**
     * Builds a properties reply valid for one hour from now that grants spk.magearena, and applies
     * it with the current time. Only the admin flag differs between calls.
     */
    static void lease(boolean admin) {
        Properties reply = new Properties();
        reply.putAll(Map.of("active", "true", "rightsVersion", "1", "grant.spk.magearena", "true", "admin", Boolean.toString(admin),
                "validUntil", Long.toString(System.currentTimeMillis() + 3_600_000L)));
        MembershipGate.applyProperties(reply, System.currentTimeMillis(), false);
    }

    /**
     * Compares by identity with the enum constant and scans the whole model, so its place in the
     * list does not matter.
     */
    static boolean listed(JList<?> tasks) {
        ListModel<?> model = tasks.getModel();
        for (int i = 0; i < model.getSize(); i++) if (model.getElementAt(i) == ScriptSelector.ScriptActivity.MAGEARENA) return true;
        return false;
    }

    /**
     * The returned array is indexed directly below: index 108 is Select's setting in WORLD.
     */
    static int[] setting(Object client) throws Exception {
        return (int[]) client.getClass().getField("dP").get(client);
    }

    /** The Flames spell's rune/staff requirements (scripts on settings 200..203, each > 0): all met. */
    static void flamesRequirements() throws Exception {
        Object flames = ((Object[]) Class.forName("rs.n.e").getField("H").get(null))[12055];
        // Each row refers to one of settings 200 to 203, which WORLD sets to 1, so each
        // requirement reads as met.
        flames.getClass().getField("X").set(flames, new int[][] {{5, 200, 0}, {5, 201, 0}, {5, 202, 0}, {5, 203, 0}});
        flames.getClass().getField("aq").set(flames, new int[] {3, 3, 3, 3});
        flames.getClass().getField("I").set(flames, new int[] {0, 0, 0, 0});
    }

    @AfterAll
    static void stopTheRun() throws Exception {
        SpkBossesTest.stopTheRun();
        lease(false); // the other tests run without the admin lease
    }

    @Test
    void withTheTestsAdminLeasePlayBanksSpawnsHealsSetsFlamesAutocastAndTakesTheArenaRoute() throws Exception {
        SpkBossesTest.give(WORLD);
        Object client = ThievingAgent.client;
        // Called after give loads WORLD, and again after the second world is loaded, so the
        // requirements are written for the world in use.
        flamesRequirements();
        JList<?> tasks = SpkStartTest.find(SpkThievingTest.panel, JList.class).get(0);
        // The lease is turned off and the controls refreshed synchronously on the event thread, so
        // the next assertion sees the updated list.
        lease(false);
        SwingUtilities.invokeAndWait(() -> ScriptSelector.updateControls(true));
        assertFalse(listed(tasks), "Mage Arena is listed without an administrator lease");
        lease(true);
        // No refresh is called after the admin lease; the test waits up to 10 seconds for the list
        // to change.
        SpkThievingTest.waitFor(10_000, () -> listed(tasks), "Mage Arena is not listed with the administrator lease");
        SwingUtilities.invokeAndWait(() -> tasks.setSelectedValue(ScriptSelector.ScriptActivity.MAGEARENA, false));
        // Must match loadout.0.name in WORLD, which the replacements renamed from Barrows.
        MageArena.loadout = "Mage Arena";
        int mark = SpkThievingTest.out().length();
        AbstractButton play = SpkStartTest.find(SpkThievingTest.panel, AbstractButton.class).stream()
                .filter(button -> "Play".equals(button.getText())).findFirst().orElseThrow();
        SpkThievingTest.waitFor(10_000, play::isEnabled, "Play stayed disabled with an active lease");
        SwingUtilities.invokeAndWait(play::doClick);
        // sent returns the output position where the action appeared. Each later wait starts from
        // an earlier position, so the actions must come in this order.
        int talk = SpkThievingSetupTest.sent(mark, "ACTION menu Talk-to Banker");
        // The reply is set only after Talk-to is seen and cleared after Continue, then the bank is
        // opened. The job therefore sees each screen only once its previous action has gone out.
        client.getClass().getField("gp").setInt(client, 19100); // the banker asks
        SpkThievingSetupTest.sent(talk, "ACTION menu Continue type=315");
        client.getClass().getField("gp").setInt(client, -1);
        client.getClass().getField("cH").setInt(client, 5292); // the server opens the bank
        // Searched from mark because the Continue position is not kept.
        int deposit = SpkThievingSetupTest.sent(mark, "ACTION menu Deposit carried items");
        // Either a Close Window click or Escape passes. Searching from deposit ignores any earlier
        // ones.
        SpkThievingTest.waitFor(20_000, () -> SpkThievingTest.out().indexOf("ACTION menu Close Window", deposit) > 0
                || SpkThievingTest.out().indexOf("ACTION key Escape", deposit) > 0, "the bank was not closed"); // a button or Escape
        client.getClass().getField("cH").setInt(client, -1);
        // The bank is closed in the game world before the spawn is awaited.
        int spawn = SpkThievingSetupTest.sent(deposit, "ACTION spawn loadout Mage Arena");
        int heal = SpkThievingSetupTest.sent(spawn, "ACTION button ::nurse");
        int combat = SpkThievingSetupTest.sent(heal, "ACTION tab 0");
        int select = SpkThievingSetupTest.sent(combat, "ACTION menu Select type=315");
        ((int[]) client.getClass().getField("eT").get(client))[0] = 12050; // the staff opens the spell picker
        int pick = SpkThievingSetupTest.sent(select, "ACTION menu Flames of Zamorak type=315");
        ((int[]) client.getClass().getField("eT").get(client))[0] = 328; // back to the staff, Flames autocast on
        // Set after the pick is seen, standing for the autocast turning on.
        setting(client)[108] = 1;
        int money = SpkThievingSetupTest.sent(pick, "ACTION menu Money Making type=315");
        client.getClass().getField("cH").setInt(client, 18551);
        SpkThievingSetupTest.sent(money, "ACTION menu Battle mages type=315");
        SpkThievingSetupTest.text(55029, "Battle mages");
        // Searched from money rather than from the Battle mages step, whose position is not kept.
        int teleport = SpkThievingSetupTest.sent(money, "ACTION menu Teleport to this activity type=315");
        // Switches to the arena-side world. The banker is removed and the region and player move.
        // The inventory and worn slot hold the spawned kit, varp 108 keeps autocast on, and a
        // Lever sits at 2539,4712, next to the player.
        SpkBarrowsTest.world(WORLD.replace("npc.0=Banker,494,3098,3489\nnpc.0.hp=10\n", "").replace("player.x=3099\nplayer.y=3488\nwidget.3214.items=\n"
                + "widget.1688.items=\n", "region.x=2496\nregion.y=4672\nplayer.x=2539\nplayer.y=4713\nwidget.3214.items=385:1,3024:1,1333:1\n"
                + "widget.1688.items=,,,2417:1\nvarp.108=1\nobjectdef.9706.name=Lever\nobjectdef.9706.actions=Pull,,,,\nobject.0=9706,2539,4712\n"));
        // Written again for the newly loaded world.
        flamesRequirements();
        // Protect from Magic must follow the teleport, and the lever Pull must follow the prayer.
        int protect = SpkThievingSetupTest.sent(teleport, "ACTION menu Activate Protect from Magic type=169"); // at the Mage Bank, by its lever
        SpkThievingSetupTest.sent(protect, "ACTION menu Pull Lever");
        String sent = SpkThievingTest.out().substring(mark);
        // pick is a position in the whole output while sent starts at mark, hence pick - mark. Any
        // Protect prayer before the Flames pick fails the check.
        assertTrue(sent.indexOf("Protect from") < 0 || sent.indexOf("Protect from") > pick - mark, "a prayer before the autocast:\n" + sent);
        assertEquals(1, setting(client)[108], "Flames autocast is off");
        // The whole line must match, hash=0 included, so a pick sent with another hash fails.
        assertTrue(Arrays.asList(sent.split("\n")).contains("ACTION menu Flames of Zamorak type=315 hash=0"), sent);
    }
}
