package solritec.core;

import java.awt.Point;
import java.util.Random;

/** Small random jitter for delays and click offsets. */
final class RandomJitter
{
	static long jitter(Random random, long milliseconds)
	{
		if (milliseconds <= 0L)
		{
			return 0L;
		}
		int window = (int) Math.min(8L, milliseconds / 10L);
		int offset = random.nextInt(window * 2 + 1) - window;
		return milliseconds + offset;
	}

	static int randomCount(Random random, int maximum)
	{
		int spread = Math.min(6, Math.max(0, (maximum - 3) / 2));
		int center = Math.max(0, maximum / 2);
		return Math.max(0, Math.min(Math.max(0, maximum - 1),
				center + random.nextInt(spread * 2 + 1) - spread));
	}

	static Point pointInGrid(Random random, int index, int columns, int width, int height,
			int columnGap, int rowGap)
	{
		if (index < 0)
		{
			return new Point(randomCount(random, width), randomCount(random, height));
		}
		return new Point(index % Math.max(1, columns) * (32 + columnGap) + randomCount(random, 32),
				index / Math.max(1, columns) * (32 + rowGap) + randomCount(random, 32));
	}

	static int randomOffset(Random random)
	{
		return random.nextInt(65) - 32;
	}

	private RandomJitter()
	{
	}
}
