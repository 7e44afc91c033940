/*
 * Opens the fishing job's Configure dialog over an options file whose stored values lie outside
 * the dialog's ranges, presses OK, and reads the file back. The configure button is only polled
 * for after lease and select. Swing state is read on the event thread, and the file is polled
 * until the save replaces the old value.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BsConfigureTest {
	@AfterEach
	void clean() throws Exception {
		BsStandIn.revoke();
		// Deleting the options file keeps these stored values out of the other tests.
		Files.deleteIfExists(ScriptOptions.optionsFile());
	}

	@Test
	void configureOpensWithAStoredBatchAboveTheDialogRangeAndSavesItClamped() throws Exception {
		final ScriptPanel panel = BsStandIn.start();
		Files.createDirectories(ScriptOptions.optionsFile().getParent());
		// Both stored values are above the dialog's limits: the batch at 500000 and the eat
		// percent at 95.
		Files.writeString(ScriptOptions.optionsFile(), "FISHING.fishBatch=500000\nFISHING.eatPercent=95\n");
		BsStandIn.lease("fishing");
		BsStandIn.select("fishing");
		RuneLiteStandIn.await(() -> RuneLiteStandIn.onEdt(() -> panel.configureButton.isEnabled() ? Boolean.TRUE : null), 5_000);
		// The click is posted without waiting for it, so the test thread stays free to look for
		// the dialog it opens.
		SwingUtilities.invokeLater(panel.configureButton::doClick);
		final JDialog dialog = RuneLiteStandIn.await(() -> {
			for (final Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle().equals("Configure Fisher-Cooker")) return (JDialog) window;
			return null;
		}, 10_000);
		RuneLiteStandIn.onEdt(() -> { button(dialog, "OK").doClick(); return null; });
		// The batch spinner showed the stored 500000 clamped to its 100000 maximum, and OK saves that.
		final String saved = RuneLiteStandIn.await(() -> {
			final String text = Files.readString(ScriptOptions.optionsFile());
			// The file counts as saved only once the old 500000 is gone, which avoids reading the
			// file before OK has written it.
			return text.contains("FISHING.fishBatch=") && !text.contains("FISHING.fishBatch=500000") ? text : null;
		}, 5_000);
		assertTrue(saved.contains("FISHING.fishBatch=100000"), saved);
		// The stored 95 comes back clamped to 90.
		assertTrue(saved.contains("FISHING.eatPercent=90"), saved);
	}

	/**
	 * Searches nested containers depth first and returns the first button with the exact text, or
	 * null if none has it.
	 */
	private static AbstractButton button(final Container container, final String text) {
		for (final Component child : container.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
			if (child instanceof Container) {
				final AbstractButton found = button((Container) child, text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
