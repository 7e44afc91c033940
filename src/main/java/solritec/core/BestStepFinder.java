package solritec.core;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses where to walk next from a local collision grid. findBestStep explores reachable tiles by
 * breadth-first search and scores each one, either toward the global target or, inside Barrows,
 * toward lower y. candidateStops proposes a few clamped straight-line stops and does not check
 * whether they can be reached. Both take x and y as the absolute position of the grid's origin, so
 * a local point is the absolute point minus that offset. Planner.isInBarrows switches both methods
 * into the Barrows mode, and PathFinder.canStep decides each single move.
 */
final class BestStepFinder {
    /**
     * Breadth-first search of at most 40 steps, staying within 24 tiles of the player on each
     * axis. x and y offset the local grid, and the result is absolute. In Barrows, lower y scores
     * higher and the search never passes player.y + 6.
     */
    static Point findBestStep(int[][] flags, Point player, int plane,
            int x, int y, Point global) {
        final boolean barrows = Planner.isInBarrows(player.x, player.y, plane);
        final Map<Point, Integer> visited = new HashMap<>();
        final ArrayDeque<Point> queue = new ArrayDeque<>();
        // origin is the player's tile in local coordinates; its distance of 0 keeps it out of
        // scoring, so a player who cannot move gets null.
        final Point origin = new Point(player.x - x, player.y - y);
        visited.put(origin, 0);
        queue.add(origin);
        Point best = null, side = null;
        double bestScore = -Double.MAX_VALUE, sideScore = -Double.MAX_VALUE;
        // Because scores replace the best only when strictly higher, this neighbour order decides
        // ties between equally scored tiles.
        final int[][] deltas = { { 0, -1 }, { 1, 0 }, { -1, 0 }, { 0, 1 } };
        while (!queue.isEmpty()) {
            final Point local = queue.remove();
            // Breadth-first order makes this the fewest canStep moves needed to reach the tile.
            final int distance = visited.get(local);
            final Point absolute = new Point(x + local.x, y + local.y);
            if (distance > 0) {
                // For example, in Barrows a tile 3 lower in y, 2 off in x and 4 steps away scores
                // 30 - 0.1 - 0.6 = 29.3.
                final double score = barrows
                        ? (player.y - absolute.y) * 10d - Math.abs(absolute.x - player.x) * .05d
                                - distance * .15d
                        : player.distance(global) - absolute.distance(global) - distance * .05d;
                if (score > bestScore) {
                    bestScore = score;
                    best = absolute;
                }
                // The side score rewards horizontal distance, slightly more toward global's side,
                // and penalises vertical drift twice as hard.
                final int sign = player.x < global.x ? 1 : -1;
                final double sideMovement = Math.abs(absolute.x - player.x)
                        + (absolute.x - player.x) * sign * .05d
                        - Math.abs(absolute.y - player.y) * 2d
                        - distance * .1d;
                if (sideMovement > sideScore) {
                    sideScore = sideMovement;
                    side = absolute;
                }
            }
            // Tiles 40 steps away are still scored but are not expanded, which bounds the search.
            if (distance >= 40) continue;
            for (final int[] delta : deltas) {
                final Point neighbour = new Point(local.x + delta[0], local.y + delta[1]);
                final int absoluteX = x + neighbour.x;
                final int absoluteY = y + neighbour.y;
                // A tile is marked visited when it is enqueued, so it is queued only once and
                // keeps its shortest distance.
                if (!visited.containsKey(neighbour)
                        && Math.abs(absoluteX - player.x) <= 24
                        && Math.abs(absoluteY - player.y) <= 24
                        && (!barrows || absoluteY <= player.y + 6)
                        && PathFinder.canStep(flags, local, neighbour)) {
                    visited.put(neighbour, distance + 1);
                    queue.add(neighbour);
                }
            }
        }
        // If the best Barrows tile would not lower y, a tile with a positive side score is used
        // instead.
        if (barrows && best != null && best.y >= player.y && side != null && sideScore > 0d) {
            return side;
        }
        return best;
    }

    /**
     * Candidate tiles, ordered from the preferred stop to fallbacks.
     */
    static List<Point> candidateStops(Point player, int plane,
            int x, int y, Point global) {
        final boolean barrows = Planner.isInBarrows(player.x, player.y, plane);
        final List<Point> candidates = new ArrayList<>();
        if (barrows) {
            // The target is 20 lower in y, and below 9920 it is not lower than 3515.
            final int destinationY = player.y >= 9920
                    ? player.y - 20 : Math.max(3515, player.y - 20);
            // When global lies east of the player, the first candidate is shifted 12 tiles east;
            // otherwise it is straight down in y.
            final int preferredX = player.x < global.x ? 12 : 0;
            // preferredX repeats 0 or 12, and addCandidate drops the duplicate.
            for (final int offset : new int[] { preferredX, 0, 12, -12 }) {
                addCandidate(candidates, player, new Point(player.x + offset, destinationY),
                        x, y, true);
            }
        } else {
            // Each axis is clamped to ±20, so a delta of (50, -5) becomes (20, -5).
            final int deltaX = Math.max(-20, Math.min(20, global.x - player.x));
            final int deltaY = Math.max(-20, Math.min(20, global.y - player.y));
            addCandidate(candidates, player,
                    new Point(player.x + deltaX, player.y + deltaY), x, y, false);
            // The single-axis stops come after the diagonal one as fallbacks, and each is skipped
            // when its axis has no movement, since it would then equal the diagonal stop.
            if (deltaX != 0) addCandidate(candidates, player,
                    new Point(player.x + deltaX, player.y), x, y, false);
            if (deltaY != 0) addCandidate(candidates, player,
                    new Point(player.x, player.y + deltaY), x, y, false);
        }
        return candidates;
    }

    private static void addCandidate(List<Point> candidates, Point player, Point raw,
            int x, int y, boolean northOnly) {
        // Clamped to [x + 2, x + 101] on both axes. The player's own tile and duplicates are
        // dropped, and with northOnly only tiles with a y below the player's are kept.
        final Point candidate = new Point(
                Math.max(x + 2, Math.min(x + 101, raw.x)),
                Math.max(y + 2, Math.min(y + 101, raw.y)));
        if ((!northOnly || candidate.y < player.y)
                && !candidate.equals(player) && !candidates.contains(candidate)) {
            candidates.add(candidate);
        }
    }

    private BestStepFinder() {}
}
