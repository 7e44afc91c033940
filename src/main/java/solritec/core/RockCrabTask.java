package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class RockCrabTask {
    interface TaskHost {
        Snapshot snapshot() throws Exception;

        boolean attack(Npc crab) throws Exception;

        default boolean walk(Point destination) throws Exception {
            return false;
        }

        default boolean returnToCrabs() throws Exception {
            return false;
        }

        default boolean consume(InventoryItem item, String action) throws Exception {
            return false;
        }

        default boolean take(GroundItem item) throws Exception {
            return false;
        }

        default boolean logoutForVerification() throws Exception {
            return false;
        }
    }

    static final class Snapshot {
        boolean ended;
        boolean logged;
        boolean inCombat;
        boolean menuOpen;
        boolean dead;
        boolean crabsPassive;
        boolean busy;
        int hp = -1;
        int maxHp = -1;
        int prayer = -1;
        int maxPrayer = -1;
        int[] levels;
        int[] boosts;
        Point position;
        final List<Npc> npcs = new ArrayList<>();
        final List<InventoryItem> inventory = new ArrayList<>();
        final List<GroundItem> groundItems = new ArrayList<>();
    }

    static final class InventoryItem {
        final int id;
        final int slot;
        final int count;
        final String name;
        final List<String> actions;

        InventoryItem(int id, int slot, int count, String name, String[] actions) {
            this.id = id;
            this.slot = slot;
            this.count = count;
            this.name = FairyTreeTeleporter.cleanText(name);
            this.actions = actions == null ? Collections.emptyList() : Arrays.asList(actions);
        }

        boolean has(String action) {
            return actions.stream().anyMatch(a -> action.equalsIgnoreCase(a));
        }
    }

    static final class GroundItem {
        final Object key;
        final int id;
        final int stack;
        final String name;
        final Point tile;

        GroundItem(Object key, int id, int stack, String name, Point tile) {
            this.key = key;
            this.id = id;
            this.stack = stack;
            this.name = FairyTreeTeleporter.cleanText(name);
            this.tile = new Point(tile);
        }
    }

    static final class Npc {
        final Object key;
        final int combatLevel;
        final String name;
        final Point tile;

        Npc(Object key, int combatLevel, String name, Point tile) {
            this.key = key;
            this.combatLevel = combatLevel;
            this.name = ReflectUtil.cleanText(name);
            this.tile = new Point(tile);
        }
    }

    static boolean isRockCrab(Npc npc) {
        return npc.name.equalsIgnoreCase("Rock crab")
                || npc.name.equalsIgnoreCase("Rock crabs");
    }

    static boolean isRocks(Npc npc) {
        return npc.name.equalsIgnoreCase("Rocks");
    }

    final TaskHost game;
    final TrainingSettings.TrainingConfig settings;
    final int attackRange;
    final Random random = new Random();
    volatile boolean active;
    volatile boolean paused;
    volatile String note = "Ready. Start at Rock crabs with your current gear.";
    volatile int attacks;
    long lastStartAt;
    long nextActionAt;
    long lastProgressAt;
    Object target;
    int pendingItemId = -1;
    int pendingAmount;
    long pendingAt;
    Object pendingReceiptKey;
    final Map<Object, Long> ignoredUntil = new IdentityHashMap<>();
    final BreakController scheduler = new BreakController();
    Point dormantTile;
    Point clearTile;
    Object dormantKey;
    long tileStartedAt;
    int walkAttempts;
    final Map<Object, Long> dormantSkipUntil = new IdentityHashMap<>();
    boolean returning;
    boolean buryingStarted;
    long deathAt;

    RockCrabTask(TaskHost game, int attackRange) {
        this(game, new TrainingSettings.TrainingConfig(attackRange, "Shark", 65, true, true, true));
    }

    RockCrabTask(TaskHost game, TrainingSettings.TrainingConfig settings) {
        this.game = game;
        this.settings = settings;
        this.attackRange = settings.radius;
    }

    static int countItem(Snapshot snap, int id) {
        return snap.inventory.stream().filter(item -> item.id == id)
                .mapToInt(item -> item.count).sum();
    }

    static boolean isWantedLoot(GroundItem item, TrainingSettings.TrainingConfig cfg) {
        return (cfg.lootCoins && item.id == 995 && item.name.equalsIgnoreCase("Coins"))
                || (cfg.lootBones && item.id == 526 && item.name.equalsIgnoreCase("Bones"));
    }

    long randomDelay() {
        return 800 + random.nextInt(801);
    }

    void start(long now) {
        lastProgressAt = now;
        lastStartAt = now;
        nextActionAt = 0;
        active = true;
        paused = false;
        attacks = 0;
        target = null;
        buryingStarted = false;
        returning = false;
        pendingItemId = -1;
        pendingReceiptKey = null;
        ignoredUntil.clear();
        dormantSkipUntil.clear();
        dormantKey = clearTile = null;
        dormantTile = null;
        tileStartedAt = 0L;
        walkAttempts = 0;
        scheduler.start(Activities.forServer(Server.IMPACT), now);
        deathAt = 0;
        note = "Looking for nearby Rock crabs...";
    }

    void stopWithNote(String note) {
        paused = false;
        active = false;
        this.note = note;
        target = null;
        scheduler.stop();
    }

    void tick(long now) throws Exception {
        if (!active) {
            return;
        }
        Snapshot snap = game.snapshot();
        if (snap.ended) {
            boolean safeLogout = false;
            try {
                safeLogout = game.logoutForVerification();
            } finally {
                stopWithNote(BotCheckDetector.verificationMessage(safeLogout));
            }
            return;
        }
        if (paused) {
            return;
        }
        if (snap.dead) {
            returning = true;
            deathAt = now;
            target = null;
            pendingItemId = -1;
            pendingReceiptKey = null;
            nextActionAt = now + 1500;
            note = "Death confirmed. Waiting to respawn before returning to Rock crabs.";
        }
        if (!snap.logged) {
            lastProgressAt = now;
            note = "Waiting for a logged-in character...";
            return;
        }
        if (now < nextActionAt) {
            return;
        }
        if (snap.menuOpen) {
            note = "Waiting for your context menu to close.";
            return;
        }
        if (snap.hp == 0 && snap.maxHp > 0) {
            if (!returning) {
                returning = true;
                deathAt = now;
            }
            note = "Waiting to respawn before returning to Rock crabs.";
            nextActionAt = now + 300;
            return;
        }
        ignoredUntil.entrySet().removeIf(e -> now >= e.getValue());
        // An eaten, buried or picked-up item counts as received once the inventory amount changes
        // or the ground item disappears.
        if (pendingItemId >= 0) {
            if (countItem(snap, pendingItemId) != pendingAmount
                    || (pendingReceiptKey != null
                    && snap.groundItems.stream().noneMatch(it -> it.key == pendingReceiptKey))) {
                pendingItemId = -1;
                pendingReceiptKey = null;
            } else if (now - pendingAt < 2500) {
                nextActionAt = now + 100;
                note = "Waiting for the inventory receipt...";
                return;
            } else {
                if (pendingReceiptKey != null) {
                    ignoredUntil.put(pendingReceiptKey, now + 10_000);
                    pendingReceiptKey = null;
                }
                pendingItemId = -1;
            }
        }
        if (snap.hp > 0 && snap.maxHp > 0 && snap.hp * 100 <= snap.maxHp * settings.eatPercent
                && !settings.food.isEmpty()) {
            for (InventoryItem item : snap.inventory) {
                if (item.name.equalsIgnoreCase(settings.food) && item.has("Eat")) {
                    int before = countItem(snap, item.id);
                    if (game.consume(item, "Eat")) {
                        pendingItemId = item.id;
                        pendingAmount = before;
                        pendingAt = now;
                        nextActionAt = now + 650 + random.nextInt(350);
                        note = "Eating " + item.name + ".";
                        return;
                    }
                }
            }
        }
        if (snap.inCombat) {
            lastProgressAt = now;
            note = "Fighting the current Rock crab; waiting for combat to finish.";
            return;
        }
        if (handleScheduledPause(snap, now)) {
            return;
        }
        if (!returning && !snap.busy) {
            if (settings.buryBones && (buryingStarted || snap.inventory.size() >= 28)) {
                List<InventoryItem> bones = new ArrayList<>();
                for (InventoryItem item : snap.inventory) {
                    if (item.has("Bury")) {
                        bones.add(item);
                    }
                }
                buryingStarted = !bones.isEmpty();
                if (buryingStarted) {
                    InventoryItem bone = bones.get(random.nextInt(bones.size()));
                    int before = countItem(snap, bone.id);
                    if (game.consume(bone, "Bury")) {
                        pendingItemId = bone.id;
                        pendingAmount = before;
                        pendingAt = now;
                        nextActionAt = now + randomDelay();
                        note = "Burying bones to free inventory space.";
                        return;
                    }
                }
            }
            GroundItem loot = snap.groundItems.stream()
                    .filter(it -> !ignoredUntil.containsKey(it.key))
                    .filter(it -> isWantedLoot(it, settings))
                    .filter(it -> it.tile.distance(snap.position) <= attackRange)
                    .filter(it -> snap.inventory.size() < 28 || (it.id == 995 && countItem(snap, 995) > 0))
                    .min(Comparator.comparingInt((GroundItem it) -> it.id == 995 ? 0 : 1)
                            .thenComparingDouble(it -> it.tile.distanceSq(snap.position)))
                    .orElse(null);
            int before = loot == null ? 0 : countItem(snap, loot.id);
            if (loot != null && game.take(loot)) {
                pendingReceiptKey = loot.key;
                pendingItemId = loot.id;
                pendingAmount = before;
                pendingAt = now;
                nextActionAt = now + 650;
                note = "Picking up " + loot.name + ".";
                return;
            }
        }
        Npc crab = snap.npcs.stream().filter(RockCrabTask::isRockCrab)
                .filter(npc -> npc.tile.distance(snap.position) <= attackRange)
                .min(Comparator.comparingDouble(npc -> npc.tile.distance(snap.position)))
                .orElse(null);
        dormantSkipUntil.entrySet().removeIf(e -> now >= e.getValue());
        Npc dormant = snap.npcs.stream().filter(RockCrabTask::isRocks)
                .filter(npc -> npc.tile.distance(snap.position) <= attackRange
                        && !dormantSkipUntil.containsKey(npc.key))
                .min(Comparator.comparingDouble(npc -> npc.tile.distanceSq(snap.position)))
                .orElse(null);
        if ((crab != null || dormant != null) && !snap.busy) {
            returning = false;
        }
        if (returning || (crab == null && dormant == null && (snap.crabsPassive || snap.busy))) {
            if (!returning) {
                returning = true;
                deathAt = now;
                target = null;
            }
            if (now - deathAt > 120_000L) {
                stopWithNote("Rock crab return was not confirmed. Check Spiritual Fairy Tree > Monsters > Rock Crabs.");
                return;
            }
            boolean launched = game.returnToCrabs();
            note = launched
                    ? "Returning via Spiritual Fairy Tree > Monsters > Rock Crabs..."
                    : "Waiting for the respawn/tree or Rock Crabs destination to load...";
            nextActionAt = now + (launched ? 1200 : 500);
            return;
        }
        if (crab == null && dormant != null && !snap.busy) {
            walkBesideDormant(snap, dormant, now);
            return;
        }
        if (crab == null) {
            target = null;
            note = "No Rock crabs within " + attackRange
                    + " tiles. Waiting for nearby crabs, dormant Rocks or the Home fairy tree.";
            if (now - lastProgressAt > 120_000L) {
                stopWithNote("No reachable Rock crabs or Spiritual Fairy Tree found for two minutes. Check your location.");
            }
            nextActionAt = now + 500;
            return;
        }
        dormantKey = null;
        dormantTile = null;
        walkAttempts = 0;
        lastProgressAt = now;
        if (game.attack(crab)) {
            target = crab.key;
            attacks++;
            note = "Attacking Rock crab with current equipment.";
            nextActionAt = now + 3500;
            return;
        }
        note = "Rock crab has no verified Attack action; waiting for its native transform.";
        nextActionAt = now + 700;
    }

    void walkBesideDormant(Snapshot snap, Npc crab, long now) throws Exception {
        if (dormantKey != crab.key) {
            dormantKey = crab.key;
            dormantTile = null;
            tileStartedAt = 0L;
            walkAttempts = 0;
        }
        if (dormantTile != null && now - tileStartedAt < 4500L) {
            if (snap.position.equals(dormantTile)) {
                lastProgressAt = now;
            }
            note = snap.position.equals(dormantTile)
                    ? "Beside dormant Rocks; waiting for the Rock crab to wake up."
                    : "Walking beside dormant Rocks to wake the Rock crab.";
            nextActionAt = now + 250;
            return;
        }
        if (walkAttempts >= 4) {
            dormantSkipUntil.put(crab.key, now + 20_000L);
            dormantKey = null;
            dormantTile = null;
            note = "This dormant crab did not wake; checking other nearby crabs.";
            nextActionAt = now + 500;
            return;
        }
        // Try the four orthogonal neighbours of the dormant crab, closest first.
        List<Point> candidates = new ArrayList<>();
        for (int[] delta : new int[][] {{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
            candidates.add(new Point(crab.tile.x + delta[0],
                    crab.tile.y + delta[1]));
        }
        candidates.sort(Comparator.comparingDouble(p -> p.distanceSq(snap.position)));
        Point destination = candidates.get(walkAttempts++);
        if (snap.position.equals(destination) || game.walk(destination)) {
            dormantTile = destination;
            tileStartedAt = now;
            lastProgressAt = now;
            note = "Moving beside dormant Rocks; waiting for the native crab transform.";
        } else {
            note = "Checking another reachable tile beside the dormant crab.";
        }
        nextActionAt = now + 350;
    }

    boolean handleScheduledPause(Snapshot snap, long now) throws Exception {
        if (!scheduler.isDue(now)) {
            return false;
        }
        boolean cleared = snap.busy || snap.menuOpen
                || pendingItemId >= 0 || snap.inCombat;
        boolean crabNear = !snap.crabsPassive && snap.npcs.stream()
                .filter(crab -> isRockCrab(crab) || isRocks(crab))
                .anyMatch(crab -> crab.tile.distance(snap.position) < 5.0);
        if (!cleared && scheduler.evaluate(now, !crabNear)) {
            lastProgressAt = now;
            note = scheduler.getNote();
            nextActionAt = now + 250;
            return true;
        }
        if (cleared) {
            return false;
        }
        if (!crabNear) {
            clearTile = null;
            return false;
        }
        if (clearTile != null && now - tileStartedAt < 5000L) {
            note = "Finishing the activity and moving clear of crabs before the scheduled pause.";
            nextActionAt = now + 250;
            return true;
        }
        // Walk 5 to 10 tiles in a straight line to a tile with no crab within 5 tiles.
        for (int distance = 5; distance <= 10; distance++) {
            for (int[] delta : new int[][] {{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                Point candidate = new Point(snap.position.x + delta[0] * distance,
                        snap.position.y + delta[1] * distance);
                boolean inside = candidate.x >= 1 && candidate.x <= 102
                        && candidate.y >= 1 && candidate.y <= 102;
                boolean safe = inside && snap.npcs.stream()
                        .filter(crab -> isRockCrab(crab) || isRocks(crab))
                        .noneMatch(crab -> crab.tile.distance(candidate) < 5.0);
                if (safe && game.walk(candidate)) {
                    clearTile = candidate;
                    tileStartedAt = now;
                    scheduler.setPromptAt(now);
                    note = "Combat finished. Moving clear of crabs before the scheduled pause.";
                    nextActionAt = now + 350;
                    return true;
                }
            }
        }
        note = "Scheduled pause due; waiting for a safe spot outside crab aggression.";
        nextActionAt = now + 500;
        return true;
    }
}
