package solritec.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks loot per NPC group for the impling HUD and paints the panel that shows it.
 */
final class ImplingLoot {
    private ImplingLoot() {
    }

    enum Group {
        GUARDIAN("GUARDIAN", new Color(0x6bc6ff)),
        REVENANT("REVENANTS", new Color(0xf2bc66)),
        SUPERIOR("SUPERIORS", new Color(0xd78cff));

        final String label;
        final Color color;

        Group(String label, Color color) {
            this.label = label;
            this.color = color;
        }
    }

    static final class LootEntry {
        final Group group;
        final String item;
        final long value;
        final int itemId;

        LootEntry(Group group, String item, long value, int itemId) {
            this.group = group;
            this.item = item;
            this.value = value;
            this.itemId = itemId;
        }
    }

    /**
     * Loot window for one NPC handle. Chat loot that arrives before the kill is confirmed waits in
     * pending; once flushed, new loot goes straight into the group totals.
     */
    private static final class Round {
        final Group group;
        boolean flushed;
        long expiresAt;
        final Map<String, Long> pending = new LinkedHashMap<>();

        Round(Group group) {
            this.group = group;
        }
    }

    /**
     * Loot already recorded through recordLootAt. It is kept so that the matching chat line, if it
     * comes within three seconds, is not counted a second time.
     */
    private static final class Claim {
        long remaining;
        long time;

        Claim(long remaining, long time) {
            this.remaining = remaining;
            this.time = time;
        }
    }

    static final class Tracker {
        /**
         * Keyed weakly by NPC handle, so a round disappears once nothing else holds the handle.
         */
        final Map<Object, Round> owners = new WeakHashMap<>();
        final Map<Group, Long> kills = new EnumMap<>(Group.class);
        final Map<Group, Long> sightings = new EnumMap<>(Group.class);
        final Map<Group, LinkedHashMap<String, Long>> lootByGroup = new EnumMap<>(Group.class);
        final Map<String, Integer> itemIds = new HashMap<>();
        final Map<String, Long> totals = new HashMap<>();
        final Map<String, Claim> claims = new HashMap<>();
        Round current;

        synchronized void reset() {
            owners.clear();
            kills.clear();
            sightings.clear();
            lootByGroup.clear();
            itemIds.clear();
            totals.clear();
            claims.clear();
            current = null;
        }

        /**
         * Null and already-known handles are ignored, so each handle counts as one sighting
         * however often it is seen.
         */
        synchronized void register(Object owner, Group group) {
            if (owner == null || owners.containsKey(owner)) {
                return;
            }
            owners.put(owner, new Round(group));
            sightings.merge(group, 1L, Long::sum);
        }

        /**
         * Makes this handle's round the one that chat loot is credited to, for up to three
         * minutes.
         */
        synchronized void registerWithExpiry(Object owner, Group group, long now) {
            register(owner, group);
            current = owners.get(owner);
            current.expiresAt = now + 180_000;
        }

        /**
         * Runs at most once per round. The flushed flag keeps repeat confirmations from adding a
         * second kill or re-adding pending loot. After the kill, chat loot is still accepted for
         * twenty seconds.
         */
        synchronized void confirm(Object owner, Group group, long now) {
            register(owner, group);
            Round round = owners.get(owner);
            if (round.flushed) {
                return;
            }
            round.flushed = true;
            round.expiresAt = now + 20_000;
            kills.merge(group, 1L, Long::sum);
            current = round;
            round.pending.forEach((item, value) -> addLoot(group, item, value));
            round.pending.clear();
        }

        /**
         * Removing before putting moves the item to the end of the insertion order, so the most
         * recently looted item is always last.
         */
        private void addLoot(Group group, String item, long value) {
            LinkedHashMap<String, Long> group_ = lootByGroup.computeIfAbsent(group, g -> new LinkedHashMap<>());
            long next = group_.getOrDefault(item, 0L) + value;
            group_.remove(item);
            group_.put(item, next);
        }

        /**
         * Negative ids are ignored. A later id for the same name replaces the earlier one.
         */
        synchronized void mapId(int id, String item) {
            if (id >= 0) {
                itemIds.put(SlayerTasks.normalize(item), id);
            }
        }

        /**
         * Returns true when the message was consumed as loot. Matching runs on the normalized
         * text, not the raw message.
         */
        synchronized boolean acceptMessage(ChatParser.ChatMessage message, long now) {
            if (!message.isGameMessage()) {
                return false;
            }
            Matcher matcher = LOOT_PATTERN.matcher(SlayerTasks.normalize(message.text));
            if (!matcher.matches()) {
                return false;
            }
            String item = matcher.group(2);
            long value;
            try {
                // Commas are group separators, so "x1,234" gives 1234.
                value = Long.parseLong(matcher.group(1).replace(",", ""));
            } catch (NumberFormatException ignored) {
                return false;
            }
            // The running total counts every matched message, including ones later absorbed by a
            // claim or not credited to any round.
            totals.merge(item, value, Long::sum);
            Claim claim = claims.get(item);
            // A claim only covers messages from its own moment up to three seconds after. Example:
            // a claim of 500 and a message of 700 absorb 500, and the other 200 goes on to the
            // round.
            if (claim != null && now >= claim.time && now - claim.time <= 3_000) {
                long claimed = Math.min(value, claim.remaining);
                value -= claimed;
                claim.remaining -= claimed;
                if (value == 0) {
                    return true;
                }
            }
            // Jar items, and messages outside the current round's window, end up in totals only.
            if (current == null || now > current.expiresAt || !LootingBagTracker.parseJarType(item).isEmpty()) {
                return false;
            }
            if (current.flushed) {
                addLoot(current.group, item, value);
            } else {
                current.pending.merge(item, value, Long::sum);
            }
            return true;
        }

        synchronized long totalOf(String item) {
            return totals.getOrDefault(SlayerTasks.normalize(item), 0L);
        }

        synchronized void recordLoot(Group group, int itemId, String item, long value) {
            recordLootAt(group, itemId, item, value, ThievingAgent.nowMillis());
        }

        synchronized void recordLootAt(Group group, int itemId, String item, long value, long now) {
            // Zero or negative values are dropped before any id, loot or claim is recorded.
            if (value <= 0) {
                return;
            }
            mapId(itemId, item);
            String name = SlayerTasks.normalize(item);
            addLoot(group, name, value);
            // Replaces any older claim for the same item.
            claims.put(name, new Claim(value, now));
        }

        synchronized List<LootEntry> currentLoot() {
            return lootAt(ThievingAgent.nowMillis());
        }

        /**
         * Gives at most one entry per group, in enum order. The itemId is -1 when the name has no
         * known id.
         */
        synchronized List<LootEntry> lootAt(long now) {
            List<LootEntry> entries = new ArrayList<>();
            for (Group group : Group.values()) {
                LinkedHashMap<String, Long> items = lootByGroup.get(group);
                if (items == null || items.isEmpty()) {
                    continue;
                }
                List<String> reversed = new ArrayList<>(items.keySet());
                Collections.reverse(reversed);
                // Cycles through the six most recently looted items, four seconds each. Example:
                // with ten items, now = 9,000 gives index 2, the third most recent; with two items
                // the cycle is just those two.
                String item = reversed.get((int) ((now / 4_000) % Math.min(6, reversed.size())));
                entries.add(new LootEntry(group, item, items.get(item), itemIds.getOrDefault(item, -1)));
            }
            return entries;
        }

        synchronized long killsOf(Group group) {
            return kills.getOrDefault(group, 0L);
        }

        synchronized long sightingsOf(Group group) {
            return sightings.getOrDefault(group, 0L);
        }

        synchronized void clearCurrent() {
            current = null;
        }
    }

    private static final Pattern LOOT_PATTERN = Pattern.compile("(?:you|yoshi) collected x([1-9][0-9,]{0,15}) (.+?) in your looting bag[.!]*(?: \\([^\\r\\n]{0,50} avg\\))?");
    static final Tracker TRACKER = new Tracker();
    private static final Map<Integer, BufferedImage> icons = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> failCounts = new HashMap<>();
    private static final Map<Integer, Long> retryAt = new HashMap<>();
    private static long lastScan;
    private static boolean namesLoaded;

    /**
     * The id map is cleared along with everything else, so the coins id is seeded again right
     * after.
     */
    static void reset() {
        TRACKER.reset();
        TRACKER.mapId(995, "Coins");
    }

    static void clearRound() {
        TRACKER.clearCurrent();
    }

    /**
     * Every tier other than SUPERIOR maps to REVENANT, so callers must filter out NONE first.
     */
    static Group groupFor(String name) {
        return RevenantHunter.tierOf(name) == RevenantHunter.LootTier.SUPERIOR ? Group.SUPERIOR : Group.REVENANT;
    }

    static void trackLoot(SpawnActions.NearbyEntity npc) {
        if (FightTimer.isGuardianImp(npc.id, npc.name)) {
            TRACKER.register(npc.entity, Group.GUARDIAN);
        } else if (RevenantHunter.tierOf(npc.name) != RevenantHunter.LootTier.NONE) {
            TRACKER.register(npc.entity, groupFor(npc.name));
        }
    }

    static void recordDrop(SpawnActions.NearbyEntity npc, Group group) {
        TRACKER.registerWithExpiry(npc.entity, group, ThievingAgent.nowMillis());
    }

    static void confirmDrop(SpawnActions.NearbyEntity npc, Group group) {
        TRACKER.confirm(npc.entity, group, ThievingAgent.nowMillis());
        TargetTracker.forget(npc.entity);
    }

    static void recordMessage(ChatParser.ChatMessage message) {
        TRACKER.acceptMessage(message, ThievingAgent.nowMillis());
    }

    static void registerName(int id, String name) {
        TRACKER.mapId(id, name);
    }

    static void recordLoot(Group group, int itemId, String item, long value) {
        TRACKER.recordLoot(group, itemId, item, value);
    }

    static long totalOf(String item) {
        return TRACKER.totalOf(item);
    }

    /**
     * Only the presence of chat bounds matters. The returned rectangle is the same fixed 480 by 82
     * box for any size.
     */
    static java.awt.Rectangle panelBounds(int width, int height, int minimapDiameter) {
        Rectangle chat = ChatHud.chatBounds(width, height, minimapDiameter);
        if (chat == null) {
            return null;
        }
        int x = 12;
        int y = 345;
        return new java.awt.Rectangle(x, y, 480, 82);
    }

    /**
     * Uses one decimal place and the root locale. Examples: 1,500,000 gives "1.5m", 2,340 gives
     * "2.3k", 999 gives "999".
     */
    static String formatCoins(long value) {
        return value >= 1_000_000 ? String.format(Locale.ROOT, "%.1fm", value / 1_000_000.0)
            : value >= 1_000 ? String.format(Locale.ROOT, "%.1fk", value / 1_000.0)
            : Long.toString(value);
    }

    static BufferedImage pixelsToImage(int[] pixels, int width, int height) {
        // Sizes are limited to 1 to 128 per side, which also keeps width * height far from
        // overflowing.
        if (width < 1 || height < 1 || width > 128 || height > 128 || pixels == null || pixels.length < width * height) {
            return null;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = pixels[y * width + x];
                // Client item sprites use transparent or white source keys, not alpha bytes.
                if (value != 0 && value != 0xffffffff) {
                    // Kept pixels are made fully opaque, whatever their top byte holds.
                    image.setRGB(x, y, 0xff000000 | value);
                }
            }
        }
        return image;
    }

    /**
     * Looks up item ids and icon sprites from the client for the loot shown in the panel. It runs
     * at most every 200 ms, and only while the impling mode is running.
     */
    static void pollClient() {
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("implings") || ThievingAgent.gameState != 30
            || ThievingAgent.nowMillis() - lastScan < 200) {
            return;
        }
        lastScan = ThievingAgent.nowMillis();
        // Any reflection or cast failure ends this poll silently, and the next poll starts over.
        try {
            List<LootEntry> loot = TRACKER.currentLoot();
            // Nothing to do while no loot is shown or every shown item already has an icon.
            if (loot.isEmpty() || loot.stream().allMatch(entry -> entry.itemId >= 0 && icons.containsKey(entry.itemId))) {
                return;
            }
            Class<?> definitions = Class.forName("rs.d.k", false, ThievingAgent.clientLoader);
            // The name table is read once, and only when some shown item still lacks an id.
            // namesLoaded stays false if the table is not a map, so the next poll tries again.
            if (!namesLoaded && loot.stream().anyMatch(entry -> entry.itemId < 0)) {
                Object runtime = definitions.getField("b").get(null);
                Object table = runtime == null ? null : ThievingAgent.getFieldValue(runtime, "i");
                if (table instanceof Map) {
                    for (Map.Entry<?, ?> row : ((Map<?, ?>) table).entrySet()) {
                        if (row.getKey() instanceof Number && row.getValue() instanceof Map) {
                            Object name = ((Map<?, ?>) row.getValue()).get("name");
                            if (name instanceof String) {
                                TRACKER.mapId(((Number) row.getKey()).intValue(), (String) name);
                            }
                        }
                    }
                    namesLoaded = true;
                }
            }
            Object objects = definitions.getField("y").get(null);
            if (objects instanceof Object[]) {
                for (Object definition : (Object[]) objects) {
                    if (definition != null) {
                        TRACKER.mapId(ThievingAgent.toInt(ThievingAgent.getField2(definition, "i")),
                            String.valueOf(ThievingAgent.getField2(definition, "w")));
                    }
                }
            }
            for (SpawnActions.InventoryItem loaded : SpawnActions.items(3214)) {
                TRACKER.mapId(loaded.itemId, loaded.name);
            }
            for (LootEntry entry : TRACKER.currentLoot()) {
                if (entry.itemId < 0 || icons.containsKey(entry.itemId) || ThievingAgent.nowMillis() < retryAt.getOrDefault(entry.itemId, 0L)) {
                    continue;
                }
                // At most one sprite is attempted per poll, because the loop returns after the
                // first candidate.
                Object sprite = definitions.getMethod("a", int.class, int.class, int.class).invoke(null, entry.itemId, 1, 0);
                BufferedImage image = sprite == null ? null : pixelsToImage(
                    (int[]) ThievingAgent.getField2(sprite, "m"), ThievingAgent.toInt(ThievingAgent.getField2(sprite, "n")), ThievingAgent.toInt(ThievingAgent.getField2(sprite, "o")));
                if (image != null) {
                    icons.put(entry.itemId, image);
                } else {
                    // Failed items back off by doubling: one failure waits 2 s, two wait 4 s, and
                    // five or more hit the 30 s cap (32 s before the min).
                    int failures = failCounts.merge(entry.itemId, 1, Integer::sum);
                    retryAt.put(entry.itemId, ThievingAgent.nowMillis() + Math.min(30_000, 1_000L << Math.min(5, failures)));
                }
                return;
            }
        } catch (Exception ignored) {
        }
    }

    static void paintPanel(Graphics2D graphics, int width, int height, ChatHud.HudStats stats) {
        paintPanel(graphics, width, height, stats, TRACKER, icons, ImplingTask.jarCounts(), ImplingTask.guardianSummary());
    }

    /**
     * Draws onto a copy of the graphics so hint, paint and font changes do not leak to the caller.
     * jars must hold at least five values, in the order of itemNames.
     */
    static void paintPanel(Graphics2D graphics, int width, int height, ChatHud.HudStats stats,
                           Tracker tracker, Map<Integer, BufferedImage> imageCache, long[] jars, String guardianSummary) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            g.setPaint(new GradientPaint(0, 0, new Color(10, 29, 25, 249), width, height, new Color(19, 18, 33, 249)));
            g.fillRoundRect(0, 0, width, height, 12, 12);
            g.setColor(new Color(72, 229, 162, 140));
            g.drawRoundRect(0, 0, width - 1, height - 1, 12, 12);
            g.fillRoundRect(0, 13, 3, height - 26, 3, 3);

            g.setFont(ControlPanel.uiFont(Font.BOLD, 10));
            g.setColor(ControlPanel.accentColor);
            g.drawString(ChatHud.fitText(g, stats.title, 300), 10, 14);

            int line1 = 30;
            int line2 = 47;

            g.setFont(ControlPanel.uiFont(Font.PLAIN, 9));
            g.setColor(ControlPanel.mutedColor);
            g.drawString(ChatHud.fitText(g, "D " + ImplingTask.deathCount + "  " + stats.position, 150), width - 152, 14);

            g.setColor(ControlPanel.textColor);
            g.setFont(ControlPanel.uiFont(Font.BOLD, 10));
            // Only the text before the guardian section of the vitals line is shown here.
            g.drawString(ChatHud.fitText(g, stats.vitals.split("   Guardians")[0], 180), 10, line1);

            String[] itemNames = {"blood", "cursed", "infernal", "elderblood", "lucky"};
            String[] abbrev = {"B", "C", "I", "E", "L"};
            int jarX = 180;
            for (int i = 0; i < itemNames.length; i++) {
                g.setColor(new Color(255, 255, 255, 14));
                g.fillRoundRect(jarX, line1 - 10, 55, 16, 6, 6);
                g.setColor(ImplingOverlay.colorFor(itemNames[i] + " impling"));
                g.drawString(abbrev[i] + " " + formatCoins(jars[i]), jarX + 6, line1 + 1);
                jarX += 58;
            }
            g.setFont(ControlPanel.uiFont(Font.PLAIN, 10));
            g.setColor(ControlPanel.mutedColor);
            g.drawString(ChatHud.fitText(g, stats.status, width - 20), 10, line2);

            // Slots
            List<LootEntry> currentLoot = tracker.currentLoot();
            int gap = 10;
            // Three equal slots, one per group. Example: width 480 gives slots of 153 px.
            int slotW = (width - gap * 2) / 3;
            int x = gap;
            int y = 52;
            for (Group group : Group.values()) {
                g.setColor(new Color(group.color.getRed(), group.color.getGreen(), group.color.getBlue(), 20));
                g.fillRoundRect(x, y, slotW - 5, 25, 7, 7);
                g.setFont(ControlPanel.uiFont(Font.BOLD, 9));
                g.setColor(group.color);
                String progress = group == Group.GUARDIAN ? guardianSummary
                    : (tracker.killsOf(group) + "/" + tracker.sightingsOf(group));
                g.drawString(group.label + "  " + progress, x + 29, y + 10);
                // Draw loot image
                LootEntry entry = currentLoot.stream().filter(e -> e.group == group).findFirst().orElse(null);
                BufferedImage image = entry == null ? null : imageCache.get(entry.itemId);
                if (image != null) {
                    g.drawImage(image, x + 1, y, 25, 25, null);
                } else {
                    g.setColor(new Color(255, 255, 255, 25));
                    g.drawOval(x + 8, y + 6, 12, 12);
                }
                g.setFont(ControlPanel.uiFont(Font.PLAIN, 9));
                g.setColor(ControlPanel.textColor);
                g.drawString(ChatHud.fitText(g, entry == null ? "Waiting for loot"
                    : formatCoins(entry.value) + " x " + entry.item, slotW - 37), x + 29, y + 21);
                x += slotW;
            }
        } finally {
            g.dispose();
        }
    }
}
