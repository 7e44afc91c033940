/*
 * Builds the Swing column of CoX preparation controls and runs the kit check. Each preparation
 * button passes its work to runPreparation. That method refuses to start while a task is running,
 * disables the button and runs the work on the shared executor. The returned string becomes the
 * status line, and the button is re-enabled on the Swing thread afterwards. runCoxCheck reads
 * levels, inventory, equipment and the visible bank tab on the game thread. It then writes a text
 * report under the script directory and returns a one-line summary.
 */
package solritec.core;

import static solritec.core.CoxBudgetKit.budgetLayout;
import static solritec.core.SpawnActions.items;
import static solritec.core.SpawnActions.loadNativeItem;
import static solritec.core.ThievingAgent.describeError;
import static solritec.core.ThievingAgent.executor;
import static solritec.core.ThievingAgent.gameState;
import static solritec.core.ThievingAgent.refreshGameState;
import static solritec.core.ThievingAgent.running;
import static solritec.core.ThievingAgent.scriptDirectory;
import static solritec.core.ThievingAgent.setStatus;

import java.awt.Component;
import java.awt.Dimension;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import solritec.core.SpawnActions.InventoryItem;
import solritec.core.ThievingAgent.RunStopException;

/** CoX settings, kit check and development controls. */
final class CoxKitPanel
{
	static JPanel buildPanel()
	{
		JPanel panel = ControlPanel.createColumn();
		panel.add(CoxSettings.buildPanel());
		panel.add(Box.createVerticalStrut(7));

		JTextArea warning = ControlPanel.createWrappedText(
				"Budget target: 50-60b total. Use owned/free gear first. The Recovery "
						+ "kit also needs one Rune pouch. Encounter automation is still being verified "
						+ "against the current raid.",
				4);
		warning.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(warning);
		panel.add(Box.createVerticalStrut(7));

		JButton check = ControlPanel.createButton("Check CoX kit / bank");
		// The button is passed along so runPreparation can disable it while the check runs and
		// enable it again when the check ends.
		check.addActionListener(event -> runPreparation(check, () -> runCoxCheck()));
		panel.add(check);
		panel.add(Box.createVerticalStrut(7));

		JButton createPreset = ControlPanel.createButton("Save CoX Budget preset");
		createPreset.addActionListener(
				event -> runPreparation(createPreset, CoxBudgetKit::createBudgetPreset));
		panel.add(createPreset);
		panel.add(Box.createVerticalStrut(7));

		panel.add(CoxSnapshot.createSnapshotButton());
		panel.add(Box.createVerticalStrut(7));
		panel.add(CoxRoutine.createRouteSelector());
		panel.add(Box.createVerticalStrut(7));

		panel.add(ControlPanel.createMutedLabel("Vanguard protection (development)"));
		panel.add(Box.createVerticalStrut(7));
		panel.add(CoxRoutine.createProtectionSelector());
		panel.add(Box.createVerticalStrut(7));
		panel.add(CoxRoutine.createOlmTrialCheckBox());
		panel.add(Box.createVerticalStrut(7));
		panel.add(CoxRoutine.createRepeatCheckBox());
		panel.add(Box.createVerticalStrut(7));
		panel.add(CoxRoutine.createTestButton());

		// Caps the height at the preferred height so a box-layout parent cannot stretch this
		// column vertically, while the width may still grow.
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
		return panel;
	}

	private static void runPreparation(JButton source, Callable<String> work)
	{
		// Reads the shared running flag on the Swing thread. If a task is active, nothing is
		// scheduled and the button stays enabled.
		if (running)
		{
			setStatus("Stop the task before preparing CoX.");
			return;
		}
		// The button is disabled before scheduling, so a second click cannot queue the same work
		// while the first run is still pending.
		source.setEnabled(false);
		executor.execute(() -> {
			try
			{
				setStatus(work.call());
			}
			catch (Exception exception)
			{
				// Any failure becomes a status message instead of escaping the executor thread,
				// including the RunStopException thrown by the check.
				setStatus("CoX preparation: " + describeError(exception));
			}
			finally
			{
				// Re-enabling goes through invokeLater because this block runs on the executor
				// thread, not the Swing event thread. It happens after success and failure alike.
				SwingUtilities.invokeLater(() -> source.setEnabled(true));
			}
		});
	}

	static String runCoxCheck() throws Exception
	{
		StringBuilder report = new StringBuilder().append("RSPSMate CoX preparation / ")
				.append(Instant.now()).append('\n')
				.append("Budget target 50-60b; total maximum 60b including supplies.\n")
				.append("No purchase or game input is performed by this check.\n");

		List<String> levelIssues = new ArrayList<>();
		List<String> missingItems = new ArrayList<>();
		// A one-element array lets the game-thread lambda set a value that is read after the
		// lambda returns, because captured locals must be effectively final.
		boolean[] bankFullyChecked = { false };

		// All game reads happen inside one game-thread call. A RunStopException thrown here ends
		// the check before any report file is written.
		GameThreadDispatcher.runOnGameThread(() -> {
			refreshGameState();
			if (gameState != 30 || !AccountManager.getPinPrompt().isEmpty())
			{
				throw new RunStopException("Log in and finish the PIN first.");
			}

			levelIssues.addAll(CoxBudgetKit.missingStatShortfalls());
			report.append("LEVEL ISSUES: ")
					.append(levelIssues.isEmpty() ? "none" : String.join(", ", levelIssues))
					.append('\n');

			// Item ids from containers 3214 and 1688 are merged into one set, so an item counts as
			// visible if it appears in either container.
			Set<Integer> observed = new HashSet<>();
			for (InventoryItem item : items(3214))
			{
				observed.add(item.itemId);
			}
			for (InventoryItem item : items(1688))
			{
				observed.add(item.itemId);
			}
			// Container 5382 is read only when the primary interface is 23000 and 5382 is
			// reachable from it. Otherwise the summary says inventory/equipment only.
			bankFullyChecked[0] = BankHelper.getPrimaryId() == 23000
					&& BankHelper.collectReachable(23000).contains(5382);
			if (bankFullyChecked[0])
			{
				for (InventoryItem item : items(5382))
				{
					observed.add(item.itemId);
				}
			}
			report.append("Visible native bank tab checked: ").append(bankFullyChecked[0])
					.append(". Other bank tabs are not included; an unseen item is not proof that it is unowned.\n");

			// The TreeSet sorts the preset item ids, so the report lists each id once in ascending
			// order.
			for (int itemId : new TreeSet<>(CoxBudgetKit.distinctPresetItemIds()))
			{
				String name = loadNativeItem(itemId).name;
				boolean present = observed.contains(itemId);
				report.append(present ? "VISIBLE " : "NOT VISIBLE ").append(itemId)
						.append(' ').append(name).append('\n');
				if (!present)
				{
					missingItems.add(name);
				}
			}

			for (GearSwitch.Style style : GearSwitch.Style.values())
			{
				report.append("SWITCH ").append(style).append(' ')
						.append(budgetLayout.styleItems.get(style)).append('\n');
			}
			// Party details are added only when the primary interface is 32300. readState requires
			// the same condition, so it does not stop for that reason here.
			if (BankHelper.getPrimaryId() == 32300)
			{
				CoxPartyEntry.PartyState party = CoxPartyEntry.readState();
				report.append("PARTY ").append(party.header).append(" / ")
						.append(party.members).append(" / tomes=")
						.append(party.afflictions).append('\n');
			}
			report.append("Full encounter driver and current room/hazard validation: unfinished. No Ready action sent.\n");
		});

		// Each run replaces the previous report file. createDirectories also succeeds when the
		// folder already exists.
		Path reportPath = scriptDirectory().resolve("diagnostic-logs").resolve("cox-kit-check.txt");
		Files.createDirectories(reportPath.getParent());
		Files.writeString(reportPath, report, StandardCharsets.UTF_8);
		// Example: no shortfalls, three unseen items and no bank tab give "CoX: levels ready; 3
		// item types not visible (inventory/equipment only). Report:
		// diagnostic-logs/cox-kit-check.txt".
		return "CoX: "
				+ (levelIssues.isEmpty() ? "levels ready" : String.join(", ", levelIssues))
				+ "; " + missingItems.size() + " item types not visible"
				+ (bankFullyChecked[0] ? " (current bank tab only)" : " (inventory/equipment only)")
				+ ". Report: diagnostic-logs/cox-kit-check.txt";
	}

	private CoxKitPanel()
	{
	}
}
