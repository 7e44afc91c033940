// Stand-in for the RoatPkz client (the real client can't be had here): the rune pouch's rune ids
// (the varbits); shZcuht(slot) is the rune item id in a pouch slot, -1 when empty.
package com.roatpkz.client.game;

public final class wxki {
	public static final int[] runes = { -1, -1, -1, -1 };

	private wxki() {
	}

	public static int shZcuht(int slot) {
		return slot >= 0 && slot < runes.length ? runes[slot] : -1;
	}
}
