/*
 * Gives channel files a read and write pair. readMessage parses a whole file as UTF-8 properties,
 * and writeMessage takes already-formatted text, stages it beside the target and renames it into
 * place. Both pass IOException to the caller and never retry.
 */
package solritec.core;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Reads and writes the small properties files exchanged through a channel directory
 * (control, state, view, manager and client files). A write goes to a temporary file in the
 * same directory and is then moved over the target, so a reader never sees half a message.
 */
final class MessageFiles {
    /**
     * A missing or unreadable file propagates as IOException, and an empty file yields an empty
     * Properties.
     */
    static Properties readMessage(Path path) throws IOException {
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            values.load(reader);
        }
        return values;
    }

    static void writeMessage(Path path, String data) throws IOException {
        // toAbsolutePath makes sure a bare file name still has a parent directory to create and
        // write into.
        Path directory = path.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        // The temporary file must sit in the target's directory so the move is a rename within one
        // file system. Its name starts with the target's file name and ends in .tmp.
        Path temporary = Files.createTempFile(directory, path.getFileName().toString() + ".", ".tmp");
        try {
            Files.write(temporary, data.getBytes(StandardCharsets.UTF_8));
            // If an atomic move is not supported, it falls back to a plain replacing move.
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException fallback) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes a
            // leftover when the write or the move failed.
            Files.deleteIfExists(temporary);
        }
    }

    private MessageFiles() {}
}
