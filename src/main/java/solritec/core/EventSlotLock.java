/*
 * Coordinates clients through one slot file so that each Thieving event spawn is run by at most
 * one session. open takes an exclusive OS file lock without waiting and reads the previous
 * properties record. It treats that record as the same spawn when the two times are within three
 * minutes, and it refuses the slot when that spawn is finished, or committed by another session;
 * otherwise it rewrites the record with this session as owner. The returned object keeps the lock
 * and the channel open, markCommitted and finish update the record in place, and close releases
 * both.
 */
package solritec.core;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.UUID;

/**
 * Guards the Thieving event for a specific live spawn. Different spawns can
 * overlap, but a spawn cannot be taken by two clients at once and cannot be
 * replayed after a finished run, or by another session after a commit.
 */
final class EventSlotLock implements AutoCloseable {
    /**
     * 180,000 ms is three minutes; spawn times closer than this count as the same spawn.
     */
    static final long SPAWN_TOLERANCE_MS = 180_000L;
    /**
     * One random id is made per loaded class, so every lock opened through openWithSession in this
     * process shares one owner.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    private final FileChannel channel;
    private final FileLock lock;
    final long spawnTick;
    private final String owner;
    private boolean committed;
    private boolean finished;

    private EventSlotLock(FileChannel channel, FileLock lock, long spawnTick, String owner, boolean committed) {
        this.channel = channel;
        this.lock = lock;
        this.spawnTick = spawnTick;
        this.owner = owner;
        this.committed = committed;
    }

    /**
     * Non-positive times never match, so a missing record (spawn 0) always counts as a different
     * spawn. For example, 1_000_000 and 1_150_000 differ by 150 s and match, while 1_000_000 and
     * 1_200_000 differ by 200 s and do not.
     */
    static boolean withinTolerance(long spawn, long expected) {
        return spawn > 0 && expected > 0 && Math.abs(spawn - expected) <= SPAWN_TOLERANCE_MS;
    }

    static Path slotPath(Path location, boolean directory) {
        // A directory location is used as the root itself; for any other location, InstallLocator
        // derives the install root.
        Path root = directory ? location : InstallLocator.installRootOf(location);
        return root.toAbsolutePath().normalize().resolve(".multiclient").resolve("hexed-event.slot");
    }

    static Path defaultSlotPath() throws Exception {
        // Locates the slot from where this class was loaded, either a directory or an archive
        // file.
        Path location = Paths.get(EventSlotLock.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return slotPath(location, Files.isDirectory(location));
    }

    static EventSlotLock openWithSession(Path path, long spawnTick) throws IOException {
        return open(path, spawnTick, sessionId);
    }

    static EventSlotLock open(Path path, long spawnTick, String session) throws IOException {
        // A non-positive tick could never match a record, and an empty session could never be told
        // apart as an owner, so both are rejected.
        if (spawnTick <= 0 || session.isEmpty()) throw new IOException("Invalid Hexed event identity.");
        Files.createDirectories(path.toAbsolutePath().getParent());
        // CREATE lets the first client start with an empty file, and an empty file reads as having
        // no record.
        FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        FileLock fileLock = null;
        boolean acquired = false;
        try {
            try {
                // tryLock returns null when another process holds the lock, and it throws
                // OverlappingFileLockException when this JVM already holds it. Both cases mean the
                // slot is busy, so open returns null rather than failing.
                fileLock = channel.tryLock();
            } catch (OverlappingFileLockException live) {
                return null; // Another holder in this JVM holds the spawn.
            }
            if (fileLock == null) return null; // Another client holds the event.
            // The size cap bounds the buffer allocated next and keeps the int cast exact.
            if (channel.size() > 2048) throw new IOException("Invalid Hexed coordination record.");

            Properties old = new Properties();
            ByteBuffer residual = ByteBuffer.allocate((int) channel.size());
            // A single read may return fewer bytes, so reading repeats until the buffer is full or
            // the channel reports end of file.
            while (residual.hasRemaining() && channel.read(residual) >= 0) {
                // Continue until the complete previously owned record has been read.
            }
            if (residual.position() > 0) {
                old.load(new StringReader(new String(residual.array(), 0, residual.position(), StandardCharsets.UTF_8)));
            }
            long oldSpawn;
            try {
                oldSpawn = Long.parseLong(old.getProperty("spawn", "0"));
            } catch (NumberFormatException bad) {
                throw new IOException("Invalid Hexed spawn record.");
            }
            boolean sameSpawn = withinTolerance(oldSpawn, spawnTick);
            boolean committed = sameSpawn && Boolean.parseBoolean(old.getProperty("committed", "false"));
            boolean finished = sameSpawn && Boolean.parseBoolean(old.getProperty("finished", "false"));
            // Finished always blocks. A committed record blocks every session
            // except the one that owns it.
            if (sameSpawn && (finished || (committed && !session.equals(old.getProperty("owner"))))) return null;

            // For the same spawn, the recorded time is kept, so later tolerance checks stay
            // anchored to the first time seen rather than drifting. The committed flag carries
            // over from the old record. finished starts false here, because a same-spawn record
            // that was finished already returned null above.
            EventSlotLock result = new EventSlotLock(channel, fileLock, sameSpawn ? oldSpawn : spawnTick, session, committed);
            result.writeRecord();
            acquired = true;
            return result;
        } finally {
            // On a refusal or an exception, the lock and the channel are released here; on
            // success, the returned object owns them.
            if (!acquired) {
                if (fileLock != null) fileLock.release();
                channel.close();
            }
        }
    }

    boolean isHeld() { return lock.isValid() && channel.isOpen(); }

    /**
     * synchronized because writeRecord moves the position of the shared channel, and two writers
     * running at once could interleave their bytes.
     */
    synchronized void markCommitted() throws IOException {
        if (!committed) { committed = true; writeRecord(); }
    }

    /**
     * Finishing also marks the spawn committed, so the record blocks every later open for this
     * spawn, including one by the same owner.
     */
    synchronized void finish() throws IOException {
        committed = true; finished = true; writeRecord();
    }

    private void writeRecord() throws IOException {
        ByteBuffer data = ByteBuffer.wrap(("spawn=" + spawnTick + "\nowner=" + owner
                + "\ncommitted=" + committed + "\nfinished=" + finished + "\n").getBytes(StandardCharsets.UTF_8));
        // The record is written from the start and the file is truncated to its length, so a
        // shorter record leaves no tail of the old one. force(true) pushes it to disk, so the next
        // client to get the lock reads it.
        channel.position(0);
        while (data.hasRemaining()) channel.write(data);
        channel.truncate(data.limit());
        channel.force(true);
    }

    @Override
    public void close() throws IOException {
        // The channel is closed even if releasing the lock throws.
        try { if (lock.isValid()) lock.release(); } finally { channel.close(); }
    }
}
