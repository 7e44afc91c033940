// Stand-in for the SpawnPK client's MenuHover event.
package rs.runelite.events;

public final class MenuHover {
}
