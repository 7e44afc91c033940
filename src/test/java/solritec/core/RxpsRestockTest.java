/*
 * Plays with an inventory that holds no Monkfish and checks the Home restock in order: banker,
 * deposit, loadout view, withdraw, close, then the bank trip count and the travel menu. After each
 * awaited action the test sets what the server would, the inventory through items and the client's
 * cN field, so each step sees the result of the one before.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solritec.core.RxpsStandIn.action;
import static solritec.core.RxpsStandIn.set;
import static solritec.core.RxpsStandIn.status;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * RXPS Barrows Home restock: without food the run does not leave Home. It opens the bank at the
 * banker, deposits the carried items, restores the "Barrows" bank loadout, closes the bank and
 * counts the bank trip before it travels.
 */
class RxpsRestockTest {
    @AfterAll
    static void endLease() {
        RxpsStandIn.endLease();
    }

    @Test
    void missingFoodRestocksFromTheBankLoadoutBeforeTheTrip() throws Exception {
        BarrowsPanel panel = RxpsStandIn.start();
        Object client = RxpsStandIn.client;
        RxpsStandIn.reset();
        // 952 and 2434 are the spade and prayer potion ids that RxpsRulesTest uses; with no 7946
        // Monkfish among them, the run restocks.
        items(3214, "952:1,2434:2");
        int from = RxpsStandIn.lines.size();
        RxpsStandIn.play();

        assertTrue(action(from, "menu Bank Banker").contains("opcode=412 target=1"));
        status("Opening the bank.");
        set(client, "cN", 5292);
        assertTrue(action(from, "menu Deposit carried items").contains("widget=26012"));
        // The inventory is empty after the deposit, as the bank would leave it.
        items(3214, "");
        assertTrue(action(from, "menu View bank loadouts").contains("widget=5294"));
        set(client, "cN", 26999);
        assertTrue(action(from, "menu Withdraw this loadout").contains("widget=56023"));
        status("Withdrawing loadout Barrows.");
        // The withdrawn loadout adds ten 7946 Monkfish, and the run is then expected to close the
        // bank.
        items(3214, "952:1,7946:10,2434:2");
        assertTrue(action(from, "menu Close").contains("opcode=200 target=0 slot=-1 widget=56040"));
        set(client, "cN", -1);
        // banks must be 1 once the summary ends with 1 bank trips; Money Making after that shows
        // the trip goes on to travel.
        RxpsStandIn.waitFor("the bank trip count", 5_000,
                () -> panel.summaryArea.getText().endsWith("1 bank trips"));
        assertEquals(1, RxpsBootstrap.controller.banks);
        action(from, "menu Money Making");

        SwingUtilities.invokeAndWait(panel.stopButton::doClick);
        status("Stopped by you. Current equipment was preserved.");
    }

    /** Sets what a container holds ("itemId:amount,..."), as the server would after an action. */
    static void items(int widget, String contents) throws Exception {
        // Calls the static items(int, String, int, String[], int) on rs.Scenario by reflection,
        // passing 4, null and 28 unchanged every time.
        Class.forName("rs.Scenario").getMethod("items", int.class, String.class, int.class, String[].class, int.class)
                .invoke(null, widget, contents, 4, null, 28);
    }
}
