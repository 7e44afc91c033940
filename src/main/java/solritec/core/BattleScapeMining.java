/*
 * Runs an automated gathering loop for mining or woodcutting. A single daemon scheduler calls tick
 * every 350 ms. Each tick queues one task through the Port; that task reads a Frame snapshot, lets
 * the Cycle state machine choose at most one Action, and asks the Port to perform it. Cycle
 * chooses between gathering, teleport travel, banking at Home and a deposit-box route, and keeps
 * counters that the outer class copies into volatile fields for status() and progress(). A
 * generation counter and a busy flag keep at most one task queued and make stale tasks exit after
 * pause, stop or halt. Resource, location and nest settings can change only while stopped; start
 * pushes them to the Port and builds a fresh Cycle.
 */
package solritec.core;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** BattleScape Mining/Woodcutting cycle. */
public final class BattleScapeMining implements AutoCloseable {
    /**
     * Snapshot returned by Port.read() and consumed once per step by Cycle.next. Its defaults mean
     * "not ready": free -1 makes Cycle wait for the inventory, animation -1 means idle, and a
     * non-empty error makes Cycle fail.
     */
    public static final class Frame {
        public long now;
        public boolean logged;
        public long xp;
        public int level;
        /**
         * Free inventory slots: -1 means not loaded yet, 0 means full and starts a deposit, and 28
         * is treated as an emptied inventory.
         */
        public int free = -1;
        /**
         * Cycle treats this as the count of the selected resource's item in the inventory,
         * whichever resource is chosen; mined and banked are derived from changes in it.
         */
        public int essence;
        public int nests;
        public int animation = -1;
        public int x;
        public int y;
        public int plane;
        public boolean moving;
        public boolean pickaxe;
        public boolean restorePickaxe;
        public boolean bank;
        public boolean pin;
        public boolean inMine;
        public boolean home;
        public boolean teleports;
        public boolean waitingResource;
        public boolean routeWalk;
        public boolean continueWalking;
        public boolean depositBox;
        public boolean carriedTool;
        public boolean breakSafe;
        public String error = "";
        public String routeMessage = "Walking to the selected resource.";
        /**
         * Actions the client can perform right now; Cycle.request returns null with a "Waiting:"
         * message for any action not in this set.
         */
        public final EnumSet<Action> actions = EnumSet.noneOf(Action.class);
    }

    /**
     * Commands that Cycle.next returns and Port.perform executes; which ones are offered on a
     * given step comes from Frame.actions.
     */
    public enum Action {
        MINE, TAKE_NEST, ROUTE, OPEN_TELEPORTS, SKILLS, DESTINATION, GO_DESTINATION, HOME, OPEN_BANK, DEPOSIT,
        WITHDRAW_PICKAXE, CLOSE, OPEN_DEPOSIT_BOX, ROUTE_DEPOSIT, DEPOSIT_GEMS
    }

    /**
     * Each constant carries a display label, a teleport destination, an item id, a rock name and
     * zero or more rock ids, which are passed to the Port when the script starts.
     */
    public enum Resource {
        ESSENCE("Essence", "Essence Mine", 1436, "essence"),
        COAL("Coal", "Mining Guild", 453, "coal", 11366, 11367),
        IRON("Iron ore", "Mining Guild", 440, "iron", 11364, 11365),
        MITHRIL("Mithril ore", "Mining Guild", 447, "mithril", 11372, 11373),
        ADAMANTITE("Adamantite ore", "Mining Guild", 449, "adamantite", 11374, 11375),
        RUNITE("Runite ore", "Mining Guild", 451, "runite", 11376, 11377),
        AMETHYST("Amethyst", "Mining Guild", 21347, "amethyst", 11388, 11389),
        GEM("Gem rocks", "South of Home", 1623, "gemrock", 11380, 11381, 9030, 9031),
        TREE("Normal trees", "Woodcutting Guild", 1511, "tree"),
        OAK("Oak", "Woodcutting Guild", 1521, "oak"),
        WILLOW("Willow", "Woodcutting Guild", 1519, "willow"),
        MAPLE("Maple", "Woodcutting Guild", 1517, "maple"),
        YEW("Yew", "Woodcutting Guild", 1515, "yew"),
        MAGIC("Magic", "Woodcutting Guild", 1513, "magic"),
        REDWOOD("Redwood", "Woodcutting Guild", 19669, "redwood", 29668, 29670);

        public final String label;
        public final String destination;
        public final int oreId;
        public final String rockName;
        public final int[] rockIds;

        Resource(String label, String destination, int oreId, String rockName, int... rockIds) {
            this.label = label;
            this.destination = destination;
            this.oreId = oreId;
            this.rockName = rockName;
            this.rockIds = rockIds;
        }

        public boolean woodcutting() {
            // The skill is decided by the destination text alone, so any constant whose
            // destination is "Woodcutting Guild" gets the axe, nest and route-pause behaviour.
            return destination.equals("Woodcutting Guild");
        }

        public String skill() {
            return woodcutting() ? "Woodcutting" : "Mining";
        }

        public String tool() {
            return woodcutting() ? "axe" : "pickaxe";
        }

        public String activity() {
            return woodcutting() ? "Cutting" : "Mining";
        }

        public long respawnWait() {
            // Idle limit used while the frame reports it is waiting for a respawn, e.g. RUNITE
            // allows 600000 ms (10 minutes), AMETHYST and REDWOOD 5 minutes, and all others 120000
            // ms, the same as the normal idle limit.
            return this == RUNITE ? 600_000L : this == AMETHYST || this == REDWOOD ? 300_000L : 120_000L;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Gathering area handed to the Port; Cycle overrides it with AUTO for ESSENCE and GEM.
     */
    public enum Location {
        AUTO("Automatic"),
        GUILD("Mining Guild"),
        EXPANDED("Mining Guild expanded zone"),
        SOUTH_HOME("South of Home mining area"),
        WOOD_GUILD("Woodcutting Guild"),
        WOOD_HOME("East of Home"),
        WOOD_DRAYNOR("Draynor — normal, oak, willow"),
        WOOD_SEERS("Seers — normal, oak, willow, maple, yew");

        final String label;

        Location(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Client and diagnostic access. */
    public interface Port {
        /**
         * The busy flag is cleared only in the queued task's finally block, or when enqueue itself
         * throws, so no further step is queued until the task has run.
         */
        void enqueue(Runnable task);

        Frame read();

        void perform(Action action);

        default String diagnostics() {
            return "";
        }

        /**
         * resource, location and birdNests are pushed once in start, before the new Cycle is
         * built, so the client knows the settings before the first read.
         */
        default void resource(Resource resource) {
        }

        default void clearCursor() {
        }

        default void birdNests(boolean collect) {
        }

        default void location(Location location) {
        }
    }

    private final Port port;
    private final BreakController breaks = new BreakController();
    /**
     * A single thread means ticks never overlap on the scheduler side; it is a daemon thread so it
     * does not keep the JVM alive, and close shuts it down.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "RSPSMate-BS-Skilling");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Incremented by a fresh start and by pause, stop and halt; each queued task captures the
     * value and returns without acting if it has changed.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Set by tick with compareAndSet before queueing, so a tick that finds it set is skipped
     * instead of stacking tasks on the client queue.
     */
    private final AtomicBoolean tickBusy = new AtomicBoolean();
    private volatile boolean running;
    private volatile boolean paused;
    private volatile String status = "Ready: bring a pickaxe. Essence Mine > Home bank > repeat.";
    private volatile long mined;
    private volatile long banked;
    private volatile long trips;
    private volatile long xp;
    private volatile long nests;
    /** Written at start. */
    public volatile long startedAt;
    private volatile boolean collectNests = true;
    private volatile int level;
    /**
     * Replaced with a new Cycle on every fresh start; volatile so the client-thread task sees the
     * current instance.
     */
    private volatile Cycle cycle = new Cycle();
    private volatile Resource resource = Resource.ESSENCE;
    private volatile Location location = Location.AUTO;
    /**
     * Only read or written inside synchronized methods; it is null until the first start, which
     * stop and halt allow for.
     */
    private ScheduledFuture<?> scheduledTick;

    public BattleScapeMining(Port port) {
        this.port = Objects.requireNonNull(port);
    }

    public synchronized void start() {
        // If the gate refuses, its message becomes the status and nothing is scheduled.
        if (!MembershipGate.requestStart(resource.woodcutting() ? "woodcutting" : "mining", this::start)) {
            status = MembershipGate.getStatusMessage();
            return;
        }
        Server.BS.requireCurrent();
        // Calling start while running resumes instead of restarting: Cycle.resume restarts the
        // idle timer so time spent paused is not reported as lack of progress. The generation is
        // not bumped here.
        if (running) {
            cycle.resume();
            paused = false;
            status = "Resuming " + resource.skill() + ": " + resource.label + ".";
            return;
        }
        startedAt = System.currentTimeMillis();
        // The settings go to the Port before the Cycle is built and the counters are zeroed, and
        // the generation is bumped before scheduling, so the first tick (delay 0) runs against the
        // new state.
        port.resource(resource);
        port.location(location);
        port.birdNests(collectNests);
        cycle = new Cycle(resource, new java.util.Random(), location);
        breaks.start(Activities.forServer(Server.BS), System.currentTimeMillis());
        nests = 0;
        xp = 0;
        trips = 0;
        banked = 0;
        mined = 0;
        level = 0;
        running = true;
        paused = false;
        generation.incrementAndGet();
        status = "Checking character, tool and inventory.";
        // Fixed delay means the next tick starts 350 ms after the previous tick returns; tick
        // returns as soon as the task is queued, not when it finishes.
        scheduledTick = executor.scheduleWithFixedDelay(this::tick, 0, 350, TimeUnit.MILLISECONDS);
    }

    public synchronized void pause() {
        if (!running) return;
        // The scheduler keeps firing while paused; tick returns early, and the generation bump
        // makes a task already on the client queue exit.
        paused = true;
        generation.incrementAndGet();
        port.clearCursor();
        status = "Paused by you.";
    }

    public synchronized void stop() {
        running = false;
        paused = false;
        breaks.stop();
        generation.incrementAndGet();
        // cancel(false) does not interrupt a tick in progress; its queued task still sees running
        // false and does nothing. Repeated calls are harmless.
        if (scheduledTick != null) scheduledTick.cancel(false);
        port.clearCursor();
        status = "Stopped by you.";
    }

    private void tick() {
        // If the gate becomes inactive while running, the script halts with the gate's message
        // instead of just skipping the step.
        if (running && !MembershipGate.active()) {
            halt(MembershipGate.getStatusMessage());
            return;
        }
        if (!running || paused || !MembershipGate.isAuthorizedForSelected()
                || !tickBusy.compareAndSet(false, true)) return;
        // Captured on the scheduler thread; the task compares it again on the client thread to
        // detect a pause, stop or restart in between.
        long token = generation.get();
        try {
            port.enqueue(() -> {
                try {
                    // State is checked again here because time may pass between queueing and
                    // execution.
                    if (!running || paused || token != generation.get()) return;
                    Frame frame = port.read();
                    // Reading the volatile field once keeps this step on one Cycle, even if a
                    // restart swaps it.
                    Cycle mineCycle = cycle;
                    // A break that is running or just starting stops the step before Cycle sees
                    // the frame.
                    if (checkBreak(frame, mineCycle)) return;
                    Action action = mineCycle.next(frame);
                    status = mineCycle.message;
                    // Counters are copied every step, including steps that return no action, so
                    // progress() stays current.
                    mined = mineCycle.mined;
                    banked = mineCycle.banked;
                    trips = mineCycle.trips;
                    xp = mineCycle.xp;
                    nests = mineCycle.nests;
                    level = mineCycle.level;
                    // A failed Cycle ends the script with its message; the outer halt cancels the
                    // schedule.
                    if (mineCycle.failed) {
                        halt(mineCycle.message);
                        return;
                    }
                    // Completed trips are reported to the break controller, which may then allow a
                    // break at the second checkBreak.
                    breaks.noteProgress(mineCycle.trips);
                    // Check again after the cycle step, which may have completed a trip.
                    if (checkBreak(frame, mineCycle)) return;
                    // The action is dropped if the script was paused, stopped or restarted while
                    // this step was being computed.
                    if (action == null || !running || paused || token != generation.get()) return;
                    port.perform(action);
                    // Any action other than CLOSE ends the window in which a break may start.
                    if (action != Action.CLOSE) mineCycle.pauseReady = false;
                    // Records the time of the last performed action with the break controller.
                    breaks.setPromptAt(frame.now);
                    BattleScapeAgent.log(resource.skill() + ": " + action + " / " + resource.destination
                            + " / tile=" + frame.x + "," + frame.y + "," + frame.plane
                            + " home=" + frame.home + " mine=" + frame.inMine
                            + " / inventory ore=" + frame.essence + " free=" + frame.free);
                } catch (Throwable error) {
                    // Any exception or error in the step stops the script with the innermost
                    // cause.
                    halt(resource.skill() + " stopped: " + describe(error));
                } finally {
                    // Always cleared so the next tick can queue again, including after early
                    // returns.
                    tickBusy.set(false);
                }
            });
        } catch (Throwable error) {
            // enqueue threw, so the task will never run and clear the flag itself.
            tickBusy.set(false);
            halt("Client callback unavailable: " + describe(error));
        }
    }

    /**
     * Reports whether the script is on a break. A break may only begin when the frame marks the
     * spot as break-safe, Cycle has finished a trip since its last non-CLOSE action, and no
     * deposit is in progress.
     */
    private boolean checkBreak(Frame frame, Cycle mineCycle) {
        boolean onBreak = breaks.evaluate(frame.now,
                frame.breakSafe && mineCycle.pauseReady && !mineCycle.depositing);
        // When a break ends, Cycle.resume restarts the idle timer so break time does not count
        // against the no-progress limit.
        if (breaks.consumeResumed()) mineCycle.resume();
        if (onBreak) {
            status = breaks.getNote();
            // The cursor is cleared only once the break has actually begun.
            if (breaks.hasEntered()) port.clearCursor();
        }
        return onBreak;
    }

    /**
     * Same shutdown as stop but with a caller-supplied status; synchronized because it is called
     * from both the client thread and the scheduler thread.
     */
    private synchronized void halt(String message) {
        running = false;
        paused = false;
        breaks.stop();
        generation.incrementAndGet();
        if (scheduledTick != null) scheduledTick.cancel(false);
        port.clearCursor();
        status = message;
        // log the stop reason together with the diagnostics
        BattleScapeAgent.log(message + " / " + port.diagnostics());
    }

    private static String describe(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) current = current.getCause();
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }

    // ── state ──
    public void requestBreak(long durationMs) {
        breaks.update(durationMs);
    }

    public boolean running() {
        return running;
    }

    public boolean paused() {
        return paused;
    }

    public String status() {
        return status;
    }

    public String progress() {
        // level is 0 until the first logged-in frame, shown as "--"; the nest line is added only
        // for woodcutting resources.
        return resource.skill() + " level: " + (level == 0 ? "--" : level) + " | XP gained: " + xp
                + "\n" + resource.label + " gathered: " + mined + " | Banked: " + banked + " | Trips: " + trips
                + (resource.woodcutting() ? "\nBird nests picked up: " + nests : "");
    }

    public boolean birdNests() {
        return collectNests;
    }

    public synchronized void birdNests(boolean value) {
        // All three setters refuse changes while running, because the Port and Cycle only receive
        // the settings in start.
        if (running) throw new IllegalStateException("Stop Woodcutting before changing nest collection.");
        collectNests = value;
    }

    public Location location() {
        return location;
    }

    public synchronized void location(Location value) {
        if (running) throw new IllegalStateException("Stop Mining before changing location.");
        // Any location is accepted here; Cycle ignores it for ESSENCE and GEM.
        location = Objects.requireNonNull(value);
    }

    public Resource resource() {
        return resource;
    }

    public synchronized void resource(Resource value) {
        if (running) throw new IllegalStateException("Stop the script before changing resource.");
        resource = Objects.requireNonNull(value);
        // Rewrites the status so the idle display names the newly chosen resource and its
        // destination.
        status = "Ready: " + resource.label + " at " + resource.destination + ".";
    }

    @Override
    public void close() {
        stop();
        // Stops first so the Port's cursor is cleared and the schedule cancelled, then interrupts
        // and shuts down the scheduler thread; the instance cannot be started again afterwards.
        executor.shutdownNow();
    }

    /** Uncut gem items (plus name fallback). */
    public static boolean gemItem(int id, String name) {
        // A fixed list of item ids matches first; any other id matches only if the name starts
        // with "uncut", ignoring case under the ROOT locale. A null name is never a match.
        switch (id) {
            case 1617:
            case 1619:
            case 1621:
            case 1625:
            case 1627:
            case 1629:
            case 1631:
            case 1623:
            case 6571:
            case 19496:
                return true;
        }
        return name != null && name.toLowerCase(Locale.ROOT).startsWith("uncut");
    }

    // ── cycle ──
    public static final class Cycle {
        /**
         * The fields below this one are the state carried between calls to next; each call reads
         * one Frame and returns at most one Action.
         */
        private final Resource resource;
        private final Location location;
        private final java.util.Random random;
        /**
         * Pending extra pause chosen by request for woodcutting route steps; once the character
         * stops it is added to frame.now, so it acts as milliseconds.
         */
        private int pauseTicks;
        private long pauseUntil;
        /**
         * True from the moment the inventory fills until the bank or deposit box empties it; while
         * true, next only runs the deposit steps.
         */
        private boolean depositing;
        private boolean started;
        /**
         * Set on logout and by resume so the next usable frame restarts the idle timer and clears
         * the action throttle.
         */
        private boolean resetPending;
        /**
         * Set when a HOME teleport is requested; the teleport counts as arrived once the character
         * is more than 8 tiles away from homeX/homeY or on another plane.
         */
        private boolean homeTeleportPending;
        private boolean atHomeWhenFull;
        /**
         * Once chosen for a deposit, the deposit-box route stays in use until the box is emptied,
         * even if the box actions disappear.
         */
        private boolean depositBoxRoute;
        /**
         * Package-private because the outer tick clears it after any non-CLOSE action; true only
         * right after a trip completes.
         */
        boolean pauseReady;
        /**
         * Counted per deposit; reset each time the inventory fills.
         */
        private int homeAttempts;
        private int homeX;
        private int homeY;
        private int homePlane;
        private int depositBoxAttempts;
        private long depositBoxOpenedAt;
        /**
         * -1 means no previous reading, so the first frame does not count as mined items or nests.
         */
        private int lastEssence = -1;
        private int lastNests = -1;
        /**
         * Item count just before a deposit was requested; -1 means no deposit is pending, so
         * banked and trips are not counted.
         */
        private int essenceBeforeDeposit = -1;
        private int lastX;
        private int lastY;
        private long startXp;
        private long lastXp;
        /**
         * Throttle time: next returns null until frame.now reaches it, but counters and failure
         * checks still run first.
         */
        private long nextActionAt;
        /**
         * Last time of XP gain, movement, gathering or depositing; the idle limit is measured from
         * it.
         */
        private long lastProgress;
        /**
         * Public counters that the outer tick copies into its own fields after every step.
         */
        public long mined;
        public long banked;
        public long trips;
        public long xp;
        public long nests;
        public int level;
        public String message = "Ready: essence mining and Home banking.";
        public boolean failed;

        public Cycle() {
            this(Resource.ESSENCE);
        }

        public Cycle(Resource resource) {
            this(resource, new java.util.Random());
        }

        Cycle(Resource resource, java.util.Random random) {
            this(resource, random, Location.AUTO);
        }

        Cycle(Resource resource, java.util.Random random, Location location) {
            this.resource = resource;
            this.random = Objects.requireNonNull(random);
            // ESSENCE and GEM always use AUTO, whatever location was selected.
            this.location = resource == Resource.ESSENCE || resource == Resource.GEM
                    ? Location.AUTO : location;
        }

        /**
         * The order of checks matters: readiness and baselines first, then counters and failure
         * checks, then the throttle, and only then the choice of an action. A null return means
         * "do nothing this step", and the message says why.
         */
        public Action next(Frame frame) {
            if (!frame.logged) {
                // The idle timer restarts after logging back in, so time spent logged out is not
                // counted as lack of progress.
                resetPending = true;
                message = "Log in to BattleScape to continue.";
                return null;
            }
            if (frame.free < 0) {
                message = "Waiting for the inventory to load.";
                return null;
            }
            // The first usable frame sets the XP and position baselines.
            if (!started) {
                started = true;
                startXp = frame.xp;
                lastXp = frame.xp;
                lastProgress = frame.now;
                lastX = frame.x;
                lastY = frame.y;
            }
            if (resetPending) {
                lastProgress = frame.now;
                nextActionAt = 0;
                resetPending = false;
            }
            // Clamped at zero in case the frame reports less XP than the start.
            xp = Math.max(0, frame.xp - startXp);
            level = frame.level;
            if (!frame.error.isEmpty()) {
                fail(frame.error);
                return null;
            }
            if (frame.pin) {
                fail("Enter your bank PIN manually, then press Play again.");
                return null;
            }
            // Arrival is judged by movement away from the teleport spot, e.g. requested at
            // (100,100) and now at (105,104) gives 5+4=9 > 8, so the character is treated as at
            // Home.
            if (homeTeleportPending && !frame.inMine) {
                if (Math.abs(frame.x - homeX) + Math.abs(frame.y - homeY) > 8
                        || frame.plane != homePlane) {
                    // Moved away from the teleport spot: treat the Home teleport as arrived.
                    atHomeWhenFull = true;
                    homeTeleportPending = false;
                }
            }
            // Any XP gain or tile change counts as progress and resets the idle timer.
            if (frame.xp > lastXp || frame.x != lastX || frame.y != lastY) {
                lastProgress = frame.now;
                lastXp = frame.xp;
                lastX = frame.x;
                lastY = frame.y;
            }
            // Only increases seen inside the gathering area count as mined, so items taken out of
            // the bank elsewhere are not added.
            if (lastEssence >= 0 && frame.essence > lastEssence && frame.inMine) {
                mined += frame.essence - lastEssence;
                lastProgress = frame.now;
            }
            // Decreases seen while a bank or deposit box is open count as banked, and the snapshot
            // moves down so they are not counted twice, e.g. 26 before and 0 now adds 26.
            if (essenceBeforeDeposit >= 0
                    && (frame.depositBox || frame.bank) && frame.essence < essenceBeforeDeposit) {
                banked += essenceBeforeDeposit - frame.essence;
                essenceBeforeDeposit = frame.essence;
                lastProgress = frame.now;
            }
            // An emptied inventory in the bank completes the trip; Gem rocks count trips at the deposit box.
            if (resource != Resource.GEM && essenceBeforeDeposit >= 0 && frame.bank
                    && frame.free == 28) {
                trips++;
                depositing = false;
                pauseReady = true;
                essenceBeforeDeposit = -1;
                lastProgress = frame.now;
            }
            // Updated on every frame, so changes outside the gathering area are never counted
            // later.
            lastEssence = frame.essence;
            // Nests count only when they appear while gathering with no bank open.
            if (lastNests >= 0 && frame.nests > lastNests && !frame.bank && frame.inMine) {
                nests += frame.nests - lastNests;
            }
            lastNests = frame.nests;

            // A full inventory starts a deposit once; the retry counters and any pending pause are
            // reset for that deposit.
            if (frame.free == 0 && !depositing) {
                // Full with none of the resource (and, for woodcutting, no nests) means other
                // items fill the inventory, so there is nothing to deposit.
                if (frame.essence == 0 && (!resource.woodcutting() || frame.nests == 0)) {
                    fail("Inventory is full without " + resource.label + ". Make room before Play.");
                    return null;
                }
                depositing = true;
                homeAttempts = 0;
                homeTeleportPending = false;
                atHomeWhenFull = frame.home;
                lastProgress = frame.now;
                pauseTicks = 0;
                pauseUntil = 0;
                depositBoxAttempts = 0;
                depositBoxOpenedAt = 0;
            }
            // e.g. Runite respawning allows 600000 ms without progress; otherwise 120000 ms, after
            // which the script fails.
            long maximumIdle = frame.waitingResource ? resource.respawnWait() : 120_000L;
            if (frame.now - lastProgress > maximumIdle) {
                fail("No " + resource.skill().toLowerCase(Locale.ROOT)
                        + " or travel progress. Check the route, tool and open interfaces.");
                return null;
            }
            if (frame.now < nextActionAt) return null;

            if (depositing) {
                // The bank route is used for resources other than GEM when the deposit-box route
                // is not already active and either the resource is woodcutting or no deposit box
                // is open or offered; otherwise the deposit-box route takes over.
                if (resource != Resource.GEM && !depositBoxRoute
                        && (resource.woodcutting() || !frame.depositBox
                                && !frame.actions.contains(Action.OPEN_DEPOSIT_BOX)
                                && !frame.actions.contains(Action.ROUTE_DEPOSIT))) {
                    if (frame.bank) {
                        // An emptied inventory in the open bank ends the deposit; the trip itself
                        // was counted earlier in this call.
                        if (frame.free == 28) {
                            depositing = false;
                            essenceBeforeDeposit = -1;
                            return bankExit(frame);
                        }
                        Action deposit = request(frame, Action.DEPOSIT,
                                "Banking all inventory items with Deposit inventory.");
                        // The snapshot is taken only when DEPOSIT is actually returned, so banked
                        // counting starts from the real count.
                        if (deposit != null) essenceBeforeDeposit = frame.essence;
                        return deposit;
                    }
                    // Away from Home: open the bank if it is offered outside the gathering area,
                    // closing the teleport menu first; otherwise teleport Home through the menu.
                    if (!frame.home && !atHomeWhenFull) {
                        if (!frame.inMine && frame.actions.contains(Action.OPEN_BANK)) {
                            return frame.teleports
                                    ? request(frame, Action.CLOSE, "Closing teleports before opening the home bank.")
                                    : request(frame, Action.OPEN_BANK, "Opening the home bank.");
                        }
                        if (frame.teleports) return request(frame, Action.HOME, "Teleporting home to bank the full inventory.");
                        return request(frame, Action.OPEN_TELEPORTS, "Opening Home teleport for the banking trip.");
                    }
                    if (frame.teleports) return request(frame, Action.CLOSE, "Closing teleports at Home before banking.");
                    return request(frame, Action.OPEN_BANK, "Already at Home; opening the bank.");
                }
                depositBoxRoute = true;
                return depositBoxStep(frame);
            }

            // After a deposit, an open deposit box, or a bank on the Gem or box route, is closed
            // before gathering again.
            if (frame.depositBox || (resource == Resource.GEM || depositBoxRoute) && frame.bank) {
                return request(frame, Action.CLOSE,
                        "Closing the interface before returning to the Gem rocks.");
            }
            if (frame.bank) return bankExit(frame);
            // Gather when inside the area and either away from Home or using an area next to Home,
            // where being at Home and inside the area can both hold.
            if (frame.inMine && (!frame.home || resource == Resource.GEM
                    || location == Location.SOUTH_HOME
                    || resource.woodcutting() && location == Location.WOOD_HOME)) {
                if (!frame.pickaxe) {
                    fail("Bring or equip a suitable " + resource.tool()
                            + " before starting " + resource.skill() + ".");
                    return null;
                }
                if (frame.teleports) {
                    return request(frame, Action.CLOSE, "Closing teleports before " + resource.skill() + ".");
                }
                // Nests are picked up before gathering, but only if there is a free slot.
                if (resource.woodcutting() && frame.free > 0
                        && frame.actions.contains(Action.TAKE_NEST)) {
                    return request(frame, Action.TAKE_NEST,
                            "Picking up the bird nest before continuing Woodcutting.");
                }
                // Walk towards a bird nest the route reports.
                if (resource.woodcutting() && frame.free > 0 && !frame.moving
                        && frame.routeMessage.contains("bird nest") && frame.actions.contains(Action.ROUTE)) {
                    return request(frame, Action.ROUTE, frame.routeMessage);
                }
                if (resource.woodcutting()) {
                    // While walking a route, the next route step is requested as long as no pause
                    // is pending.
                    if (frame.moving && pauseTicks == 0 && frame.routeWalk && frame.continueWalking
                            && frame.actions.contains(Action.ROUTE)) {
                        return request(frame, Action.ROUTE, frame.routeMessage);
                    }
                    // Start a pending pause once the character has stopped.
                    if (!frame.moving && pauseTicks > 0) {
                        pauseUntil = frame.now + pauseTicks;
                        pauseTicks = 0;
                    }
                    if (!frame.moving && frame.now < pauseUntil) {
                        message = "Taking a short pause before continuing Woodcutting.";
                        return null;
                    }
                }
                // No new action is sent during an animation or movement, to avoid interrupting the
                // current action.
                if (frame.animation != -1 || frame.moving) {
                    message = resource.activity() + " " + resource.label + " / waiting for movement or the current animation.";
                    return null;
                }
                // A route step is preferred over gathering whenever the client offers one.
                if (frame.actions.contains(Action.ROUTE)) {
                    return request(frame, Action.ROUTE, frame.routeMessage);
                }
                // Without MINE the step waits, showing either respawn or route text.
                if (!frame.actions.contains(Action.MINE)) {
                    message = frame.waitingResource
                            ? "Waiting for " + resource.label + " to respawn."
                            : frame.routeMessage;
                    return null;
                }
                return request(frame, Action.MINE, resource.activity() + " "
                        + resource.label + " until the inventory is full.");
            }

            if (resource == Resource.GEM || location == Location.SOUTH_HOME
                    || resource.woodcutting() && location == Location.WOOD_HOME) {
                // Outside a Home-side area, the script teleports Home only after 1.2 s without
                // progress; otherwise it waits for the client's route to find the area.
                if (!frame.home && frame.now - lastProgress >= 1_200L) {
                    return frame.teleports
                            ? request(frame, Action.HOME, "Returning Home before walking south to Gem rocks.")
                            : request(frame, Action.OPEN_TELEPORTS, "Opening Home teleport for the Gem rocks route.");
                }
                message = "Locating " + resource.label + " south of Home.";
                return null;
            }
            // The teleport menu is worked through in order: destination button, then destination
            // entry, then the Skills tab.
            if (frame.teleports) {
                if (frame.actions.contains(Action.GO_DESTINATION)) {
                    return request(frame, Action.GO_DESTINATION, "Teleporting to " + resource.destination + ".");
                }
                if (frame.actions.contains(Action.DESTINATION)) {
                    return request(frame, Action.DESTINATION, "Selecting " + resource.destination + ".");
                }
                return request(frame, Action.SKILLS, "Selecting Skills in the teleport menu.");
            }
            return request(frame, Action.OPEN_TELEPORTS, "Opening teleports: Skills > " + resource.destination + ".");
        }

        /**
         * One step of the deposit-box route, used for Gem rocks and wherever a deposit box is
         * offered instead of the bank.
         */
        private Action depositBoxStep(Frame frame) {
            if (frame.bank) {
                return request(frame, Action.CLOSE,
                        "Closing the bank; Gem rocks use the nearby deposit box.");
            }
            if (frame.depositBox) {
                depositBoxAttempts = 0;
                depositBoxOpenedAt = 0;
                // Emptied means no resource items and 27 free slots when a tool is carried (its
                // slot kept), or 28 otherwise. A trip counts only if a deposit was actually
                // requested.
                if (frame.essence == 0 && frame.free >= (frame.carriedTool ? 27 : 28)) {
                    if (essenceBeforeDeposit >= 0) trips++;
                    depositing = false;
                    depositBoxRoute = false;
                    pauseReady = true;
                    essenceBeforeDeposit = -1;
                    lastProgress = frame.now;
                    return request(frame, Action.CLOSE,
                            "Resources deposited; closing the deposit box and returning to the rocks.");
                }
                // With a carried tool, only the gathered items are deposited so the tool stays in
                // the inventory.
                Action deposit = request(frame,
                        frame.carriedTool ? Action.DEPOSIT_GEMS : Action.DEPOSIT,
                        frame.carriedTool
                                ? "Depositing mined items while keeping the carried pickaxe."
                                : "Banking the inventory with the deposit box's Deposit inventory button.");
                if (deposit != null) essenceBeforeDeposit = frame.essence;
                return deposit;
            }
            if (frame.moving) {
                message = "Walking to the nearby bank deposit box.";
                return null;
            }
            if (frame.actions.contains(Action.OPEN_DEPOSIT_BOX)) {
                // Each attempt to open the box gets 4.5 s; the fourth attempt fails the script.
                if (depositBoxOpenedAt > 0 && frame.now - depositBoxOpenedAt < 4_500L) {
                    message = "Waiting for the bank deposit box to open.";
                    return null;
                }
                if (depositBoxAttempts >= 3) {
                    fail("The nearby bank deposit box did not open after three interactions.");
                    return null;
                }
                Action open = request(frame, Action.OPEN_DEPOSIT_BOX,
                        "Opening the nearby bank deposit box.");
                if (open != null) {
                    depositBoxOpenedAt = frame.now;
                    depositBoxAttempts++;
                }
                return open;
            }
            if (frame.actions.contains(Action.ROUTE_DEPOSIT)) {
                return request(frame, Action.ROUTE_DEPOSIT, "Walking to the nearby bank deposit box.");
            }
            message = "Locating the nearby bank deposit box.";
            return null;
        }

        /**
         * Leaves the bank, first withdrawing the carried tool when the frame asks for it to be
         * restored.
         */
        private Action bankExit(Frame frame) {
            return frame.restorePickaxe
                    ? request(frame, Action.WITHDRAW_PICKAXE,
                            "Withdrawing the carried " + resource.tool()
                                    + " before returning to " + resource.destination + ".")
                    : request(frame, Action.CLOSE,
                            "Closing the bank; returning to " + resource.destination + ".");
        }

        private Action request(Frame frame, Action action, String text) {
            // Actions the frame does not offer produce a "Waiting:" message and null, without
            // changing the throttle.
            if (!frame.actions.contains(action)) {
                message = "Waiting: " + text;
                return null;
            }
            // The counter is increased before the check, so three HOME requests are allowed per
            // deposit and the fourth fails.
            if (action == Action.HOME && ++homeAttempts > 3) {
                fail("Home arrival was not confirmed after three teleport attempts. Check the route before restarting.");
                return null;
            }
            if (action == Action.HOME) {
                // The current tile is recorded so next can detect arrival by distance.
                homeTeleportPending = true;
                homeX = frame.x;
                homeY = frame.y;
                homePlane = frame.plane;
            }
            if (resource.woodcutting() && action == Action.ROUTE && frame.routeWalk) {
                // Roughly one route step in twelve adds a longer pause before continuing.
                pauseTicks = random.nextInt(12) == 0 ? 850 + random.nextInt(751) : 0;
                nextActionAt = frame.now + 450L + random.nextInt(301);
            } else {
                // Fixed waits after other actions: 5.5 s for teleports, 2.2 s after MINE, 1.8 s
                // after opening the bank or teleports, and 0.9 s otherwise.
                nextActionAt = frame.now + (
                        action == Action.HOME || action == Action.GO_DESTINATION ? 5_500L
                        : action == Action.MINE ? 2_200L
                        : action == Action.OPEN_BANK || action == Action.OPEN_TELEPORTS ? 1_800L : 900L);
            }
            message = text;
            return action;
        }

        private void fail(String text) {
            // Sets the failure flag; the outer tick halts the script with this message on the same
            // step.
            failed = true;
            message = text;
        }

        void resume() {
            // Called on resume and after breaks: restarts the idle timer on the next frame and
            // cancels any pending or running route pause.
            resetPending = true;
            pauseTicks = 0;
            pauseUntil = 0;
        }
    }
}
