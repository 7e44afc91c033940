package solritec.core;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.function.BooleanSupplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

final class BreakSettingsUi {
	private static JSpinner createSpinner(int value, int min, int max) {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
		spinner.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		return spinner;
	}

	private static int spinnerValue(JSpinner spinner) { return ((Number) spinner.getValue()).intValue(); }

	private static JPanel twoColumnRow(JComponent first, JComponent second) {
		JPanel row = new JPanel(new GridLayout(1, 2, 8, 0));
		row.setOpaque(false);
		row.add(first);
		row.add(second);
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		return row;
	}

	static JPanel create(Server runner, BooleanSupplier runningSupplier, Runnable stateSaver) {
		return new BreakSettingsPanel(runner, runningSupplier, stateSaver);
	}

	private static final class BreakSettingsPanel extends JPanel {
		final JCheckBox afkEnabledBox = new JCheckBox("Enable timed AFK");
		final JCheckBox breakEnabledBox = new JCheckBox("Enable scheduled breaks");
		final JSpinner afkDurationMin = createSpinner(2, 1, 120);
		final JSpinner afkDurationMax = createSpinner(5, 1, 120);
		final JSpinner breakDurationMin = createSpinner(10, 1, 120);
		final JSpinner breakDurationMax = createSpinner(15, 1, 120);
		final JSpinner afkInterval = createSpinner(120, 1, 1440);
		final JSpinner breakInterval = createSpinner(120, 1, 1440);
		final JTextArea statusArea = ControlPanel.createWrappedText("", 2);
		final Server runner;
		final BooleanSupplier runningSupplier;
		final Runnable stateSaver;
		boolean suppressEvents;
		Activities.Activity appliedSettings;
		final Timer refreshTimer = new Timer(750, ignored -> refresh());

		BreakSettingsPanel(Server runner, BooleanSupplier runningSupplier, Runnable stateSaver) {
			this.runner = runner;
			this.runningSupplier = runningSupplier;
			this.stateSaver = stateSaver;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setOpaque(false);
			for (JCheckBox box : new JCheckBox[] { afkEnabledBox, breakEnabledBox }) {
				box.setOpaque(false);
				box.setForeground(ControlPanel.textColor);
			}
			add(afkEnabledBox);
			add(ControlPanel.createMutedLabel("AFK every (minutes; 120 = 2 hours)"));
			add(afkInterval);
			add(ControlPanel.createMutedLabel("AFK duration in minutes (min / max)"));
			add(twoColumnRow(afkDurationMin, afkDurationMax));
			add(Box.createVerticalStrut(10));
			add(breakEnabledBox);
			add(ControlPanel.createMutedLabel("Break every (minutes; 60 = 1 hour)"));
			add(breakInterval);
			add(ControlPanel.createMutedLabel("Break duration in minutes (min / max)"));
			add(twoColumnRow(breakDurationMin, breakDurationMax));
			add(ControlPanel.createWrappedText("Both timers use elapsed time. Due pauses wait for a completed bank trip or a safe activity boundary. Never during a raid, combat, looting or travel. If both are due, one wait covers them. Pause and Stop remain available.", 5));
			add(statusArea);
			for (Component component : getComponents()) {
				if (component instanceof JComponent) ((JComponent) component).setAlignmentX(Component.LEFT_ALIGNMENT);
			}
			ControlPanel.styleComponents(this);
			refresh();
			afkEnabledBox.addActionListener(event -> save());
			breakEnabledBox.addActionListener(event -> save());
			afkInterval.addChangeListener(event -> save());
			breakInterval.addChangeListener(event -> save());
			afkDurationMin.addChangeListener(event -> {
				if (suppressEvents) return;
				if (spinnerValue(afkDurationMin) > spinnerValue(afkDurationMax)) afkDurationMax.setValue(afkDurationMin.getValue());
				save();
			});
			afkDurationMax.addChangeListener(event -> {
				if (suppressEvents) return;
				if (spinnerValue(afkDurationMax) < spinnerValue(afkDurationMin)) afkDurationMin.setValue(afkDurationMax.getValue());
				save();
			});
			breakDurationMin.addChangeListener(event -> {
				if (suppressEvents) return;
				if (spinnerValue(breakDurationMin) > spinnerValue(breakDurationMax)) breakDurationMax.setValue(breakDurationMin.getValue());
				save();
			});
			breakDurationMax.addChangeListener(event -> {
				if (suppressEvents) return;
				if (spinnerValue(breakDurationMax) < spinnerValue(breakDurationMin)) breakDurationMin.setValue(breakDurationMax.getValue());
				save();
			});
		}

		void refresh() {
			boolean running = runningSupplier.getAsBoolean();
			if (!running) {
				Activities.Activity settings = Activities.forServer(runner);
				if (!settings.equals(appliedSettings)) {
					suppressEvents = true;
					afkEnabledBox.setSelected(settings.afkEnabled);
					breakEnabledBox.setSelected(settings.breakEnabled);
					afkDurationMin.setValue(settings.afkMinMinutes);
					afkDurationMax.setValue(settings.afkMaxMinutes);
					breakDurationMin.setValue(settings.breakMinMinutes);
					breakDurationMax.setValue(settings.breakMaxMinutes);
					afkInterval.setValue(settings.afkIntervalMinutes);
					breakInterval.setValue(settings.breakIntervalMinutes);
					appliedSettings = settings;
					suppressEvents = false;
				}
			}
			afkEnabledBox.setEnabled(!running);
			breakEnabledBox.setEnabled(!running);
			afkDurationMin.setEnabled(!running && afkEnabledBox.isSelected());
			afkDurationMax.setEnabled(!running && afkEnabledBox.isSelected());
			afkInterval.setEnabled(!running && afkEnabledBox.isSelected());
			breakDurationMin.setEnabled(!running && breakEnabledBox.isSelected());
			breakDurationMax.setEnabled(!running && breakEnabledBox.isSelected());
			breakInterval.setEnabled(!running && breakEnabledBox.isSelected());
			statusArea.setText(running ? "Stop the script to change these settings." : "Saved per server. Changes apply on the next script start.");
		}

		void save() {
			if (suppressEvents || runningSupplier.getAsBoolean()) return;
			try {
				appliedSettings = new Activities.Activity(afkEnabledBox.isSelected(), spinnerValue(afkInterval), spinnerValue(afkDurationMin), spinnerValue(afkDurationMax), breakEnabledBox.isSelected(), spinnerValue(breakInterval), spinnerValue(breakDurationMin), spinnerValue(breakDurationMax));
				Activities.save(runner, appliedSettings);
				stateSaver.run();
				refresh();
			} catch (Exception exception) {
				statusArea.setText("Could not save break settings: " + exception.getMessage());
			}
		}

		@Override public void addNotify() { super.addNotify(); refreshTimer.start(); }
		@Override public void removeNotify() { refreshTimer.stop(); super.removeNotify(); }
	}

	private BreakSettingsUi() {}
}
