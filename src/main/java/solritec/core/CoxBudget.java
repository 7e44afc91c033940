/*
 * Tracks spending against a fixed budget of at most 60 billion. Each purchase token is first
 * reserved as a quote worth unitPrice times quantity, then turned into a receipt by recordReceipt
 * or dropped by releaseQuote. Committed spend is receipts plus open quotes, and a new quote is
 * accepted only if it fits in what remains. Every non-private method is synchronized on the
 * instance, so both maps are read and changed under one lock.
 */
package solritec.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Budget accounting for CoX purchase quotes and receipts. */
final class CoxBudget {
    static final long ONE_BILLION = 1_000_000_000L;
    static final long MAX_BUDGET = 60L * ONE_BILLION;

    private final long totalBudget;
    private final Map<String, Long> quotes = new LinkedHashMap<>();
    private final Map<String, Long> receipts = new LinkedHashMap<>();

    CoxBudget(final long budget) {
        // Both ends are inclusive: 0 and exactly 60 billion are accepted, anything outside throws.
        if (budget < 0L || budget > MAX_BUDGET) {
            throw new IllegalArgumentException("CoX budget must be between 0 and 60b");
        }
        this.totalBudget = budget;
    }

    synchronized long receiptTotal() {
        return sumValues(receipts);
    }

    synchronized long committedTotal() {
        long total = receiptTotal();
        // Math.addExact throws ArithmeticException instead of wrapping if the sums overflow a
        // long.
        return Math.addExact(total, sumValues(quotes));
    }

    synchronized long remainingBudget() {
        return totalBudget - committedTotal();
    }

    synchronized void reserveQuote(final String token, final long unitPrice, final long quantity) {
        if (token == null || token.trim().isEmpty() || unitPrice < 0 || quantity <= 0) {
            throw new IllegalArgumentException("Invalid purchase quote");
        }
        // A token may appear in only one map and only once, so a token that already has a receipt
        // cannot be quoted again.
        if (quotes.containsKey(token) || receipts.containsKey(token)) {
            throw new IllegalStateException("Duplicate purchase token");
        }
        // multiplyExact throws on overflow rather than producing a wrapped, possibly negative line
        // total; for example 3 units at 2b gives 6b.
        final long lineTotal = Math.multiplyExact(unitPrice, quantity);
        // Example: budget 10b, receipts 4b, open quotes 3b leaves 3b remaining, so a 3b line is
        // accepted and a 3.1b line is rejected.
        if (lineTotal > remainingBudget()) {
            throw new IllegalArgumentException("The purchase would exceed the total CoX budget");
        }
        quotes.put(token, lineTotal);
    }

    synchronized void recordReceipt(final String token, final long amount) {
        final Long quote = quotes.get(token);
        if (quote == null) {
            // A repeated call for a token already received with the same amount returns quietly; a
            // different amount or an unknown token throws.
            if (Objects.equals(receipts.get(token), amount)) {
                return;
            }
            throw new IllegalStateException("No matching quote");
        }
        // A receipt may be lower than its quote; because the receipt replaces the quote, the
        // unspent difference becomes available again in remainingBudget.
        if (amount < 0 || amount > quote) {
            throw new IllegalArgumentException("Receipt exceeds the accepted quote");
        }
        quotes.remove(token);
        receipts.put(token, amount);
    }

    synchronized void releaseQuote(final String token) {
        // Only open quotes are dropped; an unknown token or one that already has a receipt leaves
        // both maps unchanged.
        quotes.remove(token);
    }

    private static long sumValues(final Map<String, Long> values) {
        long total = 0L;
        for (final long value : values.values()) {
            total = Math.addExact(total, value);
        }
        return total;
    }
}
