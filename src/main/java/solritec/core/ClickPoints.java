package solritec.core;

import java.awt.Point;
import java.util.List;
import java.util.Random;

/**
 * Click point helpers.
 */
final class ClickPoints {
    /**
     * Returns a point inside the given bounds, either the center or a randomized one.
     */
    static Point clickPoint(Random random, int width, int height, boolean randomize) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("A click needs positive measured bounds.");
        }
        if (!randomize) {
            return new Point(width / 2, height / 2);
        }
        return new Point(jitter(random, width), jitter(random, height));
    }

    /**
     * Picks a coordinate away from the edges, usually biased toward the middle.
     */
    private static int jitter(Random random, int extent) {
        int inset = Math.min((extent - 1) / 2, Math.max(1, Math.min(6, extent / 10)));
        int span = extent - inset * 2;
        int offset = random.nextInt(span);
        if (random.nextInt(3) != 0) {
            offset = (offset + random.nextInt(span)) / 2;
        }
        return inset + offset;
    }

    /**
     * Returns the first attempt plus the exact center as a fallback, unless both are the same.
     */
    static List<Point> clickPoints(Random random, int width, int height, boolean randomize) {
        Point first = clickPoint(random, width, height, randomize);
        Point center = new Point(width / 2, height / 2);
        if (first.equals(center)) {
            return List.of(first);
        }
        return List.of(first, center);
    }

    /**
     * Converts a scene-local tile to local coordinates at its center, optionally jittered.
     */
    static Point tileCenter(Random random, Point scenePosition, boolean randomize) {
        return new Point(
                scenePosition.x * 128 + 64 + (randomize ? random.nextInt(49) - 24 : 0),
                scenePosition.y * 128 + 64 + (randomize ? random.nextInt(49) - 24 : 0));
    }

    private ClickPoints() {
    }
}
