/*
 * Checks the BattleScape sidebar while no lease is held. It covers the window title, the seven
 * task titles in list order, and two agent log lines. It also checks that Play, Configure and even
 * a direct start all refuse to run without a grant.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BsStartTest {
	@Test
	void sidebarShowsTheSevenTasksAndPlayStaysBehindTheSignIn() throws Exception {
		final ScriptPanel panel = BsStandIn.start();
		// The client and gate state are shared across test classes in one JVM, so the lease is
		// revoked before the checks.
		BsStandIn.revoke();
		final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(panel);
		assertEquals("BattleScape", frame.getTitle());
		final List<String> titles = RuneLiteStandIn.onEdt(() -> {
			final List<String> names = new ArrayList<>();
			for (int i = 0; i < panel.scriptList.getModel().getSize(); i++) names.add(panel.scriptList.getModel().getElementAt(i).title);
			return names;
		});
		assertEquals(List.of("Mining", "Woodcutting", "PK Tournament", "Barrows", "Combat trainer", "Smelting", "Fisher-Cooker"), titles);
		final String log = Files.readString(Path.of(System.getProperty("solritec.logDir"), "rspsmate-battlescape.log"));
		assertTrue(log.contains("sidebar confirmed visible"), log);
		// The window title comes from a config default method, which runs on Java 17 only through the agent's fix.
		assertTrue(log.contains("Applied Java 17 configuration compatibility fix."), log);

		// No lease: Play and Configure stay disabled, and even a direct start is refused by the gate.
		RuneLiteStandIn.await(() -> RuneLiteStandIn.onEdt(() -> panel.playButton.isEnabled() ? null : Boolean.TRUE), 5_000);
		assertFalse(RuneLiteStandIn.onEdt(() -> panel.configureButton.isEnabled()));
		final int mark = BsStandIn.lines.size();
		RuneLiteStandIn.onEdt(() -> { panel.start(); return null; });
		assertTrue(BsStandIn.status().contains("Sign in through the RSPSMate launcher"), BsStandIn.status());
		// The 1.5 s wait gives a refused start time to print any ACTION line; none may appear
		// after the mark.
		Thread.sleep(1500);
		assertTrue(BsStandIn.lines.subList(mark, BsStandIn.lines.size()).stream().noneMatch(line -> line.startsWith("ACTION ")));
	}
}
