/*
 * Static rules for the reaver loop. They identify reavers by id plus name, filter ground loot
 * worth taking, and read game chat for full bag, full inventory and wilderness teleport warnings.
 * They also compute a wilderness level from a tile and order attack targets. Text checks compare
 * against SlayerTasks.normalize output rather than raw text, so every pattern here is matched
 * against that normalized form.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LootRules {
    static final int bloodReaverId = 8017;
    static final int maliceReaverId = 8218;

    static boolean isBloodReaver(int id, String name) {
        String normalized = SlayerTasks.normalize(name);
        // Id and name must agree; a malice id paired with the plain name, or the reverse, is
        // rejected.
        return id == bloodReaverId && normalized.equals("blood reaver")
                || id == maliceReaverId && normalized.equals("malice blood reaver");
    }

    static boolean isMalice(int id) {
        return id == maliceReaverId;
    }

    static boolean isValuable(int id, String name) {
        String normalized = SlayerTasks.normalize(name);
        // Rejects negative ids, blank or "null" names, ids 526 and 995, and the names big bones
        // and coins.
        return id >= 0 && !normalized.isEmpty() && !normalized.equals("null") && id != 526 && id != 995
                && !normalized.equals("big bones") && !normalized.equals("coins");
    }

    static int ticketValue(String name) {
        // Vintage tickets, vintage point tickets and point mystery boxes, singular or plural,
        // score 0; every other name scores 1.
        return SlayerTasks.normalize(name).matches("vintage(?: point)? tickets?|point mystery box(?:es)?") ? 0 : 1;
    }

    static boolean isLootingBag(String name) {
        // Accepts an optional blood, bound or grand prefix and an optional state suffix, for
        // example "grand looting bag (closed)".
        return SlayerTasks.normalize(name).matches("(?:(?:blood|bound|grand) )?looting bag(?: \\((?:opened|open|closed)\\))?");
    }

    static boolean hasClose(String[] options) {
        return options != null && Arrays.stream(options).filter(Objects::nonNull)
                .anyMatch(option -> option.equalsIgnoreCase("Close"));
    }

    static boolean isLootingBagFull(ChatParser.ChatMessage message) {
        if (!message.isGameMessage()) {
            return false;
        }
        String normalized = SlayerTasks.normalize(message.text);
        // The negated phrasings veto the message even when a positive phrase appears alongside
        // them.
        return normalized.contains("looting bag")
                && !normalized.matches(".*\\b(?:not full|no longer full|empty)\\b.*")
                && (normalized.matches(".*\\b(?:is|it's|it's now|is now) full\\b.*")
                || normalized.contains("not enough space")
                || normalized.contains("no more space"));
    }

    static boolean isInventoryFull(ChatParser.ChatMessage message) {
        String normalized = SlayerTasks.normalize(message.text);
        return message.isGameMessage() && (normalized.contains("inventory is full")
                || normalized.contains("not enough inventory space")
                || normalized.contains("don't have enough inventory space"));
    }

    static int wildernessLevel(ChatParser.ChatMessage message) {
        if (!message.isGameMessage()) {
            return 0;
        }
        String normalized = SlayerTasks.normalize(message.text);
        if (!(normalized.contains("teleport") && normalized.contains("wilderness"))) {
            return 0;
        }
        // Only levels 20 and 30 are recognized: "cannot teleport above level 20 wilderness" gives
        // 20, while any other level or a missing match gives 0.
        Matcher matcher = Pattern.compile("(?:above|past|higher than)\\s+(?:level\\s+)?(20|30)\\b")
                .matcher(normalized);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    static int levelFromY(Point tile) {
        // Underground tiles are mapped back onto the surface rows before computing the level.
        int y = tile.y >= 9_920 && tile.y <= 10_367 ? tile.y - 6_400 : tile.y;
        // Example: y 3,600 gives (3,600 - 3,520) / 8 + 1 = 11; y 3,527 gives 1; any y below 3,520
        // gives 0.
        return y < 3_520 ? 0 : (y - 3_520) / 8 + 1;
    }

    static boolean isNearby(Point left, int leftPlane, Point right, int rightPlane) {
        // The relation is not symmetric, because left's y must not exceed right's; the distance is
        // Euclidean and may be at most 32.
        return left != null && right != null && leftPlane == rightPlane
                && left.y <= right.y && left.distance(right) <= 32;
    }

    static void pruneUnreachable(List<GroundLoot.GroundItem> remaining, Point fight, int plane, Collection<Point> path) {
        // An item survives only if it is valuable, near the fight spot on the same plane, and
        // within 4 tiles (squared distance 16) of some path point that is itself near the fight
        // spot.
        remaining.removeIf(loot -> !isValuable(loot.itemId, loot.itemName) || !isNearby(loot.tile, loot.plane, fight, plane)
                || path.stream().noneMatch(point -> isNearby(point, loot.plane, fight, plane)
                && point.distanceSq(loot.tile) <= 16));
    }

    static boolean canPickUp(String menuText, int itemId, int localX, int localY,
                             int commandId, GroundLoot.GroundItem loot,
                             int eventX, int eventY, int eventButton) {
        return isValuable(loot.itemId, loot.itemName)
                && ClickVerifier.matchesTake(menuText, itemId, localX, localY, commandId,
                loot, eventX, eventY, eventButton);
    }

    static List<SpawnActions.NearbyEntity> sortTargets(List<SpawnActions.NearbyEntity> candidates, Point fight, int plane) {
        List<SpawnActions.NearbyEntity> unique = new ArrayList<>();
        for (SpawnActions.NearbyEntity entity : candidates) {
            try {
                // An entity is skipped if it is not a reaver, if its "m" value fails
                // isNotInstanced for the plane, or if "N" is positive while "M" is zero; an entity
                // whose fields cannot be read is dropped silently.
                if (!isBloodReaver(entity.id, entity.name)
                        || !SlayerTasks.isNotInstanced(ThievingAgent.toInt(ThievingAgent.getField2(entity.entity, "m")), plane)
                        || ThievingAgent.toInt(ThievingAgent.getField2(entity.entity, "N")) > 0
                        && ThievingAgent.toInt(ThievingAgent.getField2(entity.entity, "M")) == 0) {
                    continue;
                }
                unique.add(entity);
            } catch (Exception ignored) {
            }
        }
        // The fallback of 0 only applies to an empty list, which has nothing to sort.
        int south = unique.stream().mapToInt(entry -> entry.location.y).min().orElse(0);
        // Malice comes first, then rows in bands of 6 counted from the lowest y, then distance to
        // the fight spot. With a lowest y of 3,600, y 3,605 falls in band 0 and y 3,606 in band 1.
        unique.sort(Comparator
                .comparingInt((SpawnActions.NearbyEntity entity) -> isMalice(entity.id) ? 0 : 1)
                .thenComparingInt(entity -> (entity.location.y - south) / 6)
                .thenComparingDouble(entity -> fight.distanceSq(entity.location)));
        return unique;
    }

    static boolean isWildernessAnswer(String answer, String reason) {
        String normalizedAnswer = SlayerTasks.normalize(answer);
        String normalizedReason = SlayerTasks.normalize(reason);
        // For example, "teleport to level 13 wilderness." and "blood reavers (wilderness)" pass,
        // while a bare "yes" passes only when the reason mentions both wilderness and teleport.
        return normalizedAnswer.matches("teleport\\s*(?:to\\s+)?(?:level\\s*)?13\\s+(?:wild|wilderness)[.!]?")
                || normalizedAnswer.matches("wilderness(?: blood reavers?)?|blood reavers? \\(wilderness\\)")
                || normalizedReason.contains("wilderness") && normalizedReason.contains("teleport")
                && normalizedAnswer.matches("yes(?:,? teleport me(?: there)?)?[.!]?");
    }

    static boolean isNevermind(String option) {
        // Spaces are removed first, so "never mind" and "nevermind" both match.
        return SlayerTasks.normalize(option).replace(" ", "").equals("nevermind");
    }

    private LootRules() {}
}
