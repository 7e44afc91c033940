package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * VIP PK Assistant: enabled from its tab, it switches on the protection prayer for the rival's weapon;
 * its gear buttons save the worn set into the account's preset file.
 */
class RoatPkAssistTest {
    static final String WORLD = String.join("\n",
            "player.name=Tester",
            "player.tile=3093,3530,0",
            "player.interacting=32773",
            "player.5=Rival,110,3094,3530,80,32768,4151",
            "item.4151=Abyssal whip|Wield");

    @Test
    void savesTheWornGearAsTheMeleeSet() throws Exception {
        RoatHarness.start();
        RoatHarness.world("player.name=Tester\nplayer.tile=3093,3530,0\nequipment=0:10828,3:4151,4:1127\n"
                + "item.10828=Helm of neitiznot|Wear\nitem.4151=Abyssal whip|Wield\nitem.1127=Rune platebody|Wear");
        RoatHarness.lease(true, "roat.pkassist");
        Path account = PresetStore.configPath(WeaponHelper.cleanName("Tester"));
        Path presets = account.resolveSibling(account.getFileName() + ".presets");
        Files.deleteIfExists(presets);
        VipPkPanel panel = RoatHarness.sidebar().vipPanel;
        JButton melee = (JButton) RoatHarness.all(panel).stream()
                .filter(c -> c instanceof JButton && "Melee".equals(((JButton) c).getText())).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(melee::doClick);

        RoatHarness.awaitShown("the saved set", () -> panel.statusArea.getText().startsWith("Saved melee set (3 items)"));
        RoatHarness.await("the preset file", () -> {
            try {
                String saved = Files.readString(presets);
                return saved.contains("set.MELEE") && saved.contains("4151");
            } catch (Exception notYet) {
                return false;
            }
        }, 5_000);
    }

    @AfterEach
    void stop() throws Exception {
        RoatHarness.reset();
    }

    @Test
    void protectsFromTheRivalsAttackStyle() throws Exception {
        RoatHarness.start();
        RoatHarness.world(WORLD);
        VipPkPanel panel = RoatHarness.sidebar().vipPanel;
        SwingUtilities.invokeAndWait(panel::refresh);
        assertTrue(!panel.enableVipBox.isEnabled(), "PK Assist needs VIP before it can be enabled");

        RoatHarness.lease(true, "roat.pkassist");
        RoatHarness.awaitShown("the VIP checkbox", panel.enableVipBox::isEnabled);
        int mark = RoatHarness.mark();
        SwingUtilities.invokeAndWait(panel.enableVipBox::doClick);

        String prayer = RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION prayer"), 10_000);
        assertTrue(prayer.equals("ACTION prayer Protect from Melee"), prayer);
        RoatHarness.await("the assistant status", () -> RoatIntegration.pkAssistant.active
                && RoatIntegration.currentStatus().startsWith("Assisting Rival"), 5_000);
    }
}
