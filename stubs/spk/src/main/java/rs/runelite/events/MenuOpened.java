// Stand-in for the SpawnPK client's MenuOpened event.
package rs.runelite.events;

public final class MenuOpened {
}
