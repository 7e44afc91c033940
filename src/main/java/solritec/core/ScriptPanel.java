/*
 * Swing panel for choosing a task from the server's task list, configuring it, and starting,
 * pausing or stopping it. Mining and woodcutting tasks drive the mining runner; every other task
 * drives the activity runner, and start stops the other runner before starting the chosen one. The
 * run state is never stored: it is worked out from the two runners on each call. A 750 ms timer
 * calls refresh, which rewrites the status text and enables or disables the controls from that
 * state. Selecting a task while nothing runs reloads its saved options into the matching runner
 * and rewrites the description.
 */
package solritec.core;

import static solritec.core.Server.BS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import solritec.core.BattleScapeMining.Location;
import solritec.core.BattleScapeMining.Resource;
import solritec.core.Server.ServerTask;

final class ScriptPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final BattleScapeMining miningRunner;
	private final BattleScapeActivities activityRunner;

	/**
	 * Built once from the server's task list. That list must be non-empty, since the description
	 * area below reads its first element with get(0).
	 */
	final JList<ServerTask> scriptList = new JList<>(BS.listTasks().toArray(new ServerTask[0]));
	final JButton playButton = ControlPanel.createButton("Play");
	final JButton pauseButton = ControlPanel.createButton("Pause");
	final JButton stopButton = ControlPanel.createStopButton();
	final JButton configureButton = ControlPanel.createButton("Configure");
	final JTextArea statusArea = ControlPanel.createWrappedText("", 5);
	final JTextArea descriptionArea = ControlPanel.createWrappedText(BS.listTasks().get(0).description, 4);
	final JComboBox<Resource> resourceBox = new JComboBox<>();
	final JCheckBox birdNestsBox = new JCheckBox("Pick up bird nests", true);
	// Set while the resource box is filled in code, so its listener ignores those changes.
	private boolean updatingResources;
	/**
	 * The last rock and the last tree are remembered separately, so switching between mining and
	 * woodcutting restores each one's previous choice into the shared resource box.
	 */
	private Resource miningResource = Resource.ESSENCE;
	private Resource woodResource = Resource.TREE;

	enum RunState {
		READY,
		RUNNING,
		PAUSED
	}

	/**
	 * Polls the runners rather than listening to them, and runs only while the panel is displayed,
	 * as addNotify and removeNotify below arrange.
	 */
	private final Timer refreshTimer = new Timer(750, event -> refresh());

	/**
	 * Builds an activity runner whose port ignores configuration and queued actions but throws on
	 * read and perform, so through this constructor only mining-routine tasks can do work.
	 */
	ScriptPanel(final BattleScapeMining miningRunner) {
		this(miningRunner, new BattleScapeActivities(new BattleScapeActivities.Port() {
			@Override
			public void configure(final BattleScapeActivities.Settings settings) {}

			@Override
			public BattleScapeActivities.Frame read() {
				throw new IllegalStateException("Activity runtime unavailable.");
			}

			@Override
			public void perform(final BattleScapeActivities.Act action) {
				throw new IllegalStateException("Activity runtime unavailable.");
			}

			@Override
			public void enqueue(final Runnable action) {}
		}));
	}

	ScriptPanel(final BattleScapeMining miningRunner, final BattleScapeActivities activityRunner) {
		super(new BorderLayout());
		setBackground(ControlPanel.backgroundColor);
		this.miningRunner = miningRunner;
		this.activityRunner = activityRunner;
		add(new BrandPanel(BS), BorderLayout.NORTH);
		statusArea.setForeground(ControlPanel.textColor);

		// Index 0 is selected before the selection listener is attached, so no listener fires
		// here; the constructor loads that selection itself at its end.
		scriptList.setSelectedIndex(0);
		scriptList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scriptList.setFixedCellHeight(38);
		scriptList.setFont(ControlPanel.uiFont(Font.BOLD, 12));
		scriptList.setBackground(ControlPanel.cardColor);
		scriptList.setForeground(ControlPanel.textColor);
		scriptList.setSelectionBackground(new Color(35, 78, 52));
		scriptList.setSelectionForeground(ControlPanel.accentColor);
		ListStyles.styleList(scriptList, BS, task -> ((ServerTask) task).id);
		final JPanel listPanel = ListStyles.wrapListPanel(scriptList, descriptionArea);
		birdNestsBox.setOpaque(false);
		birdNestsBox.setForeground(ControlPanel.textColor);

		final JTabbedPane tabs = new JTabbedPane();
		ControlPanel.styleTabs(tabs);
		tabs.addTab("Tasks", ControlPanel.wrapInScrollPane(listPanel));
		tabs.addTab("Status", ControlPanel.wrapInScrollPane(titledPanel("Live session", statusArea)));
		// The break settings editor gets a supplier that reports whether either runner is active,
		// and a change callback that does nothing.
		tabs.addTab("Setup", ControlPanel.wrapInScrollPane(BreakSettingsUi.create(BS,
			() -> miningRunner.running() || activityRunner.running(), () -> {})));
		add(ControlPanel.wrapTabs(tabs), BorderLayout.CENTER);
		add(ControlPanel.createButtonGrid(configureButton, playButton, pauseButton, stopButton), BorderLayout.SOUTH);

		playButton.addActionListener(e -> start());
		pauseButton.addActionListener(e -> pause());
		stopButton.addActionListener(e -> stop());
		// Ignores changes made while the box is filled in code, while mining runs, or when the box
		// is emptied. Otherwise it stores the choice as the mining or the wood memory by its
		// woodcutting flag and pushes it to the runner.
		resourceBox.addActionListener(e -> {
			if(updatingResources || miningRunner.running() || resourceBox.getSelectedItem() == null) return;
			final Resource selected = (Resource)resourceBox.getSelectedItem();
			if(selected.woodcutting()) woodResource = selected;
			else miningResource = selected;
			miningRunner.resource(selected);
			updateDescription();
			refresh();
		});
		scriptList.addListSelectionListener(e -> {
			// Acts only on the final selection event, and ignores selection changes while a task
			// is running or paused.
			if(!e.getValueIsAdjusting() && getRunState() == RunState.READY) loadSelectedScript();
		});
		birdNestsBox.addActionListener(e -> {
			if(getRunState() == RunState.READY) miningRunner.birdNests(birdNestsBox.isSelected());
		});
		configureButton.addActionListener(e -> openConfigureDialog());

		ControlPanel.styleComponents(this);
		loadSelectedScript();
		refresh();
	}

	private void openConfigureDialog() {
		// Does nothing while a task is running or paused, or when there is no display to show a
		// dialog on.
		if(getRunState() != RunState.READY || GraphicsEnvironment.isHeadless()) return;
		if(!usesMiningRoutine()) {
			// A null result leaves the current activity settings as they are.
			final BattleScapeActivities.Settings updated = ConfigDialog.showConfigDialog(this,
				activityRunner.settings());
			if(updated != null) {
				activityRunner.settings(updated);
				ScriptOptions.saveSettings(updated);
				updateDescription();
			}
			return;
		}
		// The dialog edits copies, so cancelling leaves the panel and the runner untouched. The
		// tool list mirrors whatever the resource box currently offers, either mining or
		// woodcutting resources.
		final JComboBox<Resource> toolBox = new JComboBox<>();
		for(int i = 0; i < resourceBox.getItemCount(); i++) toolBox.addItem(resourceBox.getItemAt(i));
		toolBox.setSelectedItem(miningRunner.resource());
		// Locations offered are AUTO plus those whose wood flag matches the current resource; for
		// example, a tree resource lists only wood locations.
		final JComboBox<Location> locationBox = new JComboBox<>(Arrays.stream(Location.values())
			.filter(location -> location == Location.AUTO
				|| BattleScapeWoodLocation.wood(location) == miningRunner.resource().woodcutting())
			.toArray(Location[]::new));
		locationBox.setSelectedItem(miningRunner.location());
		final JCheckBox nestsBox = new JCheckBox("Pick up bird nests", miningRunner.birdNests());
		final JPanel panel = new JPanel(new GridLayout(0, 1, 6, 8));
		panel.add(new JLabel(miningRunner.resource().woodcutting() ? "Tree" : "Rock / ore"));
		panel.add(toolBox);
		if(miningRunner.resource().woodcutting()) panel.add(nestsBox);
		panel.add(new JLabel(miningRunner.resource().woodcutting()
			? "Woodcutting location"
			: "Mining location (Essence and Gem rocks use their own routes)"));
		panel.add(locationBox);
		final int result = JOptionPane.showConfirmDialog(this, panel,
			"Configure " + scriptList.getSelectedValue().title,
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(result != JOptionPane.OK_OPTION) return;

		// The resource and location pair is checked before anything is applied, so a rejected pair
		// changes nothing.
		if(!BattleScapeWoodLocation.supports((Resource)toolBox.getSelectedItem(),
			(Location)locationBox.getSelectedItem())) {
			JOptionPane.showMessageDialog(this,
				"That tree type is unavailable at the selected location. Choose the Woodcutting Guild or another tree.");
			return;
		}
		// Setting the box fires its listener, which pushes the new resource to the runner before
		// the location is applied and the options are saved.
		resourceBox.setSelectedItem(toolBox.getSelectedItem());
		birdNestsBox.setSelected(nestsBox.isSelected());
		miningRunner.birdNests(nestsBox.isSelected());
		miningRunner.location((Location)locationBox.getSelectedItem());
		ScriptOptions.saveMiningOptions(miningRunner.resource().woodcutting(), miningRunner);
		updateDescription();
		refresh();
	}

	RunState getRunState() {
		// The mining runner is checked first, so if both runners report running, the mining
		// runner's paused flag decides between PAUSED and RUNNING.
		return !miningRunner.running() && !activityRunner.running() ? RunState.READY
			: miningRunner.running() ? (miningRunner.paused() ? RunState.PAUSED : RunState.RUNNING)
				: activityRunner.paused() ? RunState.PAUSED : RunState.RUNNING;
	}

	// Mining and woodcutting run on the mining routine; every other task on the activity runner.
	private boolean usesMiningRoutine() {
		final ServerTask selected = scriptList.getSelectedValue();
		// A null selection counts as the mining routine, so every caller falls back to the mining
		// runner when nothing is selected.
		return selected == null || selected.id.equals("mining") || selected.id.equals("woodcutting");
	}

	void selectScript(final String id) {
		// Ignored while anything is running or paused. An id that matches no task throws instead
		// of leaving the old selection in place.
		if(getRunState() != RunState.READY) return;
		for(int i = 0; i < scriptList.getModel().getSize(); i++) {
			if(scriptList.getModel().getElementAt(i).id.equals(id)) {
				scriptList.setSelectedIndex(i);
				return;
			}
		}
		throw new IllegalArgumentException("Unknown BattleScape script.");
	}

	void start() {
		// Stopping the other runner first keeps the two runners from both being started when the
		// user switches tasks between sessions.
		if(usesMiningRoutine()) {
			activityRunner.stop();
			miningRunner.start();
		} else {
			miningRunner.stop();
			activityRunner.start();
		}
		refresh();
	}

	void pause() {
		// Only the selected task's runner is paused. The task list is disabled while running, so
		// the selection still names the active task.
		if(usesMiningRoutine()) miningRunner.pause();
		else activityRunner.pause();
		refresh();
	}

	void stop() {
		// Stops both runners whatever is selected, so it reaches whichever one is active.
		miningRunner.stop();
		activityRunner.stop();
		refresh();
	}

	private void refresh() {
		final RunState state = getRunState();
		// Shows the derived state, then the status and progress lines of the runner that the
		// selected task uses.
		statusArea.setText("BATTLESCAPE / " + state + "\n"
			+ (usesMiningRoutine()
				? miningRunner.status() + "\n" + miningRunner.progress()
				: activityRunner.status() + "\n" + activityRunner.progress()));
		// Play doubles as Resume. In PAUSED, for example, Play is enabled and labelled Resume,
		// Pause is disabled and Stop stays enabled.
		playButton.setText(state == RunState.PAUSED ? "Resume" : "Play");
		playButton.setEnabled(state != RunState.RUNNING);
		pauseButton.setEnabled(state == RunState.RUNNING);
		stopButton.setEnabled(state != RunState.READY);
		resourceBox.setEnabled(state == RunState.READY);
		scriptList.setEnabled(state == RunState.READY);
		birdNestsBox.setEnabled(state == RunState.READY);
		final ServerTask selected = scriptList.getSelectedValue();
		ListStyles.updateButtons(playButton, configureButton, scriptList, BS,
			selected == null ? "" : selected.id, state != RunState.RUNNING, state == RunState.READY);
	}

	private void loadSelectedScript() {
		final ServerTask selected = scriptList.getSelectedValue();
		if(selected == null) return;
		final boolean woodcutting = selected.id.equals("woodcutting");
		// The resource box is shown only for mining-routine tasks, and the bird nest box only for
		// woodcutting.
		resourceBox.setVisible(usesMiningRoutine());
		birdNestsBox.setVisible(woodcutting);
		if(!usesMiningRoutine()) {
			// Each activity task id is upper-cased and must name a Task constant, or valueOf
			// throws IllegalArgumentException.
			final BattleScapeActivities.Settings settings = ScriptOptions.loadSettings(
				BattleScapeActivities.Task.valueOf(selected.id.toUpperCase(Locale.ROOT)));
			activityRunner.settings(settings);
			updateDescription();
			refresh();
			return;
		}
		// The flag mutes the box listener while the items are replaced, so clearing and refilling
		// the box cannot overwrite the remembered resources or the runner.
		updatingResources = true;
		resourceBox.removeAllItems();
		for(final Resource item : Resource.values())
			if(item.woodcutting() == woodcutting) resourceBox.addItem(item);
		resourceBox.setSelectedItem(woodcutting ? woodResource : miningResource);
		updatingResources = false;
		miningRunner.resource((Resource)resourceBox.getSelectedItem());
		// Saved options use a "wood." or "mining." prefix, so the two tasks keep separate resource
		// and location keys.
		final Properties saved = ScriptOptions.loadOptions();
		final String prefix = woodcutting ? "wood." : "mining.";
		try {
			final Resource savedResource = Resource.valueOf(saved.getProperty(prefix + "resource",
				miningRunner.resource().name()));
			// A saved resource of the wrong kind is skipped, which leaves the remembered one
			// selected.
			if(savedResource.woodcutting() == woodcutting) {
				updatingResources = true;
				resourceBox.setSelectedItem(savedResource);
				updatingResources = false;
				miningRunner.resource(savedResource);
			}
			miningRunner.location(Location.valueOf(saved.getProperty(prefix + "location", "AUTO")));
		} catch(final IllegalArgumentException ignored) {
			miningRunner.location(Location.AUTO);
		}
		if(woodcutting) {
			// When no nest flag is stored, it defaults to the runner's current value.
			birdNestsBox.setSelected(ScriptOptions.readBoolean(saved, "wood.nests", miningRunner.birdNests()));
			miningRunner.birdNests(birdNestsBox.isSelected());
		}
		updateDescription();
		refresh();
	}

	private void updateDescription() {
		if(!usesMiningRoutine()) {
			descriptionArea.setText(scriptList.getSelectedValue().description + "\n"
				+ ConfigDialog.describeSettings(activityRunner.settings())
				+ "\nUse Configure to change this script's options.");
			return;
		}
		final Resource tool = miningRunner.resource();
		// Gem rocks get a fixed route text. Other resources build their route from the location
		// helper's category and destination for the current resource and location.
		if(tool == Resource.GEM)
			descriptionArea.setText("Target: Gem rocks\nRoute: Start at the purple rocks, or Home > walk south > Gem rocks > nearby bank deposit box > repeat.\nBring or equip a pickaxe. An equipped pickaxe allows Deposit inventory; a carried pickaxe is kept by depositing the gems separately. The bot returns directly to the rocks after the deposit.");
		else descriptionArea.setText("Target: " + tool.label + "\nRoute: "
			+ BattleScapeWoodLocation.category(tool, miningRunner.location()) + " > "
			+ BattleScapeWoodLocation.destination(tool, miningRunner.location())
			+ " > Home teleport > Banker > repeat.\nBring or equip a suitable " + tool.tool()
			+ ". Follow guild doors or redwood ladders when needed. Deposit inventory banks all carried items; a carried tool is withdrawn again before leaving. The BOT cursor varies its position within each target."
			+ (tool.woodcutting() ? " Bird nests are picked up before the next tree and banked with the logs." : ""));
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The timer runs only while the panel sits in a displayed hierarchy, so refreshes stop
		// once the panel is removed.
		refreshTimer.start();
	}

	@Override
	public void removeNotify() {
		refreshTimer.stop();
		super.removeNotify();
	}

	/**
	 * Wraps a component in a bordered card with an upper-cased muted heading above it.
	 */
	private static JPanel titledPanel(final String title, final JComponent component) {
		final JPanel panel = new JPanel(new BorderLayout(0, 7));
		panel.setBackground(ControlPanel.cardColor);
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(ControlPanel.borderColor), new EmptyBorder(10, 10, 10, 10)));
		panel.add(ControlPanel.createMutedLabel(title.toUpperCase(Locale.ROOT)), BorderLayout.NORTH);
		panel.add(component, BorderLayout.CENTER);
		return panel;
	}
}
