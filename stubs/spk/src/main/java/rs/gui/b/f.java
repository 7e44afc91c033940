// Stand-in for the SpawnPK saved-loadout item: item id a() and quantity b().
package rs.gui.b;

public class f {
    private final int id;
    private final int quantity;

    public f(int id, int quantity) {
        this.id = id;
        this.quantity = quantity;
    }

    public int a() {
        return id;
    }

    public int b() {
        return quantity;
    }
}
