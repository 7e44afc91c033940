/*
 * Adds a tab row to the primary client window that starts extra client JVMs and coordinates them
 * through per-session property files. install builds one ClientTabs on the frame. It adds a tab
 * row under the menu bar, a hidden loading overlay over the content area and one daemon scheduler.
 * Pressing + creates a ClientSession with its own directory under a random work folder, starts a
 * child java process carrying session system properties and selects that tab. The scheduler then
 * polls every 400 ms: it rewrites each session's control.properties, reads its state.properties,
 * keeps an RSPSMate.exe bridge alive while sessions exist and, through publishManagerState, writes
 * the window geometry to manager.properties. Selection, revision and the closed flag are shared
 * between the event thread and the scheduler thread.
 */
package solritec.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Opens additional full RSPSMate clients and embeds their windows inside tabs.
 * Each child client remains a separate game instance with its own login,
 * bot state, settings, character files, logs and identity.
 */
final class ClientTabs {
    /**
     * Single tabs manager, set only when construction succeeds; it stays null in child sessions
     * and headless runs.
     */
    private static volatile ClientTabs instance;
    /**
     * Fallback selection flag read by isPrimaryActive when no launch channel exists; selectSession
     * keeps it true exactly while the first tab is shown.
     */
    private static volatile boolean primarySelected = true;

    /**
     * Tells whether this process's own game view is the visible tab. With a launch channel the
     * answer comes from ToolbarBridge, otherwise from the flag set by selectSession.
     */
    static boolean isPrimaryActive() {
        return ToolbarBridge.hasLaunchChannel()
                ? ToolbarBridge.isSelected()
                : primarySelected;
    }

    /**
     * Creates the manager only in a top-level client: it returns at once when a launch channel or
     * session id is present, when an instance exists or when there is no display. Construction
     * failures are logged rather than thrown, so the client keeps running without tabs and a later
     * call may try again.
     */
    static void install(JFrame frame) {
        if (ToolbarBridge.hasLaunchChannel() || solritec.core.ClientSession.hasSessionId()
                || instance != null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        try {
            instance = new ClientTabs(frame);
        } catch (Exception e) {
            ThievingAgent.log("Client tabs: "
                    + ThievingAgent.describeError(e));
        }
    }

    private final JFrame frame;
    /**
     * Height reserved for the tab row; the constructor grows the frame by this amount and
     * installTabBar sizes the menu bar from it.
     */
    static final int TAB_BAR_HEIGHT = 34;
    private final JPanel tabBar = createTabBar();
    private final Container contentPane;
    /**
     * Heavyweight AWT panel on the popup layer that covers the content pane while a child tab is
     * selected; its native handle is published as host in manager.properties.
     */
    private final Panel overlayPanel = new Panel(new BorderLayout());
    private final JLabel loadingLabel = new JLabel("Loading client…",
            JLabel.CENTER);
    /**
     * Copy-on-write, so the scheduler can iterate while the event thread adds or removes sessions.
     */
    private final List<ClientSession> sessions = new CopyOnWriteArrayList<>();
    private final Path launcherDir;
    private final Path workDir;
    /**
     * One daemon thread runs polls, control writes and launches in sequence, and it never keeps
     * the JVM alive on its own.
     */
    private final ScheduledExecutorService executor = java.util.concurrent
            .Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "RSPSMate-Client-Tabs");
                t.setDaemon(true);
                return t;
            });
    /**
     * Null means the primary client tab is selected.
     */
    private volatile ClientSession selectedSession;
    /**
     * Incremented on each selection change and written to every control file and to
     * manager.properties, so readers can order selections.
     */
    private volatile long revision;
    private volatile boolean closed;
    /**
     * Lets at most one publishManagerState refresh be queued on the event thread at a time.
     */
    private final java.util.concurrent.atomic.AtomicBoolean refreshPending =
            new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Bridge helper started by pollStatus while sessions exist; it is destroyed when the last
     * session is gone or on close.
     */
    private volatile Process bridgeProcess;
    private long hostHandle;
    /**
     * Size override installed by attachViewport while a child tab is selected; restoreWindow
     * removes it.
     */
    private CanvasLayout.MaxSizeOverride viewport;
    /**
     * Frame width saved before leaving the primary tab, or -1 when nothing is saved.
     */
    private int savedWidth = -1;
    private final JButton primaryButton;

    /**
     * Builds the tab row with Client 1 first and + last, installs it and the overlay, grows the
     * frame, hooks resize, move and close events plus a shutdown hook, then starts polling.
     */
    private ClientTabs(JFrame frame) throws Exception {
        this.frame = frame;
        launcherDir = jarPath().getParent();
        // The random folder name gives each run its own session files, even when several primary
        // clients share one launcher folder.
        workDir = launcherDir.resolve(".multiclient").resolve(
                UUID.randomUUID().toString().replace("-", ""));
        Files.createDirectories(workDir);

        // Selecting null returns to the primary client's own view.
        primaryButton = createTabButton("Client 1");
        primaryButton.addActionListener(e -> selectSession(null));
        tabBar.add(primaryButton);
        // The + button stays last; addClient inserts each new tab at count - 1, just before it.
        JButton addButton = createTabButton("+");
        addButton.setToolTipText("Open another client");
        addButton.addActionListener(e -> addClient());
        tabBar.add(addButton);

        // Captured before the tab bar is installed; overlay bounds and width changes are measured
        // from this content pane.
        contentPane = frame.getContentPane();
        installTabBar(frame.getRootPane(), tabBar);
        overlayPanel.setBackground(ControlPanel.backgroundColor);
        loadingLabel.setForeground(Color.WHITE);
        loadingLabel.setFont(new Font("Dialog", Font.PLAIN, 16));
        overlayPanel.add(loadingLabel, BorderLayout.CENTER);
        overlayPanel.setVisible(false);
        frame.getLayeredPane().add(overlayPanel, JLayeredPane.POPUP_LAYER);

        // Grows the frame by the tab row height so the content area keeps its size.
        // trimSurplusHeight then removes any extra height, once now and again after pending events
        // run.
        frame.setSize(frame.getWidth(), frame.getHeight() + TAB_BAR_HEIGHT);
        frame.validate();
        trimSurplusHeight();
        javax.swing.SwingUtilities.invokeLater(this::trimSurplusHeight);
        // Every move or resize republishes the geometry so manager.properties matches the window.
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                publishManagerState();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                publishManagerState();
            }
        });
        // Both disposal and JVM shutdown call close, which ignores repeat calls through the closed
        // flag.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                close();
            }
        });
        Runtime.getRuntime().addShutdownHook(
                new Thread(ClientTabs.this::close, "RSPSMate-Tab-Shutdown"));
        // Polls at once, then 400 ms after each poll ends, so polls never overlap.
        executor.scheduleWithFixedDelay(this::pollStatus, 0, 400,
                TimeUnit.MILLISECONDS);
        updateTabColors();
    }

    /**
     * Location of the code source holding this class. Its parent is the launcher folder, and the
     * path itself is given to children as the -javaagent jar.
     */
    private static Path jarPath() throws Exception {
        return Paths.get(ClientTabs.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).toAbsolutePath();
    }

    /**
     * Replaces the menu bar with a BorderLayout bar: any existing menu bar on top and the tab row
     * below. Its minimum height is the tab height plus the old bar's preferred height, e.g. 34 +
     * 20 = 54 with a 20 px menu, or 34 with none.
     */
    static void installTabBar(JRootPane rootPane, JComponent tabBar) {
        JMenuBar existing = rootPane.getJMenuBar();
        JMenuBar bar = new JMenuBar();
        bar.setLayout(new BorderLayout());
        bar.setBorder(BorderFactory.createEmptyBorder());
        bar.setUI(new javax.swing.plaf.basic.BasicMenuBarUI());
        bar.setBackground(ControlPanel.backgroundColor);
        int menuHeight = existing == null ? 0
                : existing.getPreferredSize().height;
        bar.setMinimumSize(new Dimension(1, TAB_BAR_HEIGHT + menuHeight));
        if (existing != null) {
            bar.add(existing, BorderLayout.NORTH);
        }
        bar.add(tabBar, BorderLayout.SOUTH);
        rootPane.setJMenuBar(bar);
    }

    /**
     * Left-aligned row with 3 px gaps, its height fixed to TAB_BAR_HEIGHT, with a 1 px bottom line
     * in the card color.
     */
    static JPanel createTabBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 2));
        bar.setBackground(ControlPanel.backgroundColor);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                ControlPanel.cardColor));
        bar.setPreferredSize(new Dimension(100, TAB_BAR_HEIGHT));
        bar.setMinimumSize(new Dimension(1, TAB_BAR_HEIGHT));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                TAB_BAR_HEIGHT));
        return bar;
    }

    /**
     * Content pane bounds in root pane coordinates, published as x, y, width and height in
     * manager.properties.
     */
    static Rectangle contentBounds(JRootPane rootPane) {
        Container content = rootPane.getContentPane();
        return SwingUtilities.convertRectangle(content.getParent(),
                content.getBounds(), rootPane);
    }

    /**
     * Removes only the amount by which the game component exceeds the expected height. E.g. frame
     * 600, game 540, expected 503 gives 600 - 37 = 563; a game shorter than expected would make
     * the frame taller, so the caller checks that first.
     */
    static int trimmedHeight(int frameHeight, int rootHeight, int preferredHeight) {
        return frameHeight - Math.max(0, rootHeight - preferredHeight);
    }

    /**
     * Acts only on a non-maximized frame when getter aj returns true, getter aw gives exactly 503
     * and component B is taller than that. The minimum height is lowered first when needed, since
     * Window.setSize enlarges any size below the minimum. Errors are logged and leave the size as
     * it was.
     */
    private void trimSurplusHeight() {
        try {
            if ((frame.getExtendedState() & java.awt.Frame.MAXIMIZED_BOTH) != 0
                    || !Boolean.TRUE.equals(ThievingAgent.invokeGetter(
                            ThievingAgent.client, "aj"))) {
                return;
            }
            Component game = (Component) ThievingAgent.invokeGetter(
                    ThievingAgent.client, "B");
            int expected = ThievingAgent.toInt(
                    ThievingAgent.invokeGetter(ThievingAgent.client, "aw"));
            if (game == null || expected != 503 || game.getHeight() <= expected) {
                return;
            }
            int target = trimmedHeight(frame.getHeight(), game.getHeight(),
                    expected);
            java.awt.Dimension minimum = frame.getMinimumSize();
            if (minimum.height > target) {
                frame.setMinimumSize(new java.awt.Dimension(minimum.width,
                        target));
            }
            frame.setSize(frame.getWidth(), target);
            frame.validate();
            ThievingAgent.log("Client tabs: removed surplus Fixed canvas height; expected "
                    + expected + "px.");
        } catch (Exception e) {
            ThievingAgent.log("Client tab sizing: "
                    + ThievingAgent.describeError(e));
        }
    }

    /**
     * Non-focusable, so clicking a tab does not take keyboard focus. The size is 38 px wide for +
     * and 145 px otherwise, 28 px tall.
     */
    static JButton createTabButton(String text) {
        JButton button = ControlPanel.createButton(text);
        button.setFocusPainted(false);
        button.setFocusable(false);
        button.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        java.awt.Dimension size = new java.awt.Dimension(
                text.equals("+") ? 38 : 145, 28);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
        return button;
    }

    /**
     * Accent color marks the selected tab and text color all others; the primary button counts as
     * selected while selectedSession is null.
     */
    private void updateTabColors() {
        primaryButton.setForeground(selectedSession == null
                ? ControlPanel.accentColor : ControlPanel.textColor);
        for (ClientSession session : sessions) {
            session.button.setForeground(selectedSession == session
                    ? ControlPanel.accentColor : ControlPanel.textColor);
        }
    }

    /**
     * Leaving the primary tab saves the width and installs the viewport override, and returning
     * restores both; moving between two child tabs touches neither. The new revision goes to
     * GraphicsRedraw and, on the scheduler, to every control file, so each child learns whether it
     * is selected.
     */
    private void selectSession(ClientSession session) {
        if (selectedSession == null && session != null) {
            attachViewport();
        } else if (selectedSession != null && session == null) {
            restoreWindow();
        }
        selectedSession = session;
        primarySelected = session == null;
        // Kept in a local so the refresh pass below uses this selection's revision even if another
        // selection follows.
        long selectionRevision = ++revision;
        GraphicsRedraw.setSelection(session == null, selectionRevision);
        ClickOverlay.hideOverlay();
        if (session != null) {
            loadingLabel.setText("Loading client " + session.number + "…");
        }
        syncOverlayBounds();
        overlayPanel.setVisible(session != null);
        updateTabColors();
        publishManagerState();
        frame.repaint();
        if (session == null) {
            GraphicsRedraw.refreshPass(selectionRevision);
        }
        // Control writes run on the scheduler, off the event thread; writeControl skips any
        // session whose text is unchanged.
        executor.execute(() -> {
            try {
                for (ClientSession item : sessions) {
                    writeControl(item, false);
                }
            } catch (Exception e) {
                ThievingAgent.log("Client tab selection: "
                        + ThievingAgent.describeError(e));
            }
        });
        // Returning to the primary tab gives keyboard focus back to the game canvas.
        if (session == null && ThievingAgent.gameCanvas != null) {
            ThievingAgent.gameCanvas.requestFocusInWindow();
        }
    }

    /**
     * The width is saved before any check, so restoreWindow resets it even when no override is
     * made. The override is built only when getter aj returns true, from component B, the content
     * pane and the av by aw size. Failures are logged and leave viewport null.
     */
    private void attachViewport() {
        savedWidth = frame.getWidth();
        try {
            if (!Boolean.TRUE.equals(ThievingAgent.invokeGetter(
                    ThievingAgent.client, "aj"))) {
                return;
            }
            Component component = (Component) ThievingAgent.invokeGetter(
                    ThievingAgent.client, "B");
            java.awt.Dimension fixedSize = new java.awt.Dimension(
                    ThievingAgent.toInt(ThievingAgent.invokeGetter(
                            ThievingAgent.client, "av")),
                    ThievingAgent.toInt(ThievingAgent.invokeGetter(
                            ThievingAgent.client, "aw")));
            viewport = new CanvasLayout.MaxSizeOverride(component,
                    contentPane, fixedSize);
        } catch (Exception e) {
            ThievingAgent.log("Primary viewport sizing: "
                    + ThievingAgent.describeError(e));
        }
    }

    /**
     * Restores the width first, then removes the override, with validate after each. savedWidth
     * goes back to -1, so a second call leaves the width alone.
     */
    private void restoreWindow() {
        if (savedWidth > 0) {
            frame.setSize(savedWidth, frame.getHeight());
            frame.validate();
            savedWidth = -1;
        }
        if (viewport != null) {
            viewport.restore();
            viewport = null;
            frame.validate();
        }
    }

    /**
     * Only ever widens the frame: if the selected child reports 900 px and the content pane is
     * 765, the frame grows by 135. Narrower reports and reports from unselected sessions are
     * ignored.
     */
    private void adjustWidth(ClientSession session, int clientWidth) {
        if (selectedSession != session || clientWidth <= 0) {
            return;
        }
        int delta = clientWidth - contentPane.getWidth();
        if (delta <= 0) {
            return;
        }
        frame.setSize(frame.getWidth() + delta, frame.getHeight());
        frame.validate();
        syncOverlayBounds();
        publishManagerState();
    }

    /**
     * Picks the lowest free number from 2 up, so after tab 3 of 2, 3 and 4 is closed, the next
     * client reuses 3.
     */
    private void addClient() {
        try {
            int number = 2;
            while (isNumberTaken(number)) {
                number++;
            }
            ClientSession session = new ClientSession(number, workDir);
            Files.createDirectories(session.dir);
            session.row.setOpaque(false);
            session.button.setText("Loading client " + number + "…");
            session.button.setPreferredSize(new java.awt.Dimension(155, 28));
            session.button.setMinimumSize(new java.awt.Dimension(40, 28));
            session.button.addActionListener(e -> selectSession(session));
            session.row.add(session.button, BorderLayout.CENTER);
            JButton close = createTabButton("×");
            close.setPreferredSize(new java.awt.Dimension(27, 28));
            close.setToolTipText("Close this client");
            close.addActionListener(e -> closeSession(session));
            session.row.add(close, BorderLayout.EAST);
            // Inserted just before the + button, which stays last.
            tabBar.add(session.row, tabBar.getComponentCount() - 1);
            sessions.add(session);
            tabBar.revalidate();
            tabBar.repaint();
            // Selecting before launch shows the loading overlay at once, while the process starts
            // on the scheduler.
            selectSession(session);
            executor.execute(() -> launchClient(session));
        } catch (Exception e) {
            ThievingAgent.setStatus("Extra client: "
                    + ThievingAgent.describeError(e));
        }
    }

    /**
     * Checks closing and closed before starting work and again before starting the process. If the
     * tab closed while the process was starting, a close control is written right after start. Any
     * failure sets the status and, on the event thread, marks the tab as failed.
     */
    private void launchClient(ClientSession session) {
        try {
            if (session.closing || closed) {
                return;
            }
            // The same helper executable is run as the bridge by pollStatus.
            Path vlc = launcherDir.resolve("RSPSMate.exe");
            Path clientJar = findClientJar();
            if (!Files.isRegularFile(vlc)) {
                throw new IllegalStateException("The multi-client helper is missing. Restore the files included with this build.");
            }
            if (!Files.isRegularFile(clientJar)) {
                throw new IllegalStateException("The locally installed game client is not available yet.");
            }
            Files.createDirectories(session.dir);
            Path profileDir = launcherDir.resolve("clients").resolve(
                    "client-" + session.number);
            Files.createDirectories(profileDir);
            // Settings are copied from the script directory only when missing in clients/client-N,
            // so each numbered profile keeps its own edits across runs.
            for (String name : new String[] {"character-saves.dat",
                    "solritec.properties", "rspsmate-scripts.properties",
                    "rspsmate-identity.properties", "pk-assist.properties"}) {
                Path source = ThievingAgent.scriptDirectory().resolve(name);
                Path destination = profileDir.resolve(name);
                if (Files.isRegularFile(source) && !Files.exists(destination)) {
                    Files.copy(source, destination);
                }
            }
            if (session.closing || closed) {
                return;
            }
            // Uses javaw.exe, then java.exe, then java from the running JVM's home.
            List<String> command = new ArrayList<>();
            Path javaw = Paths.get(System.getProperty("java.home"),
                    "bin", "javaw.exe");
            if (!Files.isRegularFile(javaw)) {
                javaw = Paths.get(System.getProperty("java.home"),
                        "bin", "java.exe");
            }
            // Outside Windows the launcher has no .exe suffix.
            if (!Files.isRegularFile(javaw)) {
                javaw = Paths.get(System.getProperty("java.home"), "bin", "java");
            }
            command.add(javaw.toString());
            // The child loads this same jar as its agent.
            command.add("-javaagent:" + jarPath());
            // Only memory flags from this JVM's arguments are passed on.
            for (String jvmArgument : java.lang.management.ManagementFactory
                    .getRuntimeMXBean().getInputArguments()) {
                if (Java2dConfig.isJvmMemoryFlag(jvmArgument)) {
                    command.add(jvmArgument);
                }
            }
            for (String name : System.getProperties().stringPropertyNames()) {
                if (isForwardedProperty(name)) {
                    command.add("-D" + name + "=" + System.getProperty(name));
                }
            }
            // Session id, channel directory and host pid tie the child to this manager's files;
            // instance.dir and logDir point into its numbered profile.
            command.add("-Dsolritec.session.id=" + session.id);
            command.add("-Dsolritec.session.channel=" + session.dir);
            command.add("-Dsolritec.session.host="
                    + ProcessHandle.current().pid());
            command.add("-Dsolritec.instance.dir=" + profileDir);
            command.add("-Dsolritec.windowTitle=RSPSMate client "
                    + session.id);
            command.add("-Dsolritec.logDir="
                    + profileDir.resolve("diagnostic-logs/agent"));
            command.add("-jar");
            command.add(clientJar.toString());
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(launcherDir.toFile());
            // Matching agent entries are removed from the inherited JAVA_TOOL_OPTIONS, since the
            // agent is already given on the command line.
            builder.environment().put("JAVA_TOOL_OPTIONS",
                    stripAgentOption(builder.environment().getOrDefault(
                            "JAVA_TOOL_OPTIONS", "")));
            // The child's stdout and stderr both go to launch.log in its session directory.
            builder.redirectErrorStream(true);
            builder.redirectOutput(session.dir.resolve("launch.log").toFile());
            session.process = builder.start();
            if (session.closing || closed) {
                writeControl(session, true);
            }
        } catch (Exception e) {
            ThievingAgent.setStatus("Extra client: "
                    + ThievingAgent.describeError(e));
            SwingUtilities.invokeLater(() -> {
                session.button.setText("Client " + session.number
                        + " failed to start");
                if (selectedSession == session) {
                    loadingLabel.setText("Start failed. Close this tab and try again with +.");
                }
            });
        }
    }

    /**
     * Linear scan of the open sessions.
     */
    private boolean isNumberTaken(int number) {
        return sessions.stream().anyMatch(s -> s.number == number);
    }

    /**
     * System properties copied to children: proxy and network settings, user.home, a few solritec
     * options and the rendering properties Java2dConfig recognises.
     */
    static boolean isForwardedProperty(String name) {
        return name.startsWith("socks")
                || name.startsWith("http.")
                || name.startsWith("https.")
                || name.equals("java.net.useSystemProxies")
                || name.equals("user.home")
                || name.startsWith("solritec.cox.")
                || name.equals("solritec.rsps")
                || name.equals("solritec.readOnly")
                || name.equals("java.net.preferIPv4Stack")
                || Java2dConfig.isRenderingProperty(name);
    }

    static String stripAgentOption(String options) {
        // Removes every -javaagent entry whose path contains rspsmate, spawnlex or solritec
        // followed by "-agent", quoted or bare, ignoring case. The child already gets -javaagent
        // explicitly, so a matching agent in the inherited JAVA_TOOL_OPTIONS would be loaded as
        // well. Other options are kept. For example, "-Xmx1g -javaagent:C:\x\spawnbot-agent.jar"
        // becomes "-Xmx1g".
        return options.replaceAll("(?i)\"-javaagent:[^\"]*(?:rspsmate|spawnlex|spawnbot)-agent[^\"]*\"|-javaagent:\\S*(?:rspsmate|spawnlex|spawnbot)-agent\\S*", "").trim();
    }

    /**
     * Uses the jar that loaded rs.gui.Launcher through the client loader when that location is a
     * regular file. Otherwise, or when resolving the location fails, it falls back to client.jar
     * under .spawnpk-data in the user home. An error from Class.forName itself propagates to the
     * caller.
     */
    private Path findClientJar() throws Exception {
        if (ThievingAgent.clientLoader != null) {
            Class<?> launcher = Class.forName("rs.gui.Launcher",
                    false, ThievingAgent.clientLoader);
            try {
                Path source = Paths.get(launcher.getProtectionDomain()
                        .getCodeSource().getLocation().toURI());
                if (Files.isRegularFile(source)) {
                    return source;
                }
            } catch (Exception ignored) {
            }
        }
        return Paths.get(System.getProperty("user.home"),
                ".spawnpk-data", "client.jar");
    }

    /**
     * Asks for confirmation only when the last polled state says the bot is running. If the closed
     * tab was shown, the primary tab is selected.
     */
    private void closeSession(ClientSession session) {
        if (session.running && JOptionPane.showConfirmDialog(frame,
                "This bot is still running. Stop it and close this client?",
                "Close client", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        stopSession(session);
        sessions.remove(session);
        tabBar.remove(session.row);
        if (selectedSession == session) {
            selectSession(null);
        }
        tabBar.revalidate();
        tabBar.repaint();
        publishManagerState();
    }

    /**
     * Marks the session closing before the write, so writeControl reports close=true; write errors
     * are ignored.
     */
    private void stopSession(ClientSession session) {
        session.closing = true;
        try {
            writeControl(session, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * With no sessions it stops the bridge and returns; otherwise it restarts the bridge if absent
     * or exited. It then rewrites each control file, reads state.properties and queues label and
     * width updates on the event thread. A state file of 8192 bytes or more, or one whose id
     * differs, is skipped. A process that exits without a requested close marks its tab stopped.
     * Errors are logged and the next poll runs as scheduled.
     */
    private void pollStatus() {
        if (closed) {
            return;
        }
        try {
            if (sessions.isEmpty()) {
                if (bridgeProcess != null) {
                    bridgeProcess.destroy();
                    bridgeProcess = null;
                }
                return;
            }
            if (bridgeProcess == null || !bridgeProcess.isAlive()) {
                bridgeProcess = new ProcessBuilder(
                        launcherDir.resolve("RSPSMate.exe").toString(),
                        "--bridge", workDir.toString())
                        .directory(launcherDir.toFile())
                        .redirectErrorStream(true)
                        .redirectOutput(workDir.resolve("bridge-launch.log")
                                .toFile()).start();
            }
            for (ClientSession session : sessions) {
                writeControl(session, false);
                Path statePath = session.dir.resolve("state.properties");
                if (Files.isRegularFile(statePath)
                        && Files.size(statePath) < 8192) {
                    Properties values = MessageFiles.readMessage(statePath);
                    if (!session.id.equals(values.getProperty("id"))) {
                        continue;
                    }
                    session.running = Boolean.parseBoolean(
                            values.getProperty("running", "false"));
                    // The account arrives as Base64 UTF-8; a missing or blank value makes the tab
                    // show Client N.
                    String account = new String(Base64.getDecoder().decode(
                            values.getProperty("account", "")),
                            StandardCharsets.UTF_8);
                    final String label = account.isBlank()
                            ? "Client " + session.number : account;
                    final int width = Integer.parseInt(values.getProperty(
                            "contentWidth", "0"));
                    int height = Integer.parseInt(values.getProperty(
                            "contentHeight", "0"));
                    // If the reported size fails the check, neither the label nor the width is
                    // applied for this poll.
                    if (!CanvasLayout.isValidSize(
                            new java.awt.Dimension(width, height))) {
                        continue;
                    }
                    SwingUtilities.invokeLater(() -> {
                        if (!label.equals(session.button.getText())) {
                            session.button.setText(label);
                        }
                        adjustWidth(session, width);
                    });
                }
                if (session.process != null && !session.process.isAlive()) {
                    SwingUtilities.invokeLater(() -> {
                        if (!session.closing) {
                            session.button.setText("Client " + session.number
                                    + " stopped");
                            if (selectedSession == session) {
                                loadingLabel.setText("This client stopped. Close this tab and open a new one with +.");
                            }
                        }
                    });
                }
            }
            publishManagerState();
        } catch (Exception e) {
            ThievingAgent.log("Client tab status: "
                    + ThievingAgent.describeError(e));
        }
    }

    /**
     * Builds the control text from id, selection, revision and close, and a closing session is
     * never reported selected. It writes only when the text differs from the last write, and
     * synchronization keeps the two threads from interleaving that compare and write.
     */
    private synchronized void writeControl(ClientSession session,
            boolean closing) throws Exception {
        boolean close = closing || session.closing || closed;
        String data = "id=" + session.id + "\nselected="
                + (!close && selectedSession == session)
                + "\nrevision=" + revision + "\nclose=" + close + "\n";
        if (!data.equals(session.lastControl)) {
            writeFile(session.dir.resolve("control.properties"), data);
            session.lastControl = data;
        }
    }

    /**
     * Skips while closed or when there are neither sessions nor a bridge. The compare-and-set
     * merges bursts of move and resize events into one queued refresh, released in finally. Swing
     * values are read on the event thread and the file write is handed to the scheduler.
     */
    private void publishManagerState() {
        if (closed || sessions.isEmpty() && bridgeProcess == null) {
            return;
        }
        if (!refreshPending.compareAndSet(false, true)) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            try {
                if (closed) {
                    return;
                }
                syncOverlayBounds();
                // The overlay's native handle is published as the host window.
                hostHandle = EmbeddedWindowHandle.getWindowHandle(
                        overlayPanel);
                StringBuilder clients = new StringBuilder();
                for (ClientSession session : sessions) {
                    if (clients.length() > 0) {
                        clients.append(',');
                    }
                    clients.append(session.id);
                }
                // Base64 keeps any characters in the title from breaking the key=value lines.
                String title = Base64.getEncoder().encodeToString(
                        frame.getTitle().getBytes(StandardCharsets.UTF_8));
                javax.swing.JRootPane rootPane = frame.getRootPane();
                Rectangle bounds = contentBounds(rootPane);
                final String data = "pid="
                        + ProcessHandle.current().pid()
                        + "\ntitle=" + title
                        + "\nhost=" + hostHandle
                        + "\nrootWidth=" + rootPane.getWidth()
                        + "\nrootHeight=" + rootPane.getHeight()
                        + "\nx=" + bounds.x
                        + "\ny=" + bounds.y
                        + "\nwidth=" + bounds.width
                        + "\nheight=" + Math.max(1, bounds.height)
                        + "\nselected=" + (selectedSession == null
                                ? "primary" : selectedSession.id)
                        + "\nrevision=" + revision
                        + "\nclients=" + clients
                        + "\nclose=false\n";
                executor.execute(() -> {
                    try {
                        if (!closed) {
                            writeFile(workDir.resolve("manager.properties"),
                                    data);
                        }
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception | LinkageError e) {
                ThievingAgent.log("Embedded viewport: "
                        + ThievingAgent.describeError(e));
            } finally {
                refreshPending.set(false);
            }
        });
    }

    /**
     * Sets the overlay to cover the content pane exactly, in layered pane coordinates, and skips
     * setBounds when the bounds are unchanged.
     */
    private void syncOverlayBounds() {
        Rectangle bounds = SwingUtilities.convertRectangle(
                contentPane.getParent(), contentPane.getBounds(),
                frame.getLayeredPane());
        if (!bounds.equals(overlayPanel.getBounds())) {
            overlayPanel.setBounds(bounds);
        }
    }

    /**
     * A static lock serializes writes to all message files from this class.
     */
    private static synchronized void writeFile(Path path, String data)
            throws Exception {
        MessageFiles.writeMessage(path, data);
    }

    /**
     * Runs once. The scheduler is shut down first, which stops polls and queued writes; each
     * session then gets a close control and the bridge is destroyed. Child processes are told to
     * close through their control files rather than destroyed here.
     */
    private void close() {
        if (closed) {
            return;
        }
        closed = true;
        executor.shutdownNow();
        for (ClientSession session : sessions) {
            stopSession(session);
        }
        if (bridgeProcess != null) {
            bridgeProcess.destroy();
        }
    }

    /**
     * Per-child state: a number for its label and profile folder, a random id naming its channel
     * directory, its tab widgets, flags shared across threads and the last control text written.
     */
    private static final class ClientSession {
        final int number;
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Path dir;
        final JPanel row = new JPanel(new BorderLayout());
        final JButton button = new JButton();
        volatile boolean running;
        volatile boolean closing;
        volatile Process process;
        /**
         * Starts empty, so the first writeControl always writes.
         */
        String lastControl = "";

        ClientSession(int number, Path root) {
            this.number = number;
            dir = root.resolve(id);
        }
    }
}
