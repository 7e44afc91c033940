// Stand-in for a SpawnPK saved loadout entry: name f(), stored levels c(), inventory d() and worn
// items e() by slot (rs.gui.b.f, null for an empty slot), spellbook g().
package rs.gui.b;

public class SavedLoadout {
    private final String name;
    private final f[] inventory = new f[28];
    private final f[] worn = new f[14];

    /** items = itemId:quantity,... by inventory slot; wornItems = slot:itemId,... */
    public SavedLoadout(String name, String items, String wornItems) {
        this.name = name;
        String[] slots = items.isBlank() ? new String[0] : items.split(",");
        for (int slot = 0; slot < slots.length; slot++) {
            inventory[slot] = new f(Integer.parseInt(slots[slot].split(":")[0].trim()), Integer.parseInt(slots[slot].split(":")[1].trim()));
        }
        for (String item : wornItems.isBlank() ? new String[0] : wornItems.split(",")) {
            worn[Integer.parseInt(item.split(":")[0].trim())] = new f(Integer.parseInt(item.split(":")[1].trim()), 1);
        }
    }

    public String f() {
        return name;
    }

    public int[] c() {
        return new int[7];
    }

    public f[] d() {
        return inventory;
    }

    public f[] e() {
        return worn;
    }

    public int g() {
        return 0;
    }
}
