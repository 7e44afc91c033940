package solritec.core;

import java.awt.Point;

final class EntryCheck {
	enum Result { WAIT, DEFEATED, ENTERED, TUNNEL }

	static Result resultFor(boolean defeat, boolean inventoryEmpty, Point position) {
		return resultFor(defeat, inventoryEmpty, position, false);
	}

	static Result resultFor(boolean defeat, boolean inventoryEmpty, Point position,
			boolean tunnelVisible) {
		if (defeat) {
			return Result.DEFEATED;
		}
		if (tunnelVisible) {
			return Result.TUNNEL;
		}
		return inventoryEmpty && BarrowsHelper.inCryptTunnels(position) ? Result.ENTERED : Result.WAIT;
	}

	/**
	 * The same outcome read from the map region after a Dig: a kill on record, then an open
	 * tunnel or coffin dialogue, then a loaded crypt region.
	 */
	static Result resultFor(boolean defeat, boolean loaded, int regionId, boolean dialogue) {
		if (defeat) {
			return Result.DEFEATED;
		}
		if (dialogue) {
			return Result.TUNNEL;
		}
		return loaded && BarrowsHelper.isUndergroundRegion(regionId) ? Result.ENTERED : Result.WAIT;
	}

	private EntryCheck() {
	}
}
