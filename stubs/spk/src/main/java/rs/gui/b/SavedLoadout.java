// Stand-in for a SpawnPK saved loadout entry: name f(), stored levels c(), inventory d() and worn
// items e() by slot (rs.gui.b.f, null for an empty slot), spellbook g().
package rs.gui.b;

public class SavedLoadout {
    private final String name;
    private final f[] inventory = new f[28];
    private final f[] worn = new f[14];

    /** The stored levels (Attack, Ranged, Strength, Prayer, Defence, Magic, Hitpoints) and the spellbook. */
    private final int[] levels = new int[7];
    private Spellbook spellbook = Spellbook.MODERN;

    /** levels = seven numbers (blank: zeros); spellbook = Modern, Ancients or Lunar (blank: Modern). */
    public SavedLoadout(String name, String items, String wornItems, String levels, String spellbook) {
        this(name, items, wornItems);
        String[] values = levels.isBlank() ? new String[0] : levels.split(",");
        for (int i = 0; i < values.length && i < 7; i++) this.levels[i] = Integer.parseInt(values[i].trim());
        for (Spellbook book : Spellbook.values()) if (book.b().equalsIgnoreCase(spellbook.trim())) this.spellbook = book;
    }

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
        return levels;
    }

    public f[] d() {
        return inventory;
    }

    public f[] e() {
        return worn;
    }

    public Spellbook g() {
        return spellbook;
    }
}
