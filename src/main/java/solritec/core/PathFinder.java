package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class PathFinder {
    private static final int[][] NEIGHBOURS = new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    static boolean isInTargetArea(final Point point, final int plane) {
        return plane == 0 && point.x >= 3075 && point.x <= 3123 && point.y >= 3466 && point.y <= 3506;
    }

    static boolean isAdjacent(final Point from, final Point to) {
        return Math.abs(from.x - to.x) + Math.abs(from.y - to.y) == 1;
    }

    static int lastRouteIndex(final String mode, final int routeSize) {
        if (routeSize < 1) {
            throw new IllegalArgumentException("Empty walking route");
        }
        final int targetIndex;
        if (mode.equals("barrows") || mode.equals("cox")) {
            targetIndex = routeSize - 1;
        } else {
            final int remainingPoints = mode.equals("implings") ? 20
                    : mode.equals("cerberus") || mode.equals("magearena")
                    ? 12
                    : mode.equals("thieving") || mode.equals("slayer")
                            || mode.equals("training") || mode.equals("reavers")
                            ? 8 : 1;
            targetIndex = Math.min(remainingPoints, routeSize) - 1;
        }
        return targetIndex;
    }

    static long routeTimeoutMillis(final String mode, final int routeSize) {
        if (routeSize < 1) {
            throw new IllegalArgumentException("Empty walking route");
        }
        if (mode.equals("barrows") || mode.equals("cox")) {
            return Math.min(60_000L, Math.max(10_000L, 5_000L + routeSize * 800L));
        }
        return mode.equals("implings") ? 15_000L : routeSize > 1 ? 10_000L : 5_000L;
    }

    static boolean canStep(final int[][] collision, final Point from, final Point to) {
        if (!isAdjacent(from, to) || !inBounds(collision, from) || !inBounds(collision, to)) {
            return false;
        }
        // Collision flags of the target tile that block entry from the side being crossed.
        final int direction;
        if (to.x < from.x) {
            direction = 19398920;
        } else if (to.x > from.x) {
            direction = 19399040;
        } else if (to.y < from.y) {
            direction = 19398914;
        } else {
            direction = 19398944;
        }
        return (collision[to.x][to.y] & direction) == 0;
    }

    private static boolean inBounds(final int[][] collision, final Point point) {
        return collision != null && point.x > 0 && point.x < collision.length - 1
                && collision[point.x] != null && point.y > 0 && point.y < collision[point.x].length - 1;
    }

    static List<Point> findPath(final int[][] collision, final Point start,
                                final Point destination, final Predicate<Point> passable) {
        return findPathWithin(collision, start, destination, passable, 0);
    }

    static List<Point> findPathWithin(final int[][] collision, final Point start,
                                      final Point destination, final Predicate<Point> passable,
                                      final int acceptedDistance) {
        if (!inBounds(collision, start) || !inBounds(collision, destination)
                || !passable.test(start) || !passable.test(destination)) {
            return Collections.emptyList();
        }
        return bfsPath(collision, start, passable,
                point -> point.distance(destination) <= acceptedDistance);
    }

    static boolean touchesRectangle(final Point point, final Rectangle rectangle) {
        if (rectangle.contains(point)) {
            return true;
        }
        final int maxX = rectangle.x + rectangle.width;
        final int maxY = rectangle.y + rectangle.height;
        return (point.x == rectangle.x - 1 || point.x == maxX) && point.y >= rectangle.y && point.y < maxY
                || (point.y == rectangle.y - 1 || point.y == maxY) && point.x >= rectangle.x
                        && point.x < maxX;
    }

    static List<Point> findPathAroundRectangle(final int[][] collision, final Point start,
                                               final Rectangle rectangle,
                                               final Predicate<Point> passable) {
        if (rectangle.width < 1 || rectangle.height < 1 || rectangle.width > 8 || rectangle.height > 8
                || !inBounds(collision, start) || !passable.test(start)) {
            return Collections.emptyList();
        }
        return bfsPath(collision, start,
                point -> passable.test(point) && !rectangle.contains(point),
                point -> touchesRectangle(point, rectangle));
    }

    static boolean canReachRectangle(final int[][] collision, final Point start,
                                     final Rectangle rectangle, final int deltaX,
                                     final int deltaY, final int plane) {
        final Predicate<Point> passable = point -> isInTargetArea(new Point(point.x + deltaX, point.y + deltaY), plane);
        if (rectangle.width < 1 || rectangle.height < 1 || rectangle.width > 8 || rectangle.height > 8
                || !inBounds(collision, start) || !passable.test(start)
                || !passable.test(new Point(rectangle.x, rectangle.y))
                || !passable.test(new Point(rectangle.x + rectangle.width - 1,
                        rectangle.y + rectangle.height - 1))) {
            return false;
        }
        final int rectangleDistance = Math.max(Math.max(0,
                Math.max(rectangle.x - start.x, start.x - (rectangle.x + rectangle.width - 1))),
                Math.max(0,
                        Math.max(rectangle.y - start.y, start.y - (rectangle.y + rectangle.height - 1))));
        if (rectangleDistance > 16) {
            return false;
        }
        if (touchesRectangle(start, rectangle)) {
            return true;
        }
        final List<Point> approach = findPathAroundRectangle(collision, start, rectangle, passable);
        return !approach.isEmpty() && approach.size() <= 32;
    }

    static int[][] maskCollisionMap(final int[][] collision, final int baseX, final int baseY,
                                    final int plane) {
        return filterCollisionMap(collision, baseX, baseY,
                point -> isInTargetArea(point, plane));
    }

    static int[][] filterCollisionMap(final int[][] collision, final int baseX, final int baseY,
                                      final Predicate<Point> allowed) {
        if (collision == null || collision.length != 104) {
            throw new IllegalArgumentException("Unknown collision map dimensions");
        }
        final int[][] map = new int[104][104];
        for (int x = 0; x < 104; x++) {
            if (collision[x] == null || collision[x].length != 104) {
                throw new IllegalArgumentException("Unknown collision row dimensions");
            }
            for (int y = 0; y < 104; y++) {
                map[x][y] = allowed.test(new Point(x + baseX, y + baseY)) ? collision[x][y] : 0x00ffffff;
            }
        }
        return map;
    }

    private static List<Point> bfsPath(final int[][] collision, final Point start,
                                       final Predicate<Point> passable,
                                       final Predicate<Point> destinationReached) {
        final Map<Point, Point> previous = new HashMap<Point, Point>();
        final ArrayDeque<Point> frontier = new ArrayDeque<Point>();
        final Point startPoint = new Point(start);
        previous.put(startPoint, null);
        frontier.add(startPoint);
        Point destination = null;
        while (!frontier.isEmpty()) {
            final Point current = frontier.remove();
            if (destinationReached.test(current)) {
                destination = current;
                break;
            }
            for (final int[] offset : NEIGHBOURS) {
                final Point next = new Point(current.x + offset[0], current.y + offset[1]);
                if (previous.containsKey(next) || !passable.test(next)
                        || !canStep(collision, current, next)) {
                    continue;
                }
                previous.put(next, current);
                frontier.add(next);
            }
        }
        if (destination == null) {
            return Collections.emptyList();
        }
        final LinkedList<Point> path = new LinkedList<Point>();
        while (!destination.equals(startPoint)) {
            path.addFirst(destination);
            destination = previous.get(destination);
        }
        return path;
    }

    static Object[] buildClickArgs(Point basePosition, Point point) {
        return new Object[] {0, 0, 0, 0, basePosition.y, 0, 0, point.y, basePosition.x, false, point.x};
    }

    private PathFinder() {
    }
}
