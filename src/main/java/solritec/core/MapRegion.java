/*
 * Turns the local player's state into a snapshot of map square and plane, which callers compare
 * with sameRegion to tell whether the player changed square or plane. Callers pick current or
 * refresh depending on whether an unloaded map should abort the stage.
 */
package solritec.core;

/**
 * The map region the local player stands in: the 64x64 map square id ((x >> 6) << 8 | y >> 6),
 * the plane and whether the map is loaded. current() needs a loaded map and throws
 * LoadingException while it loads, so a stage can wait for the player to settle and retry;
 * refresh() never throws for loading and reports it through loaded(), for polling.
 */
final class MapRegion {
    static final class Snapshot {
        final int regionId;
        final int plane;
        /**
         * Kept so that loaded() asks the player each time instead of storing the loaded flag at
         * construction.
         */
        private final LocalPlayer.Entity player;

        Snapshot(LocalPlayer.Entity player) {
            this.player = player;
            // An unloaded player gives regionId -1. Example: tile (3200, 3456) gives 3200 >> 6 =
            // 50 and 3456 >> 6 = 54, so 50 << 8 | 54 = 12854.
            this.regionId = player.isLoaded() ? (player.tile.x >> 6) << 8 | (player.tile.y >> 6) : -1;
            this.plane = player.plane;
        }

        boolean loaded() {
            return player.isLoaded();
        }

        /**
         * Two unloaded snapshots never match, even though both hold -1, because both must report
         * loaded.
         */
        boolean sameRegion(Snapshot other) {
            return other != null && loaded() && other.loaded() && regionId == other.regionId && plane == other.plane;
        }

        String describe() {
            return "region=" + regionId + " " + player.describe();
        }
    }

    /** The map was loading when a stage read it. */
    static final class LoadingException extends ThievingAgent.RunStopException {
        private static final long serialVersionUID = 1L;

        /**
         * The message is fixed; code that catches RunStopException also catches this subtype.
         */
        LoadingException() {
            super("Waiting for the map to load.");
        }
    }

    /**
     * The snapshot is built before loading is checked, so a caller gets either a loaded snapshot
     * or the exception, never region -1.
     */
    static Snapshot current() throws Exception {
        Snapshot snapshot = refresh();
        if (!snapshot.loaded()) throw new LoadingException();
        return snapshot;
    }

    /**
     * Every call reads LocalPlayer.current() afresh and builds a new snapshot.
     */
    static Snapshot refresh() throws Exception {
        return new Snapshot(LocalPlayer.current());
    }

    private MapRegion() {
    }
}
