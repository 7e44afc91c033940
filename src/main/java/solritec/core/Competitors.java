package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The VIP looter's watchlist of other players seen near the loot. update() is called once per
 * looter tick with the tick's snapshot: it refreshes one WatchlistEntry per player name, links
 * received damage to the single visible attacker, counts loot that vanished under a player
 * (possible pickups) and offers the freshest competing pickup as target for RivalAttack.
 * Fresh Play/reset clears the list; suspend (pause, reconnect, leaving the area) keeps it.
 */
final class Competitors {
    /** Runs small file writes (presets) off the game thread. */
    static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RSPSMate Roat writer");
        thread.setDaemon(true);
        return thread;
    });

    /** Player interacting values at or above this mark a player index. */
    static final int PLAYER_INDEX_BASE = 0x8000;
    /** An entry stays on the list this long after it was last seen. */
    static final long ENTRY_LIFETIME_MILLIS = 30L * 60_000L;
    static final long FRESH_PICKUP_MILLIS = 6_000L;

    /** One visible player (or NPC when npcId >= 0) of the current snapshot. */
    static final class Competitor {
        final int npcId;
        final int index;
        final String name;
        final int combatLevel;
        /** Health bar percent, -1 when the server sent none, 0 on a zero-HP receipt. */
        final int hitpoints;
        final Point position;
        /** 1 when drawn in the scene this tick, 0 otherwise. */
        final int visible;
        final Object actor;
        /** Stays the same object for the same player between snapshots. */
        final Object identity;
        /** The actor's interacting value (player targets are PLAYER_INDEX_BASE + index). */
        final int interacting;

        Competitor(int npcId, int index, String name, int combatLevel, int hitpoints, Point position,
                int visible, Object actor, Object identity, int interacting) {
            this.npcId = npcId;
            this.index = index;
            this.name = ReflectUtil.cleanText(name);
            this.combatLevel = combatLevel;
            this.hitpoints = hitpoints;
            this.position = position == null ? new Point(-1, -1) : new Point(position);
            this.visible = visible;
            this.actor = actor;
            this.identity = identity;
            this.interacting = interacting;
        }

        boolean isTargeting(int playerIndex) {
            return playerIndex >= 0 && interacting == PLAYER_INDEX_BASE + playerIndex;
        }
    }

    /** A competitor offered to RivalAttack, with when and why it was picked. */
    static final class RivalTarget {
        final Competitor competitor;
        final long seenAt;
        final String sourceTag;

        RivalTarget(Competitor competitor, long seenAt, String sourceTag) {
            this.competitor = competitor;
            this.seenAt = seenAt;
            this.sourceTag = sourceTag;
        }
    }

    /** One row of the watchlist table. */
    static final class WatchlistEntry {
        final String player;
        int combatLevel;
        int hpPercent = -1;
        boolean hpFresh;
        int killedYou;
        boolean targetingYou;
        boolean targetTarget;
        int targetedYou;
        long linkedDamage;
        String state = "";
        int lootInterest;
        int possiblePickups;
        long lastSeen;
        long lastWilderness;
        Point tile;

        WatchlistEntry(String player) {
            this.player = player;
        }

        WatchlistEntry copy() {
            WatchlistEntry copy = new WatchlistEntry(player);
            copy.combatLevel = combatLevel;
            copy.hpPercent = hpPercent;
            copy.hpFresh = hpFresh;
            copy.killedYou = killedYou;
            copy.targetingYou = targetingYou;
            copy.targetTarget = targetTarget;
            copy.targetedYou = targetedYou;
            copy.linkedDamage = linkedDamage;
            copy.state = state;
            copy.lootInterest = lootInterest;
            copy.possiblePickups = possiblePickups;
            copy.lastSeen = lastSeen;
            copy.lastWilderness = lastWilderness;
            copy.tile = tile == null ? null : new Point(tile);
            return copy;
        }
    }

    final Map<String, WatchlistEntry> entries = new LinkedHashMap<>();
    /** Freshest competing pickup; RivalAttack takes it and sets it back to null. */
    volatile RivalTarget target;
    /** Copies for the sidebar (read on the EDT). */
    volatile List<WatchlistEntry> rows = new ArrayList<>();
    volatile long incomingDamage;
    volatile long unassignedDamage;
    volatile String report = "Watchlist: no players seen yet.";
    /** Loot seen last tick by tile, to notice pickups by others. */
    Map<Point, List<BarrowsConfig.LootEntry>> lastLoot = new HashMap<>();
    int lastHp = -1;
    boolean lastDead;
    boolean suspended;

    static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        return ReflectUtil.cleanText(name).replace('\u00a0', ' ').replace('_', ' ').replace('-', ' ')
                .trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    void reset() {
        entries.clear();
        target = null;
        rows = new ArrayList<>();
        incomingDamage = unassignedDamage = 0L;
        report = "Watchlist: no players seen yet.";
        lastLoot = new HashMap<>();
        lastHp = -1;
        lastDead = false;
        suspended = false;
    }

    /** Stops linking damage and pickups across a gap (pause, bank trip, reconnect); keeps the list. */
    void suspend() {
        suspended = true;
        target = null;
        lastLoot = new HashMap<>();
        lastHp = -1;
        for (WatchlistEntry entry : entries.values()) {
            entry.hpFresh = false;
            entry.targetingYou = false;
            entry.targetTarget = false;
        }
        publish(System.currentTimeMillis());
    }

    /**
     * confirmedPickup is our own pickup confirmed this tick (never counted against others); rival
     * is the player RivalAttack currently fights, shown as "your target".
     */
    void update(RaidBot.Snapshot snapshot, BarrowsConfig.LootEntry confirmedPickup, Competitor rival) {
        if (snapshot == null || !snapshot.logged) {
            return;
        }
        long now = snapshot.now;
        int ownIndex = snapshot.noTarget;
        boolean wasSuspended = suspended;
        suspended = false;
        List<Competitor> attackers = new ArrayList<>();
        for (Competitor competitor : snapshot.competitors) {
            String key = normalizeName(competitor.name);
            if (key.isEmpty() || competitor.npcId >= 0) {
                continue;
            }
            WatchlistEntry entry = entries.computeIfAbsent(key, ignored -> new WatchlistEntry(competitor.name));
            boolean targeting = competitor.isTargeting(ownIndex);
            if (targeting && !entry.targetingYou) {
                entry.targetedYou++;
            }
            entry.targetingYou = targeting;
            entry.targetTarget = rival != null && normalizeName(rival.name).equals(key)
                    || snapshot.interacting == PLAYER_INDEX_BASE + competitor.index;
            if (competitor.combatLevel > 0) {
                entry.combatLevel = competitor.combatLevel;
            }
            entry.hpFresh = competitor.hitpoints >= 0;
            if (competitor.hitpoints >= 0) {
                entry.hpPercent = competitor.hitpoints;
            }
            entry.lastSeen = now;
            if (snapshot.inWilderness) {
                entry.lastWilderness = now;
            }
            entry.tile = new Point(competitor.position);
            entry.state = snapshot.inWilderness ? (snapshot.inPvpCombat && targeting ? "Fighting you" : "Wilderness")
                    : "Safe area";
            if (targeting) {
                attackers.add(competitor);
            }
            if (!lastLoot.getOrDefault(competitor.position, List.of()).isEmpty()) {
                entry.lootInterest++;
            }
        }
        for (WatchlistEntry entry : entries.values()) {
            if (entry.lastSeen != now) {
                entry.targetingYou = false;
                entry.hpFresh = false;
                entry.targetTarget = false;
            }
        }
        if (!wasSuspended && lastHp >= 0 && snapshot.hp >= 0 && snapshot.hp < lastHp) {
            long damage = lastHp - snapshot.hp;
            incomingDamage += damage;
            boolean npcNearby = snapshot.competitors.stream().anyMatch(competitor -> competitor.npcId >= 0
                    && competitor.isTargeting(ownIndex));
            if (attackers.size() == 1 && snapshot.poison <= 0 && !npcNearby) {
                entries.get(normalizeName(attackers.get(0).name)).linkedDamage += damage;
            } else {
                unassignedDamage += damage;
            }
        }
        lastHp = snapshot.hp;
        if (snapshot.dead && !lastDead) {
            for (Competitor attacker : attackers) {
                String key = normalizeName(attacker.name);
                boolean confirmed = snapshot.chatLines.stream()
                        .anyMatch(line -> normalizeName(line.text).contains(key));
                if (confirmed) {
                    entries.get(key).killedYou++;
                }
            }
        }
        lastDead = snapshot.dead;
        Map<Point, List<BarrowsConfig.LootEntry>> loot = new HashMap<>();
        for (BarrowsConfig.LootEntry item : snapshot.groundItems) {
            loot.computeIfAbsent(item.tile, ignored -> new ArrayList<>()).add(item);
        }
        if (!wasSuspended && snapshot.groundItemsVisible) {
            for (Map.Entry<Point, List<BarrowsConfig.LootEntry>> before : lastLoot.entrySet()) {
                List<BarrowsConfig.LootEntry> after = loot.getOrDefault(before.getKey(), List.of());
                for (BarrowsConfig.LootEntry item : before.getValue()) {
                    boolean stillThere = after.stream().anyMatch(left -> left.itemId == item.itemId);
                    boolean ours = confirmedPickup != null && confirmedPickup.itemId == item.itemId
                            && confirmedPickup.tile.equals(item.tile);
                    if (stillThere || ours) {
                        continue;
                    }
                    Competitor taker = snapshot.competitors.stream()
                            .filter(competitor -> competitor.npcId < 0
                                    && competitor.position.distance(item.tile) <= 1.0)
                            .min(Comparator.comparingDouble(competitor -> competitor.position.distance(item.tile)))
                            .orElse(null);
                    if (taker == null) {
                        continue;
                    }
                    WatchlistEntry entry = entries.get(normalizeName(taker.name));
                    if (entry != null) {
                        entry.possiblePickups++;
                    }
                    target = new RivalTarget(taker, now, "pickup");
                }
            }
        }
        lastLoot = loot;
        entries.values().removeIf(entry -> now - entry.lastSeen > ENTRY_LIFETIME_MILLIS);
        if (target != null && now - target.seenAt > FRESH_PICKUP_MILLIS) {
            target = null;
        }
        publish(now);
    }

    void publish(long now) {
        List<WatchlistEntry> copies = new ArrayList<>();
        for (WatchlistEntry entry : entries.values()) {
            copies.add(entry.copy());
        }
        copies.sort(Comparator.comparing((WatchlistEntry entry) -> !(entry.targetingYou || entry.targetTarget))
                .thenComparing(entry -> -entry.lastSeen));
        rows = copies;
        long visible = copies.stream().filter(entry -> entry.lastSeen == now).count();
        report = "Watchlist: " + copies.size() + " players, " + visible + " visible now"
                + (target == null ? "" : "; fresh pickup by " + target.competitor.name);
    }
}
