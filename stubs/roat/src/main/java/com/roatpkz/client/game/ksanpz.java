// Stand-in for the RoatPkz client (the real client can't be had here): holds the logged-in
// username in the static VNqAWTe.
package com.roatpkz.client.game;

public final class ksanpz {
	public static volatile String VNqAWTe = "";

	private ksanpz() {
	}
}
