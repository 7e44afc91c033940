package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

final class RouteHelper {
    private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

    static boolean isNested() {
        return depth.get() > 0;
    }

    static void runNested(ThievingAgent.Action action) throws Exception {
        depth.set(depth.get() + 1);
        try {
            action.run();
        } finally {
            depth.set(depth.get() - 1);
        }
    }

    static Point randomOffset(Random random) {
        Point point = ClickPoints.clickPoint(random, 32, 32, true);
        point.translate(-16, -16);
        return point;
    }

    static List<Integer> withJitter(Random random, List<Integer> route, int bankId) {
        Set<Integer> updated = new LinkedHashSet<>();
        if (!route.isEmpty()) {
            int candidate = Math.max(35, Math.min(bankId >= 256 && bankId <= 4096 ? bankId : 4096,
                    route.get(0).intValue() + random.nextInt(49) - 24));
            updated.add(candidate);
        }
        updated.addAll(route);
        return List.copyOf(updated);
    }

    static List<MousePathBuilder.Step> planSamples(Random random, Point from, Point to, int frameIntervalMillis, int randomDelayMillis) {
        List<MousePathBuilder.Step> path = MousePathBuilder.buildPath(random,
                from,
                to,
                frameIntervalMillis,
                randomDelayMillis);
        if (path.get(path.size() - 1).timeMillis == 0L) {
            return path;
        }
        int checkpoints = Math.min(5, path.size());
        long total = 35 + random.nextInt(41);
        List<MousePathBuilder.Step> samples = new ArrayList<>();
        for (int index = 1; index <= checkpoints; index++) {
            int sourceIndex = index * path.size() / checkpoints - 1;
            samples.add(new MousePathBuilder.Step(new Point(path.get(sourceIndex).point),
                    total * index / checkpoints));
        }
        return samples;
    }

    private RouteHelper() {
    }
}
