package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Chambers of Xeric: preflight accepts worn magic and the slot switches, goes Home for a saved kit, or travels with ::cox. */
class RoatCoxTest {
    static final String WORLD = String.join("\n",
            "player.name=Tester",
            "player.tile=3093,3493,0",
            "equipment=3:21006",
            "inventory=4151:1,,,,,,9185:1,,,,,,555:500,556:500,558:500",
            "item.21006=Kodai wand|Wield",
            "item.4151=Abyssal whip|Wield",
            "item.9185=Rune crossbow|Wield",
            "item.555=Water rune",
            "item.556=Air rune",
            "item.558=Mind rune");

    @AfterEach
    void stop() throws Exception {
        RoatHarness.reset();
    }

    @Test
    void goesHomeForTheSavedKitOrTravelsWithCurrentGear() throws Exception {
        RoatHarness.start();
        RoatHarness.world(WORLD);
        RoatHarness.select("cox");
        RoatHarness.lease(false, "roat.cox");
        useKit("CoX");
        int mark = RoatHarness.mark();
        RoatHarness.pressPlay();
        // A saved Custom Kit (the default setting) is loaded at Home first.
        assertEquals("ACTION type ::home", RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION type"), 10_000));
        assertEquals(RaidBot.RaidStage.HOME, RoatIntegration.coxScript.stage);
        RoatHarness.reset();

        // A blank kit name (current gear) saved from Configure: preflight, then ::cox.
        RoatHarness.lease(false, "roat.cox");
        useKit("");
        mark = RoatHarness.mark();
        RoatHarness.pressPlay();
        assertEquals("ACTION type ::cox", RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION type"), 10_000));
        assertEquals(RaidBot.RaidStage.TRAVEL, RoatIntegration.coxScript.stage);
        RoatHarness.await("the travel status", () -> RoatIntegration.currentStatus()
                .startsWith("Budget kit checked"), 5_000);
    }

    @Test
    void joinsItsOwnClanChatThenEntersTheChambers() throws Exception {
        String entrance = WORLD.replace("player.tile=3093,3493,0", "player.tile=1233,3565,0")
                + "\nobject.1=29777,Chambers of Xeric,1233,3568,Enter\nclan.name=Tester\nwidget.18135=Join Chat";
        RoatHarness.start();
        RoatHarness.world(entrance);
        RoatHarness.select("cox");
        RoatHarness.lease(false, "roat.cox");
        useKit("");
        int mark = RoatHarness.mark();
        RoatHarness.pressPlay();
        // At the entrance the raid needs the character's own clan chat: Join, then its name.
        assertEquals("ACTION menu Join |  op=315 id=-1 a1=-1 a2=18135",
                RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION menu"), 10_000));
        assertEquals("ACTION type Tester", RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION type"), 5_000));
        assertEquals(RaidBot.RaidStage.ENTER, RoatIntegration.coxScript.stage);

        // Once the channel lists its owner, the entrance is used.
        mark = RoatHarness.mark();
        RoatHarness.world(entrance + "\nclan.members=Tester");
        String enter = RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION menu Enter"), 10_000);
        assertEquals("ACTION menu Enter | Chambers of Xeric op=502", enter.substring(0, enter.indexOf(" id=")));
    }

    /** Sets the kit name in the Configure dialog and saves it, as a user does. */
    static void useKit(String name) throws Exception {
        RoatSidebar sidebar = RoatHarness.sidebar();
        RoatHarness.awaitShown("Configure", sidebar.configureButton::isEnabled);
        SwingUtilities.invokeLater(sidebar.configureButton::doClick);
        JDialog[] dialog = new JDialog[1];
        RoatHarness.await("the CoX configuration", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && "RoatPkz CoX configuration".equals(((JDialog) window).getTitle())) dialog[0] = (JDialog) window;
            }
            return dialog[0] != null;
        }, 5_000);
        SwingUtilities.invokeAndWait(() -> {
            List<Component> all = RoatHarness.all(dialog[0]);
            all.stream().filter(c -> c.getClass() == JTextField.class).map(JTextField.class::cast).findFirst()
                    .orElseThrow().setText(name);
            all.stream().filter(c -> c instanceof JButton && "OK".equals(((JButton) c).getText()))
                    .map(JButton.class::cast).findFirst().orElseThrow().doClick();
        });
        // The dialog saves the file, then hands the new settings to the running integration.
        RoatHarness.await("the saved settings", () -> {
            try {
                return Files.readString(SettingsStore.configPath()).contains("customKit=" + name)
                        && name.equals(RoatIntegration.coxConfig.kitName);
            } catch (java.io.IOException notYetSaved) {
                return false;
            }
        }, 5_000);
    }
}
