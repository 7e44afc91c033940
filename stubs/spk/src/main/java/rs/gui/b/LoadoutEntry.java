// Stand-in for the SpawnPK saved loadout the loadout editor builds (rs.gui.b.a; the jar's shade step gives it that
// name, which javac can't give next to the package rs.gui.b.a): a new empty entry, filled slot by slot.
package rs.gui.b;

public class LoadoutEntry extends SavedLoadout {
    public LoadoutEntry(String name) {
        super(name, "", "");
    }

    /** Wears the item in that slot. */
    public void a(EquipmentSlot slot, f item) {
        e()[slot.b()] = item;
    }

    /** Puts the item in that inventory slot. */
    public void a(int slot, f item) {
        d()[slot] = item;
    }
}
