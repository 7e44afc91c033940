/*
 * Walks one Barrows trip step by step: after Play, each expected ACTION line is awaited, then the
 * test writes client fields the way the server would answer, so the run can take its next step.
 * Interface and menu steps are checked by widget id, the walk and the dig by the exact line, and
 * the status text after each stage. move sets the scene origin and the player's tile together.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solritec.core.RxpsStandIn.action;
import static solritec.core.RxpsStandIn.get;
import static solritec.core.RxpsStandIn.set;
import static solritec.core.RxpsStandIn.status;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * RXPS Barrows through the sidebar: with the test's own lease, Play at Home with supplies opens the
 * travel interface (Medium > Barrows > Teleport to this activity), walks to Dharok's mound, digs,
 * turns on his prayer in the crypt, attacks him and counts him when he is gone. The world moves only
 * when the test moves it, as the server would after each action.
 */
class RxpsBarrowsTest {
    /**
     * Set from RxpsStandIn.client at the start of the test; move and the field writes act on it.
     */
    Object client;

    @AfterAll
    static void endLease() {
        RxpsStandIn.endLease();
    }

    @Test
    void playTeleportsDigsIntoDharoksCryptAndFightsUnderHisPrayer() throws Exception {
        BarrowsPanel panel = RxpsStandIn.start();
        client = RxpsStandIn.client;
        // Puts the world back to the scenario file, because every test in the JVM shares the one
        // client.
        RxpsStandIn.reset();
        // Only lines printed after this index count, so actions left from earlier tests cannot
        // satisfy the waits.
        int from = RxpsStandIn.lines.size();
        RxpsStandIn.play();

        // Supplies are carried, so no restock: the footer's Money Making button opens the travel interface.
        assertTrue(action(from, "menu Money Making").endsWith("widget=1164 extra=0"));
        status("Travel interface: Medium > Barrows > Teleport to this activity.");
        set(client, "cN", 18551);
        assertTrue(action(from, "menu Medium").contains("widget=55018"));
        set("rs.m.d.aw", "bJ", 2);
        assertTrue(action(from, "menu Barrows").contains("widget=55100"));
        set(RxpsStandIn.widget(55029), "ar", "Barrows");
        assertTrue(action(from, "menu Teleport to this activity").contains("widget=55012"));

        // At the mounds: Dharok first.
        move(3565, 3290, 3520, 3240);
        set(client, "cN", -1);
        // At the mounds the first action must be exactly the walk to 3575,3298; the player is then
        // placed one tile south, on 3575,3297, and the dig is expected next.
        assertEquals("ACTION walk 3575,3298", action(from, "walk"));
        move(3575, 3297, 3520, 3240);
        assertEquals("ACTION menu Dig Spade opcode=632 target=952 slot=0 widget=3214 extra=0", action(from, "menu Dig"));
        status("Digging into Dharok's mound.");

        // In his crypt: Protect from Melee first, then the attack.
        move(3556, 9716, 3520, 9680);
        assertTrue(action(from, "menu Activate Protect from Melee").contains("opcode=169"));
        status("Turning on Protect from Melee for Dharok.");
        ((int[]) get(client, "varps"))[83] = 1;
        assertTrue(action(from, "menu Attack Dharok the Wretched").contains("opcode=20 target=0"));
        status("Attacking Dharok.");
        set(((Object[]) get(client, "aN"))[0], "visible", false);
        // Dharok's npc is hidden, not removed; the summary then reading 0 chests and 1 brothers
        // shows he was counted as gone.
        RxpsStandIn.waitFor("the brother count", 5_000,
                () -> panel.summaryArea.getText().startsWith("0 chests / 1 brothers"));
        assertEquals(1, RxpsBootstrap.controller.brothersConfirmed);

        // Stop is clicked on the event thread and the test waits for the click to finish before it
        // checks the stop status.
        SwingUtilities.invokeAndWait(panel.stopButton::doClick);
        status("Stopped by you. Current equipment was preserved.");
    }

    /** Puts the player on a world tile, with the scene's origin where the server would put it. */
    void move(int x, int y, int originX, int originY) throws Exception {
        set(client, "originX", originX);
        set(client, "originY", originY);
        // The scene origin is written first, then the player's x and y on the location object read
        // from the client's aM field.
        Object location = get(get(client, "aM"), "location");
        set(location, "x", x);
        set(location, "y", y);
    }
}
