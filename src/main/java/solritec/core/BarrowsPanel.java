package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

final class BarrowsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	final JTextArea statusArea = ControlPanel
			.createWrappedText("Ready. Select Barrows, then Play.", 6);
	final JTextArea summaryArea = ControlPanel.createWrappedText("0 chests / 0 confirmed brothers",
			2);
	final JButton playButton = ControlPanel.createButton("Play");
	final JButton pauseButton = ControlPanel.createButton("Pause");
	final JButton stopButton = ControlPanel.createStopButton();
	final JButton configureButton = ControlPanel.createButton("Configure");
	final JList<Server.ServerTask> scriptList = new JList<Server.ServerTask>(
			Server.RXPS.listTasks().toArray(new Server.ServerTask[0]));
	final Timer refreshTimer = new Timer(500, event -> refresh());

	BarrowsPanel() {
		super(new BorderLayout());
		setBackground(ControlPanel.backgroundColor);
		setPreferredSize(new java.awt.Dimension(360, 503));

		add(new BrandPanel(Server.RXPS), BorderLayout.NORTH);

		JPanel statusColumn = ControlPanel.createColumn();
		statusColumn.add(statusArea);
		statusColumn.add(summaryArea);

		JTabbedPane tabs = new JTabbedPane();
		ControlPanel.styleTabs(tabs);
		scriptList.setSelectedIndex(0);
		ListStyles.styleList(scriptList, Server.RXPS, task -> ((Server.ServerTask) task).id);
		JPanel taskPanel = ListStyles.wrapListPanel(scriptList,
				ControlPanel.createWrappedText("Current equipment and supplies.\n"
						+ "Dharok first; Ahrim last.\n"
						+ "Bring a spade, prayer potions and Monkfish (or your configured food).\n"
						+ "At Home, Deposit carried items banks the inventory. Bank loadouts restores your named Barrows inventory and equipment before the next trip.\n"
						+ "Use Configure to change the food, supplies and bank loadout.", 10));
		tabs.addTab("Tasks", ControlPanel.wrapInScrollPane(taskPanel));
		tabs.addTab("Status", ControlPanel.wrapInScrollPane(ControlPanel
				.createSection("Live session", statusColumn)));
		tabs.addTab("Setup", ControlPanel.wrapInScrollPane(BreakSettingsUi
				.create(Server.RXPS, RxpsBootstrap::running, () -> {
				})));

		for (Component component : taskPanel.getComponents())
			if (component instanceof JComponent)
				((JComponent) component).setAlignmentX(LEFT_ALIGNMENT);

		add(ControlPanel.wrapTabs(tabs), BorderLayout.CENTER);
		add(ControlPanel.createButtonGrid(configureButton, playButton, pauseButton, stopButton),
				BorderLayout.SOUTH);

		playButton.addActionListener(event -> RxpsBootstrap.play());
		pauseButton.addActionListener(event -> RxpsBootstrap.pause());
		stopButton.addActionListener(event -> RxpsBootstrap.stop());
		configureButton.addActionListener(event -> showConfigDialog());
		ControlPanel.styleComponents(this);
		refresh();
	}

	void refresh() {
		BarrowsAgent controller = RxpsBootstrap.controller;
		boolean running = controller != null && controller.active;
		statusArea.setText(RxpsBootstrap.status);
		summaryArea.setText(controller == null ? "0 chests / 0 brothers / 0 banks"
				: controller.chestsLooted + " chests / " + controller.brothersConfirmed
						+ " brothers\n" + controller.banks + " bank trips");
		playButton.setEnabled(!running || controller.paused);
		playButton.setText(running && controller.paused ? "Resume" : "Play");
		pauseButton.setEnabled(running && !controller.paused);
		pauseButton.setText("Pause");
		stopButton.setEnabled(running);
		ListStyles.updateButtons(playButton, configureButton, scriptList, Server.RXPS, "barrows",
				!running || controller.paused, !running);
		scriptList.setEnabled(!running);
	}

	void showConfigDialog() {
		if (RxpsBootstrap.running())
			return;
		BarrowsAgent.BarrowsSettings current = RxpsBootstrap.defaultState;
		JPanel panel = new JPanel(new GridLayout(0, 2, 7, 7));
		JTextField food = new JTextField(current.foodName);
		JTextField loadout = new JTextField(current.loadoutName);
		JCheckBox useLoadout = new JCheckBox("Restore bank loadout after each trip", current.useLoadout);
		JSpinner limit = new JSpinner(new SpinnerNumberModel(current.maxChests, 0, 10_000, 1));
		JSpinner eat = new JSpinner(new SpinnerNumberModel(current.eatPercent, 30, 85, 1));
		JSpinner pray = new JSpinner(new SpinnerNumberModel(current.prayerPercent, 10, 50, 1));
		panel.add(new JLabel("Food name"));
		panel.add(food);
		panel.add(new JLabel("Chest limit (0 = repeat)"));
		panel.add(limit);
		panel.add(new JLabel("Eat below HP %"));
		panel.add(eat);
		panel.add(new JLabel("Restore prayer below"));
		panel.add(pray);
		panel.add(useLoadout);
		panel.add(new JLabel("Deposit carried items before restoring"));
		panel.add(new JLabel("Bank loadout name"));
		panel.add(loadout);
		if (JOptionPane.showConfirmDialog(this, panel, "RXPS Barrows configuration",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
				&& !food.getText().trim().isEmpty()) {
			RxpsBootstrap.defaultState = new BarrowsAgent.BarrowsSettings(food.getText().trim(),
					12, 4, ((Number) limit.getValue()).intValue(),
					((Number) eat.getValue()).intValue(), ((Number) pray.getValue()).intValue(),
					useLoadout.isSelected(), loadout.getText());
			try {
				BarrowsSettingsStore.saveSettings(RxpsBootstrap.defaultState);
			} catch (Exception failure) {
				JOptionPane.showMessageDialog(this,
						"Could not save configuration: " + failure.getMessage());
			}
		}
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
