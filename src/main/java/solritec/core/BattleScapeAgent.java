package solritec.core;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.ProtectionDomain;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

final class BattleScapeAgent {
    private static final String runeLiteClassName = "net.runelite." + "cli" + "ent.RuneLite";
    private static final String nativePanelClassName = "solritec.battlescape.NativePanel";
    private static final AtomicReference<ClassLoader> runeLiteLoader = new AtomicReference<>();
    private static final AtomicBoolean installed = new AtomicBoolean();
    static volatile BattleScapeMining mining;
    static volatile BattleScapeActivities activities;
    static volatile ScriptPanel hub;

    static void install(Instrumentation instrumentation) {
        if (!installed.compareAndSet(false, true)) return;
        BattleScapeJava.install(instrumentation);
        BattleScapeRendering.install(instrumentation);
        Java2dConfig.applyJava2dDefaults();
        if (GraphicsEnvironment.isHeadless()) return;

        ClassFileTransformer transformer = new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefinedClass,
                                    ProtectionDomain domain, byte[] bytecode) {
                if (("net/runelite/" + "cli" + "ent/RuneLite").equals(internalName)) runeLiteLoader.compareAndSet(null, loader);
                return null;
            }
        };
        instrumentation.addTransformer(transformer);
        for (Class<?> candidate : instrumentation.getAllLoadedClasses()) {
            if ((runeLiteClassName).equals(candidate.getName())) runeLiteLoader.compareAndSet(null, candidate.getClassLoader());
        }
        log("BattleScape selected; pid=" + ProcessHandle.current().pid() + "; waiting for its RuneLite window. SpawnPK hooks are disabled.");
        Thread installer = new Thread(() -> {
            long lastLog = 0; String lastReason = "";
            final SidebarButtonRegistrar[] sidebarButton = {null};
            while (true) {
                try {
                    ClassLoader loader = runeLiteLoader.get();
                    String reason = "Waiting for BattleScape main class";
                    if (loader != null) {
                        Object injector = Class.forName(runeLiteClassName, false, loader).getMethod("getInjector").invoke(null);
                        reason = "Waiting for BattleScape services";
                        if (injector != null) {
                            Method getInstance = Class.forName("com.google.inject.Injector", false, loader).getMethod("getInstance", Class.class);
                            Class<?> clientUiClass = Class.forName("net.runelite.client.ui.ClientUI", false, loader);
                            Object clientUi = getInstance.invoke(injector, clientUiClass);
                            Field frameField = clientUiClass.getDeclaredField("frame");
                            frameField.setAccessible(true); Object frameObject = frameField.get(clientUi);
                            reason = "Waiting for BattleScape window";
                            if (frameObject instanceof JFrame frame && frame.isShowing()) {
                                LauncherBridge.announceFrame(frame);
                                Object clientToolbar = getInstance.invoke(injector, Class.forName("net.runelite.client.ui.ClientToolbar", false, loader));
                                final boolean[] visible = {false};
                                SwingUtilities.invokeAndWait(() -> {
                                    try {
                                        if (sidebarButton[0] == null) {
                                            Object client = getInstance.invoke(injector, Class.forName("net.runelite.api.Client", false, loader));
                                            Object clientThread = getInstance.invoke(injector, Class.forName("net.runelite.client.callback.ClientThread", false, loader));
                                            instantiateInLoader(loader, "solritec.battlescape.PrivacyRuntime", new Class<?>[]{Object.class, Object.class},
                                                    new Object[]{client, clientThread});
                                            Object overlays = getInstance.invoke(injector, Class.forName("net.runelite.client.ui.overlay.OverlayManager", false, loader));
                                            BattleScapeMining.Port miningRuntime = (BattleScapeMining.Port) instantiateInLoader(
                                                    loader, "solritec.battlescape.MiningRuntime",
                                                    new Class<?>[]{Object.class, Object.class, Object.class},
                                                    new Object[]{client, clientThread, overlays});
                                            BattleScapeActivities.Port activityRuntime = (BattleScapeActivities.Port) instantiateInLoader(
                                                    loader, "solritec.battlescape.ActivityRuntime",
                                                    new Class<?>[]{Object.class, Object.class, Object.class},
                                                    new Object[]{client, clientThread, overlays});
                                            mining = new BattleScapeMining(miningRuntime);
                                            activities = new BattleScapeActivities(activityRuntime);
                                            sidebarButton[0] = new SidebarButtonRegistrar(loader, clientUi, clientToolbar, hub = new ScriptPanel(mining, activities));
                                            Component canvas = (Component) client.getClass().getMethod("getCanvas").invoke(client);
                                            StatusHud.attachOverlay(frame, canvas, () -> sidebarButton[0].visible(), () -> new ChatHud.HudStats("RSPSMATE / BATTLESCAPE / " + StatusHud.formatElapsed(mining.running() ? mining.startedAt : activities.running() ? activities.startedAt : 0L), "", mining.running() ? mining.progress().split("\n")[0] : activities.progress(), mining.running() ? mining.status() : activities.status()));
                                        }
                                        sidebarButton[0].registerNavigation();
                                        if (sidebarButton[0].isButtonInToolbar()) {
                                            sidebarButton[0].fireSelectWhenHidden();
                                            visible[0] = sidebarButton[0].visible();
                                        }
                                    } catch (Exception error) { throw new IllegalStateException(error); }
                                });
                                if (visible[0]) {
                                    LauncherBridge.announceFrame(frame); instrumentation.removeTransformer(transformer);
                                    log("RSPSMate BattleScape sidebar confirmed visible; pid=" + ProcessHandle.current().pid() + ". Seven BattleScape scripts, native cursor overlays and Home banking installed."); break;
                                }
                                reason = "Waiting for RSPSMate navigation button and panel acknowledgement";
                            }
                        }
                    }
                    if (!lastReason.equals(reason)) { lastReason = reason; log(lastReason + "; pid=" + ProcessHandle.current().pid()); }
                } catch (Throwable error) {
                    if (System.currentTimeMillis() - lastLog > 15000) { lastLog = System.currentTimeMillis(); log("BattleScape panel is waiting: " + error.getClass().getSimpleName() + ": " + error.getMessage()); }
                }
                try { Thread.sleep(1000); } catch (InterruptedException error) { instrumentation.removeTransformer(transformer); break; }
            }
        }, "RSPSMate-BattleScape-Startup");
        installer.setDaemon(true); installer.start();
    }

    static Object createNativePanel(ClassLoader loader, JPanel panel) throws Exception {
        return instantiateInLoader(loader, nativePanelClassName, new Class<?>[]{JPanel.class}, new Object[]{panel});
    }

    /**
     * Defines solritec.battlescape classes from this jar's resources in a child loader of the target
     * loader, so the types they reference resolve from the target client; everything else is delegated.
     */
    static Object instantiateInLoader(ClassLoader targetLoader, String className, Class<?>[] parameterTypes,
                                      Object[] arguments) throws Exception {
        ClassLoader runtimeLoader = new ClassLoader(targetLoader) {
            @Override
            protected Class<?> loadClass(String requestedName, boolean resolve) throws ClassNotFoundException {
                if (!requestedName.startsWith("solritec.battlescape.")) return super.loadClass(requestedName, resolve);
                synchronized (getClassLoadingLock(requestedName)) {
                    Class<?> loaded = findLoadedClass(requestedName);
                    if (loaded == null) {
                        try (InputStream stream = BattleScapeAgent.class.getResourceAsStream("/" + requestedName.replace('.', '/') + ".class")) {
                            if (stream == null) throw new ClassNotFoundException(requestedName);
                            byte[] bytecode = stream.readAllBytes();
                            loaded = defineClass(requestedName, bytecode, 0, bytecode.length);
                        } catch (IOException error) { throw new ClassNotFoundException(requestedName, error); }
                    }
                    if (resolve) resolveClass(loaded);
                    return loaded;
                }
            }
        };
        return runtimeLoader.loadClass(className).getConstructor(parameterTypes).newInstance(arguments);
    }

    static Object createNavigationButton(ClassLoader loader, Object panel) throws Exception {
        Class<?> buttonClass = Class.forName("net.runelite.client.ui.NavigationButton", false, loader);
        Class<?> pluginPanelClass = Class.forName("net.runelite.client.ui.PluginPanel", false, loader);
        Object builder = buttonClass.getMethod("builder").invoke(null);
        Class<?> builderClass = builder.getClass();
        builderClass.getMethod("tooltip", String.class).invoke(builder, "RSPSMate - " + Server.current().displayName);
        BufferedImage icon = SplashBranding.createIcon(28);
        builderClass.getMethod("icon", BufferedImage.class).invoke(builder, icon);
        builderClass.getMethod("priority", int.class).invoke(builder, 99);
        builderClass.getMethod("tab", boolean.class).invoke(builder, true);
        builderClass.getMethod("panel", pluginPanelClass).invoke(builder, panel);
        return builderClass.getMethod("build").invoke(builder);
    }

    static synchronized void log(String message) {
        try {
            Path logDir = Paths.get(System.getProperty("solritec.logDir", Paths.get(System.getProperty("user.home"), ".solritec").toString()));
            Files.createDirectories(logDir);
            Files.writeString(logDir.resolve("rspsmate-battlescape.log"), LocalDateTime.now() + " " + message + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    private BattleScapeAgent() {}
}
