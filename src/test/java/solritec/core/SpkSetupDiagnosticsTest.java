/*
 * Checks that the Setup tab's Slayer diagnostics button writes slayer-compatibility.txt holding
 * only the Slayer counter. The test gives the client two counters, deletes any old report, clicks
 * the button, waits for the status line, and then reads the file back.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Setup tab → Diagnostics → "Slayer diagnostics" writes slayer-compatibility.txt with the client's Slayer counter. */
class SpkSetupDiagnosticsTest {
    @Test
    void slayerDiagnosticsWriteTheSlayerCompatibilityReport() throws Exception {
        // There are two counters: the Slayer Task one must appear in the report, while the Daily
        // Thieving one and the username Tester must not.
        SpkBossesTest.give("username=Tester\ngameState=30\nplayer.x=3099\nplayer.y=3488\nlevel.3=99\n"
                + "counter.0=Slayer Task|Hill giants|15|Kill 15 hill giants\ncounter.1=Daily|Thieving|3|\n");
        Path report = ThievingAgent.scriptDirectory().resolve("slayer-compatibility.txt");
        // Deleting first means the isRegularFile check below can only pass if this click wrote the
        // file.
        Files.deleteIfExists(report);
        report.toFile().deleteOnExit(); // the data folder is target/classes here: keep it out of the next jar
        AbstractButton diagnostics = SpkStartTest.find(SpkThievingTest.panel, AbstractButton.class).stream()
                .filter(button -> "Slayer diagnostics".equals(button.getText())).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(diagnostics::doClick);
        SpkThievingTest.waitFor(10_000, () -> ThievingAgent.statusArea.getText().equals("Slayer diagnostics saved to slayer-compatibility.txt."),
                "no diagnostics status");
        assertTrue(Files.isRegularFile(report), report + " was not written");
        List<String> lines = Files.readAllLines(report, StandardCharsets.UTF_8);
        // The first line must match exactly, version included.
        assertEquals("RSPSMate 0.187.3 Slayer compatibility report; no credentials/chat history.", lines.get(0));
        assertTrue(lines.contains("counter: group=Slayer Task name=Hill giants value=15 tooltip=Kill 15 hill giants"), String.join("\n", lines));
        // Both the other counter's name and the account name are searched for in the whole report.
        assertFalse(String.join("\n", lines).contains("Thieving") || String.join("\n", lines).contains("Tester"),
                "the report holds a counter that is not Slayer's or the account name");
    }
}
