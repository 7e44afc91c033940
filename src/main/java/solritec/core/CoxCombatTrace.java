package solritec.core;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Writes bounded, local-only gameplay frames of CoX combat. */
final class CoxCombatTrace {
    static final int SAMPLE_INTERVAL_MILLIS = 200;
    static final int MAX_SESSION_BYTES = 16 * 1024 * 1024;

    /**
     * The queue holds at most 256 frames; when it is full, offer fails and the frame is counted in
     * droppedFrames, so the sampling thread never blocks on disk speed.
     */
    private static final ArrayBlockingQueue<String> frameQueue = new ArrayBlockingQueue<>(256);
    private static final AtomicLong droppedFrames = new AtomicLong();
    /**
     * One daemon thread runs every flush in order, so pendingText, tracePath, bytesWritten and
     * retryCount are only touched from it, and the thread does not keep the JVM alive.
     */
    private static final ScheduledExecutorService flushExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread flushTask = new Thread(runnable, "TraceHelper-CoX-trace");
        flushTask.setDaemon(true);
        return flushTask;
    });
    private static boolean flushScheduled;
    /**
     * Volatile because the flush thread sets it and the sampling thread reads it.
     */
    private static volatile boolean sessionFull;
    private static long lastSampleMillis;
    private static long lastErrorMillis;
    private static long lastActivityMillis, retryAfterMillis;
    private static int bytesWritten, retryCount;
    private static Path tracePath;
    private static String pendingText;

    /** Visits the sampled client's projectile ring cursor-to-head without mutating client state. */
    static List<ProjectileSample> collectProjectiles(Object projectiles, Map<Object, Integer> sourceByProjectile,
                                                     int plane, int cycle, int baseX, int baseY) throws Exception {
        if (projectiles == null) {
            return Collections.emptyList();
        }
        Object head = ThievingAgent.getFieldValue(projectiles, "a");
        Object cursor = ThievingAgent.getField2(head, "d");
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ProjectileSample> sampled = new ArrayList<>();
        // The walk stops on returning to head, on revisiting a node, or once 256 nodes are seen,
        // so a loop that skips head still ends. The 257th node is added and then fails the size
        // check, so at most 256 are read.
        while (cursor != null && cursor != head && seen.add(cursor) && seen.size() <= 256) {
            // Kept entries must be on the player's plane and have an end cycle not yet before the
            // current cycle.
            if (cursor.getClass().getName().equals("rs.a.l")
                    && ThievingAgent.toInt(ThievingAgent.getField2(cursor, "p")) == plane
                    && ThievingAgent.toInt(ThievingAgent.getField2(cursor, "i")) >= cycle) {
                Object npc = ThievingAgent.getFieldValue(cursor, "B");
                // A projectile whose NPC is not in the index gets source -1.
                Integer sourceIndex = sourceByProjectile.get(npc);
                sampled.add(new ProjectileSample(sourceIndex == null ? -1 : sourceIndex, ThievingAgent.toInt(ThievingAgent.getField2(cursor, "n")),
                    ThievingAgent.toInt(ThievingAgent.getField2(cursor, "h")), ThievingAgent.toInt(ThievingAgent.getField2(cursor, "i")),
                    baseX + (ThievingAgent.toInt(ThievingAgent.getFieldValue(cursor, "w")) >> 7), baseY + (ThievingAgent.toInt(ThievingAgent.getFieldValue(cursor, "x")) >> 7),
                    baseX + (((Number) ThievingAgent.getField2(cursor, "k")).intValue() >> 7),
                    baseY + (((Number) ThievingAgent.getField2(cursor, "l")).intValue() >> 7),
                    baseX + ((int) Math.floor(((Number) ThievingAgent.getField2(cursor, "k")).doubleValue()
                        + ((Number) ThievingAgent.getFieldValue(cursor, "q")).doubleValue() * (ThievingAgent.toInt(ThievingAgent.getField2(cursor, "i")) + 1
                        - Math.max(cycle, ThievingAgent.toInt(ThievingAgent.getField2(cursor, "h"))))) >> 7),
                    baseY + ((int) Math.floor(((Number) ThievingAgent.getField2(cursor, "l")).doubleValue()
                        + ((Number) ThievingAgent.getFieldValue(cursor, "r")).doubleValue() * (ThievingAgent.toInt(ThievingAgent.getField2(cursor, "i")) + 1
                        - Math.max(cycle, ThievingAgent.toInt(ThievingAgent.getField2(cursor, "h"))))) >> 7)));
            }
            cursor = ThievingAgent.getField2(cursor, "d");
        }
        return sampled;
    }

    /**
     * Keys compare by identity. Null slots are skipped, and an object held in several slots keeps
     * its first index.
     */
    static Map<Object, Integer> indexByIdentity(Object objects) {
        Map<Object, Integer> indexes = new IdentityHashMap<>();
        if (objects != null) for (int i = 0; i < Array.getLength(objects); i++)
            if (Array.get(objects, i) != null) indexes.putIfAbsent(Array.get(objects, i), i);
        return indexes;
    }

    static List<ProjectileSample> sampleProjectiles(LocalPlayer.Entity world) throws Exception {
        // Fields are read only on the game thread and only from the modern client mapping;
        // anything else stops the run.
        if (!GameThreadDispatcher.onGameThread() || !ClientMapper.isModernClient(ThievingAgent.client.getClass())) {
            throw new ThievingAgent.RunStopException("CoX projectile sampling requires a V311 native frame.");
        }
        Object nativeNpcs = Class.forName("rs.d.z", false, ThievingAgent.clientLoader).getField("c").get(null);
        // The index is rebuilt when the array instance changes and at least once a second, because
        // slots can change inside the same array.
        if (nativeNpcs != lastNativeOwner || ThievingAgent.nowMillis() - lastNativeRefreshMillis >= 1000L) {
            nativeIndex = indexByIdentity(nativeNpcs);
            lastNativeOwner = nativeNpcs;
            lastNativeRefreshMillis = ThievingAgent.nowMillis();
        }
        Object projectiles = ClientMapper.getMappedField(ThievingAgent.client.getClass(), "nativeProjectiles").get(ThievingAgent.client);
        int cycle = ClientMapper.getMappedField(ThievingAgent.client.getClass(), "nativeCycle").getInt(null);
        return collectProjectiles(projectiles, nativeIndex, world.plane, cycle, world.baseX, world.baseY);
    }

    /**
     * Written as a subtraction so a large sum cannot overflow int. For example, 16,777,000
     * existing bytes plus 300 new ones fails because 300 > 216.
     */
    static boolean fitsSessionLimit(int existingBytes, int newBytes) {
        return existingBytes >= 0 && newBytes >= 0 && newBytes <= MAX_SESSION_BYTES - existingBytes;
    }

    /**
     * A retry is allowed only when the file length still equals the counted bytes, meaning none of
     * the batch landed. An unreadable size (-1) never matches.
     */
    static boolean isTransientWriteFailure(Exception failure, int retries, long bytesNow, int bytesExpected) {
        return failure instanceof FileSystemException && retries < 5 && bytesNow == bytesExpected;
    }

    private static Object lastNativeOwner;
    private static long lastNativeRefreshMillis;
    private static Map<Object, Integer> nativeIndex = Collections.emptyMap();
    private static final Map<Object, Integer> projectileIds = new IdentityHashMap<>();
    private static final Map<Object, SpawnActions.NearbyEntity> lastProjectiles = new IdentityHashMap<>();
    private static final BossStateTracker prayerTracker = BossStateTracker.forBoss(RaidRules.LootSource.UNKNOWN);
    private static RaidRules.LootSource currentRoom = RaidRules.LootSource.UNKNOWN;
    private static int nextProjectileId;

    /** Records one gated combat frame and queues it for the background writer. */
    static void recordCombatSample() {
        // Sampling is opt-in through a system property, stops once the session is full, and runs
        // at most once per 200 ms. The mode check applies only while a run is active.
        if (!Boolean.getBoolean("solritec.cox.recordCombat") || sessionFull
                || ThievingAgent.client == null || (ThievingAgent.running && !ThievingAgent.mode.equals("cox"))
                || ThievingAgent.nowMillis() - lastSampleMillis < SAMPLE_INTERVAL_MILLIS) {
            return;
        }
        // The timestamp is set before any work, so a failing sample is still throttled.
        lastSampleMillis = ThievingAgent.nowMillis();
        try {
            LocalPlayer.Entity player = LocalPlayer.snapshot();
            if (!player.isLoggedIn() || player.home() || !AccountManager.getPinPrompt().isEmpty()) {
                // Outside a live raid frame, reset all tracked state.
                projectileIds.clear();
                lastProjectiles.clear();
                currentRoom = RaidRules.LootSource.UNKNOWN;
                prayerTracker.setBoss(currentRoom);
                lastActivityMillis = 0;
                return;
            }
            List<SpawnActions.NearbyEntity> nearbyLoot = SpawnActions.findNearbyUnbounded(RaidRules.ALL_LOOT_IDS);
            // Frames stop 3 s after loot was last seen. A value of 0 means nothing has been seen
            // since the last reset.
            if (nearbyLoot.isEmpty() && (lastActivityMillis == 0 || ThievingAgent.nowMillis() - lastActivityMillis > 3000L)) {
                return;
            }
            if (!nearbyLoot.isEmpty()) {
                lastActivityMillis = ThievingAgent.nowMillis();
            }
            Set<RaidRules.LootSource> visibleBosses = new HashSet<>();
            for (SpawnActions.NearbyEntity loot : nearbyLoot) visibleBosses.add(RaidRules.lootSourceOf(loot.id));
            // The room changes only when exactly one loot source is visible. Mixed or empty views
            // keep the current room.
            if (visibleBosses.size() == 1 && !visibleBosses.contains(currentRoom)) {
                currentRoom = visibleBosses.iterator().next();
                prayerTracker.setBoss(currentRoom);
                lastProjectiles.clear();
            }

            if (!ClientMapper.isModernClient(ThievingAgent.client.getClass())) {
                throw new ThievingAgent.RunStopException("CoX combat trace supports the inspected V311 client only.");
            }
            int clientCycle = ClientMapper.getMappedField(ThievingAgent.client.getClass(), "nativeCycle").getInt(null);
            StringBuilder row = new StringBuilder("F\t").append(ThievingAgent.nowMillis()).append('\t').append(clientCycle)
                .append('\t').append(player.tile.x).append(',').append(player.tile.y).append(',').append(player.plane)
                .append('\t').append(SpawnActions.currentStat(3)).append('/').append(SpawnActions.statValue(3))
                .append('\t').append(SpawnActions.currentStat(5)).append('/').append(SpawnActions.statValue(5))
                .append('\t').append(ThievingAgent.getField2(ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"), "m")).append('\t');
            for (String prayerName : new String[]{"Protect from Melee", "Protect from Missiles", "Protect from Magic"}) {
                row.append(SpawnActions.isPrayerActive(prayerName) ? '1' : '0');
            }
            row.append('\t');
            for (SpawnActions.NearbyEntity npc : nearbyLoot) {
                // Clearing keeps the map under 512 entries. Only an entity that is not already
                // mapped triggers it.
                if (projectileIds.size() >= 512 && !projectileIds.containsKey(npc.entity)) {
                    // A capacity cleanup starts a new identity generation; stale global IDs are never reused.
                    projectileIds.clear();
                }
                Integer id = projectileIds.get(npc.entity);
                if (id == null) {
                    // The counter keeps rising across clears, so IDs are unique within the
                    // session.
                    id = ++nextProjectileId;
                    projectileIds.put(npc.entity, id);
                }
                row.append(id).append(',').append(npc.index).append(',').append(npc.id).append(',')
                    .append(npc.location.x).append(',').append(npc.location.y).append(',').append(ThievingAgent.getField2(npc.entity, "M"))
                    .append(',').append(ThievingAgent.getField2(npc.entity, "N")).append(',').append(ThievingAgent.getField2(npc.entity, "m"))
                    .append(',').append(ThievingAgent.getField2(npc.entity, "F")).append(',').append(ThievingAgent.getField2(npc.entity, "I")).append(';');
                prayerTracker.recordNpc(npc.entity, npc.id, ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")),
                    ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N")), true);
                lastProjectiles.put(npc.entity, npc);
            }
            // Report previously tracked NPCs that are no longer present.
            Set<Object> presentNpcs = Collections.newSetFromMap(new IdentityHashMap<>());
            for (SpawnActions.NearbyEntity npc : nearbyLoot) presentNpcs.add(npc.entity);
            // Entries leave lastProjectiles only on a room change or reset, so an NPC that has
            // gone is reported absent in every later frame.
            for (SpawnActions.NearbyEntity last : lastProjectiles.values()) {
                if (!presentNpcs.contains(last.entity)) {
                    prayerTracker.recordNpc(last.entity, last.id, ThievingAgent.toInt(ThievingAgent.getField2(last.entity, "M")),
                        ThievingAgent.toInt(ThievingAgent.getField2(last.entity, "N")), false);
                }
            }

            row.append('\t');
            for (ProjectileSample sample : sampleProjectiles(player)) {
                row.append(sample).append(';');
            }
            row.append('\t').append(currentRoom).append('/').append(prayerTracker.getMuttadileStage())
                .append('/').append(prayerTracker.isBossDefeated())
                .append('\t').append(SpawnActions.items(3214).stream()
                .filter(item -> Planner.isSupplyWarning(item.name)).count())
                .append('\t').append(ThievingAgent.getField2(ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"), "F"))
                .append(',').append(ThievingAgent.getField2(ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"), "I"))
                .append('\t').append(SpawnActions.currentStat(6)).append('/').append(SpawnActions.statValue(6))
                .append('\t').append(CoxPotions.getPlannerStatus())
                .append('\n');
            // The writer is scheduled once, on the first frame, and then runs with a 1 s gap
            // between flushes.
            if (!flushScheduled) {
                flushScheduled = true;
                flushExecutor.scheduleWithFixedDelay(CoxCombatTrace::flush, 0, 1, TimeUnit.SECONDS);
            }
            if (!frameQueue.offer(row.toString())) {
                droppedFrames.incrementAndGet();
            }
        } catch (Exception failure) {
            // Failures are logged at most once a minute.
            if (ThievingAgent.nowMillis() - lastErrorMillis > 60000L) {
                lastErrorMillis = ThievingAgent.nowMillis();
                ThievingAgent.log("CoX combat trace unavailable: " + ThievingAgent.describeError(failure));
            }
        }
    }

    private static void flush() {
        // After the session is full nothing more is written. During a backoff, frames wait in the
        // queue.
        if (sessionFull || ThievingAgent.nowMillis() < retryAfterMillis) return;
        try {
            // A retained batch is retried as it is, and new frames stay queued until it lands.
            boolean startingNewBatch = pendingText == null;
            if (startingNewBatch) {
                List<String> batch = new ArrayList<>();
                frameQueue.drainTo(batch);
                if (batch.isEmpty()) return;
                pendingText = String.join("", batch);
                // The drop count is reset only when it is written at the head of a new batch.
                long dropped = droppedFrames.getAndSet(0L);
                if (dropped > 0L) {
                    pendingText = "# dropped frames=" + dropped + "\n" + pendingText;
                }
            }
            if (tracePath == null) {
                Path logDirectory = ThievingAgent.scriptDirectory().resolve("diagnostic-logs");
                Files.createDirectories(logDirectory);
                Path newTracePath = logDirectory.resolve("cox-combat-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")
                    .format(LocalDateTime.now()) + ".tsv");
                String header = "# Numeric gameplay only. prayers=Melee,Missiles,Magic. NPC=identity,index,id,x,y,hp,max,target,animation,delay. Projectile=id,target,start,end,originX,originY,x,y. localAnimation=action,delay. supplyReceipts=brews,restores. Room clear is not raid completion.\n"
                    + "# F\tmonotonicMillis\tclientCycle\tworld\thp\tprayer\tlocalTarget\tprayers\tNPCs\tprojectiles\troomProgress\tfoodSlots\tlocalAnimation\tmagic\tsupplyReceipts\n";
                // CREATE_NEW fails if the name already exists. tracePath then stays null, the size
                // reads as -1, and the session stops.
                Files.writeString(newTracePath, header, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                tracePath = newTracePath;
                // Header bytes count toward the 16 MiB limit.
                bytesWritten = header.getBytes(StandardCharsets.UTF_8).length;
                ThievingAgent.log("CoX combat trace saved locally: " + tracePath.getFileName());
            }
            int chunkBytes = pendingText.getBytes(StandardCharsets.UTF_8).length;
            // A batch that does not fit ends the session whole and is never written in part.
            if (!fitsSessionLimit(bytesWritten, chunkBytes)) {
                sessionFull = true;
                frameQueue.clear();
                pendingText = null;
                ThievingAgent.log("CoX combat trace reached its 16 MiB session limit; gameplay is unaffected.");
                return;
            }
            Files.writeString(tracePath, pendingText, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            bytesWritten += chunkBytes;
            pendingText = null;
            // The retry count is reset only after a successful append.
            retryCount = 0;
        } catch (Exception failure) {
            // Retry only while the file size shows the pending batch was not appended.
            long bytesNow = -1L;
            try {
                if (tracePath != null) bytesNow = Files.size(tracePath);
            } catch (Exception ignored) {
            }
            if (isTransientWriteFailure(failure, retryCount, bytesNow, bytesWritten)) {
                retryCount++;
                // The backoff is 1, 2, 4, 8 and then 8 s (capped). Because retryCount must be
                // below 5, there are at most five retries.
                retryAfterMillis = ThievingAgent.nowMillis() + Math.min(8000L, 1000L << (retryCount - 1));
                ThievingAgent.log("CoX trace append temporarily unavailable; batch retained, retry=" + retryCount);
                return;
            }
            sessionFull = true;
            frameQueue.clear();
            pendingText = null;
            ThievingAgent.log("CoX trace disk write stopped: " + ThievingAgent.describeError(failure));
        }
    }

    private CoxCombatTrace() {}

    static final class ProjectileSample {
        final int sourceIndex;
        final int id;
        final int startCycle;
        final int endCycle;
        final int originX;
        final int originY;
        final int x;
        final int y;
        final int endX;
        final int endY;

        ProjectileSample(int sourceIndex, int id, int startCycle, int endCycle, int originX, int originY, int x, int y) {
            // Without an explicit endpoint, the end tile equals the current tile.
            this(sourceIndex, id, startCycle, endCycle, originX, originY, x, y, x, y);
        }

        ProjectileSample(int sourceIndex, int id, int startCycle, int endCycle, int originX, int originY,
                         int x, int y, int endX, int endY) {
            this.sourceIndex = sourceIndex;
            this.id = id;
            this.startCycle = startCycle;
            this.endCycle = endCycle;
            this.originX = originX;
            this.originY = originY;
            this.x = x;
            this.y = y;
            this.endX = endX;
            this.endY = endY;
        }

        boolean isTargeting(int npcIndex) {
            // NPC targets are encoded as -npcIndex - 1.
            return npcIndex >= 0 && id == -npcIndex - 1;
        }

        @Override
        public String toString() {
            return sourceIndex + "," + id + "," + startCycle + "," + endCycle + ","
                + originX + "," + originY + "," + x + "," + y + "," + endX + "," + endY;
        }
    }
}
