/*
 * Finds the player's current regular Slayer assignment by reading client objects through
 * reflective getters, counts task-completion chat messages during a slayer run and writes a
 * diagnostic report to the script directory. tallyProgress feeds the static parser and counter,
 * reset clears both together and getCounter reads the count. assignment prefers a counter entry
 * picked by findRegularTask and falls back to matchAssignment, which checks a dialogue assignment
 * against the entry attached to it.
 */
package solritec.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

final class SlayerCompat {

	/**
	 * Joined text of the last report written, so the file is rewritten only when its content
	 * changes.
	 */
	private static volatile String lastReport = "";

	/**
	 * Parser state passed to every collectItems call; reset clears it together with the counter so
	 * both start over at once.
	 */
	private static final ChatParser counterSource = new ChatParser();
	private static final AtomicLong counter = new AtomicLong();

	static void reset() {
		counterSource.reset();
		counter.set(0);
	}

	static long getCounter() {
		return counter.get();
	}

	/**
	 * Adds one for each game message that SlayerTasks treats as a completion. Nothing is read
	 * unless a client exists, the run is active in "slayer" mode and gameState is 30. Any
	 * exception drops that tally silently instead of reaching the caller.
	 */
	static void tallyProgress() {
		if (ThievingAgent.client != null && ThievingAgent.running && ThievingAgent.mode.equals("slayer")
				&& ThievingAgent.gameState == 30) {
			try {
				for (ChatParser.ChatMessage message : BarrowsProgress.collectItems(ThievingAgent.client, counterSource)) {
					if (message.isGameMessage() && SlayerTasks.isCompletionMessage(message.text))
						counter.incrementAndGet();
				}
			} catch (Exception ignored) {
			}
		}
	}

	static SlayerTasks.Assignment findCounter() throws Exception {
		Object state = BankHelper.injectInstance("rs.ui.a.f");
		List<?> entries = (List<?>) ThievingAgent.invokeGetter(state, "a");
		return findRegularTask(entries);
	}

	static SlayerTasks.Assignment assignment(SlayerTasks.Assignment dialogueAssignment) throws Exception {
		SlayerTasks.Assignment task = findCounter();
		return task != null ? task : matchAssignment(dialogueAssignment);
	}

	/**
	 * Returns null unless the extra object's runtime class is exactly rs.ui.a.b and its label
	 * passes the task check. The entry is accepted only when it parses to the same task name with
	 * a count of 0, and the result keeps that count and the entry.
	 */
	static SlayerTasks.Assignment matchAssignment(SlayerTasks.Assignment dialogueAssignment) throws Exception {
		if (dialogueAssignment == null || dialogueAssignment.extra == null
				|| !dialogueAssignment.extra.getClass().getName().equals("rs.ui.a.b"))
			return null;
		Object entry = dialogueAssignment.extra;
		String label = String.valueOf(ThievingAgent.invokeGetter(entry, "i"));
		if (!SlayerTasks.isSlayerTaskMessage(label)) return null;
		SlayerTasks.Assignment displayed = SlayerTasks.parseAssignmentFromText(
				String.valueOf(ThievingAgent.invokeGetter(entry, "h")),
				String.valueOf(ThievingAgent.invokeGetter(entry, "a")),
				String.valueOf(ThievingAgent.invokeGetter(entry, "n")));
		return displayed != null && displayed.count == 0
				&& SlayerTasks.sameTask(dialogueAssignment.name, displayed.name)
						? new SlayerTasks.Assignment(displayed.name, 0, entry) : null;
	}

	/**
	 * Returns at most one regular task. Entries outside the task group only record whether a boss
	 * counter exists. For example, a boss entry plus one regular entry returns the regular one, a
	 * boss entry alone throws, and an empty list returns null. An excluded name, or a second
	 * parsable regular entry, stops the run.
	 */
	static SlayerTasks.Assignment findRegularTask(List<?> entries) throws Exception {
		SlayerTasks.Assignment result = null;
		boolean boss = false;
		for (Object entry : entries) {
			String group = SlayerTasks.normalize(String.valueOf(ThievingAgent.invokeGetter(entry, "i")));
			String name = String.valueOf(ThievingAgent.invokeGetter(entry, "h"));
			String detail = String.valueOf(ThievingAgent.invokeGetter(entry, "n"));
			if (!SlayerTasks.isSlayerTaskMessage(group)) {
				// Remember a boss task counter so its presence can be reported if no regular task is found.
				boss |= group.contains("slayer task") && group.contains("boss")
						&& !group.contains("blood");
				continue;
			}
			if (SlayerTasks.isExcluded(name + " " + detail))
				throw new ThievingAgent.RunStopException("A boss/blood assignment cannot enter the regular Slayer loop.");
			SlayerTasks.Assignment task = SlayerTasks.parseAssignmentFromText(name,
					String.valueOf(ThievingAgent.invokeGetter(entry, "a")), detail);
			// Unparsable entries are skipped and do not count toward the ambiguity check.
			if (task == null) continue;
			if (result != null)
				throw new ThievingAgent.RunStopException("More than one regular Slayer counter is active; task selection is ambiguous.");
			result = new SlayerTasks.Assignment(task.name, task.count, entry);
		}
		if (result == null && boss)
			throw new ThievingAgent.RunStopException("An existing boss Slayer task is active. Finish or change it manually before starting regular Slayer.");
		return result;
	}

	static SlayerTasks.Assignment findActiveCounter() throws Exception {
		// Nothing is read while the client's fN value is nonzero. The open interface's text is
		// tried before the primary one.
		if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) != 0) return null;
		SlayerTasks.Assignment dialogue = SlayerTasks.parseAssignment(BankHelper.getAllNames(BankHelper.getOpenId()));
		if (dialogue != null) return dialogue;
		return SlayerTasks.parseAssignment(BankHelper.getAllNames(BankHelper.getPrimaryId()));
	}

	/**
	 * Spell widgets, Slayer counters and the interface ids are always listed. Tiles and nearby
	 * masters and spawners need gameState 30, and widget text needs fN to be 0. A failure is
	 * logged rather than thrown, so the report never interrupts the caller.
	 */
	static void writeCompatibilityReport() {
		try {
			List<String> lines = new ArrayList<>();
			lines.add("RSPSMate 0.187.3 Slayer compatibility report; no credentials/chat history.");
			lines.add("gameState=" + ThievingAgent.gameState + " main=" + BankHelper.getPrimaryId()
					+ " dialogue=" + BankHelper.getOpenId());
			if (ThievingAgent.gameState == 30) {
				lines.add("playerTile=" + ThievingAgent.playerTile() + " plane=" + ThievingAgent.plane());
			}
			lines.add("activeSpellbook=" + BankHelper.getTableId());
			for (int spell : new int[] {1167, 13045, 30075}) {
				Object widget = ThievingAgent.getWidget(spell);
				if (widget != null)
					lines.add("spell=" + spell + " name=" + ThievingAgent.getField2(widget, "at")
							+ " tooltip=" + ThievingAgent.getField2(widget, "Q"));
			}
			Object state = BankHelper.injectInstance("rs.ui.a.f");
			// Only counters whose group or name mention slayer after normalizing are listed.
			for (Object entry : (List<?>) ThievingAgent.invokeGetter(state, "a")) {
				String group = String.valueOf(ThievingAgent.invokeGetter(entry, "i"));
				String name = String.valueOf(ThievingAgent.invokeGetter(entry, "h"));
				if (SlayerTasks.normalize(group + " " + name).contains("slayer"))
					lines.add("counter: group=" + group + " name=" + name + " value="
							+ ThievingAgent.invokeGetter(entry, "a") + " tooltip=" + ThievingAgent.invokeGetter(entry, "n"));
			}
			if (ThievingAgent.gameState == 30) {
				for (SpawnActions.NearbyEntity master : SpawnActions.findNearbyMatching(RegularSlayer::isSlayerMaster))
					lines.add("master=" + master.id + " " + master.name + " tile=" + master.location);
				for (SceneTargets.Target spawner : SceneTargets.findTargets(SlayerTasks::isSpawnerOrb))
					lines.add("spawner=" + spawner.kind + " " + spawner.name + " tile=" + spawner.worldTile
							+ " actions=" + Arrays.toString(spawner.options));
			}
			if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0) {
				for (int root : new int[] {BankHelper.getPrimaryId(), BankHelper.getOpenId()})
					for (int id : BankHelper.collectReachable(root)) {
						// Empty text and the literal "null" are skipped, and newlines are
						// flattened so each widget fills one report line.
						String text = BankHelper.getItemName(id);
						// Widget text that looks like credentials is left out of the report.
						if (!text.isEmpty() && !text.equals("null")
								&& !SlayerTasks.normalize(text).matches(".*(?:password|pin|login|username).*"))
							lines.add("visible-widget=" + id + " root=" + root
									+ " text=" + text.replace('\n', ' '));
					}
			}
			String snapshot = String.join("\n", lines);
			if (!snapshot.equals(lastReport)) {
				Files.write(ThievingAgent.scriptDirectory().resolve("slayer-compatibility.txt"), lines, StandardCharsets.UTF_8);
				lastReport = snapshot;
			}
		} catch (Exception e) {
			ThievingAgent.log("Slayer report unavailable: " + ThievingAgent.describeError(e));
		}
	}

	private SlayerCompat() {
	
	}

}
