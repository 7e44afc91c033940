/*
 * Integrates the rock-crab and combat trainers with the Impact client through repeated pulse
 * calls. pulse rate-limits itself, builds the client bridge and session wiring on first use,
 * schedules a one-time Swing sidebar mount, drains queued commands, and ticks the active engine.
 * Sidebar buttons mostly push Runnables onto the shared command queue, so engine changes run on
 * the thread that calls pulse rather than on the Swing thread. mount builds the tabs, buttons and
 * overlays, and a half-second Swing timer keeps the sidebar docked and button states in sync with
 * the engine.
 */
package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class ImpactAgent
{
	/**
	 * Written from the Swing thread and read by pulse, which runs the commands in arrival order.
	 */
	static final ConcurrentLinkedQueue<Runnable> commands = new ConcurrentLinkedQueue<>();
	/**
	 * Volatile because the Swing timer and overlays read it while pulse replaces it.
	 */
	static volatile RockCrabTask engine;
	static ImpactTrainerBridge game;
	static volatile String status = "Waiting for Impact...";
	static volatile TrainingSettings.TrainingConfig config = TrainingSettings.loadSettings();
	static volatile String selected = "training";
	static volatile TrainerConfig.TrainerSettings fighterConfig = TrainerConfig.load();
	/**
	 * Prevents repeated mount scheduling; cleared when mounting fails so a later pulse can retry.
	 */
	static boolean mounting;
	static long lastPulseTime;

	static String scriptId()
	{
		return engine instanceof CombatTrainer ? "combat" : "training";
	}

	public static void pulse(Object client)
	{
		// No-op for other servers or in a headless environment where no sidebar can be shown.
		if (Server.current() != Server.IMPACT || GraphicsEnvironment.isHeadless())
		{
			return;
		}

		try
		{
			long now = System.currentTimeMillis();
			// Limits work to once per 100 ms: calls at 0, 50 and 120 ms run at 0 and 120 only.
			if (now - lastPulseTime < 100)
			{
				return;
			}
			lastPulseTime = now;

			// One-time setup: logged in is taken to mean the bridge reports a non-empty name, and
			// a rock-crab engine is the default.
			if (game == null)
			{
				game = new ImpactTrainerBridge(client);
				GameAccountLogin.attachLegacy(client, commands::add);
				ChatPrivacy.source(game::loggedInName);
				SessionControl.bind(game::loggedInName,
					() -> !game.loggedInName().isEmpty());
				engine = new RockCrabTask(game, config);
			}

			if (!mounting)
			{
				Component origin = game.canvas();
				Window window = origin == null ? null
					: SwingUtilities.getWindowAncestor(origin);
				// Mounting waits until the canvas sits inside a JFrame; otherwise a later pulse
				// tries again.
				if (window instanceof JFrame rootFrame)
				{
					mounting = true;
					SwingUtilities.invokeLater(() ->
						mount(rootFrame, origin));
				}
			}

			Runnable command;
			while ((command = commands.poll()) != null)
			{
				command.run();
			}
			// A running engine stops once membership is no longer active.
			if (engine.active
				&& !MembershipGate.active())
			{
				engine.stopWithNote("Account access unavailable. Sign in through the launcher.");
			}
			// Ticks happen only while the selected task is authorized, but the status is copied
			// every time.
			if (MembershipGate.isAuthorizedForSelected())
			{
				engine.tick(now);
			}
			status = engine.note;
		}
		catch (Throwable error)
		{
			// Throwable is caught so client-side errors stop the engine and get logged instead of
			// reaching the caller.
			error = ReflectUtil.rootCause(error);
			status = "Impact integration: " + error.getClass().getSimpleName()
				+ ": " + error.getMessage();
			if (engine != null && engine.active)
			{
				engine.stopWithNote(status);
			}
			ThievingAgent.log(status);
		}
	}

	static void play()
	{
		// The whole body is queued, so it runs inside pulse before the next tick.
		commands.add(() ->
		{
			try
			{
				// A false result means verification is still pending; starting is refused.
				if (game != null && !game.clearVerificationIfLoggedIn())
				{
					status = "Verification handoff is stopped. Complete the check yourself before pressing Play.";
					if (engine != null)
					{
						engine.note = status;
					}
					return;
				}
			}
			catch (Exception e)
			{
				status = "Verification handoff is stopped. Check the game client before restarting.";
				return;
			}

			if (!MembershipGate.requestStart(selected,
				ImpactAgent::play))
			{
				status = MembershipGate.getStatusMessage();
				if (engine != null)
				{
					engine.note = status;
				}
				return;
			}

			// With an engine already active, Play only unpauses it.
			if (engine != null && engine.active)
			{
				engine.paused = false;
				return;
			}
			// Loot names are set only for combat and cleared otherwise, before the engine is
			// built.
			game.pendingNames = selected.equals("combat") ? fighterConfig.lootNames() : null;
			engine = selected.equals("combat") ? new CombatTrainer(game, fighterConfig)
				: new RockCrabTask(game, config);
			engine.start(System.currentTimeMillis());
		});
	}

	/**
	 * Places the old content in the center and the sidebar on the east edge.
	 */
	static JPanel shell(Container content, JPanel sidebar)
	{
		JPanel root = new JPanel(new BorderLayout());
		root.add(content, BorderLayout.CENTER);
		root.add(sidebar, BorderLayout.EAST);
		return root;
	}

	static void dock(JFrame rootFrame, JPanel sidebar)
	{
		// Re-wraps only when the sidebar is no longer under the content pane, so repeated timer
		// calls are harmless.
		if (!SwingUtilities.isDescendingFrom(sidebar, rootFrame.getContentPane()))
		{
			rootFrame.setContentPane(shell(rootFrame.getContentPane(), sidebar));
			rootFrame.validate();
		}
	}

	static void mount(JFrame rootFrame, Component canvas)
	{
		try
		{
			JPanel sidebar = new JPanel(new BorderLayout());
			sidebar.setBackground(ControlPanel.backgroundColor);
			sidebar.setPreferredSize(new Dimension(350, 503));
			sidebar.add(new BrandPanel(Server.IMPACT), BorderLayout.NORTH);

			JList<Server.ServerTask> taskList = new JList<>(
				Server.IMPACT.listTasks().toArray(new Server.ServerTask[0]));
			taskList.setSelectedIndex(0);
			ListStyles.styleList(taskList, Server.IMPACT, task -> ((Server.ServerTask) task).id);
			JTextArea description = ControlPanel.createWrappedText(
				Server.IMPACT.listTasks().get(0).description, 9);
			JTextArea statusArea = ControlPanel.createWrappedText("Ready.", 7);
			JTabbedPane tabs = new JTabbedPane();
			ControlPanel.styleTabs(tabs);
			tabs.addTab("Tasks", ControlPanel.wrapInScrollPane(
				ListStyles.wrapListPanel(taskList, description)));
			tabs.addTab("Status", ControlPanel.wrapInScrollPane(statusArea));
			tabs.addTab("Setup", ControlPanel.wrapInScrollPane(
				BreakSettingsUi.create(Server.IMPACT,
					() -> engine != null && engine.active, () -> {})));
			sidebar.add(ControlPanel.wrapTabs(tabs), BorderLayout.CENTER);

			JButton configure = ControlPanel.createButton("Configure");
			JButton play = ControlPanel.createButton("Play");
			JButton pause = ControlPanel.createButton("Pause");
			JButton stop = ControlPanel.createStopButton();
			sidebar.add(ControlPanel.createButtonGrid(
				configure, play, pause, stop), BorderLayout.SOUTH);
			taskList.addListSelectionListener(event ->
			{
				if (!event.getValueIsAdjusting() && taskList.getSelectedValue() != null)
				{
					selected = taskList.getSelectedValue().id;
					description.setText(taskList.getSelectedValue().description);
				}
			});

			configure.addActionListener(event ->
			{
				// Settings cannot be edited while an engine is running.
				if (engine != null && engine.active)
				{
					return;
				}
				if (selected.equals("combat"))
				{
					TrainerConfig.SettingsPanel panel2 = new TrainerConfig.SettingsPanel(fighterConfig);
					JScrollPane scroll = ControlPanel.wrapInScrollPane(panel2);
					scroll.setPreferredSize(new Dimension(640, 500));
					if (JOptionPane.showConfirmDialog(sidebar, scroll, "Private Impact combat trainer",
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
					{
						try
						{
							TrainerConfig.TrainerSettings updated = panel2.toSettings();
							TrainerConfig.save(updated);
							// The new settings replace the old ones only after saving succeeds;
							// the next Play uses them.
							fighterConfig = updated;
						}
						catch (Exception error)
						{
							JOptionPane.showMessageDialog(sidebar, error.getMessage());
						}
					}
					return;
				}
				TrainingSettings.TrainingConfigPanel panel = new TrainingSettings.TrainingConfigPanel(config);
				if (JOptionPane.showConfirmDialog(sidebar, panel,
					"Impact Rock crabs configuration", JOptionPane.OK_CANCEL_OPTION)
					== JOptionPane.OK_OPTION)
				{
					try
					{
						TrainingSettings.TrainingConfig updated = panel.readSettings();
						TrainingSettings.save(updated);
						config = updated;
					}
					catch (Exception error)
					{
						JOptionPane.showMessageDialog(sidebar, error.getMessage(),
							"Configuration", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			play.addActionListener(event -> play());
			// Pause toggles through the queue so it does not race the engine tick.
			pause.addActionListener(event -> commands.add(() ->
			{
				if (engine != null && engine.active)
				{
					engine.paused = !engine.paused;
				}
			}));
			stop.addActionListener(event ->
			{
				// The gate resets at once on the Swing thread, while the engine stop waits for the
				// next pulse.
				MembershipGate.reset();
				commands.add(() ->
				{
					if (engine != null)
					{
						engine.stopWithNote("Stopped by you.");
					}
				});
			});

			ControlPanel.styleComponents(sidebar);
			dock(rootFrame, sidebar);
			LauncherBridge.announceFrame(rootFrame);
			ClickOverlay.showOverlay(rootFrame,
				() -> sidebar.isShowing() && engine != null
					&& engine.active && !engine.paused);
			StatusHud.attachOverlay(rootFrame, canvas, sidebar::isShowing,
				() -> new ChatHud.HudStats("RSPSMATE / IMPACT / "
					+ StatusHud.formatElapsed(engine != null && engine.active
						? engine.lastStartAt
						: 0L),
					"", engine == null ? "Ready" : engine.attacks
						+ " attack requests", status));
			// Fires on the Swing thread every 500 ms.
			Timer refresh = new Timer(500, event ->
			{
				if (rootFrame.isDisplayable())
				{
					dock(rootFrame, sidebar);
				}
				statusArea.setText(status);
				if (engine == null || !engine.active)
				{
					List<Server.ServerTask> tasks = Server.IMPACT.listTasks();
					// The task list is rebuilt only while idle and its size has changed; selection
					// resets to the first entry.
					if (taskList.getModel().getSize() != tasks.size())
					{
						taskList.setListData(tasks.toArray(new Server.ServerTask[0]));
						taskList.setSelectedIndex(0);
					}
				}

				boolean active = engine != null && engine.active;
				pause.setEnabled(active);
				stop.setEnabled(active);
				taskList.setEnabled(!active);
				// Play stays enabled while idle or paused; configure only while idle.
				ListStyles.updateButtons(play, configure, taskList,
					Server.IMPACT, selected, !active || engine.paused, !active);
			});
			rootFrame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent event)
				{
					// Stops the timer once the window closes so it does not keep refreshing.
					refresh.stop();
				}
			});
			refresh.start();
		}
		catch (Exception error)
		{
			// Clearing the flag lets the next pulse schedule another mount.
			mounting = false;
			status = "Impact sidebar: " + error.getMessage();
			ThievingAgent.log(status);
		}
	}

	private ImpactAgent()
	{
	}
}
