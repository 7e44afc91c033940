// Stand-in for the SpawnPK server's answer to Wield/Wear/Equip on an inventory item (scenario
// server.items=true): the item moves to its equipment slot (itemdef.<id>.slot, weapon 3 if unset)
// and what was worn there takes its inventory slot.
package rs;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Equipment {
    static volatile Map<Integer, Integer> slots = new ConcurrentHashMap<>();

    private Equipment() {
    }

    static void load(Properties scenario) {
        Map<Integer, Integer> loaded = new ConcurrentHashMap<>();
        for (String key : scenario.stringPropertyNames()) {
            if (key.startsWith("itemdef.") && key.endsWith(".slot")) {
                loaded.put(Integer.parseInt(key.substring(8, key.length() - 5)), Integer.parseInt(scenario.getProperty(key).trim()));
            }
        }
        slots = loaded;
    }

    /** A menu row was sent: an equip action on inventory slot inventorySlot holding itemId swaps it with the worn item. */
    static void clicked(String option, int itemId, int inventorySlot) {
        if (!option.matches("(?i)(wield|wear|equip) .*")) return;
        rs.n.e inventory = rs.n.e.H[3214], worn = rs.n.e.H[1688];
        if (inventory == null || worn == null || inventory.az == null || worn.az == null) return;
        if (inventorySlot < 0 || inventorySlot >= inventory.az.length || inventory.az[inventorySlot] != itemId + 1) return;
        int slot = slots.getOrDefault(itemId, 3);
        int previous = worn.az[slot];
        worn.az[slot] = itemId + 1;
        worn.ax[slot] = 1;
        inventory.az[inventorySlot] = previous;
        inventory.ax[inventorySlot] = previous > 0 ? 1 : 0;
    }
}
