/*
 * Tracks which target objects have been claimed and allows at most one pending claim at a time. A
 * claim becomes pending through claim. It moves into the claimed set once releaseIfOver sees its
 * count or time limit exceeded. It is dropped without being recorded if expire finds it 20,000 or
 * more clock units old, or if clearPending or reset is called. Every method locks the tracker, so
 * the pending fields and the set always change together.
 */
package solritec.core;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

final class ClaimTracker {
    static final int dogItemId = 8376;
    static final int tokenItemId = 28621;
    static final String tokenName = "H'ween token (2026)";

    /**
     * Membership uses the targets' equals, and the weak keys let an entry vanish once its target
     * is no longer referenced anywhere else.
     */
    private final Set<Object> claimed = Collections.newSetFromMap(new WeakHashMap<>());
    private Object pending;
    private long pendingCountLimit;
    private long pendingTimeLimit;
    private long sentAt;

    static boolean isTrickOrTreatDog(int itemId, String name) {
        return itemId == dogItemId && SlayerTasks.normalize(name).equals("trick-or-treat dog (rare)");
    }

    /**
     * Only entries that match both the token id and the normalized token name are summed, and
     * entries with zero or negative quantity add nothing.
     */
    static long countTokens(List<BarrowsLootTracker.LootEntry> items) {
        return items.stream()
                .filter(item -> item.itemId == tokenItemId && item.quantity > 0
                        && SlayerTasks.normalize(item.name).equals(SlayerTasks.normalize(tokenName)))
                .mapToLong(item -> item.quantity).sum();
    }

    synchronized void reset() {
        claimed.clear();
        clearPending();
    }

    synchronized void clearPending() {
        pending = null;
    }

    synchronized boolean hasPending() {
        return pending != null;
    }

    synchronized boolean canClaim(Object target) {
        return target != null && !claimed.contains(target) && (pending == null || pending == target);
    }

    synchronized void claim(Object target, long countLimit, long timeLimit, long now) {
        // While one target is pending, any other target is refused, as is a target that was
        // already claimed. Claiming the pending target again replaces its limits and restarts its
        // timestamp.
        if (target == null || pending != null && pending != target || claimed.contains(target)) {
            return;
        }
        pending = target;
        pendingCountLimit = countLimit;
        pendingTimeLimit = timeLimit;
        sentAt = now;
    }

    synchronized boolean releaseIfOver(long count, long elapsed) {
        // Both limits are exclusive and either one is enough: with a count limit of 3, a count of
        // 3 keeps the claim pending and a count of 4 releases it into claimed.
        if (pending == null || count <= pendingCountLimit && elapsed <= pendingTimeLimit) {
            return false;
        }
        claimed.add(pending);
        pending = null;
        return true;
    }

    synchronized void expire(long now) {
        // now must come from the same clock passed to claim; an expired claim is discarded without
        // being added to claimed, so the same target can be claimed again.
        if (pending != null && now - sentAt >= 20_000) {
            pending = null;
        }
    }
}
