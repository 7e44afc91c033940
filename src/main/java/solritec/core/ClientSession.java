package solritec.core;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

final class ClientSession {
    private static final String sessionId = System.getProperty("solritec.session.id", "");
    private static final AtomicBoolean started = new AtomicBoolean();
    private static final AtomicBoolean stopped = new AtomicBoolean();
    private static volatile boolean selected = true;
    private static java.nio.file.Path channelDir;
    private static volatile String extraState = "";
    private static String lastViewStamp = "";
    private static final AtomicBoolean snapshotPending = new AtomicBoolean();

    static boolean hasSessionId() {
        return sessionId.matches("[0-9a-f]{32}");
    }

    static boolean isSelectedOrActive() {
        return hasSessionId() ? selected : ClientTabs.isPrimaryActive();
    }

    static java.nio.file.Path resolveWithinClient(final java.nio.file.Path root,
            final java.nio.file.Path candidate) {
        final java.nio.file.Path clientRoot = root.toAbsolutePath().normalize();
        final java.nio.file.Path resolved = candidate.toAbsolutePath().normalize();
        if (!resolved.startsWith(clientRoot)) {
            throw new IllegalArgumentException("Client data must remain inside the RSPSMate folder.");
        }
        return resolved;
    }

    static java.nio.file.Path resolveInstanceDir(final java.nio.file.Path clientRoot) {
        final String host = System.getProperty("solritec.host.instanceDir", "");
        if (!host.isBlank()) {
            return resolveWithinClient(clientRoot, java.nio.file.Paths.get(host));
        }
        final String value = System.getProperty("solritec.instance.dir", "");
        return hasSessionId() && !value.isBlank()
                ? resolveWithinClient(clientRoot, java.nio.file.Paths.get(value)) : clientRoot;
    }

    static void start() {
        if (!hasSessionId() || !started.compareAndSet(false, true)) {
            return;
        }
        try {
            channelDir = resolveWithinClient(
                    InstallLocator.installRoot().resolve(".multiclient"),
                    java.nio.file.Paths.get(System.getProperty("solritec.session.channel", "")));
            if (!channelDir.getFileName().toString().equals(sessionId)) {
                throw new IllegalArgumentException("Client channel identifier mismatch.");
            }
            java.nio.file.Files.createDirectories(channelDir);
            selected = false;
            ThievingAgent.log("Session mode: client " + sessionId + " of host " + System.getProperty("solritec.session.host", "0")
                    + "; channel " + channelDir + "; data " + ThievingAgent.scriptDirectory());
        } catch (final Exception ex) {
            throw new IllegalStateException("Invalid multi-client channel", ex);
        }
        final Thread lifecycle = new Thread(() -> {
            final long host = Long.parseLong(System.getProperty("solritec.session.host", "0"));
            while (!stopped.get()) {
                try {
                    if (host > 0 && !java.lang.ProcessHandle.of(host).map(java.lang.ProcessHandle::isAlive).orElse(false)) {
                        close();
                        return;
                    }
                    final java.nio.file.Path controlPath = channelDir.resolve("control.properties");
                    if (java.nio.file.Files.isRegularFile(controlPath)
                            && java.nio.file.Files.size(controlPath) < 8192) {
                        final java.util.Properties control = MessageFiles.readMessage(controlPath);
                        if (sessionId.equals(control.getProperty("id"))) {
                            final boolean nextSelected =
                                    Boolean.parseBoolean(control.getProperty("selected", "false"));
                            final long graphicsGeneration =
                                    Long.parseLong(control.getProperty("revision", "0"));
                            if (selected && !nextSelected) {
                                ClickOverlay.hideOverlay();
                            }
                            selected = nextSelected;
                            GraphicsRedraw.setSelection(nextSelected, graphicsGeneration);
                            if (Boolean.parseBoolean(control.getProperty("close", "false"))) {
                                close();
                                return;
                            }
                            final java.nio.file.Path viewPath = channelDir.resolve("view.properties");
                            if (nextSelected && java.nio.file.Files.isRegularFile(viewPath)
                                    && java.nio.file.Files.size(viewPath) < 8192) {
                                final java.util.Properties view =
                                        MessageFiles.readMessage(viewPath);
                                final String stamp = view.getProperty("stamp", "");
                                if (!stamp.equals(lastViewStamp)
                                        && GraphicsRedraw.matchesStamp(
                                                view, sessionId, ProcessHandle.current().pid(),
                                                graphicsGeneration)) {
                                    lastViewStamp = stamp;
                                    GraphicsRedraw.refreshPass(graphicsGeneration);
                                }
                            }
                        }
                    }
                } catch (final Exception ignored) {
                }
                try {
                    Thread.sleep(100L);
                } catch (final InterruptedException ignored) {
                    return;
                }
            }
        }, "RSPSMate-Client-Lifecycle");
        lifecycle.setDaemon(true);
        lifecycle.start();
    }

    private static void close() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        try {
            if (ThievingAgent.running) {
                ThievingAgent.finishRun("Client closed.");
            }
        } catch (final Exception ignored) {
        }
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (ThievingAgent.gameFrame != null) {
                ThievingAgent.gameFrame.dispose();
            }
        });
        new Thread(() -> {
            try { Thread.sleep(500L); } catch (final InterruptedException ignored) { }
            System.exit(0);
        }, "RSPSMate-Client-Close").start();
    }

    /** Publishes the current game state of this client to its channel. */
    static void tick() {
        if (!hasSessionId() || ThievingAgent.gameFrame == null) {
            return;
        }
        String entity = "";
        try {
            if (ThievingAgent.gameState == 30) {
                final Object localPlayer = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
                if (localPlayer != null) {
                    entity = String.valueOf(ThievingAgent.getField2(localPlayer, "aZ"));
                }
            }
        } catch (final Exception ignored) {
        }
        publishState(ThievingAgent.gameFrame, entity, "GAME", ThievingAgent.running, -1L);
    }

    static synchronized void publishState(final javax.swing.JFrame frame,
            final String account, final String phase, final boolean active, final long ticks) {
        if (!hasSessionId() || channelDir == null || stopped.get()) {
            return;
        }
        // The layout snapshot is refreshed on the EDT; meanwhile the last
        // measured snapshot is published.
        if (snapshotPending.compareAndSet(false, true)) {
            javax.swing.SwingUtilities.invokeLater(() -> {
                try {
                    if (ThievingAgent.client != null) {
                        LauncherBridge.lockFrame(frame);
                        extraState = CanvasLayout.computeViewport(frame).describe();
                    }
                } catch (final Exception ignored) {
                    extraState = "";
                } finally {
                    snapshotPending.set(false);
                }
            });
        }
        if (extraState.isEmpty()) {
            return;
        }
        try {
            final String expectedTitle = "RSPSMate client " + sessionId;
            if (!expectedTitle.equals(frame.getTitle())) {
                javax.swing.SwingUtilities.invokeLater(() -> frame.setTitle(expectedTitle));
            }
            final String state = "id=" + sessionId + "\n"
                    + "pid=" + ProcessHandle.current().pid() + "\n"
                    + "phase=" + phase + "\n"
                    + "account=" + java.util.Base64.getEncoder()
                            .encodeToString(account.getBytes(StandardCharsets.UTF_8)) + "\n"
                    + "running=" + active + "\n"
                    + "selected=" + selected + "\n"
                    + "showing=" + frame.isShowing() + "\n"
                    + "ticks=" + ticks + "\n"
                    + "stamp=" + System.currentTimeMillis() + "\n"
                    + extraState;
            MessageFiles.writeMessage(channelDir.resolve("state.properties"), state);
        } catch (final Exception ignored) {
        }
    }

    private ClientSession() {
    }
}
