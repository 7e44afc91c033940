/*
 * Builds a sorted, read-only price list from an object's reflected itemPrices map, and parses
 * comma-separated id lists into bounded id sets. readNativePrices calls getPrice and getName on
 * each entry through ReflectUtil. It keeps only entries with an Integer key of zero or more and a
 * positive price. ItemPrice holds one entry with a fallback display name.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class ItemPrices {
    static final class ItemPrice {
        final int id;
        final String name;
        final int price;

        ItemPrice(int id, String name, int price) {
            this.id = id;
            // A null or blank name falls back to "Item #" plus the id, e.g. id 4151 with a null
            // name gives "Item #4151".
            this.name = name == null || ReflectUtil.cleanText(name).isEmpty() ? "Item #" + id : ReflectUtil.cleanText(name);
            this.price = price;
        }

        @Override
        public String toString() {
            // Uses English digit grouping, e.g. a price of 1500000 prints as "1,500,000 PKP".
            return name + " [" + id + "] · " + String.format(Locale.ENGLISH, "%,d", price) + " PKP";
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof ItemPrice)) {
                return false;
            }
            ItemPrice other = (ItemPrice) object;
            // equals and hashCode both use all three fields, so they stay consistent.
            return id == other.id && price == other.price && name.equals(other.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, price);
        }
    }

    static List<ItemPrice> readNativePrices(Object item) throws Exception {
        Object table = ReflectUtil.readField(item, "itemPrices");
        if (!(table instanceof Map<?, ?>)) {
            return Collections.emptyList();
        }
        Map<?, ?> rawPrices = (Map<?, ?>) table;
        // A table with more than 100,000 entries is rejected with an exception rather than read.
        if (rawPrices.size() > 100_000) {
            throw new IllegalStateException("Unexpected native price table size");
        }
        List<ItemPrice> prices = new ArrayList<>();
        for (Map.Entry<?, ?> entry : rawPrices.entrySet()) {
            if (!(entry.getKey() instanceof Integer) || entry.getValue() == null) {
                continue;
            }
            int id = (Integer) entry.getKey();
            Object value = entry.getValue();
            int price = ReflectUtil.toInt(ReflectUtil.callMethod(value, "getPrice"));
            if (id >= 0 && price > 0) {
                prices.add(new ItemPrice(id, ReflectUtil.cleanText(ReflectUtil.callMethod(value, "getName")), price));
            }
        }
        // Sorted by name ignoring case, with ties broken by ascending id.
        prices.sort(Comparator.comparing((ItemPrice price) -> price.name, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(price -> price.id));
        return Collections.unmodifiableList(prices);
    }

    static Set<Integer> filterValidIds(Collection<Integer> ids) {
        Set<Integer> filtered = new LinkedHashSet<>();
        for (Integer id : ids) {
            // Keeps ids from 0 to 999,999 and drops nulls and duplicates, preserving first-seen
            // order.
            if (id != null && id >= 0 && id < 1_000_000) {
                filtered.add(id);
            }
        }
        return Collections.unmodifiableSet(filtered);
    }

    static Set<Integer> parseIdList(String value) {
        List<Integer> ids = new ArrayList<>();
        // Example: "12, x,-3, 12,7" yields 12 and 7. "x" fails to parse, -3 is out of range, and
        // the second 12 is a duplicate.
        for (String part : value.split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
                // Entries that are not numbers are skipped.
            }
        }
        return filterValidIds(ids);
    }

    private ItemPrices() {
    }
}
