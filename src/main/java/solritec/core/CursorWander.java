package solritec.core;

import java.awt.Point;
import java.util.Random;
import java.util.function.Predicate;

final class CursorWander {
    private final Point anchor; private long nextMoveAt; private Point lastStep;

    CursorWander(Point anchor) { this.anchor = new Point(anchor); }

    Point nextPoint(Point mouse, boolean mouseInsideCanvas, long now, Random random,
                    Predicate<Point> allowed) {
        if (!mouseInsideCanvas || now < nextMoveAt) return null;
        nextMoveAt = now + 150 + random.nextInt(201);
        Point selected = null; double bestScore = -Double.MAX_VALUE;
        for (int attempt = 0; attempt < 80; attempt++) {
            Point candidate = new Point(mouse.x + random.nextInt(31) - 15,
                    mouse.y + random.nextInt(31) - 15);
            double distance = mouse.distance(candidate);
            if (distance < 10 || distance > 15 || Math.abs(candidate.x - anchor.x) > 32
                    || Math.abs(candidate.y - anchor.y) > 32 || !allowed.test(candidate)) continue;
            double direction = lastStep == null ? 0
                    : ((candidate.x - mouse.x) * lastStep.x + (candidate.y - mouse.y) * lastStep.y)
                    / (distance * Math.hypot(lastStep.x, lastStep.y));
            double score = direction * 6.0 + random.nextDouble() * 3.0;
            if (score > bestScore) { selected = candidate; bestScore = score; }
        }
        if (selected != null) lastStep = new Point(selected.x - mouse.x, selected.y - mouse.y);
        return selected;
    }
}
