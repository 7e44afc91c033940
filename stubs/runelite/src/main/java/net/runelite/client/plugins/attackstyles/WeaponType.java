// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.plugins.attackstyles;

/**
 * Weapon categories in the order of the client's weapon-type varbit; each lists the attack
 * styles of its four combat-tab buttons (null where a button is absent).
 */
public enum WeaponType {
	/**
	 * RuneLite's enum covers many more weapon-type varbit values, and here only values 0 to 7 have
	 * a constant.
	 */
	UNARMED(AttackStyle.ACCURATE, AttackStyle.AGGRESSIVE, null, AttackStyle.DEFENSIVE),
	AXE(AttackStyle.ACCURATE, AttackStyle.AGGRESSIVE, AttackStyle.AGGRESSIVE, AttackStyle.DEFENSIVE),
	BLUNT(AttackStyle.ACCURATE, AttackStyle.AGGRESSIVE, null, AttackStyle.DEFENSIVE),
	BOW(AttackStyle.RANGING, AttackStyle.RANGING, null, AttackStyle.LONGRANGE),
	CLAW(AttackStyle.ACCURATE, AttackStyle.AGGRESSIVE, AttackStyle.CONTROLLED, AttackStyle.DEFENSIVE),
	STAFF(AttackStyle.ACCURATE, AttackStyle.AGGRESSIVE, null, AttackStyle.DEFENSIVE),
	SLASH_SWORD(AttackStyle.ACCURATE, AttackStyle.AGGRESSIVE, AttackStyle.CONTROLLED, AttackStyle.DEFENSIVE),
	WHIP(AttackStyle.ACCURATE, AttackStyle.CONTROLLED, null, AttackStyle.DEFENSIVE);

	private final AttackStyle[] attackStyles;

	WeaponType(final AttackStyle... attackStyles) {
		this.attackStyles = attackStyles;
	}

	public AttackStyle[] getAttackStyles() {
		return attackStyles.clone();
	}
}
