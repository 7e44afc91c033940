package solritec.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;


/**
 * Starts the BattleScape stand-in client (once per JVM, the agent already loaded by -javaagent),
 * finds the agent's sidebar panel in its window, and keeps the ACTION lines the client prints.
 */
final class BsStandIn {
	/**
	 * This is the same list RuneLiteStandIn fills with every line the client prints, so indexes
	 * stay valid across tests in one JVM.
	 */
	static final List<String> lines = RuneLiteStandIn.lines;
	/** Home: the portal nexus and a bank booth two tiles from the player. */
	static final String HOME = "player.x=3090\nplayer.y=3500\nlevel.HITPOINTS=99\nobject.90=26645,3094,3500\n"
			+ "objdef.26645=Portal Nexus|Teleport Menu\nobject.91=10583,3091,3501\nobjdef.10583=Bank booth|;Bank\n";
	/** The bank interface open, with its item container. */
	static final String BANK_OPEN = "widget.12.0=Bank\nwidget.12.13=\n"
			+ "widget.12.13.actions=Withdraw-1;Withdraw-5;Withdraw-10;Withdraw-X;Withdraw-All\n";
	private static Object client;
	private static ScriptPanel panel;

	static synchronized ScriptPanel start() throws Exception {
		if (panel != null) return panel;
		panel = (ScriptPanel) RuneLiteStandIn.start("bs.BattleScape", "username=tester\n", BsStandIn::findPanel);
		client = RuneLiteStandIn.main.getField("client").get(null);
		return panel;
	}

	static ScriptPanel panel() {
		return panel;
	}

	/**
	 * A panel inside a window that is not showing does not count, so this returns null until the
	 * sidebar is on screen.
	 */
	private static ScriptPanel findPanel() {
		for (final Window window : Window.getWindows()) {
			final ScriptPanel found = find(window);
			if (found != null && found.isShowing()) return found;
		}
		return null;
	}

	private static ScriptPanel find(final Component component) {
		if (component instanceof ScriptPanel) return (ScriptPanel) component;
		if (component instanceof Container)
			for (final Component child : ((Container) component).getComponents()) {
				final ScriptPanel found = find(child);
				if (found != null) return found;
			}
		return null;
	}

	/** Loads a new world into the running stand-in (scenario keys as in its scenario file). */
	static void world(final String scenario) throws Exception {
		final Properties properties = new Properties();
		properties.load(new StringReader(scenario));
		// client is held only as an Object, so its load(Properties) method is called by
		// reflection; start must have run first, or client is still null here.
		client.getClass().getMethod("load", Properties.class).invoke(client, properties);
	}

	/** The test's own active lease for one BattleScape task, as the membership service grants it. */
	static void lease(final String task) {
		final long now = System.currentTimeMillis();
		final Properties response = new Properties();
		response.setProperty("active", "true");
		// The lease is valid for 60 s from now and grants only bs.<task>.
		response.setProperty("validUntil", Long.toString(now + 60_000L));
		response.setProperty("rightsVersion", "1");
		response.setProperty("grant.bs." + task, "true");
		MembershipGate.applyProperties(response, now, false);
	}

	static void revoke() {
		// An empty response carries no active flag. Every AfterEach calls this so that no grant
		// outlives its test.
		MembershipGate.applyProperties(new Properties(), System.currentTimeMillis(), false);
	}

	/** Selects the task in the list and presses Play once the panel enables it. */
	static void play(final String task) throws Exception {
		select(task);
		RuneLiteStandIn.await(() -> RuneLiteStandIn.onEdt(() -> panel.playButton.isEnabled() ? Boolean.TRUE : null), 5_000);
		RuneLiteStandIn.onEdt(() -> { panel.playButton.doClick(); return null; });
	}

	static void select(final String task) throws Exception {
		RuneLiteStandIn.onEdt(() -> {
			panel.scriptList.clearSelection(); // so the task's saved options are read again
			// If no entry's id matches, nothing stays selected; with duplicate ids, the last match
			// wins.
			for (int i = 0; i < panel.scriptList.getModel().getSize(); i++)
				if (panel.scriptList.getModel().getElementAt(i).id.equals(task)) panel.scriptList.setSelectedIndex(i);
			return null;
		});
	}

	static void stop() throws Exception {
		// Does nothing before start, so an AfterEach that runs after a failed start does not
		// throw.
		if (panel != null) RuneLiteStandIn.onEdt(() -> { panel.stopButton.doClick(); return null; });
	}

	static String status() throws Exception {
		return RuneLiteStandIn.onEdt(() -> panel.statusArea.getText());
	}

	/** The first ACTION line after index from that contains every part. */
	static String action(final int from, final String... parts) throws Exception {
		// Polls for up to 20 s. The parts may appear in the line in any order, and lines before
		// from are never matched.
		return RuneLiteStandIn.await(() -> {
			for (final String line : lines.subList(from, lines.size()))
				if (line.startsWith("ACTION ") && List.of(parts).stream().allMatch(line::contains)) return line;
			return null;
		}, 20_000);
	}

	/** The server's world after its part, then the ACTION line the agent sends in it. */
	static void step(final String world, final String... parts) throws Exception {
		// The mark is taken before the world loads, so only actions sent in reply to that world
		// can match.
		final int mark = lines.size();
		world(world);
		action(mark, parts);
	}

	/**
	 * The production menu (group 270) opened over the world: All is clicked on the canvas, then the item (option 1)
	 * picked by its key.
	 */
	static void productionMenu(final String world, final int item) throws Exception {
		final int mark = lines.size();
		world(world + "widget.270.12=All\nwidget.270.12.if3=true\nwidget.270.12.bounds=40,420,40,30\n"
				+ "widget.270.15=\nwidget.270.15.if3=true\nwidget.270.15.item=" + item + "\nwidget.270.15.bounds=100,400,60,60\n");
		// 17694732 is 270 × 65536 + 12 and 17694735 is 270 × 65536 + 15, the packed ids of
		// widget.270.12 (All) and widget.270.15 (the item slot) loaded above.
		action(mark, "choose widget=17694732", "text=All");
		action(mark, "choose widget=17694735", "item=" + item);
	}

	private BsStandIn() {}
}
