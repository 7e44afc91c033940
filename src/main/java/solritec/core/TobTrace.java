/*
 * Writes a local tab-separated trace of ToB play. logEvent and logFrame format records on the
 * caller's thread and offer them to a bounded queue, and a single daemon thread drains that queue
 * each second and appends it to one file per run under diagnostic-logs. Both sides share the
 * stopped flag: once it is set, events are refused and drained lines are dropped. The first
 * logEvent call schedules flushing, and the file is created on the first non-empty flush.
 */
package solritec.core;

import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class TobTrace {
    /**
     * Bounded at 160 lines. offer() drops new lines when the queue is full, so a stalled flusher
     * never blocks the game thread.
     */
    private static final ArrayBlockingQueue<String> traceQueue = new ArrayBlockingQueue<>(160);
    /**
     * One daemon thread: flushes never overlap, and the thread does not keep the JVM alive.
     */
    private static final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RSPSMate-ToB-trace");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean scheduled;
    /**
     * Set when the size cap is reached or a flush throws; nothing in this class sets it back to
     * false.
     */
    private static boolean stopped;
    /**
     * Null until the first flush with lines creates the file; later flushes keep appending to that
     * same file.
     */
    private static volatile Path file;
    /**
     * Starts at zero, so the first frame is written once nowMillis() reads 300 or more.
     */
    private static long lastFrameMillis;
    /**
     * Counts only the record blocks appended, not the header line, and is used only on the flusher
     * thread.
     */
    private static long bytesWritten;

    static synchronized void logEvent(String event, String detail) {
        if (stopped) {
            return;
        }
        // The flusher is scheduled only once, on the first event. The first flush runs at once,
        // then one second after each run ends.
        if (!scheduled) {
            scheduled = true;
            flusher.scheduleWithFixedDelay(TobTrace::flush, 0, 1, TimeUnit.SECONDS);
        }
        // One record per line: "E", time, event, detail. CR and LF are blanked so a detail can't
        // split a record, but tabs are kept because frame details use them as section separators.
        traceQueue.offer("E\t" + ThievingAgent.nowMillis() + "\t" + event + "\t"
                + detail.replace('\n', ' ').replace('\r', ' ') + "\n");
    }

    /// Writes at most one frame record every 300 ms.
    static void logFrame(TobSceneCache.SceneSnapshot snapshot, RoomRules.Room stage) {
        // For example, with a frame written at 1000 ms, calls at 1200 are skipped and the next one
        // at 1300 is written.
        if (ThievingAgent.nowMillis() - lastFrameMillis < 300) {
            return;
        }
        lastFrameMillis = ThievingAgent.nowMillis();
        // Tab-separated sections: header, hazards, projectiles, hazard tiles, NPCs. Items inside a
        // section end with ';' and their fields are split by ','.
        StringBuilder frame = new StringBuilder("F\t")
                .append(snapshot.sampledAt).append('\t')
                .append(stage).append('\t').append(snapshot.cycle).append('\t')
                .append(snapshot.scene.tile.x).append(',').append(snapshot.scene.tile.y)
                .append(',').append(snapshot.scene.plane).append('\t');
        // Eight comma-separated fields per hazard: index, id, location x and y, hit count, steps
        // left, max hit and prayer style.
        for (TobSceneCache.HazardTarget hazard : snapshot.hazards) {
            frame.append(hazard.hazard.index).append(',').append(hazard.hazard.id).append(',')
                    .append(hazard.hazard.location.x).append(',').append(hazard.hazard.location.y).append(',')
                    .append(hazard.hitCount).append(',').append(hazard.stepsLeft).append(',')
                    .append(hazard.maxHit).append(',').append(hazard.prayerStyle).append(';');
        }
        frame.append('\t');
        for (CoxCombatTrace.ProjectileSample projectile : snapshot.projectiles) {
            // Each projectile is written through its own toString().
            frame.append(projectile).append(';');
        }
        frame.append('\t');
        for (HazardTile hazardTile : tilesOf(snapshot)) {
            frame.append(hazardTile.x).append(',').append(hazardTile.y).append(';');
        }
        frame.append('\t');
        for (SceneTargets.Target npc : snapshot.npcs) {
            // NPC fields are kind, tile x and y, the normalized name, and the options array as
            // Arrays.toString prints it.
            frame.append(npc.kind).append(',').append(npc.worldTile.x).append(',')
                    .append(npc.worldTile.y).append(',')
                    .append(SlayerTasks.normalize(npc.name)).append(',')
                    .append(Arrays.toString(npc.options)).append(';');
        }
        // The frame becomes the detail of an event named "frame", so the written line reads "E",
        // the time, "frame", and then the "F" record with its sections.
        logEvent("frame", frame.toString());
    }

    private static List<HazardTile> tilesOf(TobSceneCache.SceneSnapshot snapshot) {
        List<HazardTile> tiles = new ArrayList<>();
        // Copies x and y from each Point, keeping the snapshot's order.
        for (Point tile : snapshot.hazardTiles) {
            tiles.add(new HazardTile(tile.x, tile.y));
        }
        return tiles;
    }

    /**
     * Runs only on the flusher thread, so writes to the file never overlap.
     */
    private static void flush() {
        try {
            List<String> lines = new ArrayList<>();
            // The queue is drained even after stopping, so queued lines are discarded rather than
            // piling up.
            traceQueue.drainTo(lines);
            // An empty drain writes nothing, so no file is created before the first line arrives.
            if (lines.isEmpty() || stopped) {
                return;
            }
            String block = String.join("", lines);
            // Measured in UTF-8 bytes, the same charset Files.writeString uses. The header line is
            // not counted.
            long size = block.getBytes(StandardCharsets.UTF_8).length;
            // The cap is 16 MiB (16,777,216 bytes). A block that would cross it is dropped whole,
            // and tracing stops for good.
            if (bytesWritten + size > 16L * 1024 * 1024) {
                stopped = true;
                return;
            }
            if (file == null) {
                Path scriptDir = ThievingAgent.scriptDirectory();
                Path directory = scriptDir.resolve("diagnostic-logs");
                // Files.createDirectories does nothing if the directory already exists.
                Files.createDirectories(directory);
                // Milliseconds in the name keep files apart. CREATE_NEW still fails on a clash,
                // which reaches the catch and stops tracing.
                file = directory.resolve("tob-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(LocalDateTime.now()) + ".tsv");
                Files.writeString(file, "# ToB numeric gameplay: frame/time/stage/cycle/tile; "
                        + "NPC index,id,tile,hp,max,animation,delay; projectiles; hazard tiles; native room objects. No credentials or private chat.\n", StandardOpenOption.CREATE_NEW);
                ThievingAgent.log("ToB local diagnostics: " + file.getFileName());
            }
            // Each block is appended whole; a failure here goes to the catch and stops tracing,
            // with bytesWritten left unchanged.
            Files.writeString(file, block, StandardOpenOption.APPEND);
            bytesWritten += size;
        } catch (Exception error) {
            stopped = true;
            ThievingAgent.log("ToB diagnostics stopped: " + ThievingAgent.describeError(error));
        }
    }

    private TobTrace() {}

    private static final class HazardTile {
        int x;
        int y;

        HazardTile(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
