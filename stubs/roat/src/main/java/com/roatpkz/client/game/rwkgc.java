// Stand-in for the RoatPkz client (the real client can't be had here): the orb menu types; twcBE is
// the special attack orb's type, set in the client's menu-type array (liX) for its menu row.
package com.roatpkz.client.game;

public enum rwkgc {
	SPEC_ORB_USE_SPECIAL_ATTACK;

	public static final rwkgc twcBE = SPEC_ORB_USE_SPECIAL_ATTACK;
}
