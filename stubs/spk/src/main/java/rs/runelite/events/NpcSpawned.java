// Stand-in for the SpawnPK client's NpcSpawned event.
package rs.runelite.events;

public final class NpcSpawned {
    private final Object npc;

    public NpcSpawned(Object npc) {
        this.npc = npc;
    }

    public Object getNpc() {
        return npc;
    }
}
