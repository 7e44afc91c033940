/*
 * Breadth-first searches over a RaidBot.Snapshot collision grid that pick where the player should
 * walk next. All searches treat canStep as the edge test and record parents in a map, then rebuild
 * the path back to the player's tile. They differ in goal, in caps on explored tiles and distance,
 * and in which tile of the path they return: the first step, the end of the first straight run, or
 * a tile a set number of steps ahead. Every search is capped, so a call does bounded work and
 * returns null when the cap hits first.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static breadth-first searches over the snapshot's collision grid. Moves are four-way only, one
 * tile per step.
 */
final class SnapshotPathFinder {

private SnapshotPathFinder() {
}

/**
 * Index i is one step direction in DX, DY and WALL_FLAGS alike, so the three arrays must keep the
 * same order.
 */
static final int[] DX = {-1, 1, 0, 0};
static final int[] DY = {0, 0, -1, 1};

// Collision flag masks checked on the destination tile, one per step direction in DX/DY.
static final int[] WALL_FLAGS = {19398920, 19399040, 19398914, 19398944};

/**
 * Allows only a single orthogonal step. It returns false when there is no grid, the target is
 * outside the room or in unsafe, or the grid row is missing or too short. Grid indices are the
 * tile minus the snapshot base.
 */
static boolean canStep(RaidBot.Snapshot snapshot, Point from, Point to, java.util.Set<Point> unsafe) {
    // The unsafe and room checks apply only to the destination. The source tile is not checked.
    if (snapshot.collision == null || !snapshot.isInsideRoom(to) || unsafe.contains(to)) return false;
    int dx = to.x - from.x, dy = to.y - from.y;
    int move = -1;
    // Only an exact unit step matches one of the four directions. A diagonal, a zero move or a
    // longer move leaves move at -1 and is refused.
    for (int i = 0; i < 4; i++) if (dx == DX[i] && dy == DY[i]) {move = i; break;}
    if (move < 0) return false;
    int lx = to.x - snapshot.baseX, ly = to.y - snapshot.baseY;
    // The destination tile's flags are masked with the mask for the direction of travel. Any
    // shared bit blocks the step.
    return lx < snapshot.collision.length && snapshot.collision[lx] != null && ly < snapshot.collision[lx].length && (snapshot.collision[lx][ly] & WALL_FLAGS[move]) == 0;
}

// Scores tiles within a short walk: nearby tiles are preferred and, when an NPC is given,
// tiles at the preferred distance from it.
static Point findApproachPoint(RaidBot.Snapshot snapshot, java.util.Set<Point> unsafe, RaidBot.NpcActor npc) {
    // Returns null without a player tile or collision grid. It also returns null when no tile
    // other than the player's own can be scored.
    if (snapshot.tile == null || snapshot.collision == null) return null;
    ArrayDeque<Point> queue = new ArrayDeque<>(); Map<Point, Point> previous = new HashMap<>();
    queue.add(snapshot.tile); previous.put(snapshot.tile, null);
    // bestScore starts far below any reachable score, so the first scored tile always becomes
    // best.
    Point best = null; double bestScore = -1e9; int processed = 0;
    // processed counts dequeued tiles, so at most 90 tiles are scored.
    while (!queue.isEmpty() && processed++ < 90) {
        Point tile = queue.removeFirst();
        // This distance is Manhattan distance from the player, not the number of walked steps.
        int distance = Math.abs(tile.x - snapshot.tile.x) + Math.abs(tile.y - snapshot.tile.y);
        if (distance > 0 && !unsafe.contains(tile)) {
            // With no NPC, distance 1 scores 4.6, 2 scores 9.2 and 3 scores 8.8, so a tile two
            // steps away wins.
            double score = Math.min(distance, 2) * 5 - distance * .4;
            if (npc != null) {
                // ox and oy are the gaps from the tile to the NPC footprint edge, and both are
                // zero inside it. For origin.x 10 and size 3 the footprint covers x 10..12, so
                // tile x 14 gives ox 2.
                int ox = Math.max(npc.tile.x - tile.x, Math.max(0, tile.x - (npc.tile.x + npc.size - 1)));
                int oy = Math.max(npc.tile.y - tile.y, Math.max(0, tile.y - (npc.tile.y + npc.size - 1)));
                // The larger gap is compared with 2 for LEFT and 5 otherwise. Each tile off costs
                // 2 points.
                double wanted = npc.part == RaidBot.OlmPart.LEFT ? 2.0 : 5.0; score -= Math.abs(Math.max(ox, oy) - wanted) * 2;
            }
            // Strict comparison keeps the first tile found on a tie, which is the one earlier in
            // BFS order and DX/DY order.
            if (score > bestScore) {best = tile; bestScore = score;}
        }
        // Only tiles under distance 3 are expanded, so every scored tile is at most 3 steps from
        // the player.
        if (distance >= 3) continue;
        for (int i = 0; i < 4; i++) {
            Point next = new Point(tile.x + DX[i], tile.y + DY[i]);
            if (previous.containsKey(next) || !canStep(snapshot, tile, next, unsafe)) continue;
            previous.put(next, tile); queue.add(next);
        }
    }
    if (best == null) return null;
    // When best shares a row or column with the player, best itself is returned. Otherwise the
    // walk back ends on the path's first step after the player.
    Point route = best, parent = previous.get(route);
    while (parent != null && !parent.equals(snapshot.tile)) {
        // For an off-axis best, route follows the parent chain each pass and stops at the tile
        // whose parent is the player. A best at (2,1) reached via (1,0) and (2,0) therefore yields
        // (1,0).
        if (best.x != snapshot.tile.x && best.y != snapshot.tile.y) route = parent; parent = previous.get(parent);
    }
    return route;
}

/**
 * Phase 0 keeps the DX/DY direction order.
 */
static Point findFirstStep(RaidBot.Snapshot snapshot, java.util.Set<Point> unsafe, Point target) {
    // Only the argument order differs from findRouteStep, and phase 0 gives the plain direction
    // order.
    return findRouteStep(snapshot, unsafe, target, 0);
}

// Finds the path to the target and returns the farthest tile, at most maxSteps along it,
// that keeps the direction of the first step.
static Point findFirstStepWithin(RaidBot.Snapshot snapshot, Point target, java.util.Set<Point> unsafe, int maxSteps) {
    // Returns null when the target is outside the room, unsafe, or the player's own tile. A
    // missing collision grid makes every canStep fail, so the search also returns null.
    if (snapshot.tile == null || !snapshot.isInsideRoom(target) || unsafe.contains(target) ||
            snapshot.tile.equals(target)) return null;
    ArrayDeque<Point> queue = new ArrayDeque<>(); Map<Point, Point> parent = new HashMap<>();
    queue.add(snapshot.tile); parent.put(snapshot.tile, null);
    // The search stops after 1500 discovered tiles. Tiles 20 or more away are reached but not
    // expanded.
    while (!queue.isEmpty() && parent.size() < 1500) {
        Point current = queue.removeFirst();
        if (current.equals(target)) {
            List<Point> path = new ArrayList<>(); Point tile = current;
            while (tile != null) {path.add(tile); tile = parent.get(tile);}
            Collections.reverse(path);
            // path[0] is the player tile. Because the target differs from it, path[1] always
            // exists.
            Point first = path.get(1); Point now = first;
            // dx and dy hold the first step's direction, and the loop below extends only while
            // each step repeats it.
            int dx = first.x - snapshot.tile.x, dy = first.y - snapshot.tile.y;
            // The result is never more than maxSteps along the path. For path
            // player,(1,0),(2,0),(2,1) with maxSteps 5 it returns (2,0); with maxSteps 1 or less
            // it returns the first step.
            for (int j = 2; j < path.size() && j <= maxSteps; j++) {
                Point pt = path.get(j); Point prev = path.get(j - 1);
                if (pt.x - prev.x != dx || pt.y - prev.y != dy) break; now = pt;
            }
            return now;
        }
        if (Math.abs(current.x - snapshot.tile.x) + Math.abs(current.y - snapshot.tile.y) >= 20) continue;
        for (int i = 0; i < 4; i++) {
            Point next = new Point(current.x + DX[i], current.y + DY[i]);
            if (parent.containsKey(next) || !canStep(snapshot, current, next, unsafe)) continue;
            parent.put(next, current); queue.addLast(next);
        }
    }
    // Null when the target is unreachable within the caps.
    return null;
}

// Breadth-first search from the player to the nearest tile outside both sets. Returns the farthest tile
// reachable in a straight line along the path's first direction.
static Point findPathToNearestFree(RaidBot.Snapshot snapshot, java.util.Set<Point> unsafe,
        java.util.Set<Point> danger) {
    // Returns null when there is no player tile or collision grid, or when no free tile is found
    // within the caps.
    if (snapshot.tile == null || snapshot.collision == null) return null;
    ArrayDeque<Point> queue = new ArrayDeque<>(); Map<Point, Point> parent = new HashMap<>();
    queue.add(snapshot.tile); parent.put(snapshot.tile, null);
    Point entry = null;
    // The search is capped at 5000 discovered tiles. It breaks on the first free tile dequeued,
    // which makes that tile one of the nearest by walked steps.
    while (!queue.isEmpty() && parent.size() < 5000) {
        Point tile = queue.removeFirst();
        int distance = Math.abs(tile.x - snapshot.tile.x) + Math.abs(tile.y - snapshot.tile.y);
        // canStep already rejects unsafe tiles, so the route can cross only danger tiles. The
        // player's own tile never counts as free.
        boolean ok = distance > 0 && !unsafe.contains(tile) && !danger.contains(tile);
        if (ok) {entry = tile; break;}
        // Tiles 24 or more away by Manhattan distance are tested but not expanded.
        if (distance >= 24) continue;
        for (int i = 0; i < 4; i++) {
            Point next = new Point(tile.x + DX[i], tile.y + DY[i]);
            if (parent.containsKey(next) || !canStep(snapshot, tile, next, unsafe)) continue;
            parent.put(next, tile); queue.addLast(next);
        }
    }
    if (entry == null) return null;
    List<Point> path = new ArrayList<>(); Point tile = entry;
    while (tile != null) {path.add(tile); tile = parent.get(tile);}
    Collections.reverse(path);
    // entry has distance > 0, so path[1] exists.
    Point first = path.get(1); Point now = first;
    int dx = first.x - snapshot.tile.x, dy = first.y - snapshot.tile.y;
    // Unlike findFirstStepWithin there is no step limit. For the path player, (1,0), (2,0), (3,0),
    // (3,1) it returns (3,0).
    for (int j = 2; j < path.size(); j++) {
        Point pt = path.get(j); Point prev = path.get(j - 1);
        if (pt.x - prev.x != dx || pt.y - prev.y != dy) break; now = pt;
    }
    return now;
}

/**
 * Applies no unsafe set and no depth limit, so only the room, the collision grid and the
 * discovered-tile cap bound the search.
 */
static Point findPathPoint(RaidBot.Snapshot snapshot, Point target, int phase, int stepsAhead) {
    // Accepts every tile and sets no depth limit.
    return findPathPointWithin(snapshot, target, phase, stepsAhead, scratchPoint -> true, Integer.MAX_VALUE);
}

// Returns the tile stepsAhead tiles along the path to the target (at least one step, at most the target).
static Point findPathPointWithin(RaidBot.Snapshot snapshot, Point target, int phase, int stepsAhead,
        java.util.function.Predicate<Point> tilePredicate, int maxSteps) {
    // The target is tested by the predicate first. A rejected target, a target outside the room or
    // the player's own tile gives null.
    if (!tilePredicate.test(target)) return null;
    if (!snapshot.isInsideRoom(target) || snapshot.tile.equals(target)) return null;
    ArrayDeque<Point> queue = new ArrayDeque<>(); Map<Point, Point> parent = new HashMap<>();
    // depth holds each discovered tile's BFS step count and is filled alongside parent.
    Map<Point, Integer> depth = new HashMap<>();
    queue.add(snapshot.tile); parent.put(snapshot.tile, null); depth.put(snapshot.tile, 0);
    while (!queue.isEmpty() && parent.size() < 10816) {
        Point current = queue.removeFirst();
        if (current.equals(target)) {
            List<Point> path = new ArrayList<>(); Point tile = current;
            while (tile != null) {path.add(tile); tile = parent.get(tile);}
            Collections.reverse(path);
            // stepsAhead is clamped to [1, path length - 1]. On a path of 4 tiles plus the player,
            // 0 gives the first step and 10 gives the target.
            return path.get(Math.min(path.size() - 1, Math.max(1, stepsAhead)));
        }
        // depth is the step count from the player. Tiles at maxSteps are not expanded, so the
        // target must lie within maxSteps.
        if (depth.get(current) >= maxSteps) continue;
        for (int i = 0; i < 4; i++) {
            // phase rotates the order directions are tried in. This changes which of several
            // equal-length paths is found.
            int d = (i + phase) & 3;
            Point next = new Point(current.x + DX[d], current.y + DY[d]);
            // Unsafe tiles are not excluded here. The predicate is the only tile filter, and it is
            // applied to the target as well.
            if (!tilePredicate.test(next) || parent.containsKey(next) || !canStep(snapshot, current, next, Collections.emptySet())) continue;
            parent.put(next, current); depth.put(next, depth.get(current) + 1); queue.addLast(next);
        }
    }
    // Null when the target is unreachable within maxSteps or before the discovered-tile cap.
    return null;
}

/**
 * Returns the first step of the BFS path to the target. It gives null for a target outside the
 * room, an unreachable target, a search that hits the cap, or a target equal to the player's tile.
 */
static Point findRouteStep(RaidBot.Snapshot snapshot, java.util.Set<Point> unsafe, Point target, int phase) {
    if (!snapshot.isInsideRoom(target)) return null;
    ArrayDeque<Point> queue = new ArrayDeque<>(); Map<Point, Point> parent = new HashMap<>();
    queue.add(snapshot.tile); parent.put(snapshot.tile, null);
    // This search has no distance limit, only the 1500-tile cap.
    while (!queue.isEmpty() && parent.size() < 1500) {
        Point current = queue.removeFirst();
        if (current.equals(target)) {
            while (parent.get(current) != null && !parent.get(current).equals(snapshot.tile)) current = parent.get(current);
            // Only when the target is the player's tile does current remain the player's tile, and
            // that case gives null.
            return current.equals(snapshot.tile) ? null : current;
        }
        for (int i = 0; i < 4; i++) {
            int d = (i + phase) & 3;
            Point next = new Point(current.x + DX[d], current.y + DY[d]);
            if (parent.containsKey(next) || !canStep(snapshot, current, next, unsafe)) continue;
            parent.put(next, current); queue.add(next);
        }
    }
    return null;
}
}
