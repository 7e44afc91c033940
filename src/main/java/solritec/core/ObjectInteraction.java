package solritec.core;

import java.util.Random;

final class ObjectInteraction {
    interface InteractionTarget {
        void checkpoint() throws Exception;
        boolean current() throws Exception;
        void approach() throws Exception;
        boolean interact() throws Exception;
    }

    static boolean rollIdleBreak(Random random, double distance) {
        return RoutineMouseTiming.enabled && distance > 5 && random.nextInt(12) == 0;
    }

    static boolean interactWithTarget(InteractionTarget target,
                                      boolean initialApproach) throws Exception {
        target.checkpoint();
        if (!target.current()) {
            return false;
        }
        if (initialApproach) {
            target.approach();
            target.checkpoint();
            if (!target.current()) {
                return false;
            }
        }
        if (target.interact()) {
            return true;
        }

        target.checkpoint();
        if (initialApproach || !target.current()) {
            return false;
        }
        target.approach();
        target.checkpoint();
        return target.current() && target.interact();
    }

    private ObjectInteraction() {}
}
