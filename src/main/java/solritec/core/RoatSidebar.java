package solritec.core;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

final class RoatSidebar extends JPanel {
	private static final long serialVersionUID = 1L;

	final VipPkPanel vipPanel = new VipPkPanel();
	final WatchlistPanel watchlist = new WatchlistPanel();
	final JTextArea taskDescription = ControlPanel.createWrappedText("", 13);
	final JTextArea statusText = ControlPanel.createWrappedText("Ready.", 3);
	final JTextArea diagnostics = ControlPanel.createWrappedText("Native binding diagnostics", 14);
	final JTextArea summary = ControlPanel.createWrappedText("Normal raids: 0", 2);
	final JButton configureButton = ControlPanel.createButton("Configure");
	final JButton playButton = ControlPanel.createButton("Play");
	final JButton pauseButton = ControlPanel.createButton("Pause");
	final JButton stopButton = ControlPanel.createStopButton();
	final JList<Server.ServerTask> taskList = new JList<>(Server.ROAT.listTasks()
			.toArray(new Server.ServerTask[0]));
	final Timer refreshTimer = new Timer(500, event -> refresh());

	RoatSidebar() {
		super(new BorderLayout());
		setPreferredSize(new Dimension(350, 503));
		setMinimumSize(new Dimension(280, 400));
		setBackground(ControlPanel.backgroundColor);
		add(new BrandPanel(Server.ROAT), BorderLayout.NORTH);

		JPanel liveCard = ControlPanel.createColumn();
		liveCard.add(statusText);
		liveCard.add(summary);
		JPanel statusColumn = ControlPanel.createColumn();
		statusColumn.add(ControlPanel.createSection("Live session", liveCard));
		ControlPanel.addSpacer(statusColumn);
		statusColumn.add(diagnostics);

		JTabbedPane tabs = new JTabbedPane();
		ControlPanel.styleTabs(tabs);
		taskList.setSelectedIndex(0);
		ListStyles.styleList(taskList, Server.ROAT, value -> ((Server.ServerTask) value).id);
		tabs.addTab("Tasks", ControlPanel.wrapInScrollPane(
				ListStyles.wrapListPanel(taskList, taskDescription)));
		tabs.addTab("Status", ControlPanel.wrapInScrollPane(statusColumn));
		tabs.addTab("Watchlist", watchlist);
		tabs.addTab("◆ PK Assist", vipPanel);
		tabs.addTab("Setup", ControlPanel.wrapInScrollPane(BreakSettingsUi.create(Server.ROAT,
				RoatIntegration::running,
				() -> {})));
		add(ControlPanel.wrapTabs(tabs), BorderLayout.CENTER);
		add(ControlPanel.createButtonGrid(configureButton, playButton, pauseButton, stopButton),
				BorderLayout.SOUTH);

		taskList.addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting() && taskList.getSelectedValue() != null) {
				RoatIntegration.selected = taskList.getSelectedValue().id;
				taskDescription.setText(taskList.getSelectedValue().description + "\n\n"
						+ (RoatIntegration.isLooterScript(RoatIntegration.selected)
								? "Bank at " + RoatIntegration.selectedConfig().valueGoal
										+ " PKP after finishing the current drop. Full inventories "
										+ "are banked before returning to the same pile. Start "
										+ "without restrictive equipment. Combat levels, including "
										+ "Ranged, are adjusted only in the safe zone."
								: "Wear magic gear before Play. Inventory slots 1 to 6 are melee; "
										+ "7 to 12 are ranged, counted left to right, row by row. "
										+ "Empty switch slots are allowed. Put ammunition in your "
										+ "gear or switch slots; supplies and a filled Rune pouch "
										+ "or loose Water Strike runes go after slot 12."));
				refresh();
			}
		});
		taskDescription.setText(taskList.getSelectedValue().description);
		configureButton.addActionListener(event -> openConfiguration());
		playButton.addActionListener(event -> RoatIntegration.play());
		pauseButton.addActionListener(event -> RoatIntegration.pause());
		stopButton.addActionListener(event -> RoatIntegration.stop());
		ControlPanel.styleComponents(this);
		refresh();
	}

	void refresh() {
		RaidBot bot = RoatIntegration.coxScript;
		BarrowsConfig scanBot = RoatIntegration.looter;
		boolean running = RoatIntegration.running();
		boolean paused = RoatIntegration.paused();
		vipPanel.refresh();
		statusText.setText(RoatIntegration.currentStatus());
		if (scanBot != null && scanBot.config.vip) {
			watchlist.refresh(scanBot.competitors.rows, scanBot.competitors.incomingDamage,
					scanBot.competitors.unassignedDamage);
		} else {
			watchlist.setEntries(Collections.emptyList());
		}
		diagnostics.setText(RoatIntegration.hudText
				+ (scanBot == null || !scanBot.config.vip ? "" : "\n\n" + scanBot.competitors.report));
		summary.setText(scanBot == null || !RoatIntegration.isLooterScript(RoatIntegration.selected)
				? (bot == null ? "Normal raids: 0"
				: bot.raidsDone + " confirmed raids / " + bot.deathCount + " deaths\n"
						+ "Stage: " + bot.stage + " / phase " + bot.phase)
				: scanBot.lootedCount + " items picked / " + scanBot.bankedValue + " PKP banked\n"
						+ scanBot.bankTrips + " bank trips / " + scanBot.nextLevelResetTrip);
		playButton.setEnabled(RoatIntegration.gameBinding != null && (!running || paused));
		playButton.setText(running && paused ? "Resume" : "Play");
		pauseButton.setEnabled(running && !paused);
		pauseButton.setText("Pause");
		stopButton.setEnabled(running || RoatIntegration.playPending);
		if (RoatIntegration.pkAssistant != null && RoatIntegration.pkAssistant.active) {
			playButton.setEnabled(paused && MembershipGate.hasVip());
			configureButton.setEnabled(false);
			summary.setText("VIP PK Assistant / " + (paused ? "paused" : "running") + "\n"
					+ StatusHud.formatElapsed(RoatIntegration.pkAssistant.enabledAt));
		} else {
			ListStyles.updateButtons(playButton, configureButton, taskList, Server.ROAT,
					RoatIntegration.selected,
					RoatIntegration.gameBinding != null && (!running || paused), !running);
		}
		boolean startupPending = RoatIntegration.playPending
				&& MembershipGate.isPendingFor(RoatIntegration.selected);
		if (startupPending) {
			playButton.setEnabled(false);
			configureButton.setEnabled(false);
		}
		taskList.setEnabled(!running && !startupPending);
	}

	void openConfiguration() {
		if (RoatIntegration.running()) {
			return;
		}
		if (RoatIntegration.isLooterScript(RoatIntegration.selected)) {
			openLooterDialog();
			return;
		}
		RaidBot.RaidConfig current = RoatIntegration.coxConfig;
		JTextField kit = new JTextField(current.kitName, 18);
		JPanel form = new JPanel(new GridLayout(0, 2, 7, 7));
		JSpinner raidLimit = new JSpinner(new SpinnerNumberModel(current.maxRaids, 0, 10000, 1));
		JSpinner healBelow = new JSpinner(new SpinnerNumberModel(current.healPercent, 45, 85, 1));
		JSpinner prayerBelow = new JSpinner(new SpinnerNumberModel(current.prayerFloor, 15, 50, 1));
		JSpinner bolts = new JSpinner(new SpinnerNumberModel(current.boltTarget, 1, 100000, 100));
		JCheckBox repeat = new JCheckBox("Repeat after banking", current.repeat);
		JCheckBox labels = new JCheckBox("Show inventory slot labels", current.showGuide);

		form.add(new JLabel("Saved Custom Kit name (blank = current gear)"));
		form.add(kit);
		form.add(new JLabel("Raid limit (0 = unlimited)"));
		form.add(raidLimit);
		form.add(new JLabel("Heal below HP %"));
		form.add(healBelow);
		form.add(new JLabel("Restore prayer below"));
		form.add(prayerBelow);
		form.add(new JLabel("Bolts (current gear mode only)"));
		form.add(bolts);
		form.add(new JLabel("Serp / toxic trident recharge"));
		form.add(new JLabel("Keep Zulrah scales in the bank"));
		form.add(repeat);
		form.add(new JLabel("Normal mode only"));
		form.add(new JLabel("Magic"));
		form.add(new JLabel("Wear before Play"));
		form.add(new JLabel("Melee switches"));
		form.add(new JLabel("Inventory slots 1 to 6"));
		form.add(new JLabel("Ranged switches"));
		form.add(new JLabel("Inventory slots 7 to 12"));
		form.add(new JLabel("Slot order"));
		form.add(new JLabel("Left to right, row by row"));
		form.add(new JLabel("Rune pouch (filled)"));
		form.add(new JLabel("Recommended slot 13"));
		form.add(new JLabel("Overload / Xeric aid"));
		form.add(new JLabel("14 / 15 to 20"));
		form.add(new JLabel("Revitalisation / Prayer enhance"));
		form.add(new JLabel("21 to 23 / 24"));
		form.add(new JLabel("Sanfew / Stamina (two each)"));
		form.add(new JLabel("25 to 26 / 27 to 28"));
		form.add(new JLabel("Empty switch slots"));
		form.add(new JLabel("Allowed; supplies may fill them"));
		form.add(labels);
		form.add(new JLabel("M1 to M6 / R1 to R6"));
		JPanel content = new JPanel(new BorderLayout(14, 0));
		content.setOpaque(false);
		content.add(form, BorderLayout.CENTER);
		content.add(RoatSetupGuide.diagram(), BorderLayout.EAST);

		if (JOptionPane.showConfirmDialog(this, content, "RoatPkz CoX configuration",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		try {
			raidLimit.commitEdit();
			healBelow.commitEdit();
			prayerBelow.commitEdit();
			bolts.commitEdit();
			RaidBot.RaidConfig updated = new RaidBot.RaidConfig(((Number) raidLimit.getValue()).intValue(),
					((Number) healBelow.getValue()).intValue(),
					((Number) prayerBelow.getValue()).intValue(), repeat.isSelected());
			updated.kitName = kit.getText().trim();
			updated.showGuide = labels.isSelected();
			updated.boltTarget = ((Number) bolts.getValue()).intValue();
			SettingsStore.saveCoxConfig(updated);
			RoatIntegration.coxConfig = updated;
		} catch (Exception error) {
			JOptionPane.showMessageDialog(this, "Could not save configuration: " + error.getMessage());
		}
	}

	static JPanel bankPanel(JSpinner bankThreshold) {
		return bankPanel(bankThreshold, null);
	}

	static JPanel bankPanel(JSpinner bankThreshold, JCheckBox drop) {
		JPanel panel = new JPanel(new BorderLayout(0, 12));
		panel.setBorder(new EmptyBorder(18, 18, 18, 18));
		panel.setBackground(ControlPanel.backgroundColor);
		panel.setPreferredSize(new Dimension(460, 310));
		JPanel controls = new JPanel(new BorderLayout(0, 8));
		controls.setOpaque(false);
		JLabel label = new JLabel("Bank at carried loot value (PKP)");
		label.setForeground(ControlPanel.textColor);
		controls.add(label, BorderLayout.NORTH);
		bankThreshold.setPreferredSize(new Dimension(180, 32));
		controls.add(bankThreshold, BorderLayout.CENTER);
		if (drop != null) {
			controls.add(drop, BorderLayout.SOUTH);
		}
		panel.add(controls, BorderLayout.NORTH);
		JTextArea text = ControlPanel.createWrappedText(
				"Patrols north of the Wilderness Ditch. PK Points first, then Halloween Tokens "
						+ "and other marked loot.\n\nGreen tiles contain eligible loot. Cleared "
						+ "pickup tiles turn red briefly. Completes each drop, then moves on "
						+ "immediately when the area is clear or banks at your PKP limit. A full "
						+ "inventory returns to bank, then resumes the unfinished drop. All food, "
						+ "combat boost potions/flasks, Atlatl darts and all bolts are skipped.\n\n"
						+ "Combat levels are set independently to 1 through 20 in the safe zone, "
						+ "then kept for 5 to 10 confirmed bank trips. All seven combat levels, "
						+ "including Ranged, are adjusted. Remove gear that prevents lowering levels.",
				9);
		text.setColumns(36);
		panel.add(ControlPanel.wrapInScrollPane(text), BorderLayout.CENTER);
		ControlPanel.styleComponents(panel);
		return panel;
	}

	void openLooterDialog() {
		if (RoatIntegration.selectedConfig().vip) {
			openVipLooterDialog();
			return;
		}
		BarrowsConfig.LooterConfig current = RoatIntegration.selectedConfig();
		JCheckBox roam = current.vip ? new JCheckBox("Roam wilderness", current.roamWilderness) : null;
		JSpinner bankAt = new JSpinner(new SpinnerNumberModel(current.valueGoal, 1, 100000000, 100));
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
				current.vip ? "VIP Wildy Looter configuration" : "Auto Looter configuration",
				Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setLayout(new BorderLayout());
		JPanel content = bankPanel(bankAt, roam);
		if (current.vip) {
			content.add(ControlPanel.createWrappedText("Roam off: wait at 3091, 3524, collect eligible "
					+ "nearby and return-path loot, then return. Roam on: patrol the ditch. "
					+ "Nearby player movement and combat levels appear under Status. "
					+ "5 ms callback scheduling target; actual client frames and server latency "
					+ "determine reaction time.", 5), BorderLayout.SOUTH);
			content.setPreferredSize(new Dimension(480, 440));
		}
		dialog.add(content, BorderLayout.CENTER);
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		controls.setBackground(ControlPanel.backgroundColor);
		JButton cancel = ControlPanel.createButton("Cancel");
		JButton apply = ControlPanel.createButton("Save configuration");
		controls.add(cancel);
		controls.add(apply);
		dialog.add(controls, BorderLayout.SOUTH);
		cancel.addActionListener(event -> dialog.dispose());
		apply.addActionListener(event -> {
			try {
				bankAt.commitEdit();
				BarrowsConfig.LooterConfig updated = new BarrowsConfig.LooterConfig(
						((Number) bankAt.getValue()).intValue(), current.vip,
						roam == null || roam.isSelected());
				SettingsStore.saveLooterSettings(updated);
				if (current.vip) {
					RoatIntegration.vipConfig = updated;
				} else {
					RoatIntegration.looterConfig = updated;
				}
				taskDescription.setText(taskList.getSelectedValue().description
						+ "\n\nBank at " + updated.valueGoal + " PKP after finishing the current drop.");
				dialog.dispose();
			} catch (Exception error) {
				JOptionPane.showMessageDialog(dialog,
						"Could not save configuration: " + error.getMessage());
			}
		});
		dialog.getRootPane().setDefaultButton(apply);
		dialog.pack();
		dialog.setMinimumSize(new Dimension(440, 360));
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	void openVipLooterDialog() {
		if (RoatIntegration.gameBinding != null) {
			RoatIntegration.gameBinding.configuring = true;
		}
		SettingsPanel panel = new SettingsPanel(RoatIntegration.vipConfig, () -> {
			RaidBot.Snapshot snapshot = RoatIntegration.gameBinding == null
					? null : RoatIntegration.gameBinding.snapshot;
			return snapshot == null || !snapshot.logged || snapshot.plane != 0
					? null : new Point(snapshot.tile);
		}, () -> RoatIntegration.gameBinding == null ? Collections.emptyList()
				: RoatIntegration.gameBinding.groundLoot);
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
				"VIP Wildy Looter configuration", Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.add(panel, BorderLayout.CENTER);
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		controls.setBackground(ControlPanel.backgroundColor);
		JButton cancel = ControlPanel.createButton("Cancel");
		JButton apply = ControlPanel.createButton("Save configuration");
		controls.add(cancel);
		controls.add(apply);
		dialog.add(controls, BorderLayout.SOUTH);
		cancel.addActionListener(event -> dialog.dispose());
		apply.addActionListener(event -> {
			try {
				BarrowsConfig.LooterConfig updated = panel.readSettings();
				SettingsStore.saveLooterSettings(updated);
				RoatIntegration.vipConfig = updated;
				taskDescription.setText(taskList.getSelectedValue().description + "\n\n"
						+ (updated.roamWilderness ? "Roaming the Wilderness."
						: "Standby within 3 tiles of " + updated.anchorX + ", " + updated.anchorY)
						+ "\n" + updated.protectedIds.size() + " items ignored; only PKP-priced "
						+ "items are eligible.");
				dialog.dispose();
			} catch (Exception error) {
				JOptionPane.showMessageDialog(dialog,
						"Could not save configuration: " + error.getMessage());
			}
		});
		dialog.getRootPane().setDefaultButton(apply);
		dialog.pack();
		dialog.setMinimumSize(new Dimension(660, 480));
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent event) {
				if (RoatIntegration.gameBinding != null) {
					RoatIntegration.gameBinding.configuring = false;
				}
			}
		});
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		refreshTimer.start();
	}

	@Override
	public void removeNotify() {
		refreshTimer.stop();
		super.removeNotify();
	}
}
