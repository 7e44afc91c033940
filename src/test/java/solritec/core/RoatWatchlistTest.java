/*
 * Drives the ROAT VIP looter through RoatHarness, then reads the rival's row from the sidebar's
 * watchlist table. The test builds a world with a rival player beside two ground items, saves
 * looter settings, grants an admin lease for roat.viplooter and presses Play. The world is given
 * as key=value lines, and the test changes it by passing the same text again without the ground.2
 * line.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** VIP looter watchlist: a nearby player is listed with level and HP, and loot vanishing beside them counts as their pickup. */
class RoatWatchlistTest {
    static final String WORLD = String.join("\n",
            "player.name=Tester",
            "player.tile=3091,3524,0",
            "object.1=23271,Wilderness ditch,3091,3520,Cross",
            "item.1127=Rune platebody|Wear",
            "item.1215=Dragon dagger|Wield",
            "player.7=Rival,98,3095,3527,80",
            "ground.1=1127,1,3095,3528");

    @AfterEach
    void stop() throws Exception {
        RoatHarness.reset();
    }

    @Test
    void listsNearbyPlayersAndTheirPickups() throws Exception {
        RoatHarness.start();
        // ground.2 puts the dagger on 3095,3528, the tile just north of the rival at 3095,3527, on
        // the same tile as the platebody of ground.1.
        RoatHarness.world(WORLD + "\nground.2=1215,1,3095,3528");
        SettingsStore.saveLooterSettings(new BarrowsConfig.LooterConfig(1000, true, false, 3091, 3524,
                List.of(), "gf", List.of(), false, 35));
        // Reads the VIP settings back after the save above, so the run uses the stored values and
        // not whatever vipConfig held before.
        RoatIntegration.vipConfig = SettingsStore.loadVipLooterSettings();
        RoatHarness.select("viplooter");
        RoatHarness.lease(true, "roat.viplooter");
        int mark = RoatHarness.mark();
        RoatHarness.pressPlay();
        // Waiting for a first menu action means the run has been going while ground.2 was still in
        // the world, so removing it next is a change and not a starting state.
        RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION menu"), 10_000);

        // The dagger disappears from the tile the rival stands beside.
        RoatHarness.world(WORLD);
        RoatSidebar sidebar = RoatHarness.sidebar();
        DefaultTableModel table = sidebar.watchlist.tableModel;
        // Column 9 reaching 1 is the pickup count: only the dagger vanished, while the platebody
        // stays on the ground.
        RoatHarness.awaitShown("the rival's pickup",
                () -> table.getRowCount() == 1 && Integer.valueOf(1).equals(table.getValueAt(0, 9)));
        // The row mirrors player.7=Rival,98,3095,3527,80: level 98, the last field shown as 80%,
        // and the tile 3095,3527 written as "3095, 3527".
        assertEquals("Rival", table.getValueAt(0, 0));
        assertEquals(98, table.getValueAt(0, 1));
        assertEquals("80%", table.getValueAt(0, 2));
        assertEquals("Wilderness", table.getValueAt(0, 7));
        assertEquals("3095, 3527", table.getValueAt(0, 12));
    }
}
