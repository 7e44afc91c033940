package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * In-game bootstrap for RXPS: waits for the original Launcher and game frame, then hooks the game
 * loop and mounts the sidebar.
 */
final class RxpsBootstrap {
    static final ConcurrentLinkedQueue<Runnable> mainThreadQueue = new ConcurrentLinkedQueue<>();
    static volatile BarrowsAgent controller;
    static volatile String status = "Waiting for RXPS...";
    static BarrowsPanel sidebarPanel;
    static volatile BarrowsAgent.BarrowsSettings defaultState = BarrowsSettingsStore.loadSettings();

    static void install(Instrumentation inst) {
        if (GraphicsEnvironment.isHeadless()) return;
        Thread installer = new Thread(() -> {
            long deadline = System.currentTimeMillis() + 180_000L;
            String lastError = "";
            while (System.currentTimeMillis() < deadline) {
                try {
                    Class<?> launcherClass = null;
                    for (Class<?> c : inst.getAllLoadedClasses()) {
                        if (c.getName().equals("rs.gui.Launcher")) { launcherClass = c; break; }
                    }
                    if (launcherClass != null) {
                        Object launcher = launcherClass.getMethod("m").invoke(null);
                        if (launcher != null) {
                            Object frameObj = launcherClass.getMethod("i").invoke(launcher);
                            if (frameObj instanceof JFrame) LauncherBridge.announceFrame((JFrame) frameObj);
                            Object gpc = launcherClass.getMethod("n").invoke(launcher);
                            if (gpc != null && frameObj instanceof JFrame) {
                                attachToGame(launcher, gpc, (JFrame) frameObj);
                                return;
                            }
                        }
                    }
                    Thread.sleep(500L);
                } catch (Exception e) {
                    String message = e.getClass().getSimpleName() + ": " + e.getMessage();
                    if (!message.equals(lastError)) {
                        lastError = message;
                        ThievingAgent.log("RXPS bootstrap: " + message);
                    }
                    try { Thread.sleep(750L); } catch (InterruptedException ignored) { return; }
                }
            }
            status = "RXPS did not expose a supported game window. Restart RSPSMate.";
            ThievingAgent.log(status);
        }, "RSPSMate-RXPS-bootstrap");
        installer.setDaemon(true);
        installer.start();
    }

    static void attachToGame(Object launcher, Object gpc, JFrame frame) throws Exception {
        RxpsClient client = new RxpsClient(gpc);
        SessionControl.bind(
            () -> { try { Object session = RxpsClient.getField(gpc,"aM"); return session == null ? "" : RxpsClient.cleanText(RxpsClient.getField(session,"aV")); } catch (Exception e) { return ""; } },
            () -> { try { return client.loggedIn(); } catch (Exception e) { return false; } });
        GameAccountLogin.attachLegacy(gpc, mainThreadQueue::add);
        controller = new BarrowsAgent(new BarrowsTasks(client), defaultState);
        ClassLoader loader = gpc.getClass().getClassLoader();
        Class<?> tickInterface = Class.forName("rs.i.e", false, loader);
        final long[] lastUiTick = {0L};
        Object listener = Proxy.newProxyInstance(loader, new Class<?>[] { tickInterface }, (proxy, method, args) -> {
            if (method.getName().equals("loop")) {
                client.gameThread = Thread.currentThread();
                try {
                    Runnable queuedAction;
                    while ((queuedAction = mainThreadQueue.poll()) != null) queuedAction.run();
                    long now = System.currentTimeMillis();
                    if (now - lastUiTick[0] < 200L) return true;
                    lastUiTick[0] = now;
                    if (controller.active && !MembershipGate.active()) controller.stop("Membership expired. Sign in again from the launcher.");
                    if (!controller.active || MembershipGate.isAuthorizedForSelected()) controller.tick(System.currentTimeMillis());
                    status = controller.note;
                } catch (Throwable ex) {
                    Throwable exception = ex;
                    while (exception instanceof InvocationTargetException && exception.getCause() != null) exception = exception.getCause();
                    String stage = controller.state.name();
                    StringWriter stackTrace = new StringWriter();
                    exception.printStackTrace(new PrintWriter(stackTrace));
                    controller.stop("RXPS stopped: " + exception.getClass().getSimpleName() + " / " + exception.getMessage());
                    status = controller.note;
                    ThievingAgent.log(status + " / stage=" + stage + "\n" + stackTrace);
                }
                return true;
            }
            if (method.getName().equals("toString")) return "RSPSMate RXPS loop";
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == args[0];
            return null;
        });
        Class<?> loopClass = Class.forName("rs.i.b", false, loader);
        loopClass.getMethod("a", String.class, tickInterface).invoke(null, "rspsmate-rxps", listener);
        SwingUtilities.invokeLater(() -> {
            try {
                mountSidebar(launcher, frame, loader);
                status = "Ready. Select Barrows, then Play.";
            } catch (Exception ex) {
                status = "RXPS sidebar could not mount: " + ex.getMessage();
                ThievingAgent.log(status);
            }
        });
    }

    static void mountSidebar(Object launcher, JFrame frame, ClassLoader loader) throws Exception {
        // The frame should not request focus when it is shown or brought to the front.
        frame.setAutoRequestFocus(false);
        ClickOverlay.showOverlay(frame, () -> sidebarPanel != null && sidebarPanel.isShowing() && running() && !controller.paused);
        sidebarPanel = new BarrowsPanel();
        Class<?> navigationClass = Class.forName("rs.ui.n", false, loader);
        JPanel navigation = PanelLoader.loadPanel(navigationClass);
        JPanel hostContent = (JPanel) navigationClass.getMethod("j").invoke(navigation);
        hostContent.setLayout(new BorderLayout());
        hostContent.add(sidebarPanel, BorderLayout.CENTER);
        Class<?> buttonClass = Class.forName("rs.ui.m", false, loader);
        Object builder = buttonClass.getMethod("a").invoke(null);
        Class<?> builderClass = builder.getClass();
        builderClass.getMethod("a", String.class).invoke(builder, "RSPSMate");
        builderClass.getMethod("a", BufferedImage.class).invoke(builder, SplashBranding.createIcon(20));
        builderClass.getMethod("a", navigationClass).invoke(builder, navigation);
        builderClass.getMethod("a", int.class).invoke(builder, 999);
        Object button = builderClass.getMethod("a").invoke(builder);
        Object bus = launcher.getClass().getMethod("o").invoke(launcher);
        Class<?> eventClass = Class.forName("rs.runelite.events.NavigationButtonAdded", false, loader);
        bus.getClass().getMethod("onNavigationButtonAdded", eventClass)
            .invoke(bus, eventClass.getConstructor(buttonClass).newInstance(button));
        bus.getClass().getMethod("a", buttonClass).invoke(bus, button);

        Component game = findClient(frame);
        if (game instanceof Component) StatusHud.attachOverlay(frame, (Component) game, sidebarPanel::isShowing, () -> {
            BarrowsAgent current = RxpsBootstrap.controller;
            return new ChatHud.HudStats("RSPSMATE / RXPS / " + StatusHud.formatElapsed(current != null && current.active ? current.startTime : 0L),
                "", current == null ? "Ready" : current.chestsLooted + " chests / " + current.brothersConfirmed + " brothers / " + current.banks + " banks", status);
        });
        SwingUtilities.invokeLater(() -> { frame.validate(); LauncherBridge.announceFrame(frame); });
    }

    static Component findClient(Component c) {
        if (c.getClass().getName().equals("rs.Client")) return c;
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) {
            Component found = findClient(child);
            if (found != null) return found;
        }
        return null;
    }

    static boolean running() { return controller != null && controller.active; }
    static void play() {
        mainThreadQueue.add(() -> {
            if (!MembershipGate.requestStart("barrows", RxpsBootstrap::play)) {
                status = "Membership required. Sign in from the launcher."; if (controller != null) controller.note = status; return;
            }
            if (controller != null && controller.active) controller.setPaused(false, System.currentTimeMillis());
            else if (controller != null) { controller = new BarrowsAgent(controller.client, defaultState); controller.start(System.currentTimeMillis()); }
        });
    }
    static void pause() { mainThreadQueue.add(() -> { if (controller != null && controller.active) controller.setPaused(!controller.paused, System.currentTimeMillis()); }); }
    static void stop() { mainThreadQueue.add(() -> { if (controller != null) controller.stop("Stopped by you. Current equipment was preserved."); }); }

    private RxpsBootstrap() {}
}
