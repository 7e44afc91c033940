package solritec.core;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class SceneObjectIndex {
    static final class ObjectCandidate {
        final Object object;
        final int id;
        final int x;
        final int y;

        ObjectCandidate(Object object, int id, int x, int y) {
            this.object = object;
            this.id = id;
            this.x = x;
            this.y = y;
        }
    }

    private final Object objectArray;
    private final int plane;
    private Map<Integer, List<ObjectCandidate>> indexById;

    SceneObjectIndex(Object objectArray, int plane) {
        this.objectArray = objectArray;
        this.plane = plane;
    }

    private ObjectCandidate createCandidate(int index) throws Exception {
        if (objectArray == null || !ClickModel.isIndexInRange(index, Array.getLength(objectArray))) {
            return null;
        }
        Object sceneObject = Array.get(objectArray, index);
        if (sceneObject == null
                || !Boolean.TRUE.equals(ThievingAgent.invokeGetter(sceneObject, "l"))
                || ThievingAgent.toInt(ThievingAgent.invokeGetter(sceneObject, "n")) <= 0) {
            return null;
        }
        int x = ThievingAgent.toInt(ThievingAgent.getField2(sceneObject, "ac"));
        int y = ThievingAgent.toInt(ThievingAgent.getField2(sceneObject, "ad"));
        Object tile = ThievingAgent.invokeGetter(sceneObject, "g");
        if (x < 128 || y < 128 || x >= 13312 || y >= 13312 || tile == null
                || ThievingAgent.toInt(ThievingAgent.invokeGetter(tile, "g")) != plane
                || ThievingAgent.toInt(ThievingAgent.getField2(sceneObject, "N")) > 0
                && ThievingAgent.toInt(ThievingAgent.getField2(sceneObject, "M")) <= 0) {
            return null;
        }
        return new ObjectCandidate(sceneObject, index, x, y);
    }

    ObjectCandidate candidateAt(int index) throws Exception {
        return createCandidate(index);
    }

    private void indexCandidates() throws Exception {
        if (indexById != null) return;
        indexById = new HashMap<Integer, List<ObjectCandidate>>();
        for (int index = 0; objectArray != null && index < Array.getLength(objectArray); ++index) {
            Object objectHolder = Array.get(objectArray, index);
            if (objectHolder == null) continue;
            int rawId = ThievingAgent.toInt(ThievingAgent.getField2(objectHolder, "m"));
            if (rawId < 32768) continue;
            ObjectCandidate candidate = createCandidate(index);
            if (candidate == null) continue;
            Object composition = ThievingAgent.getField2(objectHolder, "aG");
            String[] options = (String[]) ThievingAgent.getField2(composition, "p");
            if (options == null || Arrays.stream(options).filter(Objects::nonNull)
                    .noneMatch(option -> DailyLogic.clean(option).equalsIgnoreCase("Attack"))) {
                continue;
            }
            indexById.computeIfAbsent(rawId - 32768, id -> new ArrayList<ObjectCandidate>()).add(candidate);
        }
    }

    ObjectCandidate findNearest(int localX, int localY, int rawId, int sceneRange) throws Exception {
        if (localY >= 32768) return null;
        indexCandidates();
        return indexById.getOrDefault(localX, Collections.<ObjectCandidate>emptyList()).stream()
                .filter(candidate -> Planner.isWithinRange(rawId, sceneRange, candidate.x, candidate.y, 20))
                .min(Comparator.comparingLong(candidate -> (long) Math.abs((long) rawId - candidate.x)
                        + Math.abs((long) sceneRange - candidate.y)))
                .orElse(null);
    }

    boolean isBlocked(TimedObjectMemory routes, Object tile, int remembered,
                     int localX, int localY, int rawId, long time) throws Exception {
        ObjectCandidate concreteTarget = candidateAt(localX);
        if (concreteTarget == null && localX < 0) {
            concreteTarget = candidateAt(routes.lastIndex(tile));
        }
        if (concreteTarget != null && routes.rememberRoute(tile, localX, concreteTarget.object,
                concreteTarget.id, true, Planner.isWithinRange(localY, rawId,
                concreteTarget.x, concreteTarget.y, 8), time)) {
            return true;
        }

        ObjectCandidate collectionCandidate = findNearest(remembered, localX, localY, rawId);
        if (collectionCandidate != null) {
            return routes.rememberRoute(tile, collectionCandidate.id, collectionCandidate.object,
                    collectionCandidate.id, true, true, time);
        }
        routes.rememberRoute(tile, localX, null, -1, false, false, time);
        return false;
    }

    private SceneObjectIndex() {
        this(null, -1);
    }
}
