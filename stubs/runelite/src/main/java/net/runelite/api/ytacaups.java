// Stand-in for the RoatPkz client's RuneLite client interface (the real client can't be had here):
// the game client implements it; plugin overlays are built with it.
package net.runelite.api;

public interface ytacaups {
}
