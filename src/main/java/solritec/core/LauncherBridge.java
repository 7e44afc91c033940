package solritec.core;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Reports the primary client window to the launcher through its channel directory. */
final class LauncherBridge {
    private static final AtomicBoolean launched = new AtomicBoolean();

    private static final AtomicBoolean watching = new AtomicBoolean();

    static String windowClassFor(Server s) {
        return s == Server.IMPACT ? "javax.swing.JFrame"
                : s == Server.ROAT ? "net.runelite.client.ui.rfor"
                : (s == Server.BS || s == Server.LUNITE || s == Server.RAGNAR)
                ? "net.runelite.client.ui.ContainableFrame" : "rs.gui.u";
    }
    static boolean matchesWindow(String name, Server s) {
        return name.equals(windowClassFor(s))
                || (s == Server.IMPACT && name.startsWith("local.loader."));
    }

    /**
     * Starts watching for the client window once the server's window class is loaded.
     */
    static void install(Instrumentation inst) {
        String channel = System.getenv("RSPSMATE_LAUNCH_CHANNEL");
        if (channel == null || channel.isEmpty() || GraphicsEnvironment.isHeadless()
                || !System.getProperty("solritec.session.id", "").isEmpty()) {
            return;
        }
        NativeClassObserver.observeClassLoad(inst, windowClassFor(Server.current()), type -> {
            if (!launched.get()) watch();
        });
    }

    static void watch() {
        String channel = System.getenv("RSPSMATE_LAUNCH_CHANNEL");
        if (channel == null || channel.isEmpty() || GraphicsEnvironment.isHeadless()) return;
        if (!System.getProperty("solritec.session.id", "").isEmpty()) return;
        if (!watching.compareAndSet(false, true)) return;
        SwingUtilities.invokeLater(() -> {
            Timer timer = new Timer(200, null);
            timer.addActionListener(event -> {
                if (launched.get()) {
                    timer.stop();
                    watching.set(false);
                    return;
                }
                for (Frame candidate : Frame.getFrames()) {
                    if (!candidate.isShowing() || candidate.getOwner() != null) continue;
                    boolean match = false;
                    Class<?> type = candidate.getClass();
                    while (type != null) {
                        if (matchesWindow(type.getName(), Server.current())) {
                            match = true;
                            break;
                        }
                        type = type.getSuperclass();
                    }
                    if (match) {
                        announceWindow(candidate);
                        return;
                    }
                }
            });
            timer.setInitialDelay(0);
            timer.start();
        });
    }

    static void announceFrame(javax.swing.JFrame frame) {
        announceWindow(frame);
    }

    /**
     * Periodically writes the frame's process, title, size and insets to the
     * launcher channel until the frame goes away.
     */
    static void announceWindow(Frame frame) {
        String channel = System.getenv("RSPSMATE_LAUNCH_CHANNEL");
        if (channel == null || channel.isEmpty()
                || !System.getProperty("solritec.session.id", "").isEmpty()
                || !launched.compareAndSet(false, true)) return;
        try {
            Path channelFile = channelPath(InstallLocator.installRoot(), Paths.get(channel));
            SwingUtilities.invokeLater(() -> {
                String[] lastStatus = { "" };
                boolean[] seenDisplayable = { false };
                boolean[] seenVisible = { frame.isVisible() };
                long deadline = System.currentTimeMillis() + 180000L;
                Timer poll = new Timer(750, null);
                poll.addActionListener(event -> {
                    if (!frame.isDisplayable()) {
                        if (seenDisplayable[0] || System.currentTimeMillis() > deadline) {
                            poll.stop();
                            launched.set(false);
                            if (seenVisible[0]) {
                                watch();
                            }
                        }
                        return;
                    }
                    seenDisplayable[0] = true;
                    seenVisible[0] |= frame.isVisible();
                    if (toolbarEnabled(channelFile)) {
                        lockFrame(frame);
                    }
                    try {
                        ToolbarBridge.syncToolbar(channelFile);
                        SessionControl.syncChannel(channelFile);
                    } catch (Exception e) {
                        BattleScapeAgent.log("Launcher toolbar: " + e.getClass().getSimpleName());
                        }
                    Container content = frame instanceof javax.swing.JFrame
                            ? ((javax.swing.JFrame) frame).getContentPane()
                            : frame;
                    Insets insets = frame.getInsets();
                    Point contentOrigin = content == frame
                            ? new Point(insets.left, insets.top)
                            : javax.swing.SwingUtilities.convertPoint(content, 0, 0, frame);
                    int canvasWidth = content.getWidth()
                            - (content == frame ? insets.left + insets.right : 0);
                    int canvasHeight = content.getHeight()
                            - (content == frame ? insets.top + insets.bottom : 0);
                    Insets canvasInsets = new Insets(contentOrigin.y, contentOrigin.x,
                            Math.max(0, frame.getHeight() - contentOrigin.y - canvasHeight),
                            Math.max(0, frame.getWidth() - contentOrigin.x - canvasWidth));
                    if (canvasWidth < 765 || canvasHeight < 400) return;
                    AffineTransform transform = frame.getGraphicsConfiguration()
                            .getDefaultTransform();
                    java.awt.Dimension minimum = ComponentHelper.computeFrameSize(content);
                    String status = describeWindow(ProcessHandle.current().pid(),
                            Server.current().key, frame.getTitle(), canvasWidth,
                            canvasHeight, canvasInsets)
                            + "minWidth=" + minimum.width + "\n"
                            + "minHeight=" + minimum.height + "\n"
                            + "normalWidth=" + minimum.width + "\n"
                            + "normalHeight=" + minimum.height + "\n"
                            + "scaleX=" + transform.getScaleX() + "\nscaleY="
                            + transform.getScaleY() + "\n";
                    if (status.equals(lastStatus[0])) return;
                    try {
                        MessageFiles.writeMessage(channelFile.resolve("client.properties"), status);
                        if (lastStatus[0].isEmpty()) {
                            BattleScapeAgent.log(
                                    "Primary client window announced; pid="
                                            + ProcessHandle.current().pid()
                                            + "; area=" + canvasWidth + "x"
                                            + canvasHeight + ".");
                        }
                        lastStatus[0] = status;
                    } catch (Exception e) {
                        BattleScapeAgent.log("Launcher window status: " + e.getClass().getSimpleName());
                    }
                });
                poll.setInitialDelay(0);
                poll.start();
            });
        } catch (Exception e) {
            BattleScapeAgent.log("Launcher bridge unavailable: " + e.getMessage());
        }
    }

    static boolean toolbarEnabled(Path channel) {
        try {
            return ToolbarBridge.isAuthorized(
                    MessageFiles.readMessage(channel.resolve("toolbar-view.properties")),
                    Server.current().key, ProcessHandle.current().pid());
        } catch (Exception ignored) { return false; }
    }

    static void lockFrame(Frame frame) {
        if (frame.isResizable()) frame.setResizable(false);
        frame.setAutoRequestFocus(false);
        ResizeModeFixer.applyResizeOptions(frame);
    }

    static Path channelPath(Path root, Path candidate) {
        Path canonicalRoot = root.toAbsolutePath().normalize().resolve(".multiclient");
        Path canonical = candidate.toAbsolutePath().normalize();
        if (!canonical.startsWith(canonicalRoot) || canonical.equals(canonicalRoot)) {
            throw new IllegalArgumentException("Launcher channel is outside the client workspace.");
        }
        return canonical;
    }

    static String describeWindow(long pid, String server, String title, int width,
            int height, Insets insets) {
        return "pid=" + pid + "\n" + "server=" + server + "\n"
                + "title=" + java.util.Base64.getEncoder()
                .encodeToString(title.getBytes(StandardCharsets.UTF_8)) + "\n"
                + "width=" + width + "\n" + "height=" + height + "\n"
                + "left=" + insets.left + "\n" + "top=" + insets.top + "\n"
                + "right=" + insets.right + "\n" + "bottom=" + insets.bottom + "\n";
    }

    private LauncherBridge() {}
}
