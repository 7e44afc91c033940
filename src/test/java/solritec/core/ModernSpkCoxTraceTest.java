/*
 * Checks the agent's CoX combat trace on the newer SpawnPK layout: with solritec.cox.recordCombat
 * set, loading a room holding Tekton must write a cox-combat file under the script's
 * diagnostic-logs folder, containing a Tekton frame and the room's name. trace joins the text of
 * every matching file and returns an empty string while the folder cannot be listed, so the wait
 * keeps polling until the file appears.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The CoX combat trace (-Dsolritec.cox.recordCombat=true) on the newer SpawnPK client layout, the only one it reads. */
class ModernSpkCoxTraceTest {
    @Test
    void aCoxRoomWithTektonIsTracedToItsFile() throws Exception {
        SpkThievingTest.start();
        System.setProperty("solritec.cox.recordCombat", "true");
        try {
            SpkCoxTest.load(SpkCoxTest.ROOM);
            Path logs = ThievingAgent.scriptDirectory().resolve("diagnostic-logs");
            SpkThievingTest.waitFor(10_000, () -> trace(logs, "cox-combat-").contains("\t1,0,5657,3322,5263,300,300,"), "no Tekton frame in a cox-combat trace");
            assertTrue(trace(logs, "cox-combat-").contains("\tTEKTON/"), "the frame does not name the room");
        } finally {
            // Cleared even on failure, so later tests in the same JVM do not record traces.
            System.clearProperty("solritec.cox.recordCombat");
        }
    }

    /** The text of the diagnostic files whose names start with prefix. */
    static String trace(Path logs, String prefix) {
        try (Stream<Path> files = Files.list(logs)) {
            StringBuilder text = new StringBuilder();
            for (Path file : (Iterable<Path>) files::iterator) if (file.getFileName().toString().startsWith(prefix)) text.append(Files.readString(file));
            return text.toString();
        } catch (java.io.IOException missing) {
            return "";
        }
    }
}
