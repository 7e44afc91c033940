// Stand-in for the RoatPkz client (the real client can't be had here): the clan chat. gnAduWon
// lists the members of the joined channel; a channel has its name in lLE.
package com.roatpkz.client.game;

import java.util.ArrayList;
import java.util.List;

public final class qpvbli {
	/** Members of the joined clan channel (empty when none is joined). */
	public static volatile List<Object> gnAduWon = new ArrayList<>();

	/** The client's clan channel: its name. */
	public String lLE = "";

	public qpvbli(String name) {
		lLE = name;
	}

	/** One member of the joined channel. */
	public static final class Member {
		final String name;

		public Member(String name) {
			this.name = name;
		}

		/** Name. */
		public String OpLIGq() {
			return name;
		}

		/** Display name. */
		public String oMjHRUYV() {
			return name;
		}
	}
}
