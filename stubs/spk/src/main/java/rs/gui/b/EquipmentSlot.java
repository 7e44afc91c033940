// Stand-in for the SpawnPK equipment slot enum (rs.gui.b.c.c; the jar's shade step gives it that name, which javac
// can't give next to the folder class rs.gui.b.c): the worn-items index b() of each slot.
package rs.gui.b;

public enum EquipmentSlot {
    HEAD(0), CAPE(1), AMULET(2), WEAPON(3), BODY(4), SHIELD(5), LEGS(7), HANDS(9), FEET(10), RING(12), AMMO(13);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    public int b() {
        return index;
    }
}
