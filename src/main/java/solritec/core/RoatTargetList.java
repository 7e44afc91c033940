package solritec.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Tracks Roat's live targeting list. */
final class RoatTargetList {
    final Set<Object> targets = Collections.newSetFromMap(new IdentityHashMap<>());
    Object actor;
    int cycle = -1;
    int threatScore;
    long updateCount;
    boolean known;

    void reset() { actor = null; cycle = -1; threatScore = 0; known = false; targets.clear(); }

    /** Reads Roat's live targeting collection for the supplied actor. */
    boolean refresh(Object value, int snapshotCycle) throws Exception {
        Object rawList = ReflectUtil.readField(value, "OpLIGq");
        if (!(rawList instanceof Collection)) {
            reset();
            return false;
        }
        List<TargetEntry> entries = new ArrayList<>();
        for (Object target : (Collection<?>) rawList) {
            if (target == null || !target.getClass().getName().equals("com.roatpkz.client.game.aqcn")) continue;
            entries.add(new TargetEntry(
                    target,
                    ReflectUtil.readFieldInt(target, "LKLeepc"),
                    ReflectUtil.readFieldInt(target, "gnAduWon")));
        }
        return update(value, snapshotCycle, entries);
    }

    /** Returns true when a new targeter with positive weight appeared on the live actor. */
    boolean update(Object value, int snapshotCycle, List<TargetEntry> targeters) {
        if (value == null || targeters == null) { reset(); return false; }
        boolean firstObservation = !known || actor != value || snapshotCycle < cycle;
        threatScore = 0;
        Set<Object> live = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TargetEntry targeter : targeters) {
            if (targeter.target == null || targeter.expiryCycle <= snapshotCycle) continue;
            live.add(targeter.target);
            if (!firstObservation && targeter.weight > 0 && !targets.contains(targeter.target))
                threatScore = (int) Math.min(Integer.MAX_VALUE, (long) threatScore + targeter.weight);
        }
        targets.clear();
        targets.addAll(live);
        actor = value;
        cycle = snapshotCycle;
        known = true;
        if (threatScore > 0) updateCount++;
        return threatScore > 0;
    }

    static final class TargetEntry {
        final Object target;
        final int weight;
        final int expiryCycle;

        TargetEntry(Object target, int weight, int expiryCycle) {
            this.target = target;
            this.weight = weight;
            this.expiryCycle = expiryCycle;
        }
    }
}
