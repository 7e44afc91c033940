// Stand-in for the RXPS NPC definition: name, id and the menu actions an NPC offers.
package rs.e;

public class e {
    public final String name;
    public final int id;
    public final String[] actions;

    public e(String name, int id, String[] actions) {
        this.name = name;
        this.id = id;
        this.actions = actions;
    }
}
