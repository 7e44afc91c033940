// Stand-in for the SpawnPK client's ObjectInteraction event.
package rs.runelite.events;

public final class ObjectInteraction {
    private final int hash;
    private final int id;

    public ObjectInteraction(int hash, int id) {
        this.hash = hash;
        this.id = id;
    }

    public int getHash() {
        return hash;
    }

    public int getId() {
        return id;
    }
}
