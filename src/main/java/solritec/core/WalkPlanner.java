package solritec.core;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

final class WalkPlanner {
    private static final int[][] DIRECTIONS = {{1, 0}, {1, 1}, {0, 1}, {-1, 1},
            {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    private final Point targetLocation;
    private final Random random;
    private final boolean prioritisePolygonRoute;
    private final Deque<Point> recentSteps = new ArrayDeque<>();
    private int lastDirection = -1;
    private boolean started;

    WalkPlanner(Point targetLocation, String policy, Random random) {
        this.targetLocation = new Point(targetLocation);
        this.random = random;
        this.prioritisePolygonRoute = ZoneCheck.isBloodDragonLocation(policy);
    }

    Point nextStep(Point player, boolean longContinuation, boolean preserveDirection) {
        int maxStep = longContinuation ? 72 : 56;
        for (int attempt = 0; attempt < 64; attempt++) {
            int direction = !started && prioritisePolygonRoute ? 4 : random.nextInt(8);
            boolean commit = started && lastDirection >= 0
                    && (direction == lastDirection || direction == (lastDirection + 4) % 8)
                    && attempt < 32;
            if (commit) {
                continue;
            }
            int distance = 14 + random.nextInt(13);
            int lane = random.nextInt(7) - 3;
            int[] vector = DIRECTIONS[direction];
            Point candidate = new Point(player.x + vector[0] * distance, player.y + vector[1] * distance);
            if (vector[0] == 0) {
                candidate.x += lane;
            } else if (vector[1] == 0) {
                candidate.y += lane;
            }
            boolean nearRecent = recentSteps.stream().anyMatch(step -> Math.max(Math.abs(candidate.x - step.x),
                    Math.abs(candidate.y - step.y)) < 6);
            if ((!preserveDirection || ZoneCheck.isWildernessTile(candidate.x, candidate.y, 0))
                    && Math.max(Math.abs(candidate.x - targetLocation.x), Math.abs(candidate.y - targetLocation.y)) <= maxStep
                    && (!nearRecent || attempt >= 48)) {
                started = true;
                lastDirection = direction;
                recentSteps.addLast(new Point(candidate));
                if (recentSteps.size() > 8) {
                    recentSteps.removeFirst();
                }
                return candidate;
            }
        }
        Point fallback = new Point(
                player.x + Integer.signum(targetLocation.x - player.x) * Math.min(20, Math.abs(targetLocation.x - player.x)),
                player.y + Integer.signum(targetLocation.y - player.y) * Math.min(20, Math.abs(targetLocation.y - player.y)));
        started = true;
        lastDirection = -1;
        return fallback;
    }

    Point bestStep(Point player, boolean longContinuation, boolean preserveDirection, Predicate<Point> accept, ToDoubleFunction<Point> score) {
        Point best = null;
        double bestScore = -Double.MAX_VALUE;
        for (int index = 0; index < 16; index++) {
            Point candidate = nextStep(player, longContinuation, preserveDirection);
            if (!accept.test(candidate)) {
                continue;
            }
            double value = score.applyAsDouble(candidate) + random.nextDouble() * 3.0;
            if (value > bestScore) {
                best = candidate;
                bestScore = value;
            }
        }
        return best == null ? new Point(player) : best;
    }
}
