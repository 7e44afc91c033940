package solritec.core;

import java.awt.Point;
import java.util.Random;

/** Adds a short random delay before a click unless it repeats the last point within 1.5 seconds. */
final class ClickDelay
{
	Point lastPoint;
	long at;

	int jitterDelay(boolean sameAction, Point currentPoint, long now, Random random)
	{
		return !sameAction && (lastPoint == null || !lastPoint.equals(currentPoint)
			|| now - at >= 1_500) ? 80 + random.nextInt(31) : 0;
	}

	void recordClick(Point point, long when)
	{
		lastPoint = new Point(point);
		at = when;
	}
}
