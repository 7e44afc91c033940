// Stand-in for the Lunite client's interface (widget) type (the real client can't be had here).
package org.necrotic.client;

public class RSInterface {
	/** All interfaces by id; 3214 is the inventory. */
	public static RSInterface[] interfaceCache = new RSInterface[30000];

	public int id;
	/** 0 layer, 2 inventory grid, 4 text. */
	public int type;
	public int width;
	public int height;
	public int[] children;
	public int[] childX;
	public int[] childY;
	public String message;
	public String tooltip;
	/** Inventory grid: item id + 1 per slot (0 empty), stack sizes, and the padding between slots. */
	public int[] inv;
	public int[] invStackSizes;
	public int invSpritePadX;
	public int invSpritePadY;

	public RSInterface() {
	}
}
