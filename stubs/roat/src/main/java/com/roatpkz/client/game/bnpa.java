// Stand-in for the RoatPkz client (the real client can't be had here): an interface widget. The
// static BCd is the interface cache by widget id.
package com.roatpkz.client.game;

import java.awt.Rectangle;

import net.runelite.mapping.tfher;

public class bnpa {
	/** Interface cache: widget by id. */
	public static Object[] BCd = new Object[40_000];

	/** Widget id. */
	public int TgyMQL;
	/** Text. */
	public String TuVaP = "";
	/** Hidden. */
	public boolean eLjYy;
	/** Text colour. */
	public int yVI;
	/** Item count. */
	public int TBtwm;
	/** Padding. */
	public int TLc;
	public int lLE;
	/** Offsets. */
	public int sNv;
	public int Rwmps;
	/** Content type (2 = spell). */
	public int BwAYMx;
	/** Spell or select name. */
	public String qdXcfGFX = "";
	/** Parameters; [3] is the item id of a cached item definition. */
	public int[] HvzQm = new int[0];
	/** Row states of a tab widget. */
	public Object oMjHRUYV;
	public String[] actions = new String[0];
	public int[] children = new int[0];
	public int[] itemIds;
	public int[] itemQuantities;
	public Rectangle bounds = new Rectangle(0, 0, 0, 0);

	public bnpa(int id) {
		TgyMQL = id;
	}

	/** The widget with this id, created in the cache when missing. */
	public static bnpa get(int id) {
		if (BCd[id] == null) BCd[id] = new bnpa(id);
		return (bnpa) BCd[id];
	}

	@tfher(LKLeepc = "itemIds") public int[] itemIds() { return itemIds; }
	@tfher(LKLeepc = "itemQuantities") public int[] itemQuantities() { return itemQuantities; }
	@tfher(LKLeepc = "actions") public String[] actions() { return actions; }
	@tfher(LKLeepc = "children") public int[] children() { return children; }
	@tfher(LKLeepc = "bounds") public Rectangle bounds() { return bounds; }
}
