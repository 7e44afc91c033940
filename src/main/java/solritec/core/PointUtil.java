package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

final class PointUtil {
	static List<MousePathBuilder.Step> buildCurve(Random random, Point start, Point end, int width,
			int height, boolean close) {
		Point from = clamp(start, width, height);
		Point to = clamp(end, width, height);
		double distance = from.distance(to);
		if (distance < 2) {
			return Collections.singletonList(new MousePathBuilder.Step(to, 0));
		}
		int steps = close ? 10 + random.nextInt(9) : 18 + random.nextInt(15);
		int knots = Math.max(3, (steps + 3) / 4);
		double dx = to.x - from.x;
		double dy = to.y - from.y;
		// Sideways offset of the curve, applied perpendicular to the straight line.
		double bend = (random.nextDouble() - 0.5) * Math.min(24, distance * 0.10);
		List<MousePathBuilder.Step> result = new ArrayList<>();
		result.add(new MousePathBuilder.Step(from, 0));
		for (int knot = 1; knot <= knots; knot++) {
			double progress = knot / (double) knots;
			double eased = progress * progress * (3 - 2 * progress);
			double tent = 4 * eased * (1 - eased);
			Point p = knot == knots ? new Point(to) : clamp(new Point(
					(int) Math.round(from.x + dx * eased - dy / distance * bend * tent),
					(int) Math.round(from.y + dy * eased + dx / distance * bend * tent)), width, height);
			result.add(new MousePathBuilder.Step(p, (long) steps * knot / knots));
		}
		return result;
	}

	static Point clamp(Point point, int width, int height) {
		return new Point(Math.max(0, Math.min(width - 1, point.x)),
				Math.max(0, Math.min(height - 1, point.y)));
	}

	private PointUtil() {
	}
}
