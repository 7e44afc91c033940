package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;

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
        Properties reply = new Properties(); // the test's own lease with PK Assist
        reply.putAll(Map.of("active", "true", "rightsVersion", "1", "grant.spk.pkassist", "true",
                "validUntil", Long.toString(System.currentTimeMillis() + 60_000L)));
        MembershipGate.applyProperties(reply, System.currentTimeMillis(), false);
        SpkAntiPkTest.load(FIGHT);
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
    }
}
