package solritec.battlescape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PathFinder {
	private static final int[] DX = { 1, 0, -1, 0 };
	private static final int[] DY = { 0, 1, 0, -1 };
	private static final int[] FROM_MASKS = { 1 << 3, 1 << 1, 1 << 7, 1 << 5 }; // E, N, W, S
	private static final int[] TO_MASKS = { 1 << 7, 1 << 5, 1 << 3, 1 << 1 }; // E, N, W, S

	// Breadth-first search from the scene tile to the nearest target; blocked steps
	// are only taken through one of the listed barriers.
	static PathResult findPath(final int[][] flags, final boolean[][] footprint,
			final int sceneX, final int sceneY, final List<RectTarget> targets,
			final List<EdgeBarrier> barriers, final int pathIndex) {
		return findPath(flags, footprint, sceneX, sceneY, targets, barriers, pathIndex, 0);
	}

	static PathResult findPath(final int[][] flags, final boolean[][] footprint,
			final int sceneX, final int sceneY, final List<RectTarget> targets,
			final List<EdgeBarrier> barriers, final int pathIndex, final int directionOffset) {
		if (flags == null || flags.length == 0 || targets.isEmpty())
			return null;

		final int width = flags.length;
		final int height = flags[0].length;
		if (sceneX < 0 || sceneY < 0 || sceneX >= width || sceneY >= height)
			return null;

		final int[] previous = new int[width * height];
		final int[] incomingBarrier = new int[previous.length];
		final int[] queue = new int[previous.length];
		Arrays.fill(previous, -2);
		Arrays.fill(incomingBarrier, -1);

		final int startNode = sceneX * height + sceneY;
		int queueHead = 0;
		int queueTail = 0;
		int found = -1;
		int matchedTarget = -1;
		queue[queueTail++] = startNode;
		previous[startNode] = -1;

		while (queueHead < queueTail) {
			final int node = queue[queueHead++];
			final int x = node / height;
			final int y = node % height;
			for (int targetIndex = 0; targetIndex < targets.size(); targetIndex++) {
				if (targets.get(targetIndex).isNear(x, y)) {
					found = node;
					matchedTarget = targetIndex;
					break;
				}
			}
			if (found >= 0)
				break;

			for (int step = 0; step < 4; step++) {
				// Rotate the order in which the four directions are tried.
				final int direction = (step + directionOffset) & 3;
				final int nx = x + DX[direction];
				final int ny = y + DY[direction];
				if (nx < 0 || ny < 0 || nx >= width || ny >= height || ny >= flags[nx].length
						|| footprint != null && !footprint[nx][ny])
					continue;
				final int next = nx * height + ny;
				if (previous[next] != -2)
					continue;

				final int nextFlags = flags[nx][ny];
				if ((nextFlags & 0x1240000) != 0)
					continue;

				final boolean diagonal = (nextFlags & 0x100) != 0
						|| (flags[x][y] & FROM_MASKS[direction]) != 0
						|| (nextFlags & TO_MASKS[direction]) != 0;
				int crossedBarrier = -1;
				for (int barrier = 0; barrier < barriers.size(); barrier++) {
					if (barriers.get(barrier).blocks(x, y, nx, ny)) {
						crossedBarrier = barrier;
						break;
					}
				}
				if (diagonal && crossedBarrier < 0)
					continue;

				previous[next] = node;
				incomingBarrier[next] = crossedBarrier;
				queue[queueTail++] = next;
			}
		}
		if (found < 0)
			return null;

		final List<Integer> path = new ArrayList<>();
		for (int node = found; node >= 0; node = previous[node])
			path.add(node);
		Collections.reverse(path);
		if (path.size() == 1)
			return new PathResult(matchedTarget, -1, sceneX, sceneY, true);

		int safeLimit = path.size() - 1;
		int blockingBarrier = -1;
		for (int index = 1; index < path.size(); index++) {
			if (incomingBarrier[path.get(index)] >= 0) {
				blockingBarrier = incomingBarrier[path.get(index)];
				safeLimit = index - 1;
				break;
			}
		}

		if (blockingBarrier >= 0) {
			final EdgeBarrier opening = barriers.get(blockingBarrier);
			if (Math.max(Math.abs(sceneX - opening.x), Math.abs(sceneY - opening.y)) <= 2)
				return new PathResult(matchedTarget, blockingBarrier, sceneX, sceneY, false);
		}

		final int limit = Math.min(safeLimit, Math.max(1, pathIndex));
		final int nextNode = path.get(limit);
		return new PathResult(matchedTarget, -1, nextNode / height, nextNode % height, false);
	}

	static final class RectTarget {
		final int minX, minY, maxX, maxY;

		RectTarget(final int minX, final int minY, final int maxX, final int maxY) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = Math.max(minX, maxX);
			this.maxY = Math.max(minY, maxY);
		}

		boolean isNear(final int x, final int y) {
			final int dx = Math.max(this.minX - x, Math.max(0, x - this.maxX));
			final int dy = Math.max(this.minY - y, Math.max(0, y - this.maxY));
			return dx + dy <= 1;
		}
	}

	/** Zero sides means the tile itself; otherwise values are W=1, N=2, E=4, S=8. */
	static final class EdgeBarrier {
		final int x;
		final int y;
		final int sides;

		EdgeBarrier(final int x, final int y, final int sides) {
			this.x = x;
			this.y = y;
			this.sides = sides;
		}

		boolean blocks(final int x1, final int y1, final int x2, final int y2) {
			if (this.sides == 0)
				return x1 == this.x && y1 == this.y || x2 == this.x && y2 == this.y;
			return (this.sides & 1) != 0 && crosses(x1, y1, x2, y2, this.x, this.y, this.x - 1, this.y)
					|| (this.sides & 2) != 0 && crosses(x1, y1, x2, y2, this.x, this.y, this.x, this.y + 1)
					|| (this.sides & 4) != 0 && crosses(x1, y1, x2, y2, this.x, this.y, this.x + 1, this.y)
					|| (this.sides & 8) != 0 && crosses(x1, y1, x2, y2, this.x, this.y, this.x, this.y - 1);
		}

		private static boolean crosses(final int ax, final int ay, final int bx, final int by,
				final int cx, final int cy, final int dx, final int dy) {
			return ax == cx && ay == cy && bx == dx && by == dy
					|| bx == cx && by == cy && ax == dx && ay == dy;
		}
	}

	static final class PathResult {
		final int targetIndex;
		final int barrierIndex;
		final int tileX;
		final int tileY;
		final boolean ready;

		PathResult(final int targetIndex, final int barrierIndex, final int tileX, final int tileY,
				final boolean ready) {
			this.targetIndex = targetIndex;
			this.barrierIndex = barrierIndex;
			this.tileX = tileX;
			this.tileY = tileY;
			this.ready = ready;
		}
	}

	private PathFinder() {
	}
}
