/*
 * Runs a periodic safety monitor that, while enabled and inside the region checked by
 * Planner.isInBarrows, turns a threat observation into a ::home request. A single daemon executor
 * calls runCycle every 50 ms, which hands the LiveContext to the shared EscapeMonitor. evaluate
 * either records a status and returns, or builds an EscapeTask and schedules it; confirmEscape
 * then rechecks the conditions on the game thread before calling home. The monitor's revision
 * counter ties each task to the evaluation that created it, so any cancel in between makes that
 * task stale. The Swing panel reads and writes the static enabled flag and shows the monitor's
 * status text.
 */
package solritec.core;

final class AntiPkController {

    /**
     * Abstracts every input and side effect the monitor needs, so EscapeMonitor can be driven by
     * LiveContext or any other implementation. The defaults make blocking, restriction, assisting
     * and the arrival and request hooks optional, and observation falls back to a TARGET
     * observation built from threat() and actor().
     */
    interface PkContext {
        long time();
        boolean enabled();
        default boolean blocked() { return false; }
        default boolean restricted() { return false; }
        default String blockedReason() { return "ON / teleblocked; home retries suppressed"; }
        default void safeHome() { }
        boolean readOnly();
        boolean script();
        default boolean assisting() { return false; }
        Object source();
        Object actor() throws Exception;
        LocalPlayer.Entity position() throws Exception;
        int hp() throws Exception;
        boolean threat() throws Exception;
        /**
         * Default used when an implementation has no stat source; it is passed to planner.plan
         * together with hp().
         */
        default int maxHp() throws Exception { return 99; }
        default ClickModel.Observation observation() throws Exception {
            return threat() ? new ClickModel.Observation(ClickModel.ObservationKind.TARGET, actor(), 0,
                    "Player targeting you") : ClickModel.Observation.NONE;
        }
        /**
         * Hands the task off for confirmation; the escape only happens if the same task later
         * reaches confirmEscape, which LiveContext does either at once or through a queue.
         */
        void schedule(EscapeTask task) throws Exception;
        void home() throws Exception;
        void report(String message);
        default void onArrival() { }
        default void onHomeRequested() { }
    }

    /**
     * Immutable snapshot of one escape decision: token is the monitor revision at creation,
     * deadline is the evaluation time plus 2500 ms, and source, actor and position let
     * confirmEscape reject the task if the login, player or region changed before it ran.
     */
    static final class EscapeTask {
        final long token;
        final long deadline;
        final Object source;
        final Object actor;
        final LocalPlayer.Entity position;
        final ReactionTiming.ReactionPlan plan;

        EscapeTask(long token, long deadline, Object source, Object actor, LocalPlayer.Entity position,
                   ReactionTiming.ReactionPlan plan) {
            this.token = token;
            this.deadline = deadline;
            this.source = source;
            this.actor = actor;
            this.position = position;
            this.plan = plan;
        }
    }

    /**
     * Keeps all escape state behind its own lock, since reset, awaitFreshState, evaluate and
     * confirmEscape are synchronized; status is volatile so describe can read it from the UI
     * thread without locking.
     */
    static final class EscapeMonitor {
        /**
         * Incremented by every cancel and by each new task; a task whose token no longer equals
         * revision is stale and confirmEscape ignores it.
         */
        private long revision;
        /**
         * lastSent is when home was last submitted and homeSentAt when the first home of the
         * current attempt was submitted; -1 means none, and both are cleared when the attempt
         * ends.
         */
        private long lastSent = -1L;
        private long homeSentAt = -1L;
        private long escapeDeadline;
        private Object source;
        private Object actor;
        private boolean escaping;
        /**
         * True from the first submitted home until home is reached or a guard clears it; while it
         * is set, retries keep the original homeSentAt and reaching home counts one arrival.
         */
        private boolean sent;
        private final ReactionTiming.ReactionScheduler planner =
                new ReactionTiming.ReactionScheduler();
        /**
         * Counts confirmed home arrivals since the current source and actor were first seen; reset
         * to zero when either changes.
         */
        private int arrivals;
        private volatile String status = "ON / waiting for login";

        /**
         * Reads the outer static enabled flag directly, so the status can say ON before evaluate
         * has checked VIP membership.
         */
        synchronized void reset() {
            cancel();
            sent = false;
            homeSentAt = -1L;
            lastSent = -1L;
            status = enabled ? "ON / monitoring" : "OFF";
        }

        synchronized void awaitFreshState() {
            cancel();
            status = "ON / waiting for fresh player state";
        }

        /**
         * Bumping revision here is what invalidates an already scheduled task; only escape state
         * is cleared, so each caller decides separately whether to forget sent and the timestamps.
         */
        private void cancel() {
            revision++;
            escaping = false;
            escapeDeadline = 0L;
            planner.reset();
        }
        String describe() { return "Anti-PK: " + status; }
        int arrivalCount() { return arrivals; }

        /**
         * Runs the guards in order and stops at the first that applies. Most guards also forget
         * sent, so a later home counts as a fresh attempt; an unloaded map, restriction, blocking
         * and a vanished threat keep it, so a pending home can still be counted as an arrival.
         */
        synchronized void evaluate(PkContext context) throws Exception {
            if (!context.enabled()) {
                cancel();
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                status = "OFF";
                return;
            }
            if (context.readOnly()) {
                cancel();
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                status = "read-only / disabled";
                return;
            }
            if (context.assisting()) {
                cancel();
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                status = "paused / PK Assist owns manual combat";
                return;
            }
            if (context.script()) {
                cancel();
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                status = "ON / script safety active";
                return;
            }

            Object currentSource = context.source();
            if (currentSource == null) {
                cancel();
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                status = "ON / waiting for login";
                return;
            }
            // Actor and position are read once here, so every following guard works from the same
            // snapshot.
            Object currentActor = context.actor();
            LocalPlayer.Entity current = context.position();
            // Compared by reference: a different client or player object starts a new session, so
            // all counters, including arrivals, start over.
            if (currentSource != source || currentActor != actor) {
                cancel();
                source = currentSource;
                actor = currentActor;
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                arrivals = 0;
            }
            // Short-circuiting means the position is only dereferenced once the actor is known to
            // be non-null; only the two listed state values count as in game.
            if (currentActor == null || (current.state != 30 && current.state != 25)) {
                cancel();
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                status = "ON / waiting for login";
                return;
            }
            if (!current.isLoaded()) {
                cancel();
                status = "ON / waiting for map";
                return;
            }
            if (context.hp() <= 0) {
                cancel();
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                status = "ON / waiting for respawn";
                return;
            }
            if (context.restricted()) {
                cancel();
                status = context.blockedReason();
                return;
            }
            // At home the escape is over; once settled, safeHome runs and a pending sent is
            // counted as exactly one arrival, because sent is cleared right after.
            if (current.home()) {
                cancel();
                if (!current.isSettled()) {
                    status = "ON / settling at home";
                    return;
                }
                context.safeHome();
                if (sent) {
                    arrivals++;
                    context.report("Anti-PK: home arrival confirmed; manual escapes=" + arrivals);
                    context.onArrival();
                }
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                status = "ON / at home | escapes: " + arrivals;
                return;
            }
            // Outside the region any pending request is dropped, so it will not be counted as an
            // arrival later.
            if (!Planner.isInBarrows(current.tile.x, current.tile.y, current.plane)) {
                cancel();
                sent = false;
                homeSentAt = -1L;
                lastSent = -1L;
                status = "ON / outside wilderness";
                return;
            }
            long now = context.time();
            if (context.blocked()) {
                cancel();
                status = context.blockedReason();
                return;
            }
            // A task not confirmed within 2500 ms is abandoned here, so a new plan can start in
            // this same cycle.
            if (escaping && now >= escapeDeadline) cancel();

            ClickModel.Observation observation = context.observation();
            // With no threat, the status calls the request unconfirmed 10 s after the first home:
            // homeSentAt 1000 and now 11000 gives home unconfirmed, while now 10999 gives home
            // requested.
            if (!observation.isThreat()) {
                cancel();
                status = sent ? now - homeSentAt >= 10_000L
                        ? "ON / home unconfirmed; monitoring"
                        : "ON / home requested"
                        : "ON / monitoring wilderness";
                return;
            }
            // Only one task at a time, and at least 4000 ms between submitted homes: with lastSent
            // 5000, evaluations before 9000 return without planning.
            if (escaping) return;
            if (lastSent >= 0L && now - lastSent < 4_000L) return;

            // The planner keeps state across calls and decides when the reaction is ready;
            // plannedMs minus startMs is the delay it chose, which is reported once when a new
            // plan starts.
            ReactionTiming.ReactionPlan plan = planner.plan(currentSource,
                    currentActor, current, observation, context.hp(), context.maxHp(), now);
            if (plan.changed && !plan.ready) {
                context.report("Anti-PK preventive reaction started: " + observation.reason
                        + "; plannedMs=" + (plan.plannedMs - plan.startMs));
            }
            // The shown wait is clamped at zero: plannedMs 1300 at now 1000 shows 300 ms.
            if (!plan.ready) {
                status = "ON / checking " + observation.kind.label + " ("
                        + Math.max(0L, plan.plannedMs - now) + " ms)";
                return;
            }

            // escaping and the new revision are set before schedule, because LiveContext may call
            // confirmEscape synchronously on this thread; that call re-enters this monitor's
            // reentrant lock and must find the task current.
            escaping = true;
            escapeDeadline = now + 2500L;
            EscapeTask task = new EscapeTask(++revision, escapeDeadline, currentSource,
                    currentActor, current, plan);
            status = sent && now - homeSentAt >= 10_000L
                    ? "ON / home unconfirmed; retrying" : "ON / enemy detected; escaping";
            // If scheduling throws, cancel invalidates the task so a queued copy cannot still act,
            // and the error goes on to runCycle.
            try {
                context.schedule(task);
            } catch (Exception ex) {
                cancel();
                throw ex;
            }
        }

        /**
         * May run later on another thread. Each early return leaves escaping cleared without
         * sending anything, and because every cancel bumps revision, only the newest task can pass
         * the token check.
         */
        synchronized void confirmEscape(EscapeTask task, PkContext context) throws Exception {
            if (!escaping || task.token != revision) return;
            escaping = false;
            escapeDeadline = 0L;
            // Repeats evaluate's guards against the task's snapshot, because the state may have
            // changed while the task waited in the queue.
            if (context.time() > task.deadline || !context.enabled() || context.readOnly()
                    || context.script() || context.assisting() || context.blocked()
                    || context.restricted() || context.source() != task.source
                    || context.actor() != task.actor) return;
            LocalPlayer.Entity current = context.position();
            if (!current.isLoaded() || context.hp() <= 0
                    || !Planner.isInBarrows(current.tile.x, current.tile.y, current.plane)
                    || current.home() || !current.sameRegion(task.position)) return;
            ClickModel.Observation observation = context.observation();
            // The threat must still match the plan's recorded state, and the planner is asked
            // again with current values, so a changed threat stops the home.
            if (!task.plan.state.matches(observation)) return;
            ReactionTiming.ReactionPlan plan = planner.plan(task.source, task.actor,
                    current, observation, context.hp(), context.maxHp(), context.time());
            if (!plan.ready) return;

            // onHomeRequested fires only for the first home of an attempt; retries update lastSent
            // but keep homeSentAt, so the status turns to retrying once 10 s have passed since the
            // first.
            if (!sent) context.onHomeRequested();
            context.home();
            lastSent = context.time();
            if (!sent) homeSentAt = lastSent;
            sent = true;
            // Clearing the planner makes the next threat start a new reaction plan instead of
            // reusing this ready one.
            planner.reset();
            status = lastSent - homeSentAt >= 10_000L
                    ? "ON / home unconfirmed; retrying" : "ON / home requested";
            context.report("Anti-PK: " + observation.reason + "; ::home submitted; "
                    + plan.describe(lastSent));
        }
    }

    /**
     * Stored preference; LiveContext combines it with VIP membership, so true here alone does not
     * activate the monitor.
     */
    static volatile boolean enabled = true;
    private static volatile boolean started;
    private static final EscapeMonitor monitor = new EscapeMonitor();
    private static final PkContext context = new LiveContext();
    private static javax.swing.JLabel statusLabel;
    private static javax.swing.JCheckBox enabledBox;
    /**
     * Last logged error text, so each distinct failure is logged once until a successful cycle
     * clears it.
     */
    private static volatile String lastObservation = "";

    /**
     * A single daemon thread means cycles never overlap and the executor does not keep the JVM
     * running.
     */
    private static final java.util.concurrent.ScheduledExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "RSPSMate-ClientAntiPK");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Any value other than false, in any case, enables the feature; a missing key defaults to
     * true.
     */
    static void loadSettings(java.util.Properties properties) {
        enabled = !"false".equalsIgnoreCase(properties.getProperty("client.antiPk", "true").trim());
        ReactionTiming.loadMode(properties);
    }

    static void saveSettings(java.util.Properties properties) {
        properties.setProperty("client.antiPk", Boolean.toString(enabled));
        ReactionTiming.saveMode(properties);
    }

    private AntiPkController() { }

    /**
     * Calls after the first return at once; the fixed delay puts 50 ms between the end of one
     * cycle and the start of the next.
     */
    static void start() {
        if (started) return;
        started = true;
        executor.scheduleWithFixedDelay(AntiPkController::runCycle, 0L, 50L,
                java.util.concurrent.TimeUnit.MILLISECONDS);
        ThievingAgent.log("Client Anti-PK " + (enabled ? "ON" : "OFF") + "; manual wilderness protection installed.");
    }

    /**
     * Any exception from evaluate or the context makes the monitor cancel and wait for fresh state
     * instead of acting on partial data.
     */
    static void runCycle() {
        if (!started) {
            return;
        }
        try {
            monitor.evaluate(context);
            lastObservation = "";
        } catch (Exception ex) {
            monitor.awaitFreshState();
            String observation = ThievingAgent.describeError(ex);
            if (!observation.equals(lastObservation)) {
                lastObservation = observation;
                ThievingAgent.log("Client Anti-PK observation: " + observation);
            }
        }
    }

    /**
     * Builds the settings column; statusLabel and enabledBox are kept in statics so that refresh
     * can update them later.
     */
    static javax.swing.JPanel createPanel() {
        javax.swing.JPanel panel = ControlPanel.createColumn();
        // Without VIP the checkbox is disabled and never shown as checked;
        // the stored preference is kept for manual play.
        javax.swing.JCheckBox enabledCheck =
                new javax.swing.JCheckBox("\u25c6 Anti-PK \u00b7 VIP",
                        enabled && MembershipGate.hasVip());
        enabledCheck.setEnabled(MembershipGate.hasVip());
        enabledBox = enabledCheck;
        enabledCheck.setToolTipText("Auto ::home for attackers and eligible bounty targets "
                + "or idle skulls. Native combat levels and wilderness range filter passive "
                + "threats; live NPC fights suppress passive skull checks. Unknown levels stay "
                + "protected. Works without a script.");
        // Clicks go through setFeatureEnabled, which may refuse the change and set the box back.
        enabledCheck.addActionListener(event -> setFeatureEnabled(enabledCheck.isSelected()));
        javax.swing.JComboBox<ReactionTiming.ReactionMode> reactionMode =
                new javax.swing.JComboBox<>(ReactionTiming.ReactionMode.values());
        reactionMode.setSelectedItem(ReactionTiming.antiPkMode);
        reactionMode.setToolTipText("Applies to preventive escapes in manual play and all scripts. "
                + "Direct targeting, HP at 35% or less and a skulled group at arrival "
                + "remain immediate. This is not a guarantee "
                + "against detection or teleblock.");
        // Changing the mode writes the shared static that ReactionTiming reads and saves the
        // settings immediately.
        reactionMode.addActionListener(event -> {
            ReactionTiming.antiPkMode =
                    (ReactionTiming.ReactionMode) reactionMode.getSelectedItem();
            ScriptSelector.saveSettings();
        });
        statusLabel = ControlPanel.createMutedLabel(monitor.describe());
        panel.add(enabledCheck);
        panel.add(ControlPanel.createMutedLabel("Preventive escape reaction"));
        panel.add(reactionMode);
        panel.add(statusLabel);
        panel.add(ControlPanel.createWrappedText(
                "Direct attackers escape first. Preventive escapes use one short "
                        + "reaction window and cancel if the threat disappears. "
                        + "Scripts share this setting. Your chat draft stays intact.", 4));
        ControlPanel.addSpacer(panel);
        // All children are left-aligned, and the maximum sizes below let each control stretch in
        // width but not in height.
        for (java.awt.Component component : panel.getComponents()) {
            if (component instanceof javax.swing.JComponent) {
                ((javax.swing.JComponent) component)
                        .setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
            }
        }
        enabledCheck.setMaximumSize(new java.awt.Dimension(
                Integer.MAX_VALUE, enabledCheck.getPreferredSize().height));
        reactionMode.setMaximumSize(new java.awt.Dimension(
                Integer.MAX_VALUE, reactionMode.getPreferredSize().height));
        statusLabel.setMaximumSize(new java.awt.Dimension(
                Integer.MAX_VALUE, statusLabel.getPreferredSize().height));
        panel.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE,
                panel.getPreferredSize().height));
        return panel;
    }

    /** Persists a changed preference and resets the monitor. */
    static void setFeatureEnabled(boolean selected) {
        // Enabling without VIP is refused.
        if (selected && !MembershipGate.hasVip()) {
            refresh();
            return;
        }
        // Only a real change resets the monitor and saves, so a repeated click with the same value
        // keeps any pending escape state.
        if (enabled != selected) {
            enabled = selected;
            monitor.reset();
            ScriptSelector.saveSettings();
        }
        refresh();
    }

    /**
     * Before createPanel has run, both controls are null and nothing is updated; without VIP the
     * box is disabled and unchecked whatever the stored flag.
     */
    static void refresh() {
        if (statusLabel != null) {
            statusLabel.setText(MembershipGate.hasVip()
                    ? monitor.describe()
                    : "\u25c6 VIP membership required for Anti-PK");
        }
        if (enabledBox != null) {
            enabledBox.setEnabled(MembershipGate.hasVip());
            enabledBox.setSelected(enabled && MembershipGate.hasVip());
        }
    }

    static void resetMonitor() {
        monitor.reset();
    }

    /**
     * Binds the context to the running client: identity comes from the client object and a
     * reflected getter on it, hp and maxHp from stat index 3, and threats from SharedSafety.
     */
    private static final class LiveContext implements PkContext {
        public long time() { return ThievingAgent.nowMillis(); }
        public boolean enabled() { return enabled && MembershipGate.hasVip(); }
        /**
         * blocked covers both teleblock and jail, while restricted covers only jail; evaluate
         * checks restricted before the home check, so a jailed player is held even at home.
         */
        public boolean blocked() {
            return SharedSafety.teleblockState.isActive(ThievingAgent.nowMillis())
                    || JailGuard.blocked();
        }
        public boolean restricted() { return JailGuard.blocked(); }
        public String blockedReason() {
            return JailGuard.blocked()
                    ? "ON / server jail; input blocked"
                    : PkContext.super.blockedReason();
        }
        /**
         * Reaching home clears the recorded teleblock state.
         */
        public void safeHome() { SharedSafety.teleblockState.reset(); }
        /**
         * Read from a JVM system property; true pauses the monitor.
         */
        public boolean readOnly() { return Boolean.getBoolean("solritec.readOnly"); }
        public boolean script() { return SharedSafety.isTaskRunning(); }
        public boolean assisting() { return PkAssist.canAssist(); }
        public Object source() { return ThievingAgent.client; }
        public Object actor() throws Exception {
            return ThievingAgent.client == null ? null : ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
        }
        public LocalPlayer.Entity position() throws Exception { return LocalPlayer.snapshot(); }
        public int hp() throws Exception { return SpawnActions.currentStat(3); }
        public int maxHp() throws Exception { return SpawnActions.statValue(3); }
        public boolean threat() throws Exception { return SharedSafety.isDanger(); }
        public ClickModel.Observation observation() throws Exception {
            return SharedSafety.getThreatInfo();
        }
        public void schedule(EscapeTask task) throws Exception {
            // The escape is confirmed on the native frame thread; queue it there otherwise.
            if (GameThreadDispatcher.onGameThread()) monitor.confirmEscape(task, this);
            else GameThreadDispatcher.runPriority(() -> monitor.confirmEscape(task, this));
        }
        /**
         * These quiet returns still let confirmEscape record the request as sent, so the 4000 ms
         * spacing and the 10 s unconfirmed status also apply to skipped homes.
         */
        public void home() throws Exception {
            if (PkAssist.canAssist()) return;
            if (SharedSafety.teleblockState.isActive(ThievingAgent.nowMillis())) {
                ThievingAgent.setStatus("Anti-PK: teleblocked; repeated home requests paused.");
                return;
            }
            // Off the game thread this throws before any input is touched, and confirmEscape then
            // leaves sent and lastSent unchanged.
            if (!GameThreadDispatcher.onGameThread()) {
                throw new ThievingAgent.RunStopException(
                        "Client Anti-PK input requires the native frame thread.");
            }
            HomeState.resetHomeState(ThievingAgent.client);
            CameraController.releaseAllKeys();
            // Failures in this scene cleanup are only logged and do not stop the request.
            try {
                ThievingAgent.setField(ThievingAgent.client, "dj", false);
                WalkController.clearScenePick();
            } catch (Exception ex) {
                ThievingAgent.log("Client Anti-PK home queued; scene cleanup: "
                        + ThievingAgent.describeError(ex));
            }
            if (!ScriptControl.paused) {
                ThievingAgent.setStatus("Anti-PK: enemy detected; automatic ::home requested.");
            }
        }
        public void report(String message) { ThievingAgent.log(message); }
        public void onArrival() {
            GameStateCheck.recordArrival(-1L);
        }

        public void onHomeRequested() {
            GameStateCheck.recordHomeRequest(-1L);
        }
    }
}
