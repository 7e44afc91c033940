/*
 * Hooks a combat trainer into a running RuneLite-based client from a Java agent. A daemon thread
 * polls the loaded classes until the client, its Guice injector, a showing frame and the native
 * callbacks all exist. It then wraps those callbacks, builds the sidebar panel and overlays, and
 * registers the sidebar button. The callbacks proxy calls onClientTick on each zero-argument tick,
 * which drains mainThreadTasks on the game thread and advances the shared session. Swing controls
 * never change the session directly; they queue Runnables through play, stop and the pause
 * listener, while client, session, status and config are static state shared by the bootstrap,
 * game and Swing threads.
 */
package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JButton;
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

final class LuniteBridge {
  /**
   * Work queued from other threads to run on the game thread. It is drained at the start of each
   * onClientTick, so nothing queued runs until the wrapped callbacks receive a tick.
   */
  static final ConcurrentLinkedQueue<Runnable> mainThreadTasks =
      new ConcurrentLinkedQueue<>();
  static volatile NativeGameClient client;
  static volatile LuniteTrainer session;
  /**
   * Last message for the UI. It is written by the bootstrap thread and the game thread and read by
   * the Swing timer and the HUD supplier, hence volatile.
   */
  static volatile String status = "Waiting for Lunite...";
  /**
   * Loaded once when the class initializes and replaced only by the Configure dialog on the Swing
   * thread; each new LuniteTrainer is built from whatever value is current.
   */
  static LuniteTrainer.TrainerSettings config = LuniteTrainer.loadSettings();
  /**
   * Set on the event thread inside the bootstrap's invokeAndWait; the HUD visibility supplier
   * reads it later.
   */
  static JPanel sidebarPanel;
  /** The callbacks proxy bindCallbacks installed; a retry finding it in place binds nothing again. */
  static volatile Object installedCallbacks;

  private LuniteBridge() {
  }

  /**
   * Starts the bootstrap loop on a daemon thread and returns at once; with no display it does
   * nothing. Each pass restarts from the class lookup. It sleeps 300 ms while any prerequisite is
   * missing, 500 ms while the sidebar button is not yet confirmed, and 1 s after an error. It ends
   * when the button is in the toolbar and visible, or when the thread is interrupted during the
   * error sleep.
   */
  static void install(final Instrumentation instrumentation) {
    if (GraphicsEnvironment.isHeadless()) return;
    final Thread thread =
        new Thread(
            () -> {
              // Time of the last logged failure. With the 15 s gate below, a loop failing every
              // second logs about once per fifteen attempts.
              long lastWarnAt = 0L;
              // Null until the panel and registrar are built. Once set, later passes skip client
              // binding and only re-register navigation.
              SidebarButtonRegistrar sidebar = null;
              while (true) {
                try {
                  Class runeLiteClass = null;
                  // Scans every class the agent sees as loaded, because the client class lives in
                  // a loader that is unknown until this class has been found.
                  for (final Class loaded : instrumentation.getAllLoadedClasses()) {
                    if (loaded.getName().equals("net.runelite.client.RuneLite")) {
                      runeLiteClass = loaded;
                      break;
                    }
                  }
                  if (runeLiteClass == null) {
                    Thread.sleep(300L);
                    continue;
                  }
                  // Each later client type is resolved through this loader with initialize=false,
                  // so the lookups do not run static initializers.
                  final ClassLoader classLoader = runeLiteClass.getClassLoader();
                  // The static getInjector may return null before startup completes, which counts
                  // as not ready yet.
                  final Object injector = runeLiteClass.getMethod("getInjector").invoke(null);
                  if (injector == null) {
                    Thread.sleep(300L);
                    continue;
                  }
                  final Method getInstance =
                      Class.forName("com.google.inject.Injector", false, classLoader)
                          .getMethod("getInstance", Class.class);
                  final Object clientUi =
                      getInstance.invoke(
                          injector, Class.forName("net.runelite.client.ui.ClientUI", false, classLoader));
                  final Object frame = ReflectUtil.field(clientUi.getClass(), "frame").get(clientUi);
                  // A frame that is not yet a showing JFrame sends the loop back to sleep.
                  if (!(frame instanceof JFrame) || !((JFrame) frame).isShowing()) {
                    Thread.sleep(300L);
                    continue;
                  }
                  final JFrame clientFrame = (JFrame) frame;
                  LauncherBridge.announceFrame(clientFrame);
                  if (sidebar == null) {
                    final Object nativeClient =
                        getInstance.invoke(
                            injector, Class.forName("net.runelite.api.Client", false, classLoader));
                    // Only the one native client class is supported. The exception is caught below
                    // and reported as a waiting status, so the loop keeps retrying.
                    if (!nativeClient.getClass().getName().equals(NativeGameClient.CLIENT_CLASS_NAME))
                      throw new IllegalStateException("Unsupported Lunite native client");
                    final Object callbacks = ReflectUtil.readField(nativeClient, "callbacks");
                    // A null callbacks field means the client has not wired its hooks yet.
                    if (callbacks == null) {
                      Thread.sleep(300L);
                      continue;
                    }
                    // Compares against the proxy stored by bindCallbacks, so a retry that reaches
                    // this point after the proxy is installed does not wrap the proxy a second
                    // time.
                    if (callbacks != installedCallbacks) bindCallbacks(nativeClient, callbacks);
                    final Object toolbar =
                        getInstance.invoke(
                            injector,
                            Class.forName("net.runelite.client.ui.ClientToolbar", false, classLoader));
                    // A one-element array lets the lambda that runs on the event thread hand the
                    // registrar back to this thread.
                    final SidebarButtonRegistrar[] holder = new SidebarButtonRegistrar[1];
                    // invokeAndWait builds all Swing components on the event thread and blocks
                    // until they are done. An exception inside arrives wrapped in
                    // InvocationTargetException and is handled by the outer catch, leaving sidebar
                    // null so the next pass retries.
                    SwingUtilities.invokeAndWait(
                        () -> {
                          try {
                            sidebarPanel = buildPanel();
                            holder[0] =
                                new SidebarButtonRegistrar(classLoader, clientUi, toolbar, sidebarPanel);
                            // The overlay shows only while a session is active and not paused; the
                            // supplier is evaluated each time the overlay asks.
                            ClickOverlay.showOverlay(
                                clientFrame, () -> session != null && session.active && !session.paused);
                            final Component gameCanvas =
                                (Component)
                                    ReflectUtil.method(nativeClient.getClass(), "getCanvas")
                                        .invoke(nativeClient);
                            // HUD lines come from suppliers, so they reflect the session current
                            // when drawn; elapsed time is computed from 0 when no session is
                            // active.
                            StatusHud.attachOverlay(
                                clientFrame,
                                gameCanvas,
                                () -> sidebarPanel.isShowing(),
                                () ->
                                    new ChatHud.HudStats(
                                        "RSPSMATE / LUNITE / "
                                            + StatusHud.formatElapsed(
                                                session != null && session.active ? session.startedAt : 0L),
                                        "",
                                        session == null
                                            ? "Ready"
                                            : session.kills
                                                + " confirmed kills / "
                                                + session.attackCount
                                                + " attack requests",
                                        status));
                          } catch (final Exception ex) {
                            throw new IllegalStateException(ex);
                          }
                        });
                    // Set only after the event-thread block completed without error.
                    sidebar = holder[0];
                  }
                  // Effectively final copy for the lambda, since sidebar is reassigned within the
                  // loop.
                  final SidebarButtonRegistrar registeredSidebar = sidebar;
                  // Navigation is registered again on every pass until the check below confirms
                  // the button is in the toolbar and visible.
                  SwingUtilities.invokeAndWait(
                      () -> {
                        try {
                          registeredSidebar.registerNavigation();
                          registeredSidebar.fireSelectWhenHidden();
                        } catch (final Exception ex) {
                          throw new IllegalStateException(ex);
                        }
                      });
                  // The only normal exit: the thread ends once the button is confirmed in the
                  // toolbar and visible.
                  if (sidebar.isButtonInToolbar() && sidebar.visible()) {
                    ThievingAgent.log(
                        "Lunite native RSPSMate sidebar acknowledged with combat trainer.");
                    return;
                  }
                  Thread.sleep(500L);
                } catch (final Throwable err) {
                  if (System.currentTimeMillis() - lastWarnAt > 15000L) {
                    lastWarnAt = System.currentTimeMillis();
                    // Only the simple class name of the root cause is shown, e.g. "Lunite
                    // integration waiting: NullPointerException".
                    status = "Lunite integration waiting: " + ReflectUtil.rootCause(err).getClass().getSimpleName();
                    ThievingAgent.log(status);
                  }
                  try {
                    Thread.sleep(1000L);
                  } catch (final InterruptedException ignored) {
                    // Interruption during the error back-off ends the loop early.
                    return;
                  }
                }
              }
            },
            "RSPSMate-Lunite-bootstrap");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Creates the client adapter and a fresh trainer session, binds name and login suppliers to
   * other components, replaces the client's callbacks field with a proxy, and registers a login
   * routine. client is assigned before the proxy is installed, so it is already set by the time a
   * wrapped tick reaches onClientTick.
   */
  static void bindCallbacks(final Object nativeClient, final Object callbacks) throws Exception {
    client = new NativeGameClient(nativeClient);
    session = new LuniteTrainer(client, config);
    SessionControl.bind(client::playerName, client::isLoggedIn);
    ChatPrivacy.source(client::playerName);
    final Class callbacksClass =
        Class.forName(
            "net.runelite.api.hooks.Callbacks", false, nativeClient.getClass().getClassLoader());
    // Wrap the client's callbacks so queued work runs on every game tick.
    ReflectUtil.set(
        nativeClient,
        "callbacks",
        Proxy.newProxyInstance(
            callbacksClass.getClassLoader(),
            new Class[] {callbacksClass},
            (proxy, method, args) -> {
              // Each callback is forwarded to the original object first. An exception from it is
              // unwrapped, so the client sees the same throwable it would see without the proxy.
              final Object value;
              try {
                value = method.invoke(callbacks, args);
              } catch (final InvocationTargetException ex) {
                throw ex.getCause();
              }
              // The hook runs after the original tick returns, and only for the zero-argument tick
              // method; every other callback passes through untouched.
              if (method.getName().equals("tick") && method.getParameterCount() == 0) onClientTick();
              return value;
            }));
    // Read back from the field rather than kept from the created proxy, so the identity check in
    // install compares against whatever the client now holds.
    installedCallbacks = ReflectUtil.readField(nativeClient, "callbacks");

    // Resolved once here; the lambda below reuses it for every login.
    final Method loginMethod =
        ReflectUtil.method(
            nativeClient.getClass(), "login", String.class, boolean.class, String.class, nativeClient.getClass());
    GameAccountLogin.bind(
        (username, password) -> {
          // Polls every 100 ms until the client's clickDelay reports 1500 ms elapsed, giving up
          // after 2.5 s and logging in anyway.
          final Object clickDelay = ReflectUtil.readField(nativeClient, "clickDelay");
          final long wait = System.currentTimeMillis() + 2500L;
          while (!Boolean.TRUE.equals(
                  ReflectUtil.method(clickDelay.getClass(), "elapsed", long.class)
                      .invoke(clickDelay, 1500L))
              && System.currentTimeMillis() < wait) Thread.sleep(100L);
          // Arguments go in the native method's order: password, a false flag, username, then the
          // client itself.
          loginMethod.invoke(nativeClient, password, false, username, nativeClient);
        },
        task -> {
          // Each login runs on its own daemon thread, so the wait of up to 2.5 s never blocks the
          // caller.
          final Thread loginThread = new Thread(task, "RSPSMate-Lunite-login");
          loginThread.setDaemon(true);
          loginThread.start();
        });
  }

  /**
   * Runs on the game thread after each tick. It records that thread so
   * NativeGameClient.checkClientThread accepts calls from it, then runs every queued task in
   * order. An active session advances only while membership is active and authorized; an inactive
   * membership stops it instead. Any throwable stops the session and is logged rather than
   * propagating into the client's tick.
   */
  static void onClientTick() {
    try {
      client.clientThread = Thread.currentThread();
      Runnable task;
      while ((task = mainThreadTasks.poll()) != null) task.run();
      // Queued tasks run even when no session is active, so play and stop still take effect.
      if (session == null || !session.active) return;
      // When membership is active but not authorized for the selection, the session is left
      // untouched for this tick; only an inactive membership stops it.
      if (!MembershipGate.active())
        session.stop("Membership session expired. Sign in from the launcher.");
      else if (MembershipGate.isAuthorizedForSelected())
        session.tick(System.currentTimeMillis());
      // The session's note becomes the shared status after each tick.
      status = session.note;
    } catch (final Throwable err) {
      // If the failure happened before a session existed, nothing is stopped and only a loading
      // message is logged.
      if (session != null)
        session.stop(
            "Lunite native action stopped: " + ReflectUtil.rootCause(err).getClass().getSimpleName());
      status = session == null ? "Lunite is loading" : session.note;
      ThievingAgent.log(status);
    }
  }

  /**
   * Queues the start logic to run on the game thread. A pending verification is cleared only when
   * the player is logged in with no blocking dialog. Membership must then approve the start, with
   * play itself passed as the callback for a later retry, and the player must be logged in. An
   * active session is resumed; otherwise a new session is built from the current config and
   * started.
   */
  static void play() {
    mainThreadTasks.add(
        () -> {
          try {
            if (client != null && client.verificationRequired) {
              if (!client.isLoggedIn() || client.hasBlockingDialog()) {
                status = "Complete the verification manually before starting again.";
                return;
              }
              // Cleared only after the check above, so a solved verification screen allows
              // starting again.
              client.verificationRequired = false;
            }
          } catch (final Exception ex) {
            status = "Check the native verification screen before restarting.";
            return;
          }
          if (!MembershipGate.requestStart("training", LuniteBridge::play)) {
            status = MembershipGate.getStatusMessage();
            return;
          }
          if (client == null || !client.isLoggedIn()) {
            status = "Log in to Lunite first.";
            return;
          }
          // Resuming keeps the existing session and its counters; only an inactive session is
          // replaced.
          if (session != null && session.active) {
            session.paused = false;
            return;
          }
          session = new LuniteTrainer(client, config);
          session.start(System.currentTimeMillis());
        });
  }

  /**
   * Queued like play, so stopping happens on the game thread between ticks.
   */
  static void stop() {
    mainThreadTasks.add(
        () -> {
          if (session != null) session.stop("Stopped by you.");
        });
  }

  /**
   * Builds the sidebar panel: a brand header, Tasks, Status and Setup tabs, and a
   * Configure/Play/Pause/Stop grid. The buttons only queue work or edit config. A 500 ms Swing
   * timer polls the session and rewrites the button states and the status text.
   */
  static JPanel buildPanel() {
    final JPanel root = new JPanel(new BorderLayout());
    root.setBackground(ControlPanel.backgroundColor);
    root.add(new BrandPanel(Server.LUNITE), BorderLayout.NORTH);
    final JList taskList = new JList(Server.LUNITE.listTasks().toArray(new Server.ServerTask[0]));
    taskList.setSelectedIndex(0);
    ListStyles.styleList(taskList, Server.LUNITE, value -> ((Server.ServerTask) value).id);
    // The description shows the first task's text, matching the initial selection above.
    final JTextArea description =
        ControlPanel.createWrappedText(
            ((Server.ServerTask) Server.LUNITE.listTasks().get(0)).description, 8);
    // This local text area shadows the static status field; the timer below writes
    // LuniteBridge.status into it explicitly.
    final JTextArea status = ControlPanel.createWrappedText("Ready", 7);
    final JTabbedPane tabs = new JTabbedPane();
    ControlPanel.styleTabs(tabs);
    tabs.addTab(
        "Tasks",
        ControlPanel.wrapInScrollPane(ListStyles.wrapListPanel(taskList, description)));
    tabs.addTab("Status", ControlPanel.wrapInScrollPane(status));
    tabs.addTab(
        "Setup",
        ControlPanel.wrapInScrollPane(
            BreakSettingsUi.create(Server.LUNITE, () -> session != null && session.active, () -> {})));
    root.add(
        ControlPanel.wrapTabs(
            tabs),
        BorderLayout.CENTER);
    final JButton configure = ControlPanel.createButton("Configure");
    final JButton play = ControlPanel.createButton("Play");
    final JButton pause = ControlPanel.createButton("Pause");
    final JButton stop = ControlPanel.createStopButton();
    root.add(ControlPanel.createButtonGrid(configure, play, pause, stop), BorderLayout.SOUTH);
    play.addActionListener(event -> play());
    // Pause is applied on the game thread and only affects an active session.
    pause.addActionListener(
        event ->
            mainThreadTasks.add(
                () -> {
                  if (session != null && session.active) session.paused = true;
                }));
    stop.addActionListener(event -> stop());
    configure.addActionListener(
        event -> {
          // Settings cannot be changed mid-session; the click is ignored.
          if (session != null && session.active) return;
          final JTextField target = new JTextField(config.targetName);
          final JTextField food = new JTextField(config.foodName);
          // The models limit the radius to 2..30 and the eat percent to 20..90, in steps of 1.
          final JSpinner radius =
              new JSpinner(new SpinnerNumberModel(config.radius, 2, 30, 1));
          final JSpinner eat =
              new JSpinner(new SpinnerNumberModel(config.eatPercent, 20, 90, 1));
          final JPanel form = new JPanel(new GridLayout(0, 2, 8, 10));
          form.add(new JLabel("Exact NPC name"));
          form.add(target);
          form.add(new JLabel("Food name"));
          form.add(food);
          form.add(new JLabel("Search radius"));
          form.add(radius);
          form.add(new JLabel("Eat at HP %"));
          form.add(eat);
          // Cancelling or closing the dialog leaves config unchanged.
          if (JOptionPane.showConfirmDialog(
                  root, form, "Lunite combat trainer", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
              != JOptionPane.OK_OPTION) return;
          try {
            // commitEdit pulls text still being typed in the spinner editors into their values.
            // Invalid text throws, and the message dialog below shows it while config stays
            // unchanged.
            radius.commitEdit();
            eat.commitEdit();
            // A new settings object replaces the old one and is saved; the next session built by
            // play receives it.
            config =
                new LuniteTrainer.TrainerSettings(
                    target.getText(),
                    food.getText(),
                    ((Number) radius.getValue()).intValue(),
                    ((Number) eat.getValue()).intValue());
            LuniteTrainer.saveSettings(config);
          } catch (final Exception ex) {
            JOptionPane.showMessageDialog(root, ex.getMessage());
          }
        });
    new Timer(
            500,
            event -> {
              // session is read once, so all three flags come from the same object even if the
              // game thread replaces it during this update.
              final LuniteTrainer current = session;
              final boolean running = current != null && current.active;
              // Paused counts only for a running session; e.g. running and paused gives Resume,
              // with Pause disabled and Stop enabled.
              final boolean paused = running && current.paused;
              play.setText(paused ? "Resume" : "Play");
              pause.setEnabled(running && !paused);
              stop.setEnabled(running);
              ListStyles.updateButtons(play, configure, taskList, Server.LUNITE, "training", !running || paused, !running);
              // The shared message, followed by the kill, attack and eat counters when a session
              // exists.
              status.setText(
                  LuniteBridge.status
                      + "\n"
                      + (current == null
                          ? ""
                          : current.kills
                              + " confirmed kills / "
                              + current.attackCount
                              + " attack requests / "
                              + current.eatCount
                              + " food eaten"));
            })
        .start();
    ControlPanel.styleComponents(root);
    return root;
  }
}
