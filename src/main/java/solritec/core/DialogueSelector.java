/*
 * Chooses a numbered dialogue option by key instead of a click. dialogueKeyFor collects the open
 * dialogue's option widgets, and buildDialogueKey turns them into a key number plus a signature of
 * every option. selectDialogueOption builds that key on the calling thread and pauses. On the game
 * thread it builds the key again, requires an exact match and an accepted label, and only then
 * calls pressDialogueKey. pressDialogueKey replays the key release and checks which action was
 * queued.
 */
package solritec.core;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

final class DialogueSelector {
	/**
	 * order holds the option's y coordinate, as filled in by dialogueKeyFor, and is used to number
	 * options from top to bottom.
	 */
	static final class WidgetEntry {
		final int widgetId, order;
		final String label;

		WidgetEntry(int widgetId, int order, String label) {
			this.widgetId = widgetId; this.order = order; this.label = label;
		}
	}
	static final class DialogueKey {
		final int rootId, widgetId, key;
		final String signature;

		DialogueKey(int rootId, int widgetId, int key, String signature) {
			this.rootId = rootId;
			this.widgetId = widgetId;
			this.key = key;
			this.signature = signature;
		}

		/**
		 * Every field must be equal, signature included, so any change to an option's id, position
		 * or text makes an earlier key stale.
		 */
		boolean matches(DialogueKey other) {
			return other != null && rootId == other.rootId
					&& widgetId == other.widgetId && key == other.key
					&& signature.equals(other.signature);
		}
	}

	static boolean randomBoolean(Random random) { return random.nextBoolean(); }

	/**
	 * Expected option count for each of the four supported roots; 0 marks a root as unsupported.
	 */
	static int count(int rootId) {
		return switch (rootId) {
			case 2459 -> 2;
			case 2469 -> 3;
			case 2480 -> 4;
			case 2492 -> 5;
			default -> 0;
		};
	}

	/**
	 * Returns null for an unsupported root, a wrong entry count, a blank label, a duplicate widget
	 * id or order, or a target that is not listed. Example: root 2469 needs 3 entries; with orders
	 * 300, 250 and 350 and the target at 300, sorting gives 250, 300, 350, so the key is 2.
	 */
	static DialogueKey buildDialogueKey(int rootId, int targetWidget,
			List<WidgetEntry> entries) {
		int expected = count(rootId);
		if (expected == 0 || entries.size() != expected) return null;
		// Sorts a copy, so the caller's list keeps its order.
		var ordered = new ArrayList<>(entries);
		ordered.sort(Comparator.comparingInt(option -> option.order));
		var signature = new StringBuilder();
		int key = 0;
		Set<Integer> ids = new HashSet<>(), orders = new HashSet<>();
		for (int i = 0; i < ordered.size(); i++) {
			var option = ordered.get(i);
			if (option.label == null || option.label.isBlank()
					|| !ids.add(option.widgetId) || !orders.add(option.order)) {
				return null;
			}
			signature.append(option.widgetId).append(':').append(option.order)
					.append(':').append(option.label).append('\n');
			if (option.widgetId == targetWidget) key = i + 1;
		}
		return key == 0 ? null : new DialogueKey(rootId, targetWidget, key,
				signature.toString());
	}

	private static DialogueKey dialogueKeyFor(int rootId, int targetWidget) throws Exception {
		// Builds no key unless the client is in the expected state: no primary id, this root open
		// in both BankHelper and field "gp", field "fN" equal to 0, and no PIN prompt.
		if (count(rootId) == 0 || BankHelper.getPrimaryId() != -1
				|| BankHelper.getOpenId() != rootId
				|| ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "gp")) != rootId
				|| ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) != 0
				|| !AccountManager.getPinPrompt().isEmpty()) return null;
		var entries = new ArrayList<WidgetEntry>();
		for (int widgetId : BankHelper.collectReachable(rootId)) {
			Object widget = ThievingAgent.getWidget(widgetId);
			// Only widgets whose "aI" is 4 and "M" is 1 are treated as options; if any of them has
			// no screen point, the whole key is dropped.
			if (ThievingAgent.toInt(ThievingAgent.getField2(widget, "aI")) != 4
					|| ThievingAgent.toInt(ThievingAgent.getField2(widget, "M")) != 1) continue;
			var point = ThievingAgent.findWidgetPoint(rootId, widgetId, new HashSet<>());
			if (point == null) return null;
			entries.add(new WidgetEntry(widgetId, point.y, BankHelper.getItemName(widgetId)));
		}
		return buildDialogueKey(rootId, targetWidget, entries);
	}

	/** Replays the client's numbered dialogue shortcut through its key listener; never clicks. */
	static boolean pressDialogueKey(Object dialogState, Component canvas, int key)
			throws Exception {
		if (key < 1 || key > 5) throw new IllegalArgumentException("Not a supported dialogue number");
		// If either field is already set, nothing is pressed and false is returned.
		if (ThievingAgent.getField2(dialogState, "ap") != null
				|| ThievingAgent.getField2(dialogState, "at") != null) {
			return false;
		}
		// VK_0 + key is also the digit's character code, so both the key code and the character of
		// the event name the same digit.
		dialogState.getClass().getMethod("keyReleased", KeyEvent.class).invoke(dialogState,
				new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
						0, KeyEvent.VK_0 + key, (char) (KeyEvent.VK_0 + key)));
		Object action = ThievingAgent.getField2(dialogState, "ap");
		String expected = "::dialogueoption " + key;
		// Success only when the queued action names exactly this option number; any other queued
		// action stops the run, and none at all returns false.
		if (expected.equals(action)) return true;
		if (action != null) {
			throw new ThievingAgent.RunStopException("A different native input was queued during dialogue selection; no fallback click was sent.");
		}
		return false;
	}

	static boolean selectDialogueOption(long capturedRun, int rootId, int targetWidget,
			Predicate<String> expectedLabel) throws Exception {
		// Only runs from a worker thread, because it pauses and then hands the press to the game
		// thread.
		if (GameThreadDispatcher.onGameThread() || SwingUtilities.isEventDispatchThread()) return false;
		var expectedKey = dialogueKeyFor(rootId, targetWidget);
		if (expectedKey == null) return false;
		ThievingAgent.pause2(capturedRun, 125);
		// A one-element array lets the game-thread lambda report its result.
		boolean[] pressed = new boolean[1];
		GameThreadDispatcher.runOnGameThread(() -> {
			ThievingAgent.checkRunning(capturedRun);
			// The key is rebuilt on the game thread, so a dialogue that changed during the 125 ms
			// pause is not answered.
			if (!expectedKey.matches(dialogueKeyFor(rootId, targetWidget))
					|| !expectedLabel.test(BankHelper.getItemName(targetWidget))) return;
			pressed[0] = pressDialogueKey(ThievingAgent.client, ThievingAgent.gameCanvas, expectedKey.key);
			if (pressed[0]) ThievingAgent.log("Numbered dialogue option: root=" + rootId
					+ " widget=" + targetWidget + " key=" + expectedKey.key);
		});
		return pressed[0];
	}
	private DialogueSelector() {}
}
