package solritec.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** State shared between the high-level raid actions. */
final class HighLevelActions {
    /** Ids of dispenser items the game refused to drop; each CoX attempt starts with none. */
    static final Set<Integer> dispenserUndroppable = ConcurrentHashMap.newKeySet();

    private HighLevelActions() {}
}
