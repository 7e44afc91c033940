/*
 * Turns game chat into a teleblock end time. update() sets or clears blockedUntil from a message,
 * isActive() compares it with the caller's clock, and allowsRetry() grants one retry per block
 * while an interface is visible. All methods share the instance lock, and the times passed in must
 * come from one clock.
 */
package solritec.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tracks only explicit teleblock messages; every restriction has a conservative timeout. */
final class TeleblockState {
    /**
     * Zero means no block; otherwise it is an end time on the same clock as the now arguments.
     */
    private long blockedUntil;
    /**
     * Set by allowsRetry and cleared only by reset, which a block-ending message also calls.
     */
    private boolean noticeShown;

    /**
     * Strictly greater, so the block has ended at blockedUntil itself.
     */
    synchronized boolean isActive(long now) {
        return blockedUntil > now;
    }

    synchronized void reset() {
        blockedUntil = 0L;
        noticeShown = false;
    }

    synchronized boolean update(ChatParser.ChatMessage m, long now) {
        if (!m.isGameMessage()) {
            return false;
        }
        String text = SlayerTasks.normalize(m.text);
        if (!text.contains("teleblock")) {
            return false;
        }
        // End wording is checked before block wording, so "no longer teleblocked" clears the
        // block; this also re-arms the notice.
        if (text.matches(".*(?:no longer|worn off|expired|removed|has ended).*")) {
            reset();
            return true;
        }
        // Teleblock messages that do not address the player are ignored.
        if (!text.matches(".*(?:you (?:are|have been)|you're|cannot teleport|can't teleport|while teleblocked).*")) {
            return false;
        }
        // Only amounts from 1 to 99 are read. "2 minutes" gives 120000 ms and "90 seconds" gives
        // 90000 ms; with no amount the block lasts five minutes.
        Matcher amount = Pattern
                .compile("([1-9][0-9]?)\\s*(minutes?|mins?|seconds?|secs?)")
                .matcher(text);
        long duration = 5L * 60_000L;
        // Only the first amount found in the message is used.
        if (amount.find()) {
            long value = Integer.parseInt(amount.group(1));
            // The unit's first letter decides, so "min" and "mins" count as minutes and "sec" and
            // "seconds" count as seconds.
            duration = amount.group(2).startsWith("m") ? value * 60_000L : value * 1_000L;
        }
        // Keep the later end; a single message counts for at most ten minutes.
        blockedUntil = Math.max(blockedUntil, now + Math.min(10L * 60_000L, duration));
        return true;
    }

    /** Returns true only the first time the flag is set while a block is active. */
    synchronized boolean allowsRetry(long now, boolean interfaceVisible) {
        if (!isActive(now) || !interfaceVisible || noticeShown) {
            return false;
        }
        noticeShown = true;
        return true;
    }
}
