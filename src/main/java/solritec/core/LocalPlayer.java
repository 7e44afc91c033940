/*
 * Reads the local player from the client by reflection into an immutable Entity holding its tile,
 * region base, plane, game state, movement and walk destination. current() builds an Entity in
 * every state. snapshot() adds the checks a caller needs before acting and throws a StateException
 * subclass for each unusable state. refresh() keeps two shared volatile tiles, and every Entity
 * constructor reads them to fill in lastPosition. ArrivalTracker is given successive snapshots and
 * decides when a walk has ended.
 */
package solritec.core;

import java.awt.Point;

/**
 * Snapshot of the local player read from the SpawnPK client by reflection: the world tile, the
 * loaded region base, the plane and the game state (10 logged out, 25 loading, 30 in game).
 */
final class LocalPlayer {
    private LocalPlayer() {
    }

    // The tile the local player stands on and the different tile before it, kept by refresh().
    private static volatile Point lastTile;
    /**
     * Both fields are written only by refresh() and read by the Entity constructor; volatile makes
     * each write visible to any thread that builds a snapshot.
     */
    private static volatile Point previousTile;

    /** Called on every game frame: remembers the tile the local player stood on before this one. */
    static void refresh() {
        try {
            Entity entity = current();
            // Logging out or loading clears the history, so a tile from before a region change is
            // never reported as lastPosition.
            if (!entity.isLoaded()) {
                lastTile = null;
                previousTile = null;
            } else if (!entity.tile.equals(lastTile)) {
                previousTile = lastTile;
                lastTile = entity.tile;
            }
        } catch (Exception unreadable) {
            // A failed read also clears both fields rather than keeping a tile that may be out of
            // date.
            lastTile = null;
            previousTile = null;
        }
    }

    /** Reads the local player as it is now; a logged-out or loading client gives an unloaded entity. */
    static Entity current() throws Exception {
        Object client = ThievingAgent.client;
        // A missing client is the only case that throws here; every other state becomes an Entity.
        if (client == null) throw new ClientGoneException();
        boolean loggedIn = Boolean.TRUE.equals(ThievingAgent.getField2(client, "fc"));
        // The player object is read only when the fc field is exactly Boolean.TRUE; null or any
        // other value counts as logged out.
        Object player = loggedIn ? ThievingAgent.invokeGetter(client, "aJ") : null;
        // DailyLogic.currentGameState turns the two flags into a state value, which snapshot() and
        // isLoaded() compare with 10 and 30.
        int state = DailyLogic.currentGameState(loggedIn, player != null);
        Object scene = ThievingAgent.getField2(client, "dF");
        // With no player, base and plane are -1, and the constructor turns the null tile into
        // (-1,-1), which isLoaded() rejects.
        if (player == null) return new Entity(client, scene, null, state, null, -1, -1, -1, false, null, false);
        int baseX = ThievingAgent.toInt(ThievingAgent.invokeGetter(client, "aR"));
        int baseY = ThievingAgent.toInt(ThievingAgent.invokeGetter(client, "aS"));
        // The player's location (g()) holds the plane (g()), as for NPCs and other players.
        Object location = ThievingAgent.invokeGetter(player, "g");
        // The plane is -1 when the location object is null.
        int plane = location == null ? -1 : ThievingAgent.toInt(ThievingAgent.invokeGetter(location, "g"));
        int fineX = ThievingAgent.toInt(ThievingAgent.getField2(player, "ac"));
        int fineY = ThievingAgent.toInt(ThievingAgent.getField2(player, "ad"));
        // Fine coordinates are 128 units per tile inside the 104x104 loaded region.
        if (fineX < 0 || fineY < 0 || fineX >= 104 * 128 || fineY >= 104 * 128) {
            // Coordinates outside the region are reported as state 25 with no tile, whatever state
            // was read above, so snapshot() raises AreaLoadingException.
            return new Entity(client, scene, player, 25, null, baseX, baseY, plane, false, null, false);
        }
        // Shifting right by 7 divides by 128, so fineX 1600 gives local tile 12, which is added to
        // baseX. A standing player sits at remainder 64 on both axes, and any other remainder
        // counts as moving.
        Point tile = new Point(baseX + (fineX >> 7), baseY + (fineY >> 7));
        // A player between two tiles is walking; a standing player sits on the tile centre.
        boolean moving = (fineX & 127) != 64 || (fineY & 127) != 64;
        // The native walk destination (gd, ge) is held in region-local tiles; 0,0 means none.
        int destinationX = ThievingAgent.toInt(ThievingAgent.getFieldValue(client, "gd"));
        int destinationY = ThievingAgent.toInt(ThievingAgent.getFieldValue(client, "ge"));
        // Only both values being zero means no destination; a local (0,5) is still kept, and like
        // the tile it is offset by the region base.
        Point destination = destinationX == 0 && destinationY == 0 ? null
                : new Point(baseX + destinationX, baseY + destinationY);
        // Field m holds the packed index of the entity the player interacts with, -1 for none.
        boolean interacting = ThievingAgent.toInt(ThievingAgent.getField2(player, "m")) != -1;
        // The state passed here is the one read above, unlike the out-of-region branch, which
        // always passes 25.
        return new Entity(client, scene, player, state, tile, baseX, baseY, plane, moving, destination, interacting);
    }

    /** Reads the local player and requires a loaded region. */
    static Entity snapshot() throws Exception {
        // The checks run in this order, so a logged-out client is reported as stale before a
        // missing player, and a present player outside the region is reported as loading.
        Entity entity = current();
        if (entity.state == 10) throw new StaleStateException();
        if (entity.source == null) throw new UnavailableException();
        if (!entity.isLoaded()) throw new AreaLoadingException();
        return entity;
    }

    /**
     * Immutable once built; lastPosition is taken from refresh()'s fields at construction and does
     * not change when refresh() runs later.
     */
    static final class Entity {
        final Object client;
        /** The client's loaded scene (dF) when the entity was read. */
        final Object scene;
        /**
         * The player object read from the client, or null when no player was read.
         */
        final Object source;
        final int state;
        final Point tile;
        final int baseX;
        final int baseY;
        final int plane;
        final boolean moving;
        private final boolean interacting;
        /** Where the player walks to, or null. */
        final Point destination;
        /** Waypoints still to walk, last waypoint first; empty when standing. */
        final Point[] route;
        /**
         * Always equal to route.length, so it is 0 or 1.
         */
        final int pathLength;
        /** The eight tiles around the player's tile. */
        final Point[] adjacentTiles;
        /** The tile the player stood on before the current one, or null. */
        final Point lastPosition;

        Entity(Object client, Object scene, Object source, int state, Point tile, int baseX, int baseY, int plane,
                boolean moving, Point destination, boolean interacting) {
            this.client = client;
            this.scene = scene;
            this.source = source;
            this.state = state;
            this.tile = tile == null ? new Point(-1, -1) : tile;
            this.baseX = baseX;
            this.baseY = baseY;
            this.plane = plane;
            this.moving = moving;
            this.destination = destination;
            this.interacting = interacting;
            // The route holds at most one waypoint: the destination, and only while moving toward
            // a tile other than the current one; a standing player with a leftover destination
            // gets an empty route.
            this.route = moving && destination != null && !destination.equals(this.tile)
                    ? new Point[] {destination} : new Point[0];
            this.pathLength = route.length;
            this.adjacentTiles = new Point[8];
            // Fills the eight neighbours column by column and skips the centre; at (3100,3930) the
            // first is (3099,3929) and the last is (3101,3931).
            for (int dx = -1, i = 0; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) adjacentTiles[i++] = new Point(this.tile.x + dx, this.tile.y + dy);
                }
            }
            // lastTile is read once so both tests see the same value. When refresh() has already
            // recorded the current tile, the tile before it is used; otherwise lastTile is itself
            // the previous position.
            Point last = lastTile;
            this.lastPosition = last == null || !last.equals(this.tile) ? last : previousTile;
        }

        boolean isLoggedIn() {
            // Loading (state 25) still counts as logged in.
            return state != 10;
        }

        boolean isLoaded() {
            // The x >= 0 test excludes the (-1,-1) placeholder used when no tile was read.
            return state == 30 && source != null && tile.x >= 0;
        }

        boolean isMoving() {
            return isLoaded() && moving;
        }

        boolean isInteracting() {
            return isLoaded() && interacting;
        }

        /**
         * Like isMoving and isInteracting, this is false for an unloaded entity, so an unloaded
         * entity is neither moving nor settled.
         */
        boolean isSettled() {
            return isLoaded() && !moving;
        }

        /** Within 26 tiles of the home stall on its plane. */
        boolean home() {
            // The distance test is DailyLogic.isHomeArea, applied to the home stall and plane held
            // by ThievingAgent.
            return isLoaded() && DailyLogic.isHomeArea(tile.x, tile.y, plane,
                    ThievingAgent.homeStallX, ThievingAgent.homeStallY, ThievingAgent.homePlane);
        }

        boolean samePosition(Entity other) {
            // Two entities read without a player both have plane -1 and tile (-1,-1), so they
            // compare as the same position.
            return other != null && plane == other.plane && tile.equals(other.tile);
        }

        /** On the same plane and at most one tile away. */
        boolean isNear(Entity other) {
            // Diagonal neighbours count, and so does the same tile.
            return other != null && plane == other.plane
                    && Math.abs(tile.x - other.tile.x) <= 1 && Math.abs(tile.y - other.tile.y) <= 1;
        }

        boolean sameRegion(Entity other) {
            // Only the region base and the plane are compared, so two different tiles in one
            // loaded region match.
            return other != null && plane == other.plane && baseX == other.baseX && baseY == other.baseY;
        }

        String describe() {
            return isLoaded()
                    ? "tile=" + tile.x + "," + tile.y + "," + plane + " base=" + baseX + "," + baseY
                            + " state=" + state + (moving ? " moving" : " idle")
                    : "state=" + state + " unloaded";
        }
    }

    /**
     * Confirms an arrival: true once minMillis have passed since startMs and the player has kept the
     * same tile, settled and stable, for stableMillis.
     */
    static final class ArrivalTracker {
        private final long startMs;
        private final long minMillis;
        private final long stableMillis;
        private Entity last;
        /**
         * -1 means no stable streak has started.
         */
        private long stableSince = -1L;

        ArrivalTracker(long startMs, long minMillis, long stableMillis) {
            this.startMs = startMs;
            this.minMillis = minMillis;
            this.stableMillis = stableMillis;
        }

        /**
         * Stillness needs the caller's stable flag, a settled snapshot and the same plane and tile
         * as the previous call. Any break restarts the streak at now if the current snapshot is
         * settled on its own, and clears it otherwise. With startMs 0, minMillis 600 and
         * stableMillis 1200, settled snapshots on one tile at 0, 500 and 1200 ms first return true
         * at 1200.
         */
        boolean isSettled(Entity snap, boolean stable, long now) {
            boolean still = stable && snap != null && snap.isSettled() && snap.samePosition(last);
            if (!still || stableSince < 0L) {
                stableSince = stable && snap != null && snap.isSettled() ? now : -1L;
            }
            // Replaced on every call, null included, so the next call compares against this
            // snapshot.
            last = snap;
            return stableSince >= 0L && now - startMs >= minMillis && now - stableSince >= stableMillis;
        }
    }

    /** The local player's state could not be read for this check. */
    static class StateException extends ThievingAgent.RunStopException {
        private static final long serialVersionUID = 1L;

        /**
         * Each subclass below passes a fixed message, so catching StateException handles every
         * unreadable-state case in one place.
         */
        StateException(String message) {
            super(message);
        }
    }

    /** The map region is loading (game state 25). */
    static final class AreaLoadingException extends StateException {
        private static final long serialVersionUID = 1L;

        AreaLoadingException() {
            super("Waiting for the map to load.");
        }
    }

    /** The client is logged out, so an earlier read no longer holds. */
    static final class StaleStateException extends StateException {
        private static final long serialVersionUID = 1L;

        StaleStateException() {
            super("The game state changed; not logged in.");
        }
    }

    /** The local player is not available yet. */
    static final class UnavailableException extends StateException {
        private static final long serialVersionUID = 1L;

        UnavailableException() {
            super("The local player is not available.");
        }
    }

    /** The client is gone. */
    static final class ClientGoneException extends StateException {
        private static final long serialVersionUID = 1L;

        ClientGoneException() {
            super("The SpawnPK client is no longer available.");
        }
    }

    /** A client condition that ends the task with its message. */
    static final class ClientStopException extends ThievingAgent.RunStopException {
        private static final long serialVersionUID = 1L;

        /**
         * This does not extend StateException, so a handler for StateException does not catch it.
         */
        ClientStopException(String message) {
            super(message);
        }
    }
}
