// Stand-in for the SpawnPK bank item grid (widget 5382, any column count P, drawn inside the open
// bank interface cH) and the server's answers that move items (scenario server.items=true):
// "Withdraw All <item>" (menu type 431) moves that bank slot's items into free inventory slots
// (3214, one per slot), an inventory action named by itemdef.<id>.consumes=<action> (e.g. Loot
// on an impling jar) uses the item up, and a mouse drag from one inventory slot to another swaps
// the two slots (printed as ACTION drag 3214 slot <from> -> <to>).
package rs;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Bank {
    static final int GRID = 5382;
    static final int INVENTORY = 3214;
    /** itemdef.<id>.consumes = the inventory action that uses the item up. */
    static volatile Map<Integer, String> consumes = new ConcurrentHashMap<>();
    private static int pressedSlot = -1;

    private Bank() {
    }

    static void load(Properties scenario) {
        Map<Integer, String> loaded = new ConcurrentHashMap<>();
        pressedSlot = -1;
        for (String key : scenario.stringPropertyNames()) {
            if (key.startsWith("itemdef.") && key.endsWith(".consumes")) {
                loaded.put(Integer.parseInt(key.substring(8, key.length() - 9)), scenario.getProperty(key).trim());
            }
        }
        consumes = loaded;
    }

    /** The bank grid drawn at x,y: the Withdraw All row (type 431, hash = item id, x = slot) of the item under the cursor. */
    static void gridRows(Client client, List<Object[]> rows, rs.n.e grid, int x, int y) {
        for (int slot = 0; grid.az != null && grid.P > 0 && slot < grid.az.length; slot++) {
            int cellX = x + slot % grid.P * (32 + grid.ac) + (slot < 20 && grid.K != null ? grid.K[slot] : 0);
            int cellY = y + slot / grid.P * (32 + grid.ap) + (slot < 20 && grid.as != null ? grid.as[slot] : 0);
            if (grid.az[slot] <= 0 || Client.hP < cellX || Client.hP >= cellX + 32 || Client.hQ < cellY || Client.hQ >= cellY + 32) continue;
            rows.add(new Object[] {"Withdraw All " + rs.d.k.f(grid.az[slot] - 1).w, 431, grid.az[slot] - 1, slot, GRID});
        }
    }

    /** The server's answer to a sent menu row: Withdraw All from the bank grid, or an action that uses up an inventory item. */
    static void clicked(Client client, int row) {
        rs.n.e bank = rs.n.e.H[GRID], inventory = rs.n.e.H[INVENTORY];
        if (inventory == null || inventory.az == null) return;
        int slot = client.eF[row];
        if (client.eI[row] == 431 && client.eG[row] == GRID && bank != null && bank.az != null && slot >= 0 && slot < bank.az.length) {
            for (int free = 0; free < inventory.az.length && bank.ax[slot] > 0; free++) {
                if (inventory.az[free] > 0) continue;
                inventory.az[free] = bank.az[slot];
                inventory.ax[free] = 1;
                bank.ax[slot]--;
            }
            if (bank.ax[slot] <= 0) bank.az[slot] = 0;
        }
        String action = consumes.get(client.eJ[row]);
        if (client.eG[row] == INVENTORY && action != null && String.valueOf(client.fx[row]).startsWith(action + " ")
                && slot >= 0 && slot < inventory.az.length && inventory.az[slot] == client.eJ[row] + 1) {
            inventory.az[slot] = 0;
            inventory.ax[slot] = 0;
        }
    }

    static void pressed(Client client, MouseEvent event) {
        pressedSlot = event.getButton() == MouseEvent.BUTTON1 ? inventorySlotAt(client, event.getX(), event.getY()) : -1;
    }

    /** A drag of an inventory item released over another inventory slot swaps the two slots. */
    static void released(Client client, MouseEvent event) {
        int from = pressedSlot, to = inventorySlotAt(client, event.getX(), event.getY());
        pressedSlot = -1;
        rs.n.e inventory = rs.n.e.H[INVENTORY];
        if (from < 0 || to < 0 || from == to || inventory.az[from] <= 0) return;
        System.out.println("ACTION drag " + INVENTORY + " slot " + from + " -> " + to);
        int item = inventory.az[to], quantity = inventory.ax[to];
        inventory.az[to] = inventory.az[from];
        inventory.ax[to] = inventory.ax[from];
        inventory.az[from] = item;
        inventory.ax[from] = quantity;
    }

    /** The inventory slot (4 x 7 grid of the shown side tab, drawn at 548,205) under a point, or -1. */
    static int inventorySlotAt(Client client, int x, int y) {
        int root = Client.fL >= 0 && Client.fL < Client.eT.length ? Client.eT[Client.fL] : -1;
        int[] at = place(root, 548, 205);
        rs.n.e inventory = rs.n.e.H[INVENTORY];
        if (at == null || inventory == null || inventory.az == null || x < at[0] || y < at[1]) return -1;
        int column = (x - at[0]) / (32 + inventory.ac), row = (y - at[1]) / (32 + inventory.ap);
        return column < 4 && row < 7 && row * 4 + column < inventory.az.length ? row * 4 + column : -1;
    }

    private static int[] place(int id, int x, int y) {
        rs.n.e widget = id > 0 && id < rs.n.e.H.length ? rs.n.e.H[id] : null;
        if (widget == null) return null;
        if (id == INVENTORY) return new int[] {x, y};
        for (int child = 0; widget.al != null && child < widget.al.length; child++) {
            int[] found = place(widget.al[child], x + widget.am[child], y + widget.bc[child] - widget.V);
            if (found != null) return found;
        }
        return null;
    }
}
