/*
 * Launches a client by reflection once per JVM with a scenario file, copies System.out so that
 * every printed line is kept, and offers event-thread lookups into the agent panel plus polling
 * helpers for ACTION lines. start must run first: it sets panel, which button, tasks and status
 * search, and it begins filling lines, which action and actionsSince read. Every wait polls
 * against a deadline and fails with an AssertionError.
 */
package solritec.core;

import java.awt.Component;
import java.awt.Container;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Starts a RuneLite-based stand-in client (Ragnar, Lunite) once per JVM, the agent already loaded by
 * -javaagent, waits for the agent's sidebar panel to show in its window, and keeps the ACTION lines
 * the client prints.
 */
final class RuneLiteStandIn {
	/**
	 * Every line printed after start, in order; a CopyOnWriteArrayList lets the printing thread
	 * add lines while test threads read them.
	 */
	static final List<String> lines = new CopyOnWriteArrayList<>();
	static Class<?> main;
	static Container panel;

	/** Runs main of the stand-in with the scenario and waits until the given agent panel shows. */
	static synchronized Container start(final String mainClass, final String scenario, final Supplier<Container> agentPanel) throws Exception {
		// Later calls return the first panel even when given other arguments, so the first caller
		// fixes the client and the scenario.
		if (panel != null) return panel;
		final PrintStream original = System.out;
		// Each byte still reaches the original stream; bytes gather into a line until a newline,
		// which is not kept. The PrintStream encodes with ISO-8859-1, one byte per character, so
		// casting a byte back to char restores characters up to U+00FF.
		System.setOut(new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();

			@Override
			public synchronized void write(final int b) {
				original.write(b);
				if (b == '\n') {
					lines.add(line.toString());
					line.setLength(0);
				} else line.append((char) b);
			}
		}, true, StandardCharsets.ISO_8859_1));
		// The scenario text goes to a temporary properties file because main takes the file's path
		// as its only argument.
		final Path file = Files.createTempFile("scenario", ".properties");
		Files.writeString(file, scenario);
		main = Class.forName(mainClass);
		main.getMethod("main", String[].class).invoke(null, (Object) new String[] {file.toString()});
		// The panel counts as found only once the supplier returns it non-null and showing, within
		// 60 s.
		panel = await(() -> { final Container found = agentPanel.get(); return found != null && found.isShowing() ? found : null; }, 60_000);
		return panel;
	}

	/** The test's own lease, as the membership service grants it: the grant keys and admin flag given. */
	static void lease(final boolean admin, final String... grants) {
		final long now = System.currentTimeMillis();
		final Properties response = new Properties();
		response.setProperty("active", "true");
		response.setProperty("validUntil", Long.toString(now + 60_000L));
		response.setProperty("rightsVersion", "1");
		response.setProperty("admin", Boolean.toString(admin));
		for (final String grant : grants) response.setProperty("grant." + grant, "true");
		MembershipGate.applyProperties(response, now, false);
	}

	static AbstractButton button(final String text) throws Exception {
		// The first button whose text equals text exactly, or null when none does; the search runs
		// on the event thread.
		return onEdt(() -> all(panel, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null));
	}

	static List<String> tasks() throws Exception {
		return onEdt(() -> {
			// Titles come, by toString, from the first JList found depth-first under panel.
			final JList<?> list = all(panel, JList.class).get(0);
			final List<String> titles = new ArrayList<>();
			for (int i = 0; i < list.getModel().getSize(); i++) titles.add(list.getModel().getElementAt(i).toString());
			return titles;
		});
	}

	/** The text of the panel's Status tab. */
	static String status() throws Exception {
		return onEdt(() -> {
			final JTabbedPane tabs = all(panel, JTabbedPane.class).get(0);
			// The Status tab is found by its title, then its first JTextArea is read.
			return all((Container) tabs.getComponentAt(tabs.indexOfTab("Status")), JTextArea.class).get(0).getText();
		});
	}

	/** The first ACTION line after index from that contains every part. */
	static String action(final int from, final String... parts) throws Exception {
		return await(() -> {
			// Each part is matched as a substring, so the order of parts does not matter; lines at
			// index from or later count even if printed before the call.
			for (final String line : lines.subList(from, lines.size()))
				if (line.startsWith("ACTION ") && List.of(parts).stream().allMatch(line::contains)) return line;
			return null;
		}, 20_000);
	}

	static List<String> actionsSince(final int from) {
		// Returns at once, without waiting, whatever ACTION lines have been printed so far.
		return lines.subList(from, lines.size()).stream().filter(line -> line.startsWith("ACTION ")).toList();
	}

	static <T extends Component> List<T> all(final Component root, final Class<T> type) {
		final List<T> found = new ArrayList<>();
		// Depth-first with the root first, so get(0) is the outermost match.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof Container)
			for (final Component child : ((Container) root).getComponents()) found.addAll(all(child, type));
		return found;
	}

	static <T> T onEdt(final Callable<T> call) throws Exception {
		// One-element arrays carry the result and any exception out of the lambda; an Exception
		// from call is rethrown here as itself, not wrapped.
		final Object[] result = {null};
		final Exception[] error = {null};
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = call.call(); } catch (final Exception e) { error[0] = e; }
		});
		if (error[0] != null) throw error[0];
		@SuppressWarnings("unchecked") final T value = (T) result[0];
		return value;
	}

	static <T> T await(final Callable<T> condition, final long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		while (true) {
			final T value = condition.call();
			// Only null means not yet: a condition that returns Boolean.FALSE ends the wait at
			// once, so a boolean condition must return null while unmet.
			if (value != null) return value;
			// The condition is tried before the clock is read, so it runs at least once even when
			// millis is zero.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + millis + " ms");
			Thread.sleep(100);
		}
	}

	private RuneLiteStandIn() {}
}
