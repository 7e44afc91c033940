/*
 * Runs a game-automation loop on one daemon scheduler thread that fires poll every 120 ms. Each
 * poll hands a task to the Port; the task reads a Frame snapshot, asks the active Cycle for a list
 * of Acts and performs them through the same Port. start, pause, stop and halt are synchronized
 * and each bumps a generation counter, so queued work from an earlier run returns without acting.
 * The busy flag keeps at most one poll task in flight. Settings are copied on the way in and out,
 * so the running Cycle keeps its own snapshot. BreakController is consulted both before and after
 * the Cycle decides.
 */
package solritec.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class BattleScapeActivities implements AutoCloseable {
/**
 * The label appears in status text and log lines, while the lowercased constant name is what start
 * passes to MembershipGate.
 */
public enum Task { TOURNAMENT("PK Tournament"), BARROWS("Barrows"), TRAINING("Combat trainer"), SMITHING("Smelting"), FISHING("Fisher-Cooker"); public final String label; Task(String label) { this.label = label; } }
public enum Op { UI, ITEM, BANK, ENTITY, WALK, PRAYER, CAST, ATTACK_STYLE }
public enum Style { MELEE, RANGED, MAGIC }
public enum Kind { OBJECT, NPC, PLAYER, GROUND }

private final BreakController breaks = new BreakController();

/**
 * Mutable option bag that is only ever handed out as a copy, so copy() must list every field; a
 * field left out of it silently resets to its default in the controller and the Cycle.
 */
public static final class Settings {
	public Task task = Task.TOURNAMENT; public boolean monsterFighter = false; public String preset = ""; public String foodName = "Shark"; public String boostSet = "Super set"; public String prayerRestore = "Super restore";
	public boolean repeat = true; public boolean autoPray = true; public boolean autoSwitch = true; public boolean specials = true; public boolean useBag = true;
	public boolean lootKeys = true; public boolean lootPouches = true; public boolean lootHeads = true; public boolean lootSeeds = true; public boolean lootAll = false;
	public int eatPercent = 65; public int specPercent = 60; public int fishBatch = 1000; public String monster = "Rock crab"; public String destination = "Rock crabs"; public String category = "Training";
	public String bar = "Steel bar"; public String fish = "Shark"; public String preferredStyle = "Automatic"; public String preferredSpecial = "Dragon claws"; public String extraLoot = "";
	public List<Goal> progression = new ArrayList<>(Arrays.asList(new Goal("STRENGTH", 70), new Goal("ATTACK", 70)));
	/**
	 * For SMITHING this matches bar against SmeltingBar names and returns the bar item id; any
	 * other task matches fish against FishingRecipe and returns the cooked id. Both sides go
	 * through norm, so "Steel_BAR " still finds "Steel bar". The result is -1 when no entry
	 * matches.
	 */
	public int productId() { if (task == Task.SMITHING) return Arrays.stream(ProductionCycle.SmeltingBar.values()).filter(b -> norm(b.barName).equals(norm(bar))).mapToInt(b -> b.barItemId).findFirst().orElse(-1); return Arrays.stream(ProductionCycle.FishingRecipe.values()).filter(f -> norm(f.fishName).equals(norm(fish))).mapToInt(f -> f.cookedItemId).findFirst().orElse(-1); }
	/**
	 * The progression list is rebuilt so the copies can be edited independently, while the Goal
	 * entries are shared; Goal has only final fields.
	 */
	public Settings copy() { Settings s = new Settings(); s.task = task; s.monsterFighter = monsterFighter; s.preset = preset; s.foodName = foodName; s.boostSet = boostSet; s.prayerRestore = prayerRestore; s.repeat = repeat; s.autoPray = autoPray; s.autoSwitch = autoSwitch; s.specials = specials; s.useBag = useBag; s.lootKeys = lootKeys; s.lootPouches = lootPouches; s.lootHeads = lootHeads; s.lootSeeds = lootSeeds; s.lootAll = lootAll; s.eatPercent = eatPercent; s.specPercent = specPercent; s.fishBatch = fishBatch; s.monster = monster; s.destination = destination; s.category = category; s.bar = bar; s.fish = fish; s.preferredStyle = preferredStyle; s.preferredSpecial = preferredSpecial; s.extraLoot = extraLoot; s.progression = new ArrayList<>(progression); return s; }
}
/**
 * The skill is uppercased with Locale.ROOT so "strength" and "STRENGTH" compare equal; a null
 * skill throws here.
 */
public static final class Goal { public final String skill; public final int level; public Goal(String skill, int level) { this.skill = skill.toUpperCase(Locale.ROOT); this.level = level; } }
public static final class Item {
	public final int id, slot, quantity; public final String name; public final List<String> actions; public final boolean stackable, noted;
	/**
	 * A null name becomes "" and null actions become an empty list, so has() and norm callers
	 * never see null.
	 */
	public Item(int id, int slot, int quantity, String name, String[] actions, boolean stackable, boolean noted) { this.id = id; this.slot = slot; this.quantity = quantity; this.name = name == null ? "" : name; this.actions = actions == null ? List.of() : Arrays.asList(actions); this.stackable = stackable; this.noted = noted; }
	/**
	 * Comparison is on normalized text, so a menu entry "<col=ffffff>Eat</col>" matches
	 * has("eat").
	 */
	public boolean has(String action) { return actions.stream().anyMatch(a -> norm(a).equals(norm(action))); }
}
public static final class Entity {
	public final Kind kind; public final String key, name; public final int id, index, x, y, plane, maxX, maxY; public final List<String> actions; public int health = -1, animation = -1, graphic = -1;
	public String weapon = "", overhead = "", interacting = "";
	public Entity(Kind kind, String key, String name, int id, int index, int x, int y, int plane, int maxX, int maxY, String[] actions) { this.kind = kind; this.key = key; this.name = name == null ? "" : name; this.id = id; this.index = index; this.x = x; this.y = y; this.plane = plane; this.maxX = maxX; this.maxY = maxY; this.actions = actions == null ? List.of() : Arrays.asList(actions); }
	public boolean has(String action) { return actions.stream().anyMatch(a -> norm(a).equals(norm(action))); }
}
public static final class Line { public final long id; public final String text; public Line(long id, String text) { this.id = id; this.text = text; } }
public static final class Frame {
	/**
	 * free starts at 28 and overheadsAllowed at true until the Port fills the frame; energy and
	 * animation start at -1.
	 */
	public long now; public int tick, x, y, plane, hp, maxHp, prayer, maxPrayer, energy = -1, free = 28, animation = -1, bagCount, pendingAmount;
	public boolean logged, bank, pin, teleports, moving, home, specialActive, tournamentLobby, tournamentRound, countdown, overheadsAllowed = true, dead, breakSafe;
	public String localName = "", interacting = "", assigned = "", mode = "", error = "", attackSkill = "", result = "", resultKey = "", roundKey = "", routeStatus = "";
	public long startsAt;
	public final List<Item> inventory = new ArrayList<>(); public final List<Item> equipment = new ArrayList<>(); public final List<Item> bankItems = new ArrayList<>();
	public final List<Entity> entities = new ArrayList<>(); public final List<Line> messages = new ArrayList<>(); public final List<String> text = new ArrayList<>();
	public final Set<String> ui = new HashSet<>(), prayers = new HashSet<>(), spells = new HashSet<>(), flags = new HashSet<>();
	public final Map<String, Integer> real = new HashMap<>(), boosted = new HashMap<>();
	public int count(int id) { return inventory.stream().filter(i -> i.id == id).mapToInt(i -> i.quantity).sum(); } public int bankCount(int id) { return bankItems.stream().filter(i -> i.id == id).mapToInt(i -> i.quantity).sum(); }
	/**
	 * distance is measured to the entity's footprint x..maxX, y..maxY and takes the larger axis.
	 * Player x=15 against e.x=12, maxX=13 gives dx = max(-3, 2) = 2; a player standing inside the
	 * footprint gets 0 on that axis.
	 */
	public Entity entity(String key) { return entities.stream().filter(e -> e.key.equals(key)).findFirst().orElse(null); } public int distance(Entity e) { return Math.max(Math.max(e.x - x, Math.max(0, x - e.maxX)), Math.max(e.y - y, Math.max(0, y - e.maxY))); }
	/**
	 * Equipment slot 3 is the one treated as the weapon.
	 */
	public Item weapon() { return equipment.stream().filter(i -> i.slot == 3).findFirst().orElse(null); }
}
public static final class Act {
 	public final Op op; public final String key, option; public final int id, slot, amount, x, y, plane;
	private Act(Op op, String key, String option, int id, int slot, int amount, int x, int y, int plane) { this.op = op; this.key = key; this.option = option; this.id = id; this.slot = slot; this.amount = amount; this.x = x; this.y = y; this.plane = plane; }
	public static Act ui(String key) { return new Act(Op.UI, key, "", -1, -1, 0, 0, 0, 0); } public static Act item(Item item, String option) { return new Act(Op.ITEM, "", option, item.id, item.slot, 0, 0, 0, 0); }
	public static Act bank(Item item, int amount) { return new Act(Op.BANK, "", "Withdraw", item.id, item.slot, amount, 0, 0, 0); } public static Act entity(Entity e, String option) { return new Act(Op.ENTITY, e.key, option, e.id, e.index, 0, e.x, e.y, e.plane); }
	public static Act walk(int x, int y, int plane) { return new Act(Op.WALK, "", "", -1, -1, 0, x, y, plane); } public static Act prayer(String prayer) { return new Act(Op.PRAYER, prayer, "", -1, -1, 0, 0, 0, 0); }
	public static Act cast(String spell, Entity e) { return new Act(Op.CAST, e.key, spell, e.id, e.index, 0, e.x, e.y, e.plane); } public static Act skill(String name) { return new Act(Op.ATTACK_STYLE, name, "", -1, -1, 0, 0, 0, 0); }
	/**
	 * This string is the cooldown and retry key in Cycle.one. Because the slot is left out, "ITEM
	 * Eat #385" from two different slots counts as the same action.
	 */
	@Override public String toString() { return op + " " + (key.isEmpty() ? option : key) + (id >= 0 ? " #" + id : ""); }
}
/**
 * poll only reads and performs inside the Runnable passed to enqueue. clear and diagnostics
 * default to doing nothing and to an empty string.
 */
public interface Port { void enqueue(Runnable task); void configure(Settings settings); Frame read(); void perform(Act act); default void clear() {} default String diagnostics() { return ""; } }
static String describe(Throwable failure) {
	// Report the innermost cause; the identity set stops on cyclic cause chains.
	Set<Throwable> chain = Collections.newSetFromMap(new IdentityHashMap<>());
	Throwable cause = failure;
	while (cause.getCause() != null && chain.add(cause)) cause = cause.getCause();
	// The class's simple name is always reported, and ": message" follows only for a non-blank
	// message. A wrapper around new IllegalStateException("x") yields "IllegalStateException: x".
	String message = cause.getMessage();
	return cause.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
}
/**
 * A single thread means poll runs never overlap with each other, and the daemon flag keeps it from
 * holding the JVM open.
 */
private final Port port; private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> { Thread t = new Thread(task, "RSPSMate-BS-Activities"); t.setDaemon(true); return t; });
/**
 * generation identifies the current run: start, pause and stop increment it, and queued tasks
 * compare it against the value they captured. These volatile fields are read from both the
 * scheduler thread and whatever thread the Port runs tasks on.
 */
private final AtomicBoolean busy = new AtomicBoolean(); private final AtomicLong generation = new AtomicLong(); private volatile boolean running, paused, needsConfigure; private volatile Settings settings = new Settings(); private volatile String status = "Ready.", progressText = ""; public volatile long startedAt; private Cycle cycle; private ScheduledFuture<?> tick;
public BattleScapeActivities(Port port) { this.port = Objects.requireNonNull(port); }
/**
 * running stays true while paused, so configuration is also refused during a pause. The stored
 * value is a copy, so later edits by the caller do not leak in.
 */
public synchronized void settings(Settings value) { if (running) throw new IllegalStateException("Stop the script before changing configuration."); settings = value.copy(); status = "Ready: " + value.task.label + "."; }
public Settings settings() { return settings.copy(); }
public synchronized void start() {
	// this::start is handed to the gate so that it can call start again later. When the gate
	// refuses, status takes the gate's message and nothing else happens.
	if (!MembershipGate.requestStart(settings.task.name().toLowerCase(Locale.ROOT), this::start)) { status = MembershipGate.getStatusMessage(); return; }
	Server.BS.requireCurrent();
	// When a run already exists, start acts as a resume. Setting cycle.resume makes the next
	// common() clear cooldowns and retry state, and the generation bump discards any task still
	// queued from before the pause.
	if (running) { cycle.resume = true; paused = false; generation.incrementAndGet(); status = "Resuming " + settings.task.label + "."; return; }
	// BARROWS and TRAINING share one cycle class, while SMITHING and FISHING both fall to
	// ProductionCycle. The fixed delay counts from the end of one poll to the start of the next,
	// with the first poll running immediately.
	startedAt = System.currentTimeMillis(); needsConfigure = true; cycle = switch (settings.task) { case TOURNAMENT -> new TournamentCycle(settings); case BARROWS, TRAINING -> new BarrowsTrainingCycle(settings); default -> new ProductionCycle(settings); }; breaks.start(Activities.forServer(Server.BS), System.currentTimeMillis()); running = true; paused = false; generation.incrementAndGet(); status = "Checking character and activity."; tick = scheduler.scheduleWithFixedDelay(this::poll, 0L, 120L, TimeUnit.MILLISECONDS);
}

private void poll() {
	// If the gate becomes inactive mid-run, the run is halted instead of merely skipped.
	if (running && !MembershipGate.active()) { halt(MembershipGate.getStatusMessage()); return; }
	// compareAndSet claims the busy flag; while a task is still queued or running, later polls
	// return here.
	if (!running || paused || !MembershipGate.isAuthorizedForSelected() || !busy.compareAndSet(false, true)) return;
	// The value is captured now so that the task can tell whether a pause, stop or resume happened
	// before it ran.
	long run = generation.get();
	try { port.enqueue(() -> { try { if (!running || paused || run != generation.get()) return;
		// needsConfigure is only set by a fresh start, so a resume after a pause does not
		// configure the Port again.
		if (needsConfigure) { port.configure(settings.copy()); needsConfigure = false; }
		// The break check comes before the cycle, so a break that is due stops the tick without
		// computing any actions.
		Frame frame = port.read(); if (checkBreak(frame)) return; List<Act> actions = cycle.next(frame); status = cycle.stage + " / " + cycle.message;
		progressText = "Kills " + cycle.kills + " | Loot " + cycle.looted + " | Bank trips " + cycle.trips + "\nMatches " + cycle.wins + "W / " + cycle.losses + "L | Tournaments won " + cycle.tournaments + "\nProduced " + cycle.produced + " | Burnt " + cycle.burnt;
		// The generation is re-checked before every action, so a pause arriving mid-list stops the
		// remaining actions. Any action other than a UI "close" clears pauseReady, which blocks
		// the next break until the cycle sets it again. Port diagnostics are logged only after
		// "quantity-all" and "produce:" clicks.
		if (cycle.failed || cycle.done) { halt(status); return; } breaks.noteProgress(cycle.trips); if (checkBreak(frame)) return; for (Act action : actions) { if (!running || paused || run != generation.get()) return; port.perform(action); if (action.op != Op.UI || !action.key.equals("close")) cycle.pauseReady = false; breaks.setPromptAt(frame.now); BattleScapeAgent.log(settings.task.label + ": " + action + (action.op == Op.UI && (action.key.equals("quantity-all") || action.key.startsWith("produce:")) ? " / " + port.diagnostics() : "")); }
	} catch (Throwable failure) { StringWriter trace = new StringWriter(); failure.printStackTrace(new PrintWriter(trace)); BattleScapeAgent.log(trace + "\n" + port.diagnostics()); halt(settings.task.label + " stopped: " + describe(failure) + ". See the log for details."); } finally { busy.set(false); } }); }
catch (Throwable failure) { busy.set(false); halt("Client callback unavailable: " + describe(failure)); }
}

/**
 * Strips tags, turns non-breaking spaces and underscores into spaces, trims, lowercases and
 * collapses whitespace. "<b>Dragon_claws</b>" becomes "dragon claws", and null becomes "".
 */
public static String norm(String value) { return value == null ? "" : value.replaceAll("<[^>]*>", "").replace('\u00A0', ' ').replace('_', ' ').trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " "); }
/**
 * The helper's constant is mapped to Style by name, so a name absent from Style throws
 * IllegalArgumentException.
 */
public static Style style(String text) { WeaponHelper.AttackStyle style = WeaponHelper.classifyStyle(text); return style == null ? null : Style.valueOf(style.name()); }
public static boolean food(Item item) { return item.has("Eat"); } public static boolean potion(Item item) { return item.has("Drink"); }
/**
 * Matching is by substring on the normalized name. "rune$" catches any name ending in rune, such
 * as "fire rune", while "teleport" matches anywhere in the name.
 */
public static boolean important(Item item) { String name = norm(item.name); return food(item) || potion(item) || name.matches(".*(?:spade|pickaxe|hatchet|harpoon|fishing (?:rod|net|bait)|fly fishing|lobster pot|small fishing net|big fishing net|feather|rune pouch|looting bag|royal seed pod|teleport|rune$).*"); }
/**
 * lootAll wins first, then the enabled categories, then extraLoot, which is split on commas,
 * semicolons and newlines. Each extra entry is a substring test, so "rune" in extraLoot also
 * accepts "rune platebody". A seed needs both the ending "seed" and a listed herb: "ranarr seed"
 * passes, "ranarr weed" does not.
 */
public static boolean loot(Settings s, String event) { String text = norm(event); if (s.lootAll) return true; if (s.lootKeys && (text.contains("half of key") || text.contains("crystal key"))) return true; if (s.lootPouches && text.contains("coin pouch")) return true; if (s.lootHeads && text.contains("ensouled")) return true; if (s.lootSeeds && text.endsWith("seed") && text.matches(".*(?:guam|marrentill|tarromin|harralander|ranarr|toadflax|irit|avantoe|kwuarm|snapdragon|cadantine|lantadyme|dwarf weed|torstol).*")) return true; return java.util.Arrays.stream(s.extraLoot.split("[,;\\n]")).map(BattleScapeActivities::norm).filter(value -> !value.isEmpty()).anyMatch(text::contains); }

public abstract static class Cycle {
	/**
	 * These counters are read by poll after every tick to build progressText.
	 */
	public final Settings settings; public String stage = "PREPARING", message = "Checking the client."; public boolean failed, done; public long kills, looted, banked, trips, wins, losses, tournaments, produced, burnt;
	/**
	 * cooldown maps an Act.toString key to the earliest time that action may be sent again.
	 */
	protected final Map<String, Long> cooldown = new HashMap<>(); protected long lastProgress; protected int lastX = Integer.MIN_VALUE, lastY;
	private volatile boolean resume;
	/**
	 * receipt fingerprints the last frame. retries counts back-to-back UI or BANK sends of the
	 * same key while that fingerprint stays unchanged.
	 */
	private String receipt = "", lastCommand = ""; private int retries;
	/**
	 * checkBreak lets a break begin only while this and frame.breakSafe are both true.
	 */
	boolean pauseReady;
	protected Cycle(Settings settings) { this.settings = settings.copy(); }
	public abstract List<Act> next(Frame frame);
	/**
	 * An action sent at now=1000 with delay 1100 is blocked until 2100. The eleventh consecutive
	 * identical UI or BANK send fails the cycle, and common() resets the count whenever the frame
	 * fingerprint changes.
	 */
	protected List<Act> one(Frame frame, Act action, String reason, long delay) { String key = action.toString(); message = reason; if (frame.now < cooldown.getOrDefault(key, 0L)) return List.of(); if (action.op == Op.UI || action.op == Op.BANK) { retries = key.equals(lastCommand) ? retries + 1 : 1; lastCommand = key; if (retries > 10) return fail("No acknowledgement after ten attempts: " + reason + " Check the current interface and restart."); } cooldown.put(key, frame.now + delay); return List.of(action); }
	/**
	 * Teleport-type keys (home, seed-home, go:) wait 5500 ms before repeating, and other buttons
	 * wait 1100 ms. A key the client is not offering only sets a waiting message.
	 */
	protected List<Act> ui(Frame frame, String key, String reason) { if (!frame.ui.contains(key)) { message = "Waiting: " + reason; return List.of(); } return one(frame, Act.ui(key), reason, key.equals("home") || key.equals("seed-home") || key.startsWith("go:") ? 5500 : 1100); }
	protected List<Act> fail(String reason) { failed = true; message = reason; return List.of(); }
	protected List<Act> waitFor(String reason) { message = reason; return List.of(); }
	/**
	 * A null return lets the subclass continue. Any list, including an empty one, means this tick
	 * ends with that result, and the checks run in order from resume cleanup to pending quantity
	 * input.
	 */
	protected List<Act> common(Frame frame) {
		if (resume) { cooldown.clear(); retries = 0; lastCommand = ""; resume = false; }
		if (!frame.logged) return waitFor("Log in to BattleScape to continue.");
		// A change in position, the bank or teleport flags, hp, flags, inventory ids and
		// quantities, or the sum of equipment ids all count as progress.
		String receipt = frame.x + "," + frame.y + "," + frame.plane + ":" + frame.bank + ":" + frame.teleports + ":" + frame.hp + ":" + frame.flags + ":" + frame.inventory.stream().map(i -> i.id + "x" + i.quantity).reduce("", (a,b) -> a + "," + b) + ":" + frame.equipment.stream().map(i -> i.id).reduce(0, Integer::sum);
		// Resetting the retry state here limits the ten-attempt rule to sends that left the frame
		// unchanged.
		if (!this.receipt.equals(receipt)) { this.receipt = receipt; lastProgress = frame.now; retries = 0; lastCommand = ""; }
		if (!frame.error.isEmpty()) return fail(frame.error);
		if (frame.pin) return fail("Enter the bank PIN manually, then restart the script.");
		if (frame.flags.contains("production-input")) return waitFor("Waiting for game canvas input to finish.");
		if (frame.flags.contains("withdrawal-pending")) return waitFor("Waiting for the bank inventory receipt.");
		// While an amount is pending, the amount-input button is pressed when it is offered;
		// otherwise the cycle waits for the dialogue to appear.
		if (frame.pendingAmount > 0) return frame.ui.contains("amount-input") ? ui(frame, "amount-input", "Entering the requested bank quantity.") : waitFor("Waiting for the bank quantity dialogue.");
		return null;
	}
	/**
	 * Any tile change refreshes lastProgress, even when the receipt check in common() has not run.
	 */
	protected void moved(Frame frame) { if (lastX != frame.x || lastY != frame.y) { lastProgress = frame.now; lastX = frame.x; lastY = frame.y; } }
	/**
	 * Returns null once at home. Otherwise it takes one step per tick: the seed pod first, then
	 * the home button when teleports are open, then opening the teleport menu.
	 */
	protected List<Act> home(Frame frame) { if (frame.home) return null; if (frame.ui.contains("seed-home")) return ui(frame, "seed-home", "Using the Royal seed pod to return Home."); if (frame.teleports) return ui(frame, "home", "Teleporting Home."); return ui(frame, "open-home", "Opening Home teleport."); }
	/**
	 * Keys use the normalized name, so "Rock crabs" looks for "go:rock crabs". Inside the teleport
	 * menu it picks the destination if that is listed and otherwise the category, one click per
	 * tick.
	 */
	protected List<Act> travel(Frame frame, String category, String destination) { if (frame.ui.contains("go:" + norm(destination))) return ui(frame, "go:" + norm(destination), "Teleporting to " + destination + "."); if (frame.teleports) { if (frame.ui.contains("destination:" + norm(destination))) return ui(frame, "destination:" + norm(destination), "Selecting " + destination + "."); return ui(frame, "category:" + norm(category), "Selecting " + category + " teleports."); } return ui(frame, "open-home", "Opening teleports for " + destination + "."); }
}

/**
 * stop runs first so that the port is cleared and the generation bumped before the thread pool is
 * interrupted.
 */
@Override public void close() { stop(); scheduler.shutdownNow(); }

/**
 * running stays true and the cycle is kept, so a later start resumes it instead of building a new
 * one.
 */
public synchronized void pause() { if (running) { paused = true; generation.incrementAndGet(); port.clear(); status = "Paused by you."; } }
/**
 * cancel(false) lets a poll already in progress finish, and the generation bump makes its queued
 * task return without acting.
 */
public synchronized void stop() { paused = false; running = false; breaks.stop(); generation.incrementAndGet(); if (tick != null) tick.cancel(false); port.clear(); status = "Stopped by you."; }
	private boolean checkBreak(Frame frame) {
		// evaluate is told whether a break may begin right now; the break controller decides the
		// rest.
		boolean brk = breaks.evaluate(frame.now, frame.breakSafe && cycle.pauseReady);
		// After a break ends, resume is set so the next common() drops stale cooldowns and retry
		// counts.
		if (breaks.consumeResumed()) cycle.resume = true;
		if (brk) {
			status = breaks.getNote();
			if (breaks.hasEntered()) port.clear();
		}
		return brk;
	}

	/**
	 * stop leaves "Stopped by you." as the status, so the reason is written after it and then
	 * logged.
	 */
	private synchronized void halt(String reason) { stop(); status = reason; BattleScapeAgent.log(reason); }
	/**
	 * The request is given in seconds and converted to milliseconds for the break controller.
	 */
	public void requestBreak(long seconds) { breaks.update(seconds * 1000L); }
	public boolean running() { return running; } public boolean paused() { return paused; } public String status() { return status; } public String progress() { return progressText; }
}
