package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Thieving job, started from Play in the SpawnPK stand-in (agent + stand-in in this JVM). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpkThievingTest {
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static JDialog panel;

    /** Level 60 next to the home stalls (3095..3105,3490): the General stall (level 50) is the best. */
    static synchronized void start() throws Exception {
        if (panel == null) {
            PrintStream original = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override public void write(int b) {
                    original.write(b);
                    synchronized (OUT) { OUT.write(b); }
                }
            }, true));
        }
        Path scenario = Files.createTempFile("spk-thieving", ".properties");
        String[] stalls = {"Crafting stall", "Food stall", "General stall", "Magic stall", "Scimitar stall"};
        StringBuilder world = new StringBuilder("username=Tester\ngameState=30\nlevel.17=60\nlevel.3=99\nlevel.5=99\n"
                + "xp.17=273742\nplayer.x=3101\nplayer.y=3489\nwidget.3214.items=995:1000\nitemdef.995.name=Coins\n");
        for (int i = 0; i < stalls.length; i++) {
            world.append("objectdef.").append(4874 + i).append(".name=").append(stalls[i])
                    .append("\nobjectdef.").append(4874 + i).append(".actions=Steal-from,,,,Examine\n")
                    .append("object.").append(i).append('=').append(4874 + i).append(',').append(3097 + 2 * i).append(",3490\n");
        }
        Files.writeString(scenario, world);
        Object launcher = Class.forName("rs.gui.Launcher").getMethod("n").invoke(null);
        if (launcher == null) {
            Class.forName("rs.gui.Launcher").getMethod("main", String[].class).invoke(null, (Object) new String[] {scenario.toString()});
        } else { // the Spk tests share one JVM and one client: give it this world
            Properties properties = new Properties();
            properties.load(new java.io.StringReader(world.toString()));
            Object client = launcher.getClass().getMethod("o").invoke(launcher);
            client.getClass().getMethod("load", Properties.class).invoke(client, properties);
        }
        if (panel == null) waitFor(30_000, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && ((JDialog) window).getTitle().equals("RSPSMate 0.187.3 - Control Center")) panel = (JDialog) window;
            }
            return panel != null;
        }, "the Control Center did not open");
    }

    /** The test's own active lease for spk.thieving (the launcher's membership reply). */
    static void lease() {
        lease("thieving");
    }

    /** The test's own active lease for spk.<key> (the agent takes at most a minute of it; the launcher renews it). */
    static void lease(String key) {
        Properties reply = new Properties();
        reply.putAll(java.util.Map.of("active", "true", "rightsVersion", "1", "grant.spk." + key, "true",
                "validUntil", Long.toString(System.currentTimeMillis() + 3_600_000L)));
        MembershipGate.applyProperties(reply, System.currentTimeMillis(), false);
    }

    static void play() throws Exception {
        lease();
        JList<?> tasks = SpkStartTest.find(panel, JList.class).get(0);
        SwingUtilities.invokeAndWait(() -> tasks.setSelectedIndex(0));
        AbstractButton play = SpkStartTest.find(panel, AbstractButton.class).stream()
                .filter(button -> "Play".equals(button.getText())).findFirst().orElseThrow();
        waitFor(10_000, play::isEnabled, "Play stayed disabled with an active lease");
        SwingUtilities.invokeAndWait(play::doClick);
    }

    static String out() {
        synchronized (OUT) { return OUT.toString(); }
    }

    static void waitFor(long millis, BooleanSupplier condition, String failure) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end && !ThievingAgent.status.startsWith("Client error"),
                    failure + "; status: " + ThievingAgent.status);
        }
    }

    @Test
    @Order(1)
    void playStealsFromTheBestStallForTheLevel() throws Exception {
        start();
        play();
        waitFor(40_000, () -> out().contains("ACTION menu Steal-from General stall") || !ThievingAgent.running, "no Steal");
        assertTrue(out().contains("ACTION menu Steal-from General stall"), "no Steal on the General stall: " + ThievingAgent.status);
        waitFor(5_000, () -> ThievingAgent.statusArea.getText().startsWith("Thieving: level 60 / General stall"),
                "the status does not show the Thieving line");
        assertFalse(out().contains("ACTION menu Steal-from Magic stall"), "stole from a stall above the level");
    }

    @Test
    @Order(2)
    void aFullInventoryMessageStopsTheRun() throws Exception {
        start();
        if (!ThievingAgent.running) play();
        waitFor(40_000, () -> out().contains("ACTION menu Steal-from"), "the run did not steal");
        ThievingAgent.client.getClass().getMethod("chat", String.class).invoke(ThievingAgent.client, "Your inventory is full.");
        waitFor(10_000, () -> !ThievingAgent.running, "the run did not stop");
        waitFor(5_000, () -> ThievingAgent.statusArea.getText().startsWith("Stopped:"), "no Stopped status");
        assertEquals("Stopped: Your inventory is full.", ThievingAgent.statusArea.getText());
    }

    @Test
    @Order(3)
    void theStallChoiceKeepsTheThreeHighestStallsTheLevelAllows() {
        List<ThievingAgent.Stall> stalls = new ArrayList<>();
        int[] required = {1, 25, 50, 75, 99};
        for (int i = 0; i < required.length; i++) {
            stalls.add(new ThievingAgent.Stall(i + 1, 4874 + i, 64, 64, 0, "stall " + i, 5 - i, required[i]));
        }
        assertEquals(List.of(50, 25, 1), ThievingAgent.filterStalls(stalls, 60).stream().map(stall -> stall.requiredLevel).toList());
        assertEquals(List.of(99, 75, 50), ThievingAgent.filterStalls(stalls, 99).stream().map(stall -> stall.requiredLevel).toList());
        assertTrue(ThievingAgent.filterStalls(stalls, 0).isEmpty());
    }
}
