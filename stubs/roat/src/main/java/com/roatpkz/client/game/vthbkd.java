// Stand-in for the RoatPkz client (the real client can't be had here): the prayer enum. twcBE is
// the active flag, RMcKPEs and BiP the unlocked flags; OpLIGq() is the name, shZcuht() the level.
package com.roatpkz.client.game;

public enum vthbkd {
	PROTECT_FROM_MAGIC("Protect from Magic", 37),
	PROTECT_FROM_MISSILES("Protect from Missiles", 40),
	PROTECT_FROM_MELEE("Protect from Melee", 43),
	PROTECT_ITEM("Protect Item", 25),
	PIETY("Piety", 70),
	MYSTIC_MIGHT("Mystic Might", 45),
	EAGLE_EYE("Eagle Eye", 44),
	ULTIMATE_STRENGTH("Ultimate Strength", 31),
	INCREDIBLE_REFLEXES("Incredible Reflexes", 34),
	CHIVALRY("Chivalry", 60),
	RIGOUR("Rigour", 74),
	AUGURY("Augury", 77);

	final String name;
	final int level;
	/** Active. */
	public volatile boolean twcBE;
	/** Unlocked. */
	public volatile boolean RMcKPEs = true;
	public volatile boolean BiP = true;

	vthbkd(String name, int level) {
		this.name = name;
		this.level = level;
	}

	public String OpLIGq() {
		return name;
	}

	public int shZcuht() {
		return level;
	}
}
