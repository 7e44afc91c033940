package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

final class ImplingScan {
    static final int MAX_DISTANCE = 24;
    private Point anchor;

    List<SpawnActions.NearbyEntity> filterNearby(boolean roundOne, Point playerTile,
        List<SpawnActions.NearbyEntity> entities) {
        if (!roundOne) return new ArrayList<>(entities);
        if (anchor == null) anchor = new Point(playerTile);
        List<SpawnActions.NearbyEntity> retained = new ArrayList<>();
        for (SpawnActions.NearbyEntity entity : entities) {
            if (!ImplingTypes.IMPLING_IDS.contains(entity.id)) continue;
            if (anchor.distance(entity.location) <= MAX_DISTANCE) retained.add(entity);
        }
        return retained;
    }

    static boolean matchesOverride(boolean hidden, boolean visible, boolean attacking) {
        return hidden || visible && !attacking;
    }
}
