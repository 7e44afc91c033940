/*
 * Schedules periodic and AFK breaks for the running activity and carries them out at a safe home
 * position. BreakState holds the per-run schedule, and runBreakCycle drives one break through a
 * BreakHooks callback set. tryStartBreak supplies hooks that switch off active prayers on entry
 * and restore them on exit. The config, state and flags are static and shared with the UI text,
 * which describeSchedule and breakStatus read from the same state. BreakConfig is swapped whole on
 * reload or settings changes, and reloadConfig resets the schedule for a new run id.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.swing.JPanel;

final class BreakScheduler {
  private static volatile BreakConfig config = BreakConfig.defaults();

  private static final BreakState state = new BreakState();
  private static volatile boolean breakActive;
  private static volatile long totalBreakMs;

  private static final Set<String> savedPrayers = new LinkedHashSet<>();

  private static final List<javax.swing.JTextArea> breakAreas = new ArrayList<>();
  private static final List<javax.swing.JComponent> lockedComponents = new ArrayList<>();

  private static final String[] prayerNames = {"Protect Item", "Protect from Melee", "Protect from Missiles", "Protect from Magic", "Piety", "Rigour", "Augury", "Eagle Eye", "Mystic Might", "Chivalry", "Soul Split", "Turmoil"};


  @FunctionalInterface interface BreakTask { long run() throws Exception; }
  @FunctionalInterface interface BreakPreparer { void prepare(long runId) throws Exception; }

  /**
   * The task runs before the preparer, so the preparer receives the run id the task returned; for
   * startPrepared, that is the break duration from tryStartBreak.
   */
  static long runPrepared(BreakTask breakTask, BreakPreparer prepareBreak) throws Exception {
    long runId = breakTask.run();
    prepareBreak.prepare(runId);
    return runId;
  }

  static long startPrepared(long runId, BreakPreparer prepareBreak) throws Exception {
    return runPrepared(() -> tryStartBreak(runId), prepareBreak);
  }

  interface BreakHooks {
    boolean active();
    long time();
    boolean safe() throws Exception;
    void checkpoint() throws Exception;
    void entering() throws Exception;
    void leaving() throws Exception;
    void report(BreakKind kind, long remainingMs);
    void pause() throws Exception;
  }

  static long runBreakCycle(BreakState state, long runId, BreakConfig config, java.util.Random random, BreakHooks hooks) throws Exception {
    // Nothing happens, and 0 is returned, unless the run is active, a break is due and the
    // position is safe.
    if (!hooks.active() || !state.isBreakDue(runId, hooks.time(), config) || !hooks.safe()) return 0;
    long start = hooks.time();
    // A kind other than NONE means an earlier break was started and never finished, for example
    // when a previous cycle threw mid-wait.
    boolean resume = state.kind != BreakKind.NONE;
    hooks.checkpoint();
    // Safety is checked again after the checkpoint. prepareBreak either schedules a fresh break or
    // extends the one in progress.
    if (!hooks.safe() || !state.prepareBreak(runId, hooks.time(), config, random, true)) return 0;
    // With no time left, the entering hook and the wait are skipped. A resumed break still runs
    // leaving so that prayers saved earlier are restored before finishBreak reschedules.
    if (state.remainingMs(hooks.time()) == 0) {
      if (resume) { MembershipGate.setPendingSince(0L); hooks.checkpoint(); hooks.leaving(); }
      state.finishBreak(runId, hooks.time(), config);
      return Math.max(0L, hooks.time() - start);
    }
    long before = hooks.time();
    // While preparing is set, breakStatus shows the preparation message. Time spent in entering is
    // added to breakEndsAt so preparation does not eat into the break: a 3 s entering moves the
    // end 3 s later.
    state.preparing = true;
    try { hooks.entering(); }
    finally { state.breakEndsAt += Math.max(0L, hooks.time() - before); state.preparing = false; }
    // Each pass re-runs prepareBreak, so a periodic or AFK slot that comes due, or a pending
    // request that arrives, can lengthen the same break. The absolute end time is published to
    // MembershipGate before each 200 ms pause. A stop or unsafe area throws and leaves kind set
    // for a later resume.
    while (true) {
      if (!hooks.active()) throw new ThievingAgent.NotRunningException();
      hooks.checkpoint();
      if (!hooks.safe()) throw new ThievingAgent.RunStopException("The break safe area changed; recovery must precede departure.");
      state.prepareBreak(runId, hooks.time(), config, random, true);
      if (state.remainingMs(hooks.time()) == 0) break;
      MembershipGate.setPendingSince(System.currentTimeMillis() + state.remainingMs(hooks.time()));
      hooks.report(state.kind, state.remainingMs(hooks.time()));
      hooks.pause();
    }
    MembershipGate.setPendingSince(0L);
    if (!hooks.active()) throw new ThievingAgent.NotRunningException();
    hooks.checkpoint(); hooks.leaving(); state.finishBreak(runId, hooks.time(), config);
    return Math.max(0L, hooks.time() - start);
  }

  /**
   * Both bounds are inclusive: seconds for a 10–15 minute break range from 600 to 900.
   */
  static int randomBetween(Random random, int minimum, int maximum) { return minimum + random.nextInt(maximum - minimum + 1); }

  static BreakConfig resolveConfig(BreakConfig defaults, String mode) { return defaults; }

  private static BreakConfig currentConfig() { return resolveConfig(config, ThievingAgent.mode); }

  static void reloadConfig(long runId) {
    config = Activities.bind(Server.SPK, Activities.Activity.of(config)).toConfig();
    // Replaces the whole schedule for the new run id under the state lock, so later calls carrying
    // an older id are ignored by BreakState.
    synchronized (state) { state.reset(runId, ThievingAgent.nowMillis(), currentConfig()); }
    savedPrayers.clear();
    breakActive = false;
    totalBreakMs = 0L;
  }

  static void handleBreakTick(long requestedMs) {
    // Pending break requests are tied to the current run counter, so a request for a run that is
    // not the active one is dropped.
    synchronized (state) { state.addPendingBreak(ThievingAgent.runCounter.get(), requestedMs); }
  }

  static void requestBreak(long runId) {
    synchronized (state) { state.markRequested(runId); }
  }

  static boolean isImplingBreakBlocked(Object implingIndexRaw) {
    if (ThievingAgent.running && ThievingAgent.mode.equals("implings") && state.activeId == ThievingAgent.runCounter.get()) return false;
    return false;
  }

  static boolean canBreakNow() {
    return ThievingAgent.running && ThievingAgent.mode.equals("implings") && state.activeId == ThievingAgent.runCounter.get()
        && state.isBreakDue(state.activeId, ThievingAgent.nowMillis(), currentConfig());
  }

  static boolean isBreakInProgress() {
    return ThievingAgent.running
        && state.activeId == ThievingAgent.runCounter.get()
        && state.kind != BreakKind.NONE;
  }

  static boolean isBreakDue(long runId) {
    synchronized (state) {
      return state.isBreakDue(runId, ThievingAgent.nowMillis(), currentConfig());
    }
  }

  static String breakStatus(String fallback) {
    if (!isBreakInProgress()) return fallback;
    if (state.preparing) return "Preparing break: switching off active prayers...";
    // Paused runs read "Paused by you. Break …", while unpaused runs name the kind. BANK shows as
    // AFK because prepareBreak uses that kind when only the AFK slot is due.
    return (ScriptControl.paused ? "Paused by you. Break " : "Scheduled " + (state.kind == BreakKind.PERIODIC ? "break" : "AFK") + " / ")
        + formatDuration(state.remainingMs(ThievingAgent.nowMillis())) + " remaining. "
        + (ScriptControl.paused ? "Select Resume to continue." : "Resumes automatically.");
  }

  static String formatDuration(long remainingMs) {
    // Rounds up to whole seconds and clamps negatives: 61001 ms gives 62 s, shown as "1:02", 1 ms
    // shows "0:01", and any negative shows "0:00".
    long total = (Math.max(0L, remainingMs) + 999) / 1000;
    return total / 60 + ":" + String.format(Locale.ROOT, "%02d", total % 60);
  }

  static String describeSchedule() {
    synchronized (state) {
      if (isBreakInProgress()) return breakStatus("");
      // When stopped, the configured schedule is shown. AFK seconds are shown in whole minutes by
      // integer division, so 90 s appears as 1.
      if (!ThievingAgent.running) return "Break every " + config.breakIntervalMinutes + " min: "
          + config.breakMinMinutes + "\u2013" + config.breakMaxMinutes + " min ("
          + (config.periodicEnabled ? "on" : "off") + ").\n" + "AFK every "
          + config.afkIntervalMinutes + " min: " + config.afkMinSeconds / 60 + "\u2013"
          + config.afkMaxSeconds / 60 + " min (" + (config.afkEnabled ? "on" : "off")
          + ").";
      // While running, overdue slots are reported as waiting, because a break starts only when
      // tryStartBreak is called and its safety checks pass.
      return (config.periodicEnabled
          ? ThievingAgent.nowMillis() >= state.nextBreakAt ? "Break due; waiting for the completed bank or activity."
              : "Next break in " + formatDuration(state.nextBreakAt - ThievingAgent.nowMillis()) + "."
          : "Scheduled breaks off.")
          + (config.afkEnabled
              ? ThievingAgent.nowMillis() >= state.nextAfkAt ? "\nAFK due; waiting for the completed bank or activity."
                  : "\nNext AFK in "
                      + formatDuration(state.nextAfkAt - ThievingAgent.nowMillis()) + "."
              : "\nAFK off.");
    }
  }

  static JPanel createStatusPanel() {
    javax.swing.JTextArea area = ControlPanel.createWrappedText(describeSchedule(), 3);
    breakAreas.add(area);
    return ControlPanel.createSection("Breaks", area);
  }

  static void refresh() {
    // Every registered area gets the same text, and setText runs only on a change. Locked
    // components stay disabled while a run is in progress.
    for (javax.swing.JTextArea area : breakAreas) {
      String description = describeSchedule();
      if (!description.equals(area.getText())) area.setText(description);
    }
    for (javax.swing.JComponent component : lockedComponents) {
      component.setEnabled(!ThievingAgent.running);
    }
  }

  static boolean safe() throws Exception {
    // A break may proceed only at home, outside the danger zone, with stat 3 above zero, with no
    // primary or open interface (both -1), and with client field fN at 0.
    return SharedSafety.isHomeArrived() && !SharedSafety.isAtDangerZone()
        && SpawnActions.currentStat(3) > 0
        && BankHelper.getPrimaryId() == -1
        && BankHelper.getOpenId() == -1
        && ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0;
  }

  static long tryStartBreak(long runId) throws Exception {
    BreakConfig snapshot = currentConfig();
    // breakActive blocks re-entry while a break cycle is already running, and the config snapshot
    // keeps one break on one set of values even if settings change meanwhile.
    if (breakActive || SharedSafety.isRecheckScope() || !ThievingAgent.isRunCurrent(runId) || !state.isBreakDue(runId, ThievingAgent.nowMillis(), snapshot)) return 0;
    if (!SharedSafety.isHomeArrived() || SharedSafety.isAtDangerZone()) return 0;
    // Any bank prompt is closed first, since an open interface would make safe() fail.
    BankHelper.closeBankPrompt(runId);
    if (!safe()) return 0;
    breakActive = true;
    long start = ThievingAgent.nowMillis();
    try {
      return runBreakCycle(state, runId, snapshot, ThievingAgent.random, new BreakHooks() {
        private long lastReportedSecond = -1; private boolean startLogged;
        @Override public boolean active() { return ThievingAgent.isRunCurrent(runId); }
        @Override public long time() { return ThievingAgent.nowMillis(); }
        @Override public boolean safe() throws Exception { return BreakScheduler.safe(); }
        @Override public void checkpoint() throws Exception { ThievingAgent.checkRunning(runId); }
        @Override public void entering() throws Exception {
          SharedSafety.runInSafeScope(() -> {
            // Only prayers whose widget is found and that are active are remembered and switched
            // off, so leaving restores exactly those.
            for (String pn : prayerNames) { if (SpawnActions.findPrayerWidget(pn) >= 0 && SpawnActions.isPrayerActive(pn)) { savedPrayers.add(pn); SpawnActions.disablePrayer(runId, pn); } }
            SpawnActions.openTab(runId, "inventory");
          });
          CameraController.releaseAllKeys(); ClickOverlay.hideOverlay();
          ThievingAgent.log("Break preparation complete; active prayers disabled.");
        }
        @Override public void leaving() throws Exception {
          SharedSafety.runInSafeScope(() -> {
            // Iterates over a copy because each restored prayer is removed from the set. If the
            // run stops midway, the prayers not yet restored stay saved for the next leaving call.
            for (String name : new ArrayList<>(savedPrayers)) {
              ThievingAgent.checkRunning(runId);
              if (!BreakScheduler.safe()) throw new ThievingAgent.RunStopException("Break recovery requires home before restoring prayers.");
              SpawnActions.enablePrayer(runId, name); savedPrayers.remove(name);
            }
          });
          ThievingAgent.setStatus("Break finished; resuming " + ThievingAgent.mode + "."); ThievingAgent.log("Scheduled break finished; resuming " + ThievingAgent.mode + ".");
        }
        @Override public void report(BreakKind kind, long remainingMs) {
          // The start is logged once per hook instance. The status text is refreshed at most once
          // per wall-clock second even though report runs every 200 ms.
          if (!startLogged) { startLogged = true; ThievingAgent.log("Scheduled " + kind + " break started at home; remaining=" + formatDuration(remainingMs)); }
          if (ThievingAgent.nowMillis() / 1000 != lastReportedSecond) { lastReportedSecond = ThievingAgent.nowMillis() / 1000; ThievingAgent.setStatus(breakStatus("")); }
        }
        @Override public void pause() throws Exception { Thread.sleep(200); }
      });
    } finally {
      // Runs whether the cycle returned or threw. The non-zero daily deadline is pushed back by
      // the break length so break time is not counted against it.
      long duration = Math.max(0, ThievingAgent.nowMillis() - start);
      totalBreakMs += duration;
      if (ThievingAgent.dailyDeadline != 0) ThievingAgent.dailyDeadline += duration;
      breakActive = false;
    }
  }

  static boolean isBreakRunning() {
    return breakActive;
  }

  static long getTotalBreakMs() {
    return totalBreakMs;
  }

  static JPanel createSettingsPanel() {
    return BreakSettingsUi.create(Server.SPK, () -> ThievingAgent.running, () -> { config = Activities.forServer(Server.SPK).toConfig(); ScriptSelector.saveSettings(); refresh(); });
  }

  static void loadSettings(Properties p) {
    config = Activities.bind(Server.SPK, Activities.load(p, Activities.Activity.defaultFor(Server.SPK))).toConfig();
  }

  static void saveSettings(Properties p) {
    Activities.store(p, Activities.Activity.of(config));
  }

  static final class BreakConfig {
    final boolean periodicEnabled;
    final boolean afkEnabled;
    final int breakIntervalMinutes;
    final int breakMinMinutes;
    final int breakMaxMinutes;
    final int afkMinSeconds;
    final int afkMaxSeconds;
    final int afkIntervalMinutes;

    /**
     * Uses 120 minutes as the AFK interval when none is given.
     */
    BreakConfig(boolean periodicEnabled, int breakIntervalMinutes, int breakMin, int breakMax, boolean afkEnabled, int afkMin, int afkMax) {
      this(periodicEnabled, breakIntervalMinutes, breakMin, breakMax, afkEnabled, afkMin, afkMax, 120);
    }

    BreakConfig(boolean periodicEnabled, int breakIntervalMinutes, int breakMin, int breakMax, boolean afkEnabled, int afkMin, int afkMax, int afkIntervalMinutes) {
      // Intervals must be 1–1440 minutes, breaks 1–120 minutes with max ≥ min, and AFK 0–7200
      // seconds with max ≥ min; otherwise construction fails.
      if (breakIntervalMinutes < 1 || breakIntervalMinutes > 1440 || afkIntervalMinutes < 1 || afkIntervalMinutes > 1440
          || breakMin < 1 || breakMax < breakMin || breakMax > 120
          || afkMin < 0 || afkMax < afkMin || afkMax > 7200) throw new IllegalArgumentException("Invalid break intervals");
      this.periodicEnabled = periodicEnabled;
      this.breakIntervalMinutes = breakIntervalMinutes;
      this.breakMinMinutes = breakMin;
      this.breakMaxMinutes = breakMax;
      this.afkEnabled = afkEnabled;
      this.afkMinSeconds = afkMin;
      this.afkMaxSeconds = afkMax;
      this.afkIntervalMinutes = afkIntervalMinutes;
    }

    static BreakConfig defaults() {
      // Breaks come every 120 minutes and last 10–15 minutes, and AFK pauses come every 120
      // minutes and last 120–300 seconds.
      return new BreakConfig(true, 120, 10, 15, true, 120, 300, 120);
    }
  }

  enum BreakKind { NONE, BANK, PERIODIC }

  static final class BreakState {
    /**
     * activeId binds the schedule to one run id, and every method does nothing for any other id.
     * The time fields are absolute milliseconds on the clock callers pass in.
     */
    volatile long activeId = -1L, nextBreakAt, nextAfkAt, breakEndsAt, pendingBreakMs;
    volatile boolean breakRequested, preparing; private boolean afkScheduled, periodicScheduled; volatile BreakKind kind = BreakKind.NONE;
    void reset(long runId, long time, BreakConfig config) {
      activeId = runId; nextBreakAt = time + config.breakIntervalMinutes * 60_000L; nextAfkAt = time + config.afkIntervalMinutes * 60_000L; pendingBreakMs = 0L; breakEndsAt = 0L;
      preparing = false; breakRequested = false; periodicScheduled = false; afkScheduled = false; kind = BreakKind.NONE;
    }
    void markRequested(long runId) { if (activeId == runId && kind == BreakKind.NONE) breakRequested = true; }
    boolean isBreakDue(long runId, long time, BreakConfig config) {
      // Also true while a break is in progress, which lets runBreakCycle resume an unfinished
      // break.
      return activeId == runId && (kind != BreakKind.NONE || pendingBreakMs > 0 || config.periodicEnabled && time >= nextBreakAt || config.afkEnabled && time >= nextAfkAt);
    }
    void addPendingBreak(long runId, long requestedMs) {
      // Requests are clamped to 1 minute–2 hours and the largest is kept: 30000 becomes 60000 and
      // 10000000 becomes 7200000.
      if (activeId == runId) pendingBreakMs = Math.max(pendingBreakMs, Math.max(60_000L, Math.min(7_200_000L, requestedMs)));
    }
    boolean prepareBreak(long runId, long time, BreakConfig config, java.util.Random random, boolean commit) {
      if (activeId != runId || !commit) return false;
      // The in-progress path only ever lengthens breakEndsAt. The flags let the periodic and AFK
      // slots each add time at most once per break.
      if (kind != BreakKind.NONE) {
        if (pendingBreakMs > 0) { breakEndsAt = Math.max(breakEndsAt, time + pendingBreakMs); pendingBreakMs = 0L; }
        if (!periodicScheduled && config.periodicEnabled && time >= nextBreakAt) { kind = BreakKind.PERIODIC; periodicScheduled = true;
          breakEndsAt = Math.max(breakEndsAt, time + randomBetween(random, config.breakMinMinutes * 60, config.breakMaxMinutes * 60) * 1000L); }
        if (!afkScheduled && config.afkEnabled && time >= nextAfkAt) { afkScheduled = true;
          breakEndsAt = Math.max(breakEndsAt, time + randomBetween(random, config.afkMinSeconds, config.afkMaxSeconds) * 1000L); }
        return true;
      }
      boolean periodic = config.periodicEnabled && time >= nextBreakAt;
      boolean afk = config.afkEnabled && time >= nextAfkAt;
      if (!periodic && !afk && pendingBreakMs == 0) return false;
      // BANK is chosen only when the AFK slot alone is due. The length is the largest of pending,
      // periodic and AFK draws, not their sum: pending 90000 ms, periodic 700 s and AFK 200 s give
      // a 700 s break.
      kind = !periodic && pendingBreakMs <= 0 ? BreakKind.BANK : BreakKind.PERIODIC;
      int queued = Math.max((int) (pendingBreakMs / 1000), periodic ? randomBetween(random, config.breakMinMinutes * 60, config.breakMaxMinutes * 60) : 0);
      pendingBreakMs = 0L; if (afk) queued = Math.max(queued, randomBetween(random, config.afkMinSeconds, config.afkMaxSeconds));
      afkScheduled = afk; periodicScheduled = periodic; breakRequested = false; breakEndsAt = time + queued * 1000L; return true;
    }
    boolean finishBreak(long runId, long time, BreakConfig config) {
      // Refuses to end early. Only the slots that took part in this break are rescheduled,
      // counting their intervals from the actual finish time.
      if (activeId != runId || kind == BreakKind.NONE || time < breakEndsAt) return false;
      if (periodicScheduled) nextBreakAt = time + config.breakIntervalMinutes * 60_000L;
      if (afkScheduled) nextAfkAt = time + config.afkIntervalMinutes * 60_000L;
      kind = BreakKind.NONE; breakEndsAt = 0L; return true;
    }
    long remainingMs(long now) { return kind == BreakKind.NONE ? 0L : Math.max(0L, breakEndsAt - now); }
  }
  private BreakScheduler() {}
}
