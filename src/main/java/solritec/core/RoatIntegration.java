package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class RoatIntegration {
    static final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();
    static final AtomicLong generation = new AtomicLong();

    static volatile PkAssistant pkAssistant;
    static volatile BarrowsConfig looter;
    static volatile BarrowsConfig.LooterConfig looterConfig = SettingsStore.loadLooterSettings();
    static volatile String selected = "cox";
    static volatile RaidBot coxScript;
    static volatile GameBinding gameBinding;
    static volatile RaidBot.RaidConfig coxConfig = SettingsStore.loadCoxConfig();
    static volatile boolean playPending;
    static volatile String status = "Waiting for RoatPkz...";
    static volatile String hudText = "No game actions before Play.";
    static RoatSidebar sidebar;
    static LoginReconnector watchdog;
    static final Set<Frame> attachedFrames =
            Collections.newSetFromMap(new WeakHashMap<>());
    static RoatSetupGuide setupGuide = new RoatSetupGuide();
    static GroundMarkers groundMarkers;
    static String groundMarkerError = "";
    static volatile BarrowsConfig.LooterConfig vipConfig =
            SettingsStore.loadVipLooterSettings();

    static void install(final Instrumentation instrumentation) {
        InventoryDrawPatch.install(instrumentation);
        if (GraphicsEnvironment.isHeadless()) return;
        LocalCoxReload.install(instrumentation);
        SwingUtilities.invokeLater(() -> {
            final Timer[] holder = new Timer[1];
            final String[] lastMessage = { "" };
            holder[0] = new Timer(600, event -> {
                for (final Frame frame : Frame.getFrames()) {
                    if (!(frame instanceof JFrame)
                            || !frame.isDisplayable()
                            || attachedFrames.contains(frame)
                            || !LauncherBridge.matchesWindow(
                                    frame.getClass().getName(), Server.ROAT)) continue;
                    final Object client = findRoatClient(frame);
                    if (client == null) continue;
                    try {
                        LauncherBridge.announceWindow(frame);
                        final Field callbackField = ReflectUtil.field(client.getClass(), "callbacks");
                        if (callbackField.get(client) == null) continue;
                        if (sidebar == null) {
                            mountSidebar((JFrame) frame);
                        }
                        attachToRoat(client, (JFrame) frame);
                        attachedFrames.add(frame);
                        holder[0].stop();
                    } catch (final Exception exception) {
                        final Throwable cause = ReflectUtil.rootCause(exception);
                        status = "Roat integration unavailable: "
                                + cause.getClass().getSimpleName()
                                + ": " + cause.getMessage();
                        hudText = status;
                        if (!status.equals(lastMessage[0])) {
                            lastMessage[0] = status;
                            ThievingAgent.log(status);
                        }
                    }
                }
            });
            holder[0].setInitialDelay(0);
            holder[0].start();
        });
    }

    static Object findRoatClient(final Component component) {
        if (component.getClass().getName().equals("com.roatpkz.client.game.Client")) {
            return component;
        }
        if (component instanceof Container) {
            for (final Component child : ((Container) component).getComponents()) {
                final Object found = findRoatClient(child);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Object newCallbackProxy(
            final ClassLoader proxyLoader, final Class<?> iface, final Object delegate,
            final Runnable tick, final BooleanSupplier gameTick) {
        return newObservedCallbackProxy(proxyLoader, iface, delegate, tick, gameTick, args -> {});
    }

    static Object newObservedCallbackProxy(
            final ClassLoader proxyLoader, final Class<?> iface, final Object delegate,
            final Runnable tick, final BooleanSupplier gameTick,
            final Consumer<Object[]> callbackObserver) {
        final AtomicBoolean reentrant = new AtomicBoolean();
        return Proxy.newProxyInstance(proxyLoader, new Class<?>[] { iface },
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "toString":
                                return "RSPSMate forwarding Roat callbacks";
                            default:
                                break;
                        }
                    }
                    Object result;
                    try {
                        result = method.invoke(delegate, args);
                    } catch (final InvocationTargetException wrapped) {
                        throw wrapped.getCause();
                    }
                    callbackObserver.accept(args);
                    // Run the tick at most once at a time, only when the game reports a tick.
                    if (gameTick.getAsBoolean() && reentrant.compareAndSet(false, true)) {
                        try {
                            tick.run();
                        } finally {
                            reentrant.set(false);
                        }
                    }
                    return result;
                });
    }

    static void attachToRoat(
            final Object client, final JFrame frame) throws Exception {
        final GameBinding binding = new GameBinding(client);
        final Field callbackField = ReflectUtil.field(client.getClass(), "callbacks");
        final Object callbacks = callbackField.get(client);
        if (callbacks == null) {
            throw new IllegalStateException("Roat callbacks are not initialized yet");
        }
        gameBinding = binding;
        GameAccountLogin.attachLegacy(client, pendingActions::add);
        SessionControl.bind(
                () -> {
                    try {
                        final Object player = ReflectUtil.callAnnotated(client, "localPlayer");
                        return ReflectUtil.cleanText(ReflectUtil.readField(player, "lLE"));
                    } catch (final Exception ignored) {
                        return "";
                    }
                },
                () -> {
                    try {
                        return Boolean.TRUE.equals(ReflectUtil.readField(client, "ntkwNmwJ"));
                    } catch (final Exception ignored) {
                        return false;
                    }
                });
        pkAssistant = new PkAssistant(new PkAssistInput(gameBinding));
        coxScript = new RaidBot(gameBinding, coxConfig);
        gameBinding.generationSource = () -> pkAssistant != null && pkAssistant.active
                ? pkAssistant.generation
                : (gameBinding.looterMode
                    ? (looter == null ? -1L : looter.inputGeneration)
                    : (coxScript == null ? -1L : coxScript.actionSerial));
        try {
            groundMarkers = GroundMarkers.create(client);
        } catch (final Exception exception) {
            groundMarkerError = "Native Ground Markers unavailable: "
                    + ReflectUtil.rootCause(exception);
            ThievingAgent.log(groundMarkerError);
        }
        watchdog = new LoginReconnector(new LoginReconnector.NativeReconnectHost(gameBinding));
        new Timer(500, event -> {
            if (!frame.isDisplayable()) {
                ((Timer) event.getSource()).stop();
                return;
            }
            watchdog.checkReconnect(System.currentTimeMillis());
        }).start();

        final long[] lastFrame = { 0L };
        final long[] lastInput = { 0L };
        // Forward the client's callbacks through a proxy that also drives the scripts.
        final Object proxy = newObservedCallbackProxy(
                client.getClass().getClassLoader(), callbackField.getType(), callbacks, () -> {
            final long now = System.currentTimeMillis();
            if (watchdog != null && !watchdog.checkReconnect(now)) {
                runPendingActions();
                return;
            }
            if (now - lastInput[0] < actionDelayMs()) return;
            lastInput[0] = now;
            try {
                if (gameBinding.inputSequence.isActive()) {
                    if (running() && !paused() && MembershipGate.isAuthorizedForSelected()) {
                        gameBinding.inputSequence.advance(now);
                    } else {
                        gameBinding.inputSequence.cancel();
                    }
                }
            } catch (final Exception exception) {
                gameBinding.inputSequence.cancel();
                ThievingAgent.log("Roat input: " + exception.getMessage());
            }
            if (now - lastFrame[0] < tickDelayMs()) return;
            lastFrame[0] = now;
            try {
            runPendingActions();
            gameBinding.update(now);
            if (pkAssistant != null && pkAssistant.active) {
                pkAssistant.tick(now);
                status = pkAssistant.note;
                hudText = gameBinding.debugText;
            }
            final BarrowsConfig activeLooter = looter;
            if (activeLooter != null && activeLooter.active) {
                if (MembershipGate.active()) {
                    if (MembershipGate.isAuthorizedForSelected()) {
                        activeLooter.tick(now);
                    }
                } else {
                    activeLooter.stopWith("Membership expired. Sign in from the launcher.");
                }
                status = MembershipGate.isAuthorizedForSelected()
                        ? activeLooter.note : MembershipGate.getStatusMessage();
                hudText = gameBinding.debugText;
                if (!activeLooter.active) {
                    ThievingAgent.log("Roat looter stopped: " + activeLooter.note);
                }
            }
            final RaidBot activeCox = coxScript;
            if (activeCox != null && activeCox.active) {
                if (MembershipGate.active()) {
                    if (MembershipGate.isAuthorizedForSelected()) {
                        activeCox.tick(now);
                    }
                } else {
                    activeCox.stopWith("Membership expired. Sign in from the launcher.");
                }
                status = MembershipGate.isAuthorizedForSelected()
                        ? activeCox.note : MembershipGate.getStatusMessage();
                hudText = gameBinding.debugText;
                if (!activeCox.active) {
                    ThievingAgent.log("Roat CoX stopped: " + activeCox.note);
                }
            }
            if (!running()) {
                gameBinding.walkTask.cancel();
                gameBinding.interactTask.cancel();
                gameBinding.itemTask.cancel();
                gameBinding.dialogTask.cancel();
            }
            if (gameBinding.inputSequence.isActive()
                    && (!running() || paused() || !MembershipGate.isAuthorizedForSelected())) {
                gameBinding.inputSequence.cancel();
            }
            } catch (final Throwable exception) {
                if (pkAssistant != null && pkAssistant.active) {
                    pkAssistant.disable("PK Assistant stopped after a native integration error.");
                }
                if (gameBinding != null) {
                    gameBinding.walkTask.cancel();
                    gameBinding.interactTask.cancel();
                    gameBinding.itemTask.cancel();
                    gameBinding.dialogTask.cancel();
                    gameBinding.inputSequence.cancel();
                }
                final Throwable cause = ReflectUtil.rootCause(exception);
                final StringWriter stack = new StringWriter();
                cause.printStackTrace(new PrintWriter(stack));
                ThievingAgent.log("Roat CoX: " + stack + "\n" + gameBinding.debugText);
                if (looter != null && looter.active) {
                    looter.stopWith("Roat looter stopped: "
                            + cause.getClass().getSimpleName() + ": " + cause.getMessage());
                }
                if (coxScript != null) {
                    coxScript.stopWith("Roat CoX stopped: "
                            + cause.getClass().getSimpleName() + ": " + cause.getMessage());
                }
                status = gameBinding.looterMode && looter != null ? looter.note
                        : (coxScript == null ? cause.toString() : coxScript.note);
                hudText = gameBinding.debugText;
            }
            refreshOverlay(now);
        }, () -> {
            try {
                return Boolean.TRUE.equals(ReflectUtil.callMethod(client, "Wan"));
            } catch (final Exception ignored) {
                return false;
            }
        }, callback -> setupGuide.observe(callback, isCoxGuideReady()));
        callbackField.set(client, proxy);
        status = "Ready. Configure Normal CoX and budget switches, then Play.";
    }

    static void refreshOverlay(final long now) {
        if (groundMarkers != null) {
            try {
                final BarrowsConfig activeLooter = looter;
                final boolean looterSelected = gameBinding != null && gameBinding.looterMode
                        && activeLooter != null
                        && activeLooter.active && !activeLooter.paused
                        && sidebar != null && sidebar.isShowing()
                        && ClientSession.isSelectedOrActive();
                final RaidBot.Snapshot snapshot = gameBinding == null
                        ? null : gameBinding.snapshot;
                groundMarkers.applyMarkers(
                        MapOverlays.spawnMarkers(snapshot, activeLooter, now),
                        MapOverlays.pkpLabels(snapshot, activeLooter),
                        snapshot == null ? 0 : snapshot.plane, looterSelected);
                groundMarkerError = "";
            } catch (final Exception exception) {
                final String message = "Native Ground Markers unavailable: "
                        + ReflectUtil.rootCause(exception);
                if (!message.equals(groundMarkerError)) ThievingAgent.log(message);
                groundMarkerError = message;
            }
        }
        hudText = (gameBinding == null ? "" : gameBinding.debugText) + "\nLoot markers: "
                + (!groundMarkerError.isEmpty() ? groundMarkerError
                        : (groundMarkers == null ? "Not attached"
                                : groundMarkers.status));
    }

    static void mountSidebar(final JFrame frame) throws Exception {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Mount Roat sidebar on the EDT");
        }
        frame.setAutoRequestFocus(false);
        final Object client = findRoatClient(frame);
        final ClassLoader clientLoader = client.getClass().getClassLoader();
        final Class<?> injectorHolder = Class.forName("net.runelite.client.iwvqaag", false, clientLoader);
        final Object clientInjector = ReflectUtil.readField(injectorHolder, "injector");
        final Class<?> accessor = Class.forName("net.runelite.client.ui.iwvqaag", false, clientLoader);
        final Class<?> loadablePanel = Class.forName("net.runelite.client.ui.dhdbu", false, clientLoader);
        final Class<?> navigationBuilder = Class.forName("net.runelite.client.ui.xrpppes", false, clientLoader);
        final Class<?> guiceInjector = Class.forName("com.google.inject.Injector", false, clientLoader);
        final Object accessorInstance = guiceInjector.getMethod("getInstance", Class.class)
                .invoke(clientInjector, accessor);
        final JPanel loadableClient = PanelLoader.loadPanel(loadablePanel);
        final JPanel contentPanel = (JPanel) loadablePanel.getMethod("eCOVMxnI")
                .invoke(loadableClient);
        contentPanel.setLayout(new BorderLayout());
        sidebar = new RoatSidebar();
        contentPanel.add(sidebar, BorderLayout.CENTER);
        final Object builder = navigationBuilder.getMethod("LKLeepc").invoke(null);
        final Class<?> builderImpl = builder.getClass();
        builderImpl.getMethod("LKLeepc", String.class).invoke(builder, "RSPSMate");
        builderImpl.getMethod("LKLeepc", BufferedImage.class)
                .invoke(builder, SplashBranding.createIcon(28));
        builderImpl.getMethod("LKLeepc", loadablePanel).invoke(builder, loadableClient);
        builderImpl.getMethod("LKLeepc", boolean.class).invoke(builder, true);
        builderImpl.getMethod("LKLeepc", int.class).invoke(builder, 99);
        final Object navigation = builderImpl.getMethod("LKLeepc").invoke(builder);
        ClickOverlay.showOverlay(frame, () -> sidebar != null && sidebar.isShowing()
                && running() && !paused());
        StatusHud.attachOverlay(frame, (Component) client, sidebar::isShowing, () -> {
            final boolean looterSelected = isLooterScript(selected);
            final long started = looterSelected
                    ? (looter != null && looter.active ? looter.startTime : 0L)
                    : (coxScript != null && coxScript.active ? coxScript.startTime : 0L);
            final String stats = looterSelected && looter != null
                    ? looter.lootedCount + " items / " + looter.bankedValue + " PKP banked"
                    : (coxScript == null ? "Ready"
                            : coxScript.raidsDone + " raids / " + coxScript.deathCount + " deaths");
            return new ChatHud.HudStats("RSPSMATE / ROATPKZ / "
                    + StatusHud.formatElapsed(started), "", stats, currentStatus());
        });
        final Class<?> selectionEvent = Class.forName("net.runelite.client.events.womxpahc", false, clientLoader);
        accessor.getMethod("LKLeepc", selectionEvent).invoke(accessorInstance,
                selectionEvent.getConstructor(navigationBuilder).newInstance(navigation));
        SwingUtilities.invokeLater(() -> {
            try {
                final Object selectCommand = navigationBuilder.getMethod("lnapWrT").invoke(navigation);
                if (selectCommand instanceof Runnable) {
                    ((Runnable) selectCommand).run();
                }
                frame.validate();
                LauncherBridge.announceFrame(frame);
            } catch (final Exception exception) {
                ThievingAgent.log("Roat sidebar selection: " + exception.getMessage());
            }
        });
    }

    static boolean isCoxGuideReady() {
        final RaidBot currentCox = coxScript;
        return selected.equals("cox")
                && coxConfig.showGuide
                && sidebar != null && sidebar.isShowing() && ClientSession.isSelectedOrActive()
                && (currentCox == null || !currentCox.active
                    || currentCox.stage == RaidBot.RaidStage.READY
                    || currentCox.stage == RaidBot.RaidStage.TRAVEL
                    || currentCox.stage == RaidBot.RaidStage.ENTER
                    || currentCox.stage == RaidBot.RaidStage.PREPARE);
    }

    static boolean isLooterScript(final String scriptId) {
        return "looter".equals(scriptId) || "viplooter".equals(scriptId);
    }

    static BarrowsConfig.LooterConfig selectedConfig() {
        return "viplooter".equals(selected) ? vipConfig : looterConfig;
    }

    static int actionDelayMs() {
        return 20;
    }

    static int tickDelayMs() {
        return pkAssistant != null && pkAssistant.active && !pkAssistant.paused
                ? 20
                : (looter != null && looter.active && !looter.paused
                    ? 40 : 80);
    }

    static boolean running() {
        return (pkAssistant != null && pkAssistant.active)
                || (coxScript != null && coxScript.active)
                || (looter != null && looter.active);
    }

    static boolean paused() {
        return pkAssistant != null && pkAssistant.active ? pkAssistant.paused
                : (looter != null && looter.active ? looter.paused
                : (coxScript != null && coxScript.active && coxScript.paused));
    }

    static void play() {
        if (pkAssistant != null && pkAssistant.active) {
            pendingActions.add(() -> pkAssistant.paused = false);
            return;
        }
        startScript(selected, gameBinding);
    }

    static void requestPkAssistant() {
        final long requestGeneration = generation.incrementAndGet();
        if (gameBinding == null || !MembershipGate.hasVip()) {
            status = "Active VIP access and a loaded Roat client are required.";
            return;
        }
        enablePkAssistant(requestGeneration);
    }

    static void enablePkAssistant(final long requestGeneration) {
        pendingActions.add(() -> {
            if (requestGeneration != generation.get() || pkAssistant == null) return;
            if (coxScript != null && coxScript.active || looter != null && looter.active) {
                pkAssistant.note = "Stop the active script before enabling PK Assistant.";
                return;
            }
            try {
                if (!gameBinding.checkVerification(System.currentTimeMillis())) {
                    pkAssistant.note = "Manual verification must be completed before restarting.";
                    return;
                }
                if (!MembershipGate.requestStart("pkassist",
                        () -> enablePkAssistant(requestGeneration))) {
                    pkAssistant.note = MembershipGate.getStatusMessage();
                    return;
                }
                gameBinding.cancelInput();
                pkAssistant.enable(System.currentTimeMillis());
                status = pkAssistant.note;
            } catch (final Exception exception) {
                pkAssistant.disable("Could not enable PK Assistant: "
                        + ReflectUtil.rootCause(exception).getMessage());
            }
        });
    }

    static String currentStatus() {
        return playPending && !running() ? MembershipGate.getStatusFor(selected) : status;
    }

    static void startScript(final String scriptId, final RaidBot.GameClient client) {
        final long requestGeneration = generation.incrementAndGet();
        if (client == null) {
            playPending = false; MembershipGate.reset();
            status = "Game binding is not ready yet. Wait for RoatPkz to finish loading.";
            return;
        }
        playPending = true;
        status = "Starting " + (scriptId.equals("viplooter") ? "VIP Wildy Looter"
                : (scriptId.equals("looter") ? "Wilderness Auto Looter"
                    : "Chambers of Xeric")) + "...";
        startScriptAt(scriptId, client, requestGeneration);
    }

    static void startScriptAt(
            final String scriptId, final RaidBot.GameClient client, final long requestGeneration) {
        queueStart(scriptId, client, requestGeneration, false);
    }

    static void queueStart(
            final String scriptId, final RaidBot.GameClient client, final long requestGeneration,
            final boolean afterBackgroundVerification) {
        pendingActions.add(() -> {
            if (generation.get() != requestGeneration || !scriptId.equals(selected)) return;
            if (afterBackgroundVerification && !MembershipGate.isPendingFor(scriptId)) {
                status = MembershipGate.getStatusFor(scriptId);
                return;
            }
            if (client == gameBinding) {
                try {
                    if (!gameBinding.checkVerification(System.currentTimeMillis())) {
                        playPending = false; MembershipGate.reset();
                        status = "Verification handoff is stopped. Log in and complete the check yourself before pressing Play.";
                        return;
                    }
                } catch (final Exception exception) {
                    playPending = false; MembershipGate.reset();
                    status = "Verification handoff is stopped. Check the game client before restarting.";
                    return;
                }
            }
            if (!MembershipGate.requestStart(scriptId, () -> queueStart(
                    scriptId, client, requestGeneration, true))) {
                status = MembershipGate.getStatusFor(scriptId);
                ThievingAgent.log("Roat Play / " + scriptId + ": " + status);
                return;
            }
            try {
                launchScript(scriptId, client, System.currentTimeMillis());
                playPending = false;
            } catch (final Exception exception) {
                playPending = false; MembershipGate.reset();
                status = "Could not start " + scriptId + ": "
                        + ReflectUtil.rootCause(exception).getMessage();
                ThievingAgent.log(status);
            }
        });
    }

    static void launchScript(
            final String scriptId, final RaidBot.GameClient client, final long startedAt) throws Exception {
        if (pkAssistant != null && pkAssistant.active) {
            pkAssistant.disable("PK Assistant stopped before starting a script.");
        }
        client.cancelInput();
        if (client == gameBinding) {
            gameBinding.looterMode = isLooterScript(scriptId);
            gameBinding.vipLooter = scriptId.equals("viplooter");
        }
        if (isLooterScript(scriptId)) {
            if (coxScript != null && coxScript.active) {
                coxScript.stopWith("Switched to Auto Looter.");
            }
            if (looter == null || !looter.active || !looter.scriptId().equals(scriptId)) {
                if (looter != null && looter.active) looter.stopWith("Switched looter profile.");
                if (client == gameBinding) {
                    gameBinding.lootTracker.reset();
                    gameBinding.snapshot = null;
                    gameBinding.lastLootAt = 0L;
                }
                looter = new BarrowsConfig(client, scriptId.equals("viplooter") ? vipConfig : looterConfig);
                looter.start(startedAt);
            } else {
                looter.setPaused(false, startedAt);
            }
            status = looter.note;
        } else {
            if (looter != null && looter.active) {
                looter.stopWith("Switched to CoX.");
            }
            if (coxScript != null && coxScript.active) {
                coxScript.setPaused(false, startedAt);
            } else if (coxScript == null || coxScript.client != client
                    || !coxScript.tryResume(startedAt)) {
                coxScript = new RaidBot(client, coxConfig);
                coxScript.startSession(startedAt);
            }
            status = coxScript.note;
        }
        ThievingAgent.log("Roat Play / " + scriptId + ": " + status);
    }

    // Runs at most 20 queued actions per call.
    static void runPendingActions() {
        int actionCount = 0;
        Runnable action;
        while (actionCount++ < 20 && (action = pendingActions.poll()) != null) {
            action.run();
        }
    }

    static void pause() {
        generation.incrementAndGet();
        playPending = false; MembershipGate.reset();
        pendingActions.add(() -> {
            if (pkAssistant != null && pkAssistant.active) {
                pkAssistant.paused = !pkAssistant.paused;
                pkAssistant.generation++;
                pkAssistant.gearSwitch = null;
                pkAssistant.resumeAttack = false;
                return;
            }
            if (gameBinding != null) {
                gameBinding.walkTask.cancel();
                gameBinding.interactTask.cancel();
                gameBinding.itemTask.cancel();
                gameBinding.dialogTask.cancel();
                gameBinding.inputSequence.cancel();
            }
            if (looter != null && looter.active) {
                looter.setPaused(!looter.paused, System.currentTimeMillis());
            } else if (coxScript != null && coxScript.active) {
                coxScript.setPaused(!coxScript.paused, System.currentTimeMillis());
            }
        });
    }

    static void stop() {
        generation.incrementAndGet();
        playPending = false; MembershipGate.reset();
        pendingActions.add(() -> {
            if (pkAssistant != null && pkAssistant.active) {
                pkAssistant.disable("Stopped by you.");
                status = pkAssistant.note;
            }
            if (gameBinding != null) {
                gameBinding.walkTask.cancel();
                gameBinding.interactTask.cancel();
                gameBinding.itemTask.cancel();
                gameBinding.dialogTask.cancel();
                gameBinding.inputSequence.cancel();
            }
            if (looter != null && looter.active) {
                looter.stopWith("Stopped by you. Unfinished loot remains on the ground.");
                status = looter.note;
            } else if (coxScript != null) {
                coxScript.stopWith("Stopped by you. Current equipment and raid were preserved.");
                status = coxScript.note;
            } else status = "Stopped.";
        });
    }

    private RoatIntegration() {
    }
}
