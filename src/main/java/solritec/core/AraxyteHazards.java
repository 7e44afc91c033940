/*
 * Tracks ground hazards around the player during an impling trip in the dark araxyte area and
 * steers the player off them. update() runs at most every 80 ms while enabled: it reads ground
 * effects from the client's graphics list and, every 500 ms, scans nearby scene objects named as
 * webs. It grows each hit into a 5×5 square in a shared TileCache, whose snapshot is published to
 * the volatile hazardTiles. guardHazards() tests the player's tile and queued route against that
 * snapshot with isPathBlocked. When they are blocked, it finds a short escape with findClearPath,
 * probes a walk click on the game thread, and waits up to three seconds for a clear route. Read
 * errors, a missing route or no progress end in abortTrip plus an EscapeSignal, and reset() clears
 * all state when the feature is off or the player is home.
 */
package solritec.core;

import java.awt.Point;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class AraxyteHazards {
    private AraxyteHazards() {}

    /**
     * Remembers hazard tiles for one region key (client object, base coordinates, plane) and hands
     * out a snapshot built from a copy. A reader holding an older snapshot therefore never sees
     * later marks.
     */
    static final class TileCache {
        private Object source;
        private int regionX;
        private int regionY;
        private int regionPlane;
        private final Set<Point> tiles = new HashSet<>();
        /**
         * Starts as an empty immutable set, so getTiles never returns null, even before any mark.
         */
        private Set<Point> unmodifiableView = Set.of();

        /**
         * Tiles are absolute coordinates tied to the loaded region, so any difference in source
         * identity, base or plane discards them before the new key is stored. An unchanged key
         * keeps every remembered tile.
         */
        void setRegion(Object source, int regionX, int regionY, int regionPlane) {
            if (this.source != source || this.regionX != regionX
                    || this.regionY != regionY || this.regionPlane != regionPlane) {
                clear();
                this.source = source;
                this.regionX = regionX;
                this.regionY = regionY;
                this.regionPlane = regionPlane;
            }
        }

        /**
         * The client is compared by identity, while base and plane are compared by value.
         */
        boolean matchesRegion(LocalPlayer.Entity state) {
            return source == state.client
                    && regionX == state.baseX
                    && regionY == state.baseY
                    && regionPlane == state.plane;
        }

        /**
         * Nulling source means the next setRegion with a non-null source always sees a changed key
         * and stores it afresh.
         */
        void clear() {
            source = null;
            tiles.clear();
            unmodifiableView = Set.of();
        }

        /**
         * Adds the (2r+1)² square around center; with radius 2 that is 25 tiles, e.g. center
         * (3200,3100) covers x 3198..3202 and y 3098..3102. A new snapshot copy is made only when
         * at least one tile was new, so re-marking a known area allocates nothing.
         */
        void markArea(Point center, int radius) {
            boolean changed = false;
            for (int x = center.x - radius; x <= center.x + radius; x++) {
                for (int y = center.y - radius; y <= center.y + radius; y++) {
                    changed |= tiles.add(new Point(x, y));
                }
            }
            if (changed) {
                unmodifiableView = Collections.unmodifiableSet(new HashSet<>(tiles));
            }
        }

        Set<Point> getTiles() {
            return unmodifiableView;
        }
    }

    private static final TileCache tileCache = new TileCache();
    private static final StallTracker stallTracker = new StallTracker();

    /**
     * Published snapshot read by isClearTile and guardHazards, possibly from the game thread; it
     * is replaced wholesale and never mutated.
     */
    private static volatile Set<Point> hazardTiles = Set.of();
    private static volatile String lastError = "";
    /**
     * Switched on once the trip is seen heading to or standing among dark araxytes, and switched
     * off on a region change. update stops early while it is false.
     */
    private static volatile boolean darkAraxytesActive;
    private static volatile boolean evading;
    /**
     * Player snapshot whose region the current cache belongs to; sameRegion against it detects a
     * region change in both update and guardHazards.
     */
    private static volatile LocalPlayer.Entity lastRegion;
    private static long lastCheckTime;
    private static long lastSceneScan;
    private static long lastErrorReport;
    /**
     * Previous reading of stat 3 in update; -1 means unknown, so the first reading never counts as
     * a drop.
     */
    private static int lastTicks = -1;
    /**
     * Web verdict per scene object id, filled by hasWebFlag; it is not tied to a region and only
     * reset empties it.
     */
    private static final Map<Integer, Boolean> flagCache = new HashMap<>();

    /**
     * Returns every piece of hazard state to its starting value. update calls it when the feature
     * turns off or the player is home.
     */
    static void reset() {
        tileCache.clear();
        stallTracker.clear();
        hazardTiles = Set.of();
        evading = false;
        darkAraxytesActive = false;
        lastRegion = null;
        lastSceneScan = 0;
        lastCheckTime = 0;
        lastTicks = -1;
        lastError = "";
        flagCache.clear();
    }

    /**
     * Nothing happens outside an active trip or at home. A region change clears the flag first,
     * then either the normalized teleport destination or any nearby entity with an araxyte name
     * switches it on.
     */
    static void updateDarkState(LocalPlayer.Entity state, List<SpawnActions.NearbyEntity> entities) {
        if (!ImplingTask.tripActive || state.home()) {
            return;
        }
        if (lastRegion == null || !lastRegion.sameRegion(state)) {
            darkAraxytesActive = false;
            lastRegion = state;
        }
        if (ImplingTeleports.normalize(ImplingTeleports.getDestination()).equals("darkaraxytes")
                || entities.stream().anyMatch(entity -> isDarkAraxyte(entity.name))) {
            darkAraxytesActive = true;
        }
    }

    /**
     * After SlayerTasks normalization, accepts "araxyte", "araxytes", their "dark " forms, and any
     * of these followed by a space and a parenthesised suffix, e.g. "dark araxyte (level 2)".
     */
    static boolean isDarkAraxyte(String name) {
        String clean = SlayerTasks.normalize(name);
        return clean.matches("(?:dark )?araxytes?(?: \\(.*\\))?");
    }

    /**
     * Matches web, webs, spiderweb or spiderwebs as a whole space-separated word anywhere in the
     * name, e.g. "sticky web", but not "webbing".
     */
    static boolean isWebName(String name) {
        String clean = SlayerTasks.normalize(name);
        return clean.matches("(?:.* )?(?:web|webs|spiderweb|spiderwebs)(?: .*)?");
    }

    private static boolean enabled() {
        return ThievingAgent.running && ThievingAgent.mode.equals("implings")
                && !ImplingTask.respawnWaiting && !HexedDemonHunter.active();
    }

    /**
     * An empty snapshot makes every tile clear.
     */
    static boolean isClearTile(Point tile) {
        return !hazardTiles.contains(tile);
    }

    static void update() {
        if (!enabled()) {
            if (!hazardTiles.isEmpty() || darkAraxytesActive) {
                reset();
            }
            return;
        }
        // lastCheckTime is set even when the pass later returns early, so every pass, useful or
        // not, consumes the 80 ms slot.
        if (ThievingAgent.nowMillis() - lastCheckTime < 80) {
            return;
        }
        lastCheckTime = ThievingAgent.nowMillis();
        try {
            LocalPlayer.Entity state = LocalPlayer.snapshot();
            if (!state.isLoaded()) {
                return;
            }
            if (state.home()) {
                reset();
                return;
            }
            // Ground-effect and scene positions are absolute tiles, so a region change drops them
            // and forgets the previous stat reading, keeping an old value from looking like a
            // drop.
            if (lastRegion == null || !lastRegion.sameRegion(state)) {
                tileCache.clear();
                hazardTiles = Set.of();
                lastTicks = -1;
                darkAraxytesActive = false;
                lastRegion = state;
            }
            if (ImplingTeleports.normalize(ImplingTeleports.getDestination()).equals("darkaraxytes")) {
                darkAraxytesActive = true;
            }
            if (!darkAraxytesActive) {
                return;
            }
            // The same client and region leave the cache intact; tiles accumulate across passes
            // until the region changes.
            tileCache.setRegion(ThievingAgent.client, state.baseX, state.baseY, state.plane);
            Object graphics = ClientMapper.getMappedField(ThievingAgent.client.getClass(), "nativeGraphics")
                    .get(ThievingAgent.client);
            // Each ground effect on the player's plane grows into a 5×5 square, giving a margin of
            // two tiles around it.
            for (Point tile : readGroundEffects(graphics, state.plane, state.baseX, state.baseY)) {
                tileCache.markArea(tile, 2);
            }
            // The scene scan touches up to 625 tiles and resolves object types, so it runs at most
            // every 500 ms.
            if (ThievingAgent.nowMillis() - lastSceneScan >= 500) {
                lastSceneScan = ThievingAgent.nowMillis();
                scanSceneHazards(state);
            }
            // Both readings must be positive, e.g. 50 then 40 marks the area, while 50 then 39 or
            // a first reading of -1 does not.
            int hp = SpawnActions.currentStat(3);
            // a drop of exactly 10 marks the area around the player as a hazard
            if (lastTicks > 0 && hp > 0 && lastTicks - hp == 10) {
                tileCache.markArea(state.tile, 2);
            }
            lastTicks = hp;
            // Published only after all marks of this pass, so readers never see a half-updated
            // set.
            hazardTiles = tileCache.getTiles();
            if (hazardTiles.size() > 4096) {
                throw new ThievingAgent.RunStopException("Too many remembered Araxyte hazard tiles; leaving the area.");
            }
            // Cleared only after a full pass; guardHazards treats any non-empty value as a reason
            // to abort.
            lastError = "";
        } catch (Exception e) {
            lastError = "Araxyte ground hazards could not be read: " + ThievingAgent.describeError(e);
            if ((ThievingAgent.nowMillis() - lastErrorReport) > 10000) {
                lastErrorReport = ThievingAgent.nowMillis();
                ThievingAgent.log(lastError);
            }
        }
    }

    /**
     * Walks the list hanging off field "a" through "d" links until it returns to the sentinel or
     * reaches null, keeping nodes of one class on the given plane whose "m" is not TRUE. Local
     * units are 128 per tile: localX 640 gives regionX + 5. The 128..13311 bounds keep tiles
     * 1..103.
     */
    static List<Point> readGroundEffects(Object nativeGraphics, int plane, int regionX, int regionY)
            throws Exception {
        if (nativeGraphics == null) {
            return List.of();
        }
        Object sentinel = ThievingAgent.getFieldValue(nativeGraphics, "a");
        Object node = ThievingAgent.getField2(sentinel, "d");
        // Identity-based visited set ends the walk on a loop that never returns to the sentinel.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Point> hazards = new ArrayList<>();
        while (node != null && node != sentinel && visited.add(node)) {
            // More than 2048 distinct nodes stops the run instead of scanning on.
            if (visited.size() > 2048) {
                throw new ThievingAgent.RunStopException("Araxyte ground-effect list is unexpectedly large.");
            }
            if (node.getClass().getName().equals("rs.a.b")
                    && ThievingAgent.toInt(ThievingAgent.getField2(node, "h")) == plane
                    && !Boolean.TRUE.equals(ThievingAgent.getField2(node, "m"))) {
                int localX = ThievingAgent.toInt(ThievingAgent.getField2(node, "i"));
                int localZ = ThievingAgent.toInt(ThievingAgent.getField2(node, "j"));
                if (localX >= 128 && localZ >= 128 && localX < 13312 && localZ < 13312) {
                    hazards.add(new Point(regionX + (localX >> 7), regionY + (localZ >> 7)));
                }
            }
            node = ThievingAgent.getField2(node, "d");
        }
        return hazards;
    }

    /**
     * Scans a 25×25 window of the plane's tile grid centred on the player, clipped to local
     * 1..102; e.g. local x 5 scans columns 1..17. A tile counts as a web if any object in its "o"
     * array, or in "j", "k" or "l", resolves to a web name, and that tile is then marked with a
     * 5×5 square.
     */
    private static void scanSceneHazards(LocalPlayer.Entity state) throws Exception {
        Object scene = ThievingAgent.getField2(ThievingAgent.client, "dF");
        if (scene == null) {
            // A missing scene is treated as fatal for the area rather than silently skipped.
            throw new ThievingAgent.RunStopException("The Araxyte scene is unavailable.");
        }
        Object planeTiles = Array.get(ThievingAgent.getField2(scene, "i"), state.plane);
        Method sceneObjectMethod = GameReflection.sceneObjectMethod(ThievingAgent.clientLoader);
        int localX = state.tile.x - state.baseX;
        int localY = state.tile.y - state.baseY;
        for (int x = Math.max(1, localX - 12); x <= Math.min(102, localX + 12); x++) {
            Object column = Array.get(planeTiles, x);
            if (column == null) {
                continue;
            }
            for (int y = Math.max(1, localY - 12); y <= Math.min(102, localY + 12); y++) {
                Object tile = Array.get(column, y);
                if (tile == null) {
                    continue;
                }
                boolean web = false;
                Object objects = ThievingAgent.getField2(tile, "o");
                if (objects != null) {
                    for (int index = 0; index < Array.getLength(objects); index++) {
                        web |= hasWebFlag(Array.get(objects, index), sceneObjectMethod);
                    }
                }
                for (String fieldName : new String[] {"j", "k", "l"}) {
                    web |= hasWebFlag(ThievingAgent.getField2(tile, fieldName), sceneObjectMethod);
                }
                if (web) {
                    tileCache.markArea(new Point(state.baseX + x, state.baseY + y), 2);
                }
            }
        }
    }

    /**
     * The object id is bits 14..28 of "m", e.g. (100 << 14) | 5 gives id 100, and 0 means no
     * object. Plain types are cached per id. Types with a non-null "ad" are resolved through
     * getter "d" on every call, and that result is not cached, nor is a null type.
     */
    private static boolean hasWebFlag(Object flag, Method sceneObjectMethod) throws Exception {
        if (flag == null) {
            return false;
        }
        int encoded = ThievingAgent.toInt(ThievingAgent.getField2(flag, "m"));
        if (encoded == 0) {
            return false;
        }
        int objectId = (encoded >>> 14) & 0x7fff;
        Boolean cached = flagCache.get(objectId);
        if (cached != null) {
            return cached;
        }
        Object objectType = sceneObjectMethod.invoke(null, objectId);
        if (objectType == null) {
            return false;
        }
        if (ThievingAgent.getField2(objectType, "ad") != null) {
            Object transformed = ThievingAgent.invokeGetter(objectType, "d");
            return transformed != null && isWebName(String.valueOf(ThievingAgent.getField2(transformed, "R")));
        }
        boolean web = isWebName(String.valueOf(ThievingAgent.getField2(objectType, "R")));
        flagCache.put(objectId, web);
        return web;
    }

    /**
     * Skips while disabled, already evading, inside a recheck or escape, paused, unloaded, at
     * home, at stat 3 ≤ 0, or outside the cached region. A clear route before a dangerous action
     * resets the stall timer. A blocked route without a dangerous action raises a RECHECK
     * interrupt, while a blocked one before it starts an escape.
     */
    static void guardHazards(long runToken, boolean beforeDangerousAction) throws Exception {
        if (!enabled() || evading || SharedSafety.isRecheckScope()
                || SharedSafety.isEscapeActive() || ScriptControl.paused) {
            return;
        }
        LocalPlayer.Entity initial = LocalPlayer.snapshot();
        if (!initial.isLoaded() || initial.home() || SpawnActions.currentStat(3) <= 0
                || lastRegion == null || !lastRegion.sameRegion(initial)) {
            return;
        }
        // A failed hazard read means the tiles cannot be relied on, so the trip ends here.
        if (!lastError.isEmpty()) {
            ImplingTask.abortTrip(lastError);
            throw new SharedSafety.EscapeSignal();
        }
        Set<Point> blockedTiles = hazardTiles;
        if (blockedTiles.isEmpty() || !isPathBlocked(blockedTiles, initial.tile, initial.route)) {
            if (beforeDangerousAction) {
                stallTracker.clear();
            }
            return;
        }
        if (!beforeDangerousAction) {
            throw new SharedSafety.SafetyInterrupt(SharedSafety.SafetyAction.RECHECK, 0, false, true);
        }
        // Repeated calls on the same tile for three seconds end the trip instead of retrying the
        // walk.
        if (stallTracker.trackStall(initial.tile, ThievingAgent.nowMillis())) {
            ImplingTask.abortTrip("Araxyte web escape made no movement progress for three seconds");
            throw new SharedSafety.EscapeSignal();
        }
        long startedAt = ThievingAgent.nowMillis();
        // Blocks re-entry while evading; the finally clears it on every exit, including the
        // interrupts and signals thrown below.
        evading = true;
        try {
            ThievingAgent.setStatus("Avoiding Araxyte ground webs; moving to a clear tile...");
            ImplingOverlay.clearFocus();
            // One-element array lets the game-thread lambda hand back the chosen tile; null
            // afterwards means no walk was committed.
            Point[] target = new Point[1];
            GameThreadDispatcher.runOnGameThread(() -> {
                ThievingAgent.checkRunning(runToken);
                LocalPlayer.Entity current = LocalPlayer.current();
                if (!initial.sameRegion(current)) {
                    return;
                }
                Set<Point> currentHazards = hazardTiles;
                // Hazards or the route may have changed since the snapshot; an already clear route
                // makes the wait loop below return a RECHECK at once.
                if (!isPathBlocked(currentHazards, current.tile, current.route)) {
                    target[0] = current.tile;
                    return;
                }
                // With a bank open or client field "fN" non-zero, no click is made, target stays
                // null and the trip aborts.
                if (BankHelper.getPrimaryId() != -1 || BankHelper.getOpenId() != -1
                        || ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) != 0) {
                    return;
                }
                List<Point> path = findClearPath(WalkController.getCollisionMap(),
                        current.baseX, current.baseY, current.tile, currentHazards,
                        candidate -> Settings.isSafeClick(candidate, current.plane)
                                && ImplingLearning.isRouteSafe(candidate, current.tile));
                if (path.isEmpty()) {
                    return;
                }
                Point destination = path.get(path.size() - 1);
                // The route tiles plus the start form the predicate passed to
                // runWithTemporaryCollision for the probe click.
                Set<Point> routeTiles = new HashSet<>(path);
                routeTiles.add(current.tile);
                ThievingAgent.setField(ThievingAgent.client, "dj", false);
                WalkController.clearScenePick();
                Method menuProbe = ThievingAgent.client.getClass().getDeclaredMethod("a",
                        int.class, int.class, int.class, int.class, int.class,
                        int.class, int.class, int.class, int.class, boolean.class, int.class);
                menuProbe.setAccessible(true);
                boolean[] firstMenuEntryMatches = {false};
                // Inside a temporary collision override and the "hY" modifier, invokes the probe
                // with click arguments from local start to local destination and records whether
                // it returned TRUE.
                WalkController.runWithTemporaryCollision(ThievingAgent.client,
                        current.baseX, current.baseY, current.plane, routeTiles::contains,
                        () -> WalkController.runWithModifier((int[]) ThievingAgent.getField2(ThievingAgent.client, "hY"),
                                () -> firstMenuEntryMatches[0] = Boolean.TRUE.equals(menuProbe.invoke(ThievingAgent.client,
                                        PathFinder.buildClickArgs(new Point(current.tile.x - current.baseX, current.tile.y - current.baseY),
                                                new Point(destination.x - current.baseX, destination.y - current.baseY))))));
                // Menu position from fields "gd" and "ge" converted back to absolute coordinates
                // by adding the base.
                Point firstOption = new Point(
                        ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "gd")) + current.baseX,
                        ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "ge")) + current.baseY);
                // The walk counts only if the probe returned TRUE and its first menu option is
                // exactly the destination; otherwise target stays null and the trip aborts.
                if (firstMenuEntryMatches[0] && destination.equals(firstOption)) {
                    target[0] = destination;
                    ThievingAgent.log("Araxyte web evade: " + current.tile + " -> " + destination
                            + "; remembered hazard tiles=" + currentHazards.size());
                }
            });
            if (target[0] == null) {
                ImplingTask.abortTrip("No clear route out of Araxyte webs; leaving the area");
                throw new SharedSafety.EscapeSignal();
            }
            // Polls every 50 ms for three seconds. A clear route clears the stall timer and raises
            // a RECHECK carrying the elapsed milliseconds.
            long deadline = ThievingAgent.nowMillis() + 3000;
            while (ThievingAgent.isRunCurrent(runToken) && ThievingAgent.nowMillis() < deadline) {
                ThievingAgent.checkRunning(runToken);
                LocalPlayer.Entity current = LocalPlayer.current();
                // Leaving the region ends the escape without an interrupt.
                if (!initial.sameRegion(current)) {
                    return;
                }
                if (!isPathBlocked(hazardTiles, current.tile, current.route)) {
                    stallTracker.clear();
                    throw new SharedSafety.SafetyInterrupt(SharedSafety.SafetyAction.RECHECK,
                            ThievingAgent.nowMillis() - startedAt, false);
                }
                ThievingAgent.pause2(runToken, 50);
            }
            // Reached on timeout or when the run token is no longer current.
            ImplingTask.abortTrip("Araxyte web escape did not reach a clear tile; leaving the area");
            throw new SharedSafety.EscapeSignal();
        } finally {
            evading = false;
        }
    }

    /**
     * Follows the route from its last index to its first, sampling each leg once per tile of its
     * longer axis and testing the floor and ceiling neighbours of each sample. For (0,0) to (3,1),
     * step 1 lands on (1, 0.33) and tests (1,0) and (1,1). A null waypoint or a leg over 104 tiles
     * counts as blocked, and an empty route tests only the start.
     */
    static boolean isPathBlocked(Set<Point> blockedTiles, Point start, Point[] route) {
        if (blockedTiles.contains(start)) {
            return true;
        }
        Point previous = start;
        // the route is stored last waypoint first
        for (int index = route.length - 1; index >= 0; index--) {
            Point waypoint = route[index];
            if (waypoint == null || Math.abs(waypoint.x - previous.x) > 104
                    || Math.abs(waypoint.y - previous.y) > 104) {
                return true;
            }
            int steps = Math.max(Math.abs(waypoint.x - previous.x), Math.abs(waypoint.y - previous.y));
            for (int step = 1; step <= steps; step++) {
                double x = previous.x + ((double) (waypoint.x - previous.x) * step / steps);
                double y = previous.y + ((double) (waypoint.y - previous.y) * step / steps);
                for (int tileX = (int) Math.floor(x); tileX <= (int) Math.ceil(x); tileX++) {
                    for (int tileY = (int) Math.floor(y); tileY <= (int) Math.ceil(y); tileY++) {
                        if (blockedTiles.contains(new Point(tileX, tileY))) {
                            return true;
                        }
                    }
                }
            }
            previous = waypoint;
        }
        return false;
    }

    /**
     * Breadth-first search in four directions within 8 tiles (Chebyshev) of start, stopping at the
     * first tile other than start that is not blocked, so the result is a fewest-steps escape.
     * Candidates must pass isSafe and canStep in region-local coordinates. The path excludes start
     * and ends on the clear tile; it is empty if none is reachable.
     */
    static List<Point> findClearPath(int[][] collisionMap, int regionX, int regionY, Point start,
                                     Set<Point> blockedTiles, Predicate<Point> isSafe) {
        Map<Point, Point> cameFrom = new HashMap<>();
        ArrayDeque<Point> queue = new ArrayDeque<>();
        cameFrom.put(start, null);
        queue.add(start);
        Point clearTile = null;
        int[][] directions = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        while (!queue.isEmpty()) {
            Point current = queue.remove();
            if (!current.equals(start) && !blockedTiles.contains(current)) {
                clearTile = current;
                break;
            }
            for (int[] direction : directions) {
                Point next = new Point(current.x + direction[0], current.y + direction[1]);
                if (Math.max(Math.abs(next.x - start.x), Math.abs(next.y - start.y)) > 8
                        || cameFrom.containsKey(next) || !isSafe.test(next)) {
                    continue;
                }
                // Blocked tiles can be crossed only from blocked tiles; from a clear start, hazard
                // neighbours are skipped so the escape never walks into webs.
                if (!blockedTiles.contains(current) && blockedTiles.contains(next)) {
                    continue;
                }
                if (!PathFinder.canStep(collisionMap,
                        new Point(current.x - regionX, current.y - regionY),
                        new Point(next.x - regionX, next.y - regionY))) {
                    continue;
                }
                cameFrom.put(next, current);
                queue.add(next);
            }
        }
        if (clearTile == null) {
            return List.of();
        }
        LinkedList<Point> path = new LinkedList<>();
        Point current = clearTile;
        while (!current.equals(start)) {
            path.addFirst(current);
            current = cameFrom.get(current);
        }
        return path;
    }

    /**
     * Synchronized so callers on different threads see one consistent tile and start time.
     */
    static final class StallTracker {
        private Point lastTile;
        private long stallStart;

        synchronized void clear() {
            lastTile = null;
            stallStart = 0;
        }

        /**
         * The timer restarts whenever the tile changes; e.g. a first call on (10,10) at 1000 ms
         * and the same tile at 4000 ms returns true.
         */
        synchronized boolean trackStall(Point currentTile, long nowMs) {
            if (lastTile == null || !lastTile.equals(currentTile)) {
                // Copies the Point, since Point is mutable and a caller changing its own instance
                // would otherwise alter the stored tile.
                lastTile = new Point(currentTile);
                stallStart = nowMs;
            }
            return (nowMs - stallStart) >= 3000;
        }
    }
}
