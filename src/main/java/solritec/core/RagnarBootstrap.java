package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.io.Reader;
import java.io.Writer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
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

import solritec.core.ChatHud.HudStats;
import solritec.core.Server.ServerTask;
import solritec.core.VerzikRaidScript.FoodConfig;

/**
 * Bootstraps the Ragnar sidebar and tick hook into a running RuneLite client that is found through
 * instrumentation rather than linked at compile time.
 */
final class RagnarBootstrap {
    /**
     * Swing listeners queue work here instead of touching the game, and onTick drains it on the
     * thread that delivers ticks, so game calls stay on that thread.
     */
    static final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<Runnable>();
    static volatile ReflectClientBot bridge;
    static volatile VerzikRaidScript run;
    static volatile String status = "Waiting for Ragnar...";

    static FoodConfig settings = loadSettings();
    static JPanel sidebarPanel;
    /** The callbacks proxy installCallbacks put in place; a retry finding it installs nothing again. */
    static volatile Object installedCallbacks;
    static long lastTickMillis;

    static Path settingsPath() {
        return InstallLocator.installRoot().resolve("ragnar-verzik.properties");
    }

    /**
     * Any failure, such as a missing file or a non-numeric "eat", discards every key and yields
     * the defaults: blank food, 65, prayers on.
     */
    static FoodConfig loadSettings() {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsPath())) {
            properties.load(reader);
            return new FoodConfig(
                properties.getProperty("food", ""),
                Integer.parseInt(properties.getProperty("eat", "65")),
                Boolean.parseBoolean(properties.getProperty("mechanics", "true")));
        } catch (Exception ignored) {
            return new FoodConfig("", 65, true);
        }
    }

    /**
     * The in-memory settings change only after the file is stored, so a failed write leaves the
     * previous values in effect; the next run created by play uses them.
     */
    static void saveSettings(FoodConfig configuration) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("food", configuration.foodName);
        properties.setProperty("eat", Integer.toString(configuration.eatPercent));
        properties.setProperty("mechanics", Boolean.toString(configuration.prayerEnabled));
        try (Writer writer = Files.newBufferedWriter(settingsPath())) {
            properties.store(writer, "Ragnar Verzik administrator preview");
        }
        settings = configuration;
    }

    static void install(Instrumentation instrumentation) {
        // Without a display there is no frame to attach to, so no polling thread is started.
        if (GraphicsEnvironment.isHeadless()) return;
        Thread thread = new Thread(() -> {
            RagnarSidebarEntry entry = null;
            long lastLog = 0L;
            while (true) {
                try {
                    Class<?> runeLite = null;
                    // RuneLite lives in its own class loader, so it is found among loaded classes
                    // and later types are resolved through that loader without initializing them.
                    for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
                        if (loaded.getName().equals("net.runelite.client.RuneLite")) {
                            runeLite = loaded;
                            break;
                        }
                    }
                    // Each missing piece (class, injector, showing frame, callbacks) sends the
                    // loop back to poll after 300 ms.
                    if (runeLite == null) { Thread.sleep(300L); continue; }
                    ClassLoader loader = runeLite.getClassLoader();
                    Object injector = runeLite.getMethod("getInjector").invoke(null);
                    if (injector == null) { Thread.sleep(300L); continue; }
                    Method getInstance = Class.forName("com.google.inject.Injector", false, loader)
                        .getMethod("getInstance", Class.class);
                    Object ui = getInstance.invoke(injector,
                        Class.forName("net.runelite.client.ui.ClientUI", false, loader));
                    Object frame = ReflectUtil.readField(ui, "frame");
                    if (!(frame instanceof JFrame) || !((JFrame) frame).isShowing()) {
                        Thread.sleep(300L); continue;
                    }
                    LauncherBridge.announceFrame((JFrame) frame);
                    // The panel, overlays and callback proxy are built once; later passes only
                    // retry adding and opening the sidebar entry.
                    if (entry == null) {
                        Object client = getInstance.invoke(injector,
                            Class.forName("net.runelite.api.Client", false, loader));
                        ReflectClientBot clientBridge = new ReflectClientBot(client);
                        Object callbacks = clientBridge.getCallbacks();
                        if (callbacks == null) { Thread.sleep(300L); continue; }
                        if (callbacks != installedCallbacks) installCallbacks(clientBridge, callbacks);
                        Object sidebar = getInstance.invoke(injector,
                            Class.forName("net.runelite.client.ui.ClientToolbar", false, loader));
                        // A one-element array carries the entry out of the lambda run on the event
                        // thread.
                        RagnarSidebarEntry[] created = new RagnarSidebarEntry[1];
                        SwingUtilities.invokeAndWait(() -> {
                            try {
                                sidebarPanel = buildPanel();
                                created[0] = new RagnarSidebarEntry(loader, ui, sidebar, sidebarPanel);
                                ClickOverlay.showOverlay((JFrame) frame, () -> run != null && run.active && !run.paused);
                                Component canvas = (Component) ReflectClientBot.invokeClient(client, "getCanvas");
                                StatusHud.attachOverlay((JFrame) frame, canvas, () -> sidebarPanel.isShowing(),
                                    () -> new HudStats("RSPSMATE / RAGNAR / " + StatusHud.formatElapsed(run != null && run.active ? run.startedAt : 0L),
                                        "", run == null ? "Ready" : run.completed + " confirmed rewards banked", status));
                            } catch (Exception exception) {
                                // Wrapped so it surfaces from invokeAndWait and reaches the outer
                                // catch, which retries.
                                throw new IllegalStateException(exception);
                            }
                        });
                        entry = created[0];
                    }
                    RagnarSidebarEntry target = entry;
                    SwingUtilities.invokeAndWait(() -> {
                        try { target.addToSidebar(); target.openInSidebar(); } catch (Exception exception) { throw new IllegalStateException(exception); }
                    });
                    // The thread ends only when the entry is registered and the panel has a
                    // non-empty visible area; otherwise it retries every 500 ms.
                    if (target.isInSidebar() && target.visible()) {
                        ThievingAgent.log("Ragnar native RSPSMate sidebar acknowledged; Verzik is an administrator preview.");
                        return;
                    }
                    Thread.sleep(500L);
                } catch (Throwable throwable) {
                    // Failures are logged and shown at most once every 15 seconds; an interrupt
                    // during the back-off ends the thread.
                    if (System.currentTimeMillis() - lastLog > 15_000L) {
                        lastLog = System.currentTimeMillis();
                        status = "Ragnar integration waiting: " + ReflectUtil.rootCause(throwable).getClass().getSimpleName();
                        ThievingAgent.log(status);
                    }
                    try { Thread.sleep(1_000L); } catch (InterruptedException interrupted) { return; }
                }
            }
        }, "RSPSMate-Ragnar-bootstrap");
        // Daemon, so an unfinished bootstrap never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    static void installCallbacks(ReflectClientBot reflectClient, Object original) throws Exception {
        bridge = reflectClient;
        run = new VerzikRaidScript(bridge, settings);
        SessionControl.bind(bridge::getLocalPlayerName, bridge::isLoggedIn);
        ChatPrivacy.source(bridge::getLocalPlayerName);
        Class<?> callbackType = Class.forName("net.runelite.api.hooks.Callbacks", false, bridge.clientLoader);
        // Forwards every callback to the original and runs the bot logic after each game tick.
        Object proxy = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[] { callbackType }, (value, method, args) -> {
            Object result;
            // The original callback runs first and its own exception is rethrown unwrapped, so the
            // client sees the same result and failures as without the proxy.
            try { result = method.invoke(original, args); } catch (InvocationTargetException exception) { throw exception.getCause(); }
            // Only the no-argument tick triggers bot logic; other callbacks pass straight through.
            if (method.getName().equals("tick") && method.getParameterCount() == 0) onTick();
            return result;
        });
        bridge.replaceCallbacks(original, proxy);
        installedCallbacks = proxy;
    }

    /**
     * Ticks closer than 180 ms to the last handled one are skipped; with ticks at 0, 100 and 200
     * ms, only 0 and 200 are handled. The first tick always runs because lastTickMillis starts at
     * 0.
     */
    static void onTick() {
        long now = System.currentTimeMillis();
        if (now - lastTickMillis < 180L) return;
        lastTickMillis = now;
        try {
            bridge.clientThread = Thread.currentThread();
            Runnable action;
            while ((action = pendingActions.poll()) != null) action.run();
            if (run == null || !run.active) return;
            // Lost access halts the run; if access holds but the selected task is not authorized,
            // the run stays active without ticking.
            if (!MembershipGate.isAdminActive() || !MembershipGate.active()) {
                run.halt("Administrator access expired. Sign in through RSPSMate.");
            } else if (MembershipGate.isAuthorizedForSelected()) {
                run.tick(now);
            }
            status = run.note;
        } catch (Throwable throwable) {
            String message = "Ragnar native action stopped: " + ReflectUtil.rootCause(throwable).getClass().getSimpleName() + ": "
                + Objects.toString(ReflectUtil.rootCause(throwable).getMessage(), "Check the native interface.");
            if (run != null) run.halt(message);
            status = message;
            ThievingAgent.log(message);
        }
    }

    /**
     * All checks and the start itself run on the tick thread via the queue.
     */
    static void play() {
        pendingActions.add(() -> {
            try {
                if (bridge == null || !bridge.isLoggedIn()) { status = "Log in to Ragnar first. Game login is manual in this preview."; return; }
                if (!MembershipGate.isAdminActive()) { status = "Verzik is a private administrator preview."; return; }
                // A blocking widget must be cleared by the user; otherwise a stale dialog flag is
                // cleared and the start continues.
                if (bridge.dialogOpen) {
                    if (bridge.hasBlockingWidget()) { status = "Complete the visible verification manually first."; return; }
                    bridge.dialogOpen = false;
                }
                // play is passed as the callback so the gate can start it again later.
                if (!MembershipGate.requestStart("verzik", RagnarBootstrap::play)) { status = MembershipGate.getStatusMessage(); return; }
                // An active run (paused or not) is resumed rather than replaced.
                if (run != null && run.active) { run.resume(System.currentTimeMillis()); return; }
                bridge.resetState();
                run = new VerzikRaidScript(bridge, settings);
                run.begin(System.currentTimeMillis());
            } catch (Exception exception) { status = "Cannot start Ragnar: " + exception.getMessage(); }
        });
    }

    static void stop() {
        pendingActions.add(() -> { if (run != null) run.halt("Stopped by you."); });
    }

    static JPanel buildPanel() {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(ControlPanel.backgroundColor);
        root.add(new BrandPanel(Server.RAGNAR), BorderLayout.NORTH);
        JList<ServerTask> tasks = new JList<ServerTask>(Server.RAGNAR.listTasks().toArray(new ServerTask[0]));
        if (tasks.getModel().getSize() > 0) tasks.setSelectedIndex(0);
        ListStyles.styleList(tasks, Server.RAGNAR, value -> ((ServerTask) value).id);
        JTextArea details = ControlPanel.createWrappedText("Ragnar scripts are currently private administrator previews.", 10);
        // This local shadows the static status field, which the timer below names through the
        // class.
        JTextArea status = ControlPanel.createWrappedText("Ready", 8);
        if (tasks.getSelectedValue() != null) details.setText(tasks.getSelectedValue().description);
        JTabbedPane tabs = new JTabbedPane();
        ControlPanel.styleTabs(tabs);
        tabs.addTab("Tasks", ControlPanel.wrapInScrollPane(ListStyles.wrapListPanel(tasks, details)));
        tabs.addTab("Status", ControlPanel.wrapInScrollPane(status));
        tabs.addTab("Setup", ControlPanel.wrapInScrollPane(BreakSettingsUi.create(Server.RAGNAR, () -> run != null && run.active, () -> {})));
        root.add(ControlPanel.wrapTabs(tabs), BorderLayout.CENTER);

        JButton configure = ControlPanel.createButton("Configure");
        JButton play = ControlPanel.createButton("Play");
        JButton pause = ControlPanel.createButton("Pause");
        JButton stop = ControlPanel.createStopButton();
        root.add(ControlPanel.createButtonGrid(configure, play, pause, stop), BorderLayout.SOUTH);
        play.addActionListener(event -> play());
        pause.addActionListener(event -> pendingActions.add(() -> {
            if (run != null && run.active) run.pause(System.currentTimeMillis());
        }));
        stop.addActionListener(event -> stop());
        // Settings cannot be edited while a run is active.
        configure.addActionListener(event -> {
            if (run != null && run.active) return;
            JTextField food = new JTextField(settings.foodName);
            JSpinner eat = new JSpinner(new SpinnerNumberModel(settings.eatPercent, 25, 90, 1));
            JCheckBox prayer = new JCheckBox("Protection prayers and observed hazard avoidance", settings.prayerEnabled);
            JPanel form = new JPanel(new GridLayout(0, 1, 6, 8));
            form.add(new JLabel("Food name (blank: any native edible item)")); form.add(food);
            form.add(new JLabel("Eat below HP %")); form.add(eat); form.add(prayer);
            form.add(ControlPanel.createWrappedText("Current-gear solo test. Start outside your Verzik door, with Auto Retaliate and suitable supplies. Verzik Only has no Dawnbringer or supply chest. P2 gear/style switching is manual in this first preview. Rewards use the actual Bank-all action before a repeat. No automatic login or verification solving.", 5));
            if (JOptionPane.showConfirmDialog(root, form, "Ragnar Verzik (admin preview)", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                // commitEdit applies text typed into the spinner but not yet committed; unparsable
                // text throws and nothing is saved.
                try { eat.commitEdit(); saveSettings(new FoodConfig(food.getText(), ((Number) eat.getValue()).intValue(), prayer.isSelected())); }
                catch (Exception exception) { JOptionPane.showMessageDialog(root, exception.getMessage()); }
            }
        });
        // Polls every 500 ms on the event thread; run is read once so all fields shown come from
        // the same script.
        new Timer(500, event -> {
            VerzikRaidScript current = run;
            boolean active = current != null && current.active, paused = active && current.paused;
            play.setText(paused ? "Resume" : "Play");
            pause.setEnabled(active && !paused);
            stop.setEnabled(active);
            ListStyles.updateButtons(play, configure, tasks, Server.RAGNAR, "verzik", !active || paused, !active);
            status.setText(RagnarBootstrap.status + "\n" + (current == null ? "" :
                "Stage: " + current.stage + " / " + current.completed + " rewards banked / " + current.attacks + " initial Attack requests"));
        }).start();
        ControlPanel.styleComponents(root);
        return root;
    }
    private RagnarBootstrap() { }
}
