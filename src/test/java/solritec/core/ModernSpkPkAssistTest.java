package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** PK Assist on the newer SpawnPK client layout (stand-in spk-modern-client.jar), the only one it automates. */
class ModernSpkPkAssistTest {
    /** In the wilderness, "Pker Bob" (index 1) attacks us with an Abyssal whip; our prayer book and a worn Dragon scimitar. */
    static final String FIGHT = SpkAntiPkTest.WILDERNESS + "players.1=Pker Bob,3102,3601,-1,32768,4151\n"
            + "itemdef.4151.name=Abyssal whip\nitemdef.4587.name=Dragon scimitar\nitemdef.4587.actions=,Wield,,,Drop\n"
            + "widget.1688.items=,,,4587:1\nwidget.3214.items=385:1\nitemdef.385.name=Shark\nlevel.5=70\n"
            + SpkImplingsTest.prayers("Protect from Magic", "Protect from Missiles", "Protect from Melee");

    @Test
    void enabledPkAssistPraysAgainstTheOpponentsWeapon() throws Exception {
        SpkThievingTest.start();
        assertTrue(ClientMapper.isModernClient(ThievingAgent.client.getClass()), "the stand-in has the older layout");
        SpkThievingTest.lease("pkassist");
        SpkAntiPkTest.load(FIGHT + SPECIAL);
        int mark = SpkThievingTest.out().length();
        JCheckBox enable = SpkStartTest.find(SpkThievingTest.panel, JCheckBox.class).stream()
                .filter(box -> box.getText().equals("Enable PK Assist (manual combat)")).findFirst().orElseThrow();
        JTabbedPane tabs = SpkStartTest.find(SpkThievingTest.panel, JTabbedPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("PK Assist")));
        SpkThievingTest.waitFor(10_000, enable::isEnabled, "PK Assist can't be enabled: " + PkAssist.status());
        SwingUtilities.invokeAndWait(enable::doClick);
        SpkThievingTest.waitFor(10_000, () -> SpkThievingTest.out().substring(mark)
                .contains("ACTION menu Activate Protect from Melee type=169"), "no Protect from Melee against the whip: " + PkAssist.status());
        assertTrue(!SpkThievingTest.out().substring(mark).contains("Protect from Magic"), "a wrong protection prayer");

        // The special from the menu: a right-click on the carried Dragon dagger shows PK Assist's "Spec" entry; choosing it
        // wields the dagger, selects the special bar and, once the energy drops (the server's answer), attacks Pker Bob.
        int spec = SpkThievingTest.out().length();
        Object client = ThievingAgent.client;
        client.getClass().getMethod("mouseMoved", MouseEvent.class).invoke(client, mouse(client, MouseEvent.MOUSE_MOVED, 574, 231, 0));
        client.getClass().getMethod("mousePressed", MouseEvent.class).invoke(client, mouse(client, MouseEvent.MOUSE_PRESSED, 574, 231, 3));
        String[] rows = (String[]) client.getClass().getField("fz").get(client); // fx in the newer layout
        SpkThievingTest.waitFor(5_000, () -> java.util.Arrays.stream(rows).anyMatch(row -> row != null && row.startsWith("Spec @lre@Dragon dagger")),
                "no Spec entry in the menu: " + PkAssist.status());
        int count = client.getClass().getField("eX").getInt(client), row = 0; // eV in the newer layout
        while (!rows[row].startsWith("Spec ")) row++;
        int top = client.getClass().getField("lh").getInt(client); // lf in the newer layout
        client.getClass().getMethod("mousePressed", MouseEvent.class).invoke(client, mouse(client, MouseEvent.MOUSE_PRESSED, 574, top + 22 + (count - 1 - row) * 15 + 7, 1));
        SpkThievingTest.waitFor(10_000, () -> SpkThievingTest.out().substring(spec).contains("ACTION menu Use Special Attack type=315"),
                "no special selected: " + PkAssist.status());
        int[] varps = (int[]) client.getClass().getField("dR").get(client); // dP in the newer layout
        varps[301] = 1; // the server lights the special bar
        SpkThievingTest.waitFor(10_000, () -> SpkThievingTest.out().substring(spec).contains("ACTION menu Attack Pker Bob"), "no attack after the special: " + PkAssist.status());
        varps[300] = 50; // the special hit: energy 100 -> 50
        SpkThievingTest.waitFor(5_000, () -> PkAssist.status().endsWith("Special confirmed by the server's energy update."), "the special was not confirmed: " + PkAssist.status());
        String sent = SpkThievingTest.out().substring(spec);
        assertTrue(sent.indexOf("ACTION menu Wield Dragon dagger") >= 0 && sent.indexOf("ACTION menu Wield Dragon dagger") < sent.indexOf("Use Special Attack"),
                "the dagger was not wielded before the special:\n" + sent);
    }

    /** The dagger carried in a 4x7 inventory (Wield swaps it in), and the combat tab's special bar: 100% energy (varp 300), not yet active (varp 301). */
    static final String SPECIAL = "widget.3214.items=1215:1,385:1\nitemdef.1215.name=Dragon dagger\nitemdef.1215.actions=,Wield,,,Drop\n"
            + "tab=3\ntab.3=3213\nwidget.3213.children=3214:10:10\nwidget.3214.size=4,7\nserver.items=true\ntab.0=593\n"
            + "widget.593.children=594:10:10,595:10:40\nwidget.594.name=Use special attack\nwidget.594.action=1,Use Special Attack\n"
            + "widget.594.size=150,20\nwidget.595.text=Special Attack: %1%\nwidget.595.setting=300\nvarp.300=100\nvarp.301=0\n";

    static MouseEvent mouse(Object canvas, int id, int x, int y, int button) {
        return new MouseEvent((java.awt.Component) canvas, id, System.currentTimeMillis(), 0, x, y, 1, button == 3, button);
    }
}
