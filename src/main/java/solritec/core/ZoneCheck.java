package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/** Pure Slayer-zone, teleport, route, and spawn-offset decisions; no live game access. */
final class ZoneCheck {
    private ZoneCheck() {
    }

    static final Set<Integer> rareImplingIds =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    8086, 8087,
                    8150, 8151)));

    static final long recentWindowMs = 120_000L;

    /**
     * With rareOnly the local rareImplingIds set is used; otherwise ImplingTypes.IMPLING_IDS
     * decides.
     */
    static boolean isImplingId(int candidate, boolean rareOnly) {
        return (rareOnly ? rareImplingIds : ImplingTypes.IMPLING_IDS).contains(candidate);
    }

    /** True when nowMs is not before lastMs and at most recentWindowMs after it. */
    static boolean withinRecentWindow(long lastMs, long nowMs) {
        // A clock that moved backwards yields false rather than a negative gap.
        return nowMs >= lastMs && nowMs - lastMs <= recentWindowMs;
    }

    /** Offset in one of eight directions; the distance grows in 12-unit steps on later rounds. */
    static Point stepDiagonalScaled(Point origin, int attempt, int dim) {
        int[][] dirs = {{1, 0}, {1, 1}, {0, 1}, {-1, 1},
                        {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        // Each full turn of eight attempts moves one ring further out, wrapping after dim/12
        // rings. For example, with dim 36, attempts 0-7 step 12, 8-15 step 24, 16-23 step 36, and
        // 24 steps 12 again. A dim below 24 keeps every attempt on the 12-unit ring.
        int visit = Math.max(0, attempt) / 8 % Math.max(1, dim / 12);
        int stepPx = 12 * (1 + visit);
        // floorMod keeps negative attempts in range, so -1 picks {1,-1}. The ring uses max(0,
        // attempt), so negative attempts stay on the first ring.
        int[] dir = dirs[Math.floorMod(attempt, dirs.length)];
        // Diagonal directions shift both axes by stepPx.
        return new Point(origin.x + dir[0] * stepPx, origin.y + dir[1] * stepPx);
    }

    /** Offset in one of eight directions, 20 or 40 units out. */
    static Point stepDiagonal(Point origin, int attempt) {
        int[][] dirs = {{1, 0}, {1, 1}, {0, 1}, {-1, 1},
                        {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        int[] dir = dirs[Math.floorMod(attempt, dirs.length)];
        // Attempts 0-7 step 20, 8-15 step 40, and 16-23 step 20 again.
        int stepPx = 20 * (1 + (Math.max(0, attempt) / 8 % 2));
        return new Point(origin.x + dir[0] * stepPx, origin.y + dir[1] * stepPx);
    }

    static boolean isBloodDragonLocation(String location) {
        return ImplingTeleports.normalize(location).contains("blooddragon");
    }

    /** Offset from origin; when the flag is set the direction is turned half way round. */
    static Point offsetTile(Point origin, int attempt, boolean preferDiagonal) {
        // Adding 4 picks the opposite direction, so attempt 0 goes {-1,0}. It also moves the ring
        // change earlier: attempt 4 already steps 40.
        return stepDiagonal(origin, attempt + (preferDiagonal ? 4 : 0));
    }

    static Point offsetTileScaled(Point origin, int attempt, int dim, boolean preferDiagonal) {
        return stepDiagonalScaled(origin, attempt + (preferDiagonal ? 4 : 0), dim);
    }

    /** Parses a saved route of x,y,0 waypoints separated by semicolons. */
    static List<Point> parseRoute(String text) {
        List<Point> route = new ArrayList<>();
        // A blank string gives an empty route; text must not be null.
        if (text.trim().isEmpty()) {
            return route;
        }
        // Limit -1 keeps empty pieces, so a trailing semicolon fails the three-field check instead
        // of being dropped.
        String[] tiles = text.split(";", -1);
        for (String tile : tiles) {
            String[] p = tile.trim().split(",", -1);
            if (p.length != 3) {
                throw new IllegalArgumentException("Route: expected x,y,0 for each waypoint.");
            }
            // A non-numeric field throws NumberFormatException, which is an
            // IllegalArgumentException.
            int x = Integer.parseInt(p[0].trim());
            int y = Integer.parseInt(p[1].trim());
            int plane = Integer.parseInt(p[2].trim());
            // Only plane 0 passes, so the third field must be 0.
            if (!isWildernessTile(x, y, plane)) {
                throw new IllegalArgumentException("The route contains a tile outside the normal wilderness.");
            }
            Point next = new Point(x, y);
            // Adjacent duplicate points collapse into one; repeats that are not adjacent are kept.
            if (route.isEmpty() || !next.equals(route.get(route.size() - 1))) {
                route.add(next);
            }
            // The limit counts waypoints after duplicates have collapsed.
            if (route.size() > 512) {
                throw new IllegalArgumentException("The route contains more than 512 waypoints.");
            }
        }
        return route;
    }

    /** True for plane 0 tiles inside the Wilderness bounds. */
    static boolean isWildernessTile(int x, int y, int plane) {
        return plane == 0
                && x >= 2944 && x <= 3391
                && y >= 3520 && y <= 3967;
    }

    /** Saved form of a route, readable by parseRoute. */
    static String formatRoute(List<Point> route) {
        StringJoiner forwardMajor = new StringJoiner(";");
        for (Point p : route) {
            // The plane is always written as 0, which is the only plane parseRoute accepts.
            forwardMajor.add(p.x + "," + p.y + ",0");
        }
        return forwardMajor.toString();
    }

    /** Nearest waypoint to the player, or -1 when no route is recorded. */
    static int nearestWaypointIndex(List<Point> route, Point player) {
        int nearest = -1;
        for (int i = 0; i < route.size(); i++) {
            Point wp = route.get(i);
            // Strict less-than keeps the earliest index when distances tie.
            if (nearest < 0 || player.distanceSq(wp) < player.distanceSq(route.get(nearest))) {
                nearest = i;
            }
        }
        return nearest;
    }
}
