package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Drives one solo raid session from per-tick snapshots. tick() is the only entry point that acts.
 * Every client action goes through perform2, which refuses to act while inactive or paused.
 */
final class RaidBot {
    /**
     * One tick's view of the client. processMessages may set dead and replace entries in npcs, and
     * runFight swaps collision temporarily. These changes happen on purpose, so later code in the
     * same tick sees them.
     */
    static final class Snapshot {
        boolean logged;
        boolean menuOpen;
        boolean bank;
        boolean inRaid;
        boolean dead;
        boolean spellbookStandard = true;
        boolean levelPromptOpen;
        boolean numberPromptOpen;
        int hp;
        int maxHp;
        int prayer;
        int maxPrayer;
        int energy;
        int poison;
        long now;
        long tickAt;
        int cycle;
        int baseX;
        int baseY;
        int plane;
        int lastTick;
        int lastInteraction = -1;
        int animation = -1;
        int interacting = -1;
        /**
         * Projectile targets below 0 encode player index -t-1. This value is compared against that
         * index.
         */
        int noTarget = 2047;
        boolean runAvailable;
        boolean running;
        boolean antivenom;
        boolean chargePromptOpen;
        boolean kitInterfaceOpen;
        String dialogueTitle = "";
        String dialogueText = "";
        final Map<Integer, Long> statusTimers = new HashMap<>();
        Point tile;
        int[][] collision;
        int[] levels;
        int[] stats;
        boolean clanSetupOpen;
        boolean groundItemsVisible;
        boolean bankAllMode;
        boolean inCombat;
        boolean clientReady = true;
        String interfaceTitle = "";
        final Set<String> menuOptions = new LinkedHashSet<>();
        final List<BarrowsConfig.LootEntry> groundItems = new ArrayList<>();
        final Set<String> activePrayers = new HashSet<>();
        final Set<String> unavailablePrayers = new HashSet<>();
        final List<InventoryItem> inventory = new ArrayList<>();
        final List<InventoryItem> equipped = new ArrayList<>();
        final List<InventoryItem> shopItems = new ArrayList<>();
        final List<NpcActor> npcs = new ArrayList<>();
        final List<SceneObject> sceneObjects = new ArrayList<>();
        final List<WidgetOption> widgets = new ArrayList<>();
        final List<Projectile> projectiles = new ArrayList<>();
        final List<ChatLine> chatLines = new ArrayList<>();
        final KitLoader.KitPreview kitPreview = new KitLoader.KitPreview();
        final List<Competitors.Competitor> competitors = new ArrayList<>();
        boolean inWilderness;
        boolean inPvpCombat;
        ClanChatStep.ClanChatState chat = ClanChatStep.ClanChatState.empty();
        /** Read by the looter and the PK Assistant; RaidBot keeps its own timing. */
        boolean busy;
        boolean moving;
        boolean underAttack;
        boolean restricted;
        boolean inCutscene;
        /** Ticks left on the combat timer; -1 when out of combat. */
        int combatTimer = -1;
        int openInterface = -1;
        int ownCombatLevel = -1;
        String statusText = "";
        /** The right-click menu shows Take rows for a loot pile (names in pileNames). */
        boolean lootMenuOpen;
        boolean lootGone;
        final List<String> pileNames = new ArrayList<>();
        final Map<Integer, Long> pouchContents = new HashMap<>();
        boolean pouchLoaded;
        String pouchStatus = "";
        /** Logged in with the scene loaded around the player. */
        boolean inGame;
        /** Everything on the character: inventory first, then worn items. */
        final List<InventoryItem> carried = new ArrayList<>();

        /**
         * Returns the first NPC with this part in list order, or null.
         */
        NpcActor npcPart(OlmPart part) {
            return npcs.stream().filter(npc -> npc.part == part).findFirst().orElse(null);
        }

        boolean hasEquipped(int itemId) {
            return equipped.stream().anyMatch(item -> item.itemId == itemId);
        }

        InventoryItem inventoryItem(int itemId) {
            return inventory.stream().filter(item -> item.itemId == itemId).findFirst().orElse(null);
        }

        Predicate<Point> tileFilter;

        /**
         * Local coordinates must be in 1..102. For example, with baseX 3200, x 3200 is outside,
         * 3201 is inside, 3302 is inside and 3303 is outside. This bound keeps the collision grid
         * index in range.
         */
        boolean isInsideRoom(Point p) {
            return p != null && p.x - baseX >= 1 && p.y - baseY >= 1 && p.x - baseX < 103 && p.y - baseY < 103;
        }

    }

    /**
     * name is cleaned but keeps its case. actions are stored cleaned and lowercased, and has()
     * only lowercases its argument. nameContains compares against lowercase text, so it needs a
     * lowercase argument.
     */
    static final class InventoryItem {
        final int itemId;
        final int slot;
        final int quantity;
        final int childIndex;
        final String name;
        final Set<String> actions;
        /** The container widget: 3214 inventory, 1688 worn, 34474 reward, 26406 shop. */
        int containerId = -1;

        InventoryItem(int itemId, int slot, int quantity, int childIndex, String name, String... actions) {
            this.itemId = itemId;
            this.slot = slot;
            this.quantity = quantity;
            this.childIndex = childIndex;
            this.name = ReflectUtil.cleanText(name);
            this.actions = new HashSet<>();
            if (actions != null) {
                for (String action : actions) {
                    this.actions.add(ReflectUtil.cleanLowerText(action));
                }
            }
        }

        boolean nameContains(String text) {
            return ReflectUtil.cleanLowerText(name).contains(text);
        }

        boolean has(String action) {
            return actions.contains(action.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Actions keep their case and has() ignores it. Null actions are dropped.
     */
    static final class SceneObject {
        final Object ref;
        final long key;
        final int id;
        final int x;
        final int y;
        final int type;
        final String name;
        final List<String> actions;
        int plane;
        /** Order in which the client loaded the object into the scene. */
        int sequence = -1;

        SceneObject(Object ref, long key, int id, int x, int y, int type, String name, String[] actions) {
            this.ref = ref;
            this.key = key;
            this.id = id;
            this.x = x;
            this.y = y;
            this.type = type;
            this.name = ReflectUtil.cleanText(name);
            this.actions = new ArrayList<>();
            if (actions != null) {
                for (String action : actions) {
                    if (action != null) {
                        this.actions.add(ReflectUtil.cleanText(action));
                    }
                }
            }
        }

        boolean nameContains(String text) {
            String clean = ReflectUtil.cleanLowerText(name);
            // "supplies" does not contain "supply", so that query is mapped explicitly.
            return clean.contains(text) || text.equals("supply") && clean.contains("supplies");
        }

        boolean has(String action) {
            return actions.stream().anyMatch(value -> value.equalsIgnoreCase(action));
        }

        Point tile() {
            return new Point(x, y);
        }
    }

    /**
     * size is at least 1. A small, untargetable actor with no health data is forced to OTHER even
     * when its name reads as an Olm part.
     */
    static final class NpcActor {
        final Object npcRef;
        final int index;
        final int id;
        final String name;
        final Point tile;
        final int size;
        final int hp;
        final int maxHp;
        final int animation;
        final boolean targetable;
        final OlmPart part;

        NpcActor(
                Object npcRef,
                int index,
                int id,
                String name,
                Point tile,
                int size,
                int hp,
                int maxHp,
                int animation,
                boolean targetable
        ) {
            this.npcRef = npcRef;
            this.index = index;
            this.id = id;
            this.name = ReflectUtil.cleanText(name);
            this.tile = tile;
            this.size = Math.max(1, size);
            this.hp = hp;
            this.maxHp = maxHp;
            this.animation = animation;
            this.targetable = targetable;
            part = this.size < 3 && !targetable && hp <= 0 && maxHp <= 0
                    ? OlmPart.OTHER
                    : partOf(name);
        }

        /**
         * Returns 1.0 when maxHp is unknown and never drops below 0. For example, 30/600 gives
         * 0.05.
         */
        double healthFraction() {
            return maxHp > 0 ? Math.max(0.0, (double) hp / maxHp) : 1.0;
        }

        /**
         * False only when hp is exactly 0 and maxHp is known.
         */
        boolean isReady() {
            return hp != 0 || maxHp <= 0;
        }

    }

    /**
     * target above 0 is NPC index + 1, below 0 is player index -t-1, and 0 is a tile. arrival is
     * compared against Snapshot.cycle.
     */
    static final class Projectile {
        final Object source;
        final int id;
        final int x;
        final int y;
        final int arrival;
        final int target;
        final boolean player;
        /** False once the projectile has landed. */
        boolean active = true;

        Projectile(int id, int x, int y, int arrival, int target, boolean player) {
            this(null, id, x, y, arrival, target, player);
        }

        Projectile(Object source, int id, int x, int y, int arrival, int target, boolean player) {
            this.source = source;
            this.id = id;
            this.x = x;
            this.y = y;
            this.arrival = arrival;
            this.target = target;
            this.player = player;
        }

    }

    static final class WidgetOption {
        final int child;
        final int group;
        final String text;
        final List<String> actions;

        WidgetOption(int child, int group, String text, List<String> actions) {
            this.child = child;
            this.group = group;
            this.text = ReflectUtil.cleanText(text);
            // The list is stored as passed, not copied.
            this.actions = actions;
        }

        boolean nameContains(String text) {
            return ReflectUtil.cleanLowerText(this.text).contains(text);
        }

    }

    static final class ChatLine {
        final Object msgId;
        final String text;

        ChatLine(Object msgId, String text) {
            this.msgId = msgId;
            this.text = ReflectUtil.cleanText(text);
        }
    }

    enum RaidStage {
        READY,
        TRAVEL,
        ENTER,
        PASSAGE,
        PREPARE,
        BARRIER,
        FIGHT,
        REWARD,
        HOME,
        BANK,
        STOPPED
    }

    enum OlmPart {
        LEFT,
        RIGHT,
        HEAD,
        OTHER
    }

    enum CombatStyle {
        MELEE,
        MAGIC,
        RANGED
    }

    enum ActionType {
        COMMAND,
        NPC,
        OBJECT,
        WIDGET,
        ITEM,
        PRAYER,
        WALK,
        WATER,
        CLOSE,
        GROUND,
        LEVEL,
        NUMBER,
        BANK_ALL,
        RUN,
        CLAN,
        MENU,
        CHARGE,
        KIT
    }

    /**
     * serial carries actionSerial, which is incremented on every start, stop, pause and resume.
     */
    static final class Action {
        final ActionType type;
        final String target;
        final Object arg;
        final long serial;

        Action(ActionType type, String target, Object arg, long serial) {
            this.type = type;
            this.target = target;
            this.arg = arg;
            this.serial = serial;
        }

        @Override
        public String toString() {
            return type + " / " + target;
        }
    }

    interface GameClient {
        Snapshot snapshot(long now) throws Exception;

        boolean perform(Action action) throws Exception;

        default void cancelInput() throws Exception {
        }

        default boolean cancelLevelPrompt(long now) throws Exception {
            return false;
        }

        default boolean logoutForVerification() throws Exception {
            return false;
        }
    }

    /**
     * healPercent is clamped to 45..85 and prayerFloor to 15..50. For example, 90 becomes 85. A
     * maxRaids of 0 means no limit.
     */
    static final class RaidConfig {
        final int maxRaids;
        final int healPercent;
        final int prayerFloor;
        final boolean repeat;
        boolean useSwitches = true;
        boolean autoBank = true;
        int boltTarget = 1000;
        String kitName = "";
        /** The inventory slot labels of the setup guide. */
        boolean showGuide = true;
        final EnumMap<CombatStyle, List<Integer>> switches = new EnumMap<>(CombatStyle.class);

        RaidConfig(int maxRaids, int healPercent, int prayerFloor, boolean repeat) {
            this.maxRaids = Math.max(0, maxRaids);
            this.healPercent = Math.max(45, Math.min(85, healPercent));
            this.prayerFloor = Math.max(15, Math.min(50, prayerFloor));
            this.repeat = repeat;
        }

        /**
         * Switch lists are copied, so edits to one config never reach the other.
         */
        RaidConfig copy() {
            RaidConfig copy = new RaidConfig(maxRaids, healPercent, prayerFloor, repeat);
            copy.useSwitches = useSwitches;
            copy.autoBank = autoBank;
            copy.boltTarget = boltTarget;
            copy.kitName = kitName;
            copy.showGuide = showGuide;
            for (CombatStyle style : switches.keySet()) {
                copy.switches.put(style, new ArrayList<>(switches.get(style)));
            }
            return copy;
        }

        static RaidConfig defaults() {
            return new RaidConfig(0, 65, 20, true);
        }
    }

    /**
     * Used only for jittering action delays.
     */
    final Random rng = new Random();

    final GameClient client;
    final RaidConfig config;
    final KitLoader kit = new KitLoader();
    final ZulrahRestockTask bank = new ZulrahRestockTask();
    final ClanChatStep login = new ClanChatStep();
    final BreakController timer = new BreakController();
    /**
     * Holds starting items by id. isBankable keeps them out of deposits, except coins and pk
     * points.
     */
    final Map<Integer, Integer> savedItems = new LinkedHashMap<>();
    /**
     * Both sets compare by identity, so a new object with equal content counts as unseen.
     */
    final Set<Object> seenMessages = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Each map goes from tile to an expiry time in milliseconds. processMessages purges expired
     * entries every tick.
     */
    final Map<Point, Long> hazardTiles = new HashMap<>();
    final Set<Object> seenProjectiles = Collections.newSetFromMap(new IdentityHashMap<>());
    final Map<Point, Long> acidTiles = new HashMap<>();
    final AcidEscape clawStrike = new AcidEscape();
    final OlmHeadState headMechanics = new OlmHeadState();
    final AcidAvoidance acid = new AcidAvoidance();
    final RewardTaker rewards = new RewardTaker();
    InventoryItem lastConsumed;
    long consumedAt;
    long lastFightLog;
    boolean ateRecently;
    boolean forceHome;
    boolean bankPending;
    String forceHomeReason = "";
    final RoatBarrierPhase fightState = new RoatBarrierPhase();
    String pendingBuy = "";
    long buyAt;
    long buyCount;
    int buyAttempts;
    Point passageTile;
    Point barrierTile;
    boolean passageCrossed;
    boolean fightEntered;
    boolean passageSeen;
    /**
     * These fields are volatile, so other threads read current values. raidsDone++ is still a
     * separate read and write.
     */
    volatile RaidStage stage = RaidStage.READY;
    volatile String note = "Ready. Current budget gear; Normal mode only.";
    volatile int raidsDone;
    volatile int phase = 1;
    volatile int deathCount;
    volatile boolean active;
    volatile boolean paused;
    long passageStartedAt;
    long startTime;
    long actionSerial;
    long nextActionAt;
    long stageSince;
    long lastProgress;
    long lastAttackTick;
    long lastMoveAt;
    long regenStartedAt;
    long regenDeadline;
    long rewardAt;
    long protectionLockUntil;
    long sanfewUntil;
    long overloadUntil;
    long prayerEnhanceUntil;
    long consumeUntil;
    long stepDeadline;
    int failedActions;
    int lastAnimation = -1;
    int headTurnStep;
    int lastLeftHp = -1;
    int lastRightHp = -1;
    int lastHeadHp = -1;
    boolean leftRegen;
    boolean rightRegen;
    boolean clawsPaired;
    boolean olmDefeated;
    boolean rewardCounted;
    boolean chambersCommanded;
    boolean deathHandled;
    Point safeTile;
    String protection = "Protect from Magic";
    Map<Integer, Integer> rewardSnapshot = Collections.emptyMap();
    Map<Integer, Integer> inventorySnapshot = Collections.emptyMap();
    final Map<Integer, Integer> rewardCounts = new HashMap<>();
    final Map<OlmPart, Long> staminaCooldowns = new EnumMap<>(OlmPart.class);
    boolean gearChecked;
    int lastCandidate = -1;
    int equipTries;
    int equipAttempts;
    long equipStartedAt;
    CombatStyle styleLock;
    String lastProtectionWanted = "";
    String lastPrayerSwitch = "";
    long protectionStartedAt;
    long protectionSentAt;
    long prayerSwitchAt;
    long leaveRaidAt;
    RaidStage lastStage = RaidStage.READY;
    String chatName = "";
    int lastBaseX;
    int lastBaseY;
    int lastPlane;
    WidgetOption pendingWidget;
    long pendingAt;
    int pendingTries;

    /**
     * The config is copied, so later changes by the caller don't affect this instance.
     */
    RaidBot(GameClient client, RaidConfig config) {
        this.client = client;
        this.config = config.copy();
    }

    /**
     * With switches enabled, the saved switches are cleared so that preflightIssues rebuilds them.
     * Without switches, weapons detected in an earlier session are kept.
     */
    void startSession(long now) {
        kit.reset();
        headMechanics.restoreRangedGear(this);
        headMechanics.reset();
        rewards.reset();
        acid.reset();
        lastConsumed = null;
        ateRecently = forceHome = false;
        forceHomeReason = "";
        lastFightLog = 0;
        lastPrayerSwitch = "";
        lastProtectionWanted = "";
        leaveRaidAt = prayerSwitchAt = protectionSentAt = protectionStartedAt = 0;
        login.reset();
        fightState.reset();
        pendingBuy = "";
        buyAttempts = 0;
        passageSeen = fightEntered = passageCrossed = bankPending = false;
        startTime = now;
        active = true;
        paused = false;
        actionSerial++;
        stage = RaidStage.READY;
        nextActionAt = 0;
        lastProgress = stageSince = now;
        phase = 1;
        deathCount = raidsDone = 0;
        failedActions = 0;
        gearChecked = false;
        lastCandidate = -1;
        equipTries = 0;
        styleLock = null;
        if (config.useSwitches) {
            config.switches.clear();
        }
        savedItems.clear();
        hazardTiles.clear();
        acidTiles.clear();
        seenMessages.clear();
        pendingWidget = null;
        pendingTries = 0;
        pendingAt = 0;
        note = "Checking worn magic gear and inventory switches...";
        timer.start(Activities.forServer(Server.ROAT), now);
    }

    /**
     * lastStage is not overwritten by a second stop, so tryResume sees the stage where the work
     * actually halted.
     */
    void stopWith(String reason) {
        if (stage != RaidStage.STOPPED) {
            lastStage = stage;
        }
        paused = false;
        active = false;
        actionSerial++;
        stage = RaidStage.STOPPED;
        note = reason;
        timer.stop();
    }

    /**
     * Resuming clears the prayer retry stamps, so old send times don't suppress new input. It
     * restarts the 5 s buy wait and resets lastProgress, so the 150 s stall check doesn't fire at
     * once.
     */
    void setPaused(boolean pause, long now) {
        if (!pause) {
            lastPrayerSwitch = "";
            lastProtectionWanted = "";
            leaveRaidAt = 0L;
            prayerSwitchAt = 0L;
            protectionSentAt = 0L;
            protectionStartedAt = 0L;
            fightState.refreshTimer(now);
            if (!pendingBuy.isEmpty()) {
                buyAt = now;
            }
        }
        paused = pause;
        actionSerial++;
        nextActionAt = 0;
        lastProgress = stageSince = now;
        note = pause ? "Paused. Current raid preserved." : "Resuming current Roat raid...";
    }

    /**
     * HOME reached from outside BANK/HOME resets bank and kit progress. BANK to HOME keeps the kit
     * progress. Every stage starts with a 400 ms delay and a zeroed failure count.
     */
    void enterStage(RaidStage nextStage, long now, String reason) {
        ThievingAgent.log("Roat CoX stage " + nextStage + " / phase " + phase + ": " + reason);
        if (nextStage == RaidStage.HOME && stage != RaidStage.BANK && stage != RaidStage.HOME) {
            bank.reset();
            kit.reset();
        }
        stage = nextStage;
        if (nextStage == RaidStage.FIGHT) {
            safeTile = null;
            headMechanics.reset();
            clawStrike.reset();
        }
        lastProgress = now;
        stageSince = now;
        nextActionAt = now + 400L;
        failedActions = 0;
        note = reason;
    }

    /**
     * Checks run in priority order, and null means no raid location was recognised. snapshot.tile
     * must be non-null whenever a passage, barrier or head is present.
     */
    static RaidStage stageOf(Snapshot snapshot) {
        if (snapshot.bank) {
            return RaidStage.BANK;
        }
        if (RewardTaker.hasRewardInterface(snapshot)) {
            return RaidStage.REWARD;
        }
        if (snapshot.widgets.stream().anyMatch(widget -> DialogueMatcher.matchesCommand(widget.text, "normal"))) {
            return RaidStage.ENTER;
        }
        if (snapshot.widgets.stream().anyMatch(widget -> DialogueMatcher.matchesCommand(widget.text, "begin the raid"))) {
            return RaidStage.PASSAGE;
        }
        if (findObject(snapshot, "chambers of xeric", "chambers entrance") != null) {
            return RaidStage.ENTER;
        }
        NpcActor head = snapshot.npcPart(OlmPart.HEAD);
        SceneObject barrier = findObject(snapshot, "barrier");
        SceneObject passage = findObject(snapshot, "passage");
        SceneObject preparation = findSupplyObject(snapshot);
        // The passage wins when it is at least as close as the barrier and strictly closer than
        // the head.
        if (passage != null
                && (barrier == null || snapshot.tile.distanceSq(passage.tile()) <= snapshot.tile.distanceSq(barrier.tile()))
                && (head == null || snapshot.tile.distanceSq(passage.tile()) < snapshot.tile.distanceSq(head.tile))) {
            return RaidStage.PASSAGE;
        }
        if (inPreparationRoom(snapshot) || preparation != null
                && (head == null || snapshot.tile.distanceSq(preparation.tile()) < snapshot.tile.distanceSq(head.tile))) {
            return RaidStage.PREPARE;
        }
        // The head counts only once the player is past the barrier on the head's side.
        if (head != null && (barrier == null || isPastLine(snapshot.tile, barrier.tile(), head.tile))) {
            return RaidStage.FIGHT;
        }
        if (preparation != null) {
            return RaidStage.PREPARE;
        }
        if (barrier != null) {
            return RaidStage.BARRIER;
        }
        if (passage != null || snapshot.inRaid) {
            return RaidStage.PASSAGE;
        }
        return null;
    }

    /**
     * Resumes only for the same character, after a passed gear check. A forced return resumes only
     * from BANK or HOME. A session that never left READY cannot resume.
     */
    boolean tryResume(long now) throws Exception {
        if ((!forceHome || lastStage == RaidStage.BANK || lastStage == RaidStage.HOME)
                && gearChecked && ClanChatStep.isValidName(chatName)) {
            Snapshot snapshot = client.snapshot(now);
            if (snapshot.logged && ClanChatStep.normalize(chatName)
                    .equals(ClanChatStep.normalize(snapshot.chat.chatName))) {
                RaidStage detected = stageOf(snapshot);
                RaidStage previous = lastStage;
                // At the entrance, a new raid will start, so all per-raid progress is reset.
                if (detected == RaidStage.ENTER) {
                    fightState.reset();
                    passageSeen = fightEntered = passageCrossed = false;
                    barrierTile = passageTile = null;
                    passageStartedAt = 0L;
                    phase = 1;
                    olmDefeated = clawsPaired = rightRegen = leftRegen = false;
                    regenDeadline = regenStartedAt = 0L;
                    headTurnStep = 0;
                    stepDeadline = 0L;
                    protection = "Protect from Magic";
                    protectionLockUntil = 0L;
                }
                // Unrecognised surroundings after a region change refuse the resume.
                if (detected == null && (snapshot.baseX != lastBaseX
                        || snapshot.baseY != lastBaseY || snapshot.plane != lastPlane)) {
                    return false;
                }
                if (previous == RaidStage.READY || previous == RaidStage.STOPPED) {
                    return false;
                }
                lastPrayerSwitch = "";
                lastProtectionWanted = "";
                leaveRaidAt = 0L;
                prayerSwitchAt = 0L;
                protectionSentAt = 0L;
                protectionStartedAt = 0L;
                active = true;
                paused = false;
                actionSerial++;
                fightState.refreshTimer(now);
                nextActionAt = 0L;
                lastProgress = stageSince = now;
                failedActions = 0;
                pendingWidget = null;
                pendingTries = 0;
                lastCandidate = -1;
                if (previous != RaidStage.FIGHT || detected != RaidStage.FIGHT) {
                    styleLock = null;
                }
                equipTries = 0;
                login.reset();
                // Precedence is as follows. Death, or a forced return already at HOME, goes to
                // HOME. A REWARD still beside the chest stays in REWARD. A BANK that is outside or
                // at the entrance stays in BANK. Otherwise the detected stage is used, falling
                // back to the previous one.
                stage = snapshot.dead || forceHome && previous == RaidStage.HOME
                        ? RaidStage.HOME
                        : previous == RaidStage.REWARD
                        && !snapshot.bank && (snapshot.inRaid
                        || findObject(snapshot, "reward chest", "ancient chest") != null)
                        ? RaidStage.REWARD
                        : previous == RaidStage.BANK
                        && (detected == null || detected == RaidStage.ENTER)
                        ? RaidStage.BANK : detected == null ? previous : detected;
                // Every saved switch item must be worn or carried before going back in. The loop
                // does not stop at the first gap, so the reason names the last missing item.
                if (stage != RaidStage.REWARD && stage != RaidStage.HOME && stage != RaidStage.BANK) {
                    for (List<Integer> saved : config.switches.values()) {
                        for (int required : saved) {
                            boolean found = false;
                            for (InventoryItem item : allItems(snapshot)) {
                                if (item.itemId == required) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                forceHome = true;
                                forceHomeReason = "Saved gear changed or depleted (item " + required
                                        + "). Returning to restock.";
                                stage = RaidStage.HOME;
                            }
                        }
                    }
                }
                if (stage == RaidStage.HOME && previous != RaidStage.HOME && previous != RaidStage.BANK) {
                    bank.reset();
                }
                // Captured bank items are kept, and only the restock step state restarts.
                if (stage == RaidStage.HOME || stage == RaidStage.BANK) {
                    bank.attempts = 0;
                    bank.stage = 0;
                    bank.stageStartedAt = 0L;
                    bank.quantityEntered = false;
                }
                timer.start(Activities.forServer(Server.ROAT), now);
                note = "Resuming " + stage.name().toLowerCase(Locale.ROOT) + " / phase " + phase
                        + ". Existing kit and progress retained.";
                return true;
            }
        }
        return false;
    }

    /**
     * The cleaned name must be exactly "great olm", optionally with a parenthesised suffix. "Great
     * Olm (Left claw)" gives LEFT, "Great Olm" gives HEAD, and anything else gives OTHER. Left and
     * melee are checked before right and magic.
     */
    static OlmPart partOf(String name) {
        String clean = ReflectUtil.cleanLowerText(name).replace('-', ' ');
        if (!clean.matches("great olm(?:\\s*\\([^)]*\\))?")) {
            return OlmPart.OTHER;
        }
        if (clean.contains("left") || clean.contains("melee")) {
            return OlmPart.LEFT;
        }
        if (clean.contains("right") || clean.contains("magic")) {
            return OlmPart.RIGHT;
        }
        return OlmPart.HEAD;
    }

    /**
     * Magic keywords are checked first, then ranged, then melee. For example, "Toxic blowpipe"
     * gives RANGED, "Dragon scimitar" gives MELEE, and an unmatched name gives null.
     */
    static CombatStyle styleOf(String name) {
        String clean = ReflectUtil.cleanLowerText(name);
        if (clean.matches(".*(?:trident|sanguinesti|tumeken).*")) {
            return CombatStyle.MAGIC;
        }
        if (clean.matches(".*(?:crossbow|bow|blowpipe).*")) {
            return CombatStyle.RANGED;
        }
        if (clean.matches(".*(?:whip|tentacle|scimitar|sabre|saber|rapier|lance|fang|sword|mace|scythe|hasta|axe|dagger).*")) {
            return CombatStyle.MELEE;
        }
        return null;
    }

    /**
     * Worn items come first, then inventory.
     */
    static List<InventoryItem> allItems(Snapshot snapshot) {
        List<InventoryItem> result = new ArrayList<>(snapshot.equipped);
        result.addAll(snapshot.inventory);
        return result;
    }

    List<String> preflightIssues(Snapshot snapshot) {
        List<String> problems = new ArrayList<>();
        List<InventoryItem> items = allItems(snapshot);
        // Slot 3 of the worn items must hold a magic weapon or an unrecognised one.
        if (config.useSwitches && !gearChecked) {
            for (InventoryItem worn : snapshot.equipped) {
                if (worn.slot == 3 && styleOf(worn.name) != null
                        && styleOf(worn.name) != CombatStyle.MAGIC) {
                    problems.add("Wear your magic weapon before Play; the current weapon is "
                            + worn.name + ".");
                }
            }
        }
        if (config.useSwitches && !gearChecked) {
            List<String> gearProblems = LoadoutValidator.checkLoadout(snapshot, config);
            problems.addAll(gearProblems);
            // gearChecked becomes true only when the validator finds nothing, so a failed check
            // runs again next time.
            gearChecked = gearProblems.isEmpty();
        }
        for (InventoryItem item : items) {
            if (ReflectUtil.cleanLowerText(item.name).matches(".*(?:vesta|statius|morrigan|zuriel).*")) {
                problems.add("Remove banned PvP equipment: " + item.name);
                break;
            }
        }
        for (CombatStyle style : CombatStyle.values()) {
            List<Integer> switches = config.switches.get(style);
            // Without switches, the first carried item per style becomes that style's switch. It
            // persists in config from then on.
            if (!config.useSwitches && (switches == null || switches.isEmpty())) {
                InventoryItem detected = items.stream()
                        .filter(item -> styleOf(item.name) == style).findFirst().orElse(null);
                if (detected != null) {
                    switches = new ArrayList<>();
                    switches.add(detected.itemId);
                    config.switches.put(style, switches);
                }
            }
            if (switches == null || switches.isEmpty()) {
                if (config.useSwitches) {
                    continue;
                }
                problems.add("Bring a " + style.name().toLowerCase(Locale.ROOT) + " weapon");
                continue;
            }
            for (int itemId : switches) {
                if (items.stream().noneMatch(item -> item.itemId == itemId)) {
                    problems.add("Missing " + style + " switch (item " + itemId + ")");
                }
            }
        }
        if (!RunePouchReader.hasAllRunes(snapshot)) {
            problems.add(RunePouchReader.missingRunesMessage(snapshot));
        }
        if (!snapshot.spellbookStandard) {
            problems.add("Use the standard spellbook and at least level 5 Magic for Water Strike");
        }
        if (!config.useSwitches
                && items.stream().anyMatch(item -> item.nameContains("crossbow"))
                && items.stream().noneMatch(item -> item.nameContains("bolts"))) {
            problems.add("Bring bolts for the ranged weapon");
        }
        // Items other than raid potions and vials each take one of 28 slots. 11 or more free slots
        // allow 6 aid doses, 10 allow 5, and fewer allow 4. This rule is repeated in
        // restockSupplies and hasFullKit, and all three must agree.
        int reservedForItems = 28;
        for (InventoryItem item : snapshot.inventory) {
            if (!item.nameContains("overload")
                    && !item.nameContains("xeric's aid")
                    && !item.nameContains("revitalisation")
                    && !item.nameContains("prayer enhance")
                    && !item.nameContains("vial")) {
                reservedForItems--;
            }
        }
        int usefulPotionSlots = reservedForItems >= 11 ? 6 : reservedForItems >= 10 ? 5 : 4;
        int[] required = {1, usefulPotionSlots, 3, 1};
        String[] names = {"overload", "xeric's aid", "revitalisation", "prayer enhance"};
        int needed = 0;
        for (int index = 0; index < names.length; index++) {
            String name = names[index];
            int current = (int) snapshot.inventory.stream()
                    .filter(item -> item.nameContains(name)).count();
            needed += Math.max(0, required[index] - current);
        }
        // For example, 20 other items leave 8 slots. The raid needs 1+4+3+1 = 9 more items, and 20
        // + 9 = 29 > 28, which fails.
        if (snapshot.inventory.size() + needed > 28) {
            problems.add("Leave " + needed + " inventory slots free for raid supplies");
        }
        if (snapshot.maxHp <= 0 || snapshot.collision == null) {
            problems.add("Native health/collision data is unavailable; unsupported client build");
        }
        return problems;
    }

    void tick(long now) throws Exception {
        if (!active) {
            return;
        }
        Snapshot snapshot = client.snapshot(now);
        if (!snapshot.logged) {
            note = "Waiting for a logged-in Roat character...";
            lastProgress = now;
            return;
        }
        // The bot check runs before the pause check, so it applies even while paused. stopWith
        // sits in finally, so the session ends even if logout throws.
        if (BotCheckDetector.hasBotCheck(snapshot)) {
            client.cancelInput();
            boolean loggedOut = false;
            try {
                loggedOut = client.logoutForVerification();
            } finally {
                stopWith(BotCheckDetector.verificationMessage(loggedOut));
            }
            return;
        }
        if (paused) {
            return;
        }
        // The region is recorded only on unpaused ticks. tryResume compares against it.
        lastBaseX = snapshot.baseX;
        lastBaseY = snapshot.baseY;
        lastPlane = snapshot.plane;
        if (ClanChatStep.isValidName(snapshot.chat.chatName)) {
            if (!chatName.isEmpty() && !ClanChatStep.normalize(chatName)
                    .equals(ClanChatStep.normalize(snapshot.chat.chatName))) {
                stopWith("Character changed. Start a new CoX session for this character.");
                return;
            }
            chatName = snapshot.chat.chatName;
        }
        // In READY, existing chat lines are marked seen, so old messages don't trigger handlers.
        if (stage == RaidStage.READY) {
            for (ChatLine line : snapshot.chatLines) {
                seenMessages.add(line.msgId);
            }
        }
        processMessages(snapshot);
        if (!active) {
            return;
        }
        // Death cleanup runs once per death through deathHandled, and the raid itself is kept.
        if (snapshot.dead) {
            if (!deathHandled) {
                deathHandled = true;
                deathCount++;
                acid.reset();
                hazardTiles.clear();
                acidTiles.clear();
                lastConsumed = null;
                fightState.reset();
                fightEntered = false;
                pendingWidget = null;
                pendingBuy = "";
                buyAttempts = 0;
                lastPrayerSwitch = "";
                lastProtectionWanted = "";
                prayerSwitchAt = 0L;
                protectionSentAt = 0L;
                protectionStartedAt = 0L;
                sanfewUntil = 0L;
                prayerEnhanceUntil = 0L;
                overloadUntil = 0L;
                staminaCooldowns.clear();
                olmDefeated = rewardCounted = false;
                rewardSnapshot = Collections.emptyMap();
                styleLock = null;
                lastCandidate = -1;
                lastAttackTick = 0L;
                headTurnStep = 0;
                stepDeadline = 0L;
                regenDeadline = 0L;
                regenStartedAt = 0L;
                protection = "Protect from Magic";
                enterStage(RaidStage.PREPARE, now,
                        "Death confirmed. Waiting to respawn in the raid preparation room; existing raid retained.");
            }
            lastProgress = now;
            return;
        }
        if (deathHandled) {
            if (findSupplyObject(snapshot) == null && !inPreparationRoom(snapshot)) {
                note = "Waiting for the raid preparation room after death...";
                lastProgress = now;
                nextActionAt = now + 150L;
                return;
            }
            deathHandled = false;
            enterStage(RaidStage.PREPARE, now,
                    "Respawn confirmed. Refilling free supplies before returning to the current Olm phase.");
        }
        // Crossing back over the barrier during FIGHT counts as a death if the preparation room is
        // visible. Otherwise the session stops.
        if (stage == RaidStage.FIGHT && fightEntered && barrierTile != null && fightState.barrierFrom != null
                && isPastLine(snapshot.tile, barrierTile, fightState.barrierFrom)) {
            if (snapshot.inRaid && findSupplyObject(snapshot) != null) {
                deathCount++;
                acid.reset();
                hazardTiles.clear();
                acidTiles.clear();
                lastConsumed = null;
                fightState.reset();
                fightEntered = false;
                pendingWidget = null;
                pendingBuy = "";
                buyAttempts = 0;
                lastPrayerSwitch = "";
                lastProtectionWanted = "";
                sanfewUntil = 0L;
                prayerEnhanceUntil = 0L;
                overloadUntil = 0L;
                staminaCooldowns.clear();
                olmDefeated = rewardCounted = false;
                rewardSnapshot = Collections.emptyMap();
                styleLock = null;
                lastCandidate = -1;
                lastAttackTick = 0L;
                headTurnStep = 0;
                stepDeadline = 0L;
                regenDeadline = 0L;
                regenStartedAt = 0L;
                protection = "Protect from Magic";
                enterStage(RaidStage.PREPARE, now,
                        "Returned to the preparation room. Refilling and continuing the existing raid.");
            } else {
                stopWith("Character is outside the current raid. Start a fresh CoX session.");
            }
            return;
        }
        boolean shieldVisible = stage == RaidStage.FIGHT && shieldStop(snapshot);
        // Urgent cases skip the action delay. These are a shield stop, an acid escape, standing on
        // a timed hazard, and a missing protection prayer not re-sent in the last 500 ms.
        boolean urgentAction = stage == RaidStage.FIGHT && (shieldVisible || acid.isEscapeNeeded(snapshot)
                || hazardTiles.containsKey(snapshot.tile) || acidTiles.containsKey(snapshot.tile)
                || snapshot.prayer > 0 && !snapshot.activePrayers.contains(protection)
                && !snapshot.unavailablePrayers.contains(protection)
                && (!lastProtectionWanted.equals(protection)
                || protectionSentAt == 0L || now - protectionSentAt >= 500L));
        if (now < nextActionAt && !urgentAction) {
            return;
        }
        if (snapshot.menuOpen) {
            if (perform2(snapshot, ActionType.MENU, "Dismiss", null, 120)) {
                note = "Closed the context menu. Continuing CoX...";
            }
            return;
        }
        // An urgent prayer fix is only attempted above 25% hp. Lower hp leaves this tick to
        // runFight's healing.
        if (urgentAction && !shieldVisible && snapshot.hp * 100 > Math.max(1, snapshot.maxHp) * 25
                && !snapshot.activePrayers.contains(protection) && snapshot.prayer > 0
                && !ensureProtectionPrayer(snapshot)) {
            return;
        }
        if (checkPendingWidget(snapshot)) {
            return;
        }
        // At HOME, handleHome confirms the prompt instead of cancelling it. A failed click on a
        // cancel button that is present retries next tick.
        if (forfeitPrompt(snapshot) && stage != RaidStage.HOME) {
            WidgetOption cancel = snapshot.widgets.stream().filter(widget -> DialogueMatcher.inRange(widget.group, widget.child)
                            && DialogueMatcher.normalize(widget.text).equals("cancel"))
                    .findFirst().orElse(null);
            if (cancel != null && perform2(snapshot, ActionType.WIDGET, "Cancel", cancel, 650)) {
                pendingWidget = cancel;
                pendingAt = snapshot.now;
                pendingTries++;
                note = "Cancelled raid forfeiture. Current raid preserved.";
            } else if (cancel == null) {
                stopWith("Raid forfeiture prompt detected. No confirmation was sent.");
            }
            return;
        }
        boolean transientBankInterface = bankPending && stage == RaidStage.TRAVEL
                && !snapshot.inRaid && !snapshot.bank && snapshot.interacting < 0;
        if (timer.evaluate(now, transientBankInterface)) {
            stageSince = now;
            lastProgress = now;
            note = timer.getNote();
            nextActionAt = now + 300L;
            return;
        }
        // 150 s without progress stops the session.
        if (now - lastProgress > 150_000L) {
            stopWith("No confirmed progress at " + stage
                    + ". Open Status for the native UI diagnostics; your gear was preserved.");
            return;
        }
        switch (stage) {
            case READY:
                // With a saved kit name, HOME loads the kit before preflight.
                if (!snapshot.inRaid && stageOf(snapshot) == null && KitLoader.hasKitName(config)) {
                    enterStage(RaidStage.HOME, now, "Preparing the saved Custom Kit before starting CoX.");
                    break;
                }
                List<String> ready = preflightIssues(snapshot);
                if (!ready.isEmpty()) {
                    stopWith(String.join("; ", ready));
                    return;
                }
                // Inventory sums are taken first. Worn items only add ids not already counted.
                savedItems.putAll(sumByItem(snapshot.inventory));
                for (InventoryItem item : snapshot.equipped) {
                    savedItems.putIfAbsent(item.itemId, item.quantity);
                }
                bank.captureItems(snapshot);
                bank.boltTarget = config.boltTarget;
                inventorySnapshot = sumByItem(snapshot.inventory);
                for (ChatLine line : snapshot.chatLines) {
                    seenMessages.add(line.msgId);
                }
                RaidStage detectedStage = stageOf(snapshot);
                if (!snapshot.inRaid && bank.hasCapturedItems()) {
                    enterStage(RaidStage.HOME, now,
                            "Checking bolts and Zulrah equipment at the bank before this trip.");
                } else if (detectedStage != null) {
                    enterStage(detectedStage, now, "Current raid room recognized. Continuing "
                            + detectedStage.name().toLowerCase(Locale.ROOT)
                            + " without teleporting.");
                    // A fight found with no claws visible is assumed to be phase 3.
                    if (detectedStage == RaidStage.FIGHT && snapshot.npcPart(OlmPart.LEFT) == null
                            && snapshot.npcPart(OlmPart.RIGHT) == null) {
                        phase = 3;
                    }
                } else {
                    enterStage(RaidStage.TRAVEL, now,
                            "Budget kit checked. Preparing your own clan chat before entry.");
                }
                break;
            case TRAVEL:
                // bankPending means the bank run just ended. The bank must close and the player
                // must stop interacting before leaving.
                if (bankPending && snapshot.bank) {
                    perform2(snapshot, ActionType.CLOSE, "Close", null, 400);
                    note = "Waiting for the completed bank interface to close before departure or a scheduled pause.";
                    break;
                }
                if (bankPending && snapshot.interacting >= 0) {
                    note = "Waiting for the safe bank boundary to settle.";
                    nextActionAt = now + 300L;
                    break;
                }
                bankPending = false;
                if (config.useSwitches && equipStyle(snapshot, CombatStyle.MAGIC)) {
                    break;
                }
                // Arrival counts when the raid object is seen. A generic entrance also counts once
                // the player is more than 8 tiles from where the command was first sent.
                if (chambersCommanded && (findObject(snapshot, "chambers of xeric") != null
                        || (safeTile == null || snapshot.tile.distance(safeTile) > 8.0)
                        && findObject(snapshot, "entrance", "chambers", "steps") != null)) {
                    enterStage(RaidStage.ENTER, now, "Opening the Chambers of Xeric entrance...");
                    break;
                }
                if (now - stageSince > 30_000L) {
                    stopWith("The CoX destination entrance was not confirmed after ::cox. Check Status for nearby objects.");
                    return;
                }
                // safeTile records the spot where the first teleport command was sent.
                if (perform2(snapshot, ActionType.COMMAND, "cox", "cox", 1800)) {
                    if (!chambersCommanded) {
                        safeTile = new Point(snapshot.tile);
                    }
                    chambersCommanded = true;
                }
                break;
            case ENTER:
                // When tryLogin returns false, the clan chat setup is still running, so the tick
                // waits.
                if (!login.tryLogin(this, snapshot)
                        || selectWidget(snapshot, "normal", "begin the raid", "start raid", "create raid", "enter raid", "yes")) {
                    break;
                }
                if (findObject(snapshot, "passage") != null) {
                    enterStage(RaidStage.PASSAGE, now, "Starting the solo raid through the leader's passage...");
                    break;
                }
                SceneObject entrance = findObject(snapshot, "chambers", "entrance", "steps");
                if (entrance != null) {
                    interactObject(snapshot, entrance, "Enter", "Climb-down", "Pass", "Use");
                } else {
                    note = "Waiting for the Chambers entrance after teleport.";
                }
                break;
            case PASSAGE:
                if (selectWidget(snapshot, "normal", "begin the raid", "start raid", "yes", "continue")) {
                    break;
                }
                SceneObject leaderPassage = findObject(snapshot, "passage");
                SceneObject preparationSupplies = findSupplyObject(snapshot);
                // The preparation room counts only after the passage click plus a start message or
                // a confirmed begin dialogue. Otherwise the wait is 12 s.
                if (passageCrossed && preparationSupplies != null && passageSeen) {
                    enterStage(RaidStage.PREPARE, now,
                            "Leader passage crossed. Collecting free raid supplies...");
                } else if (passageCrossed) {
                    if (snapshot.now - passageStartedAt > 12_000L) {
                        stopWith("The leader passage did not confirm entry. Current raid preserved.");
                    } else {
                        note = "Waiting for Begin the raid and its server response...";
                        nextActionAt = snapshot.now + 150L;
                    }
                } else if (leaderPassage != null) {
                    if (interactObject(snapshot, leaderPassage, "Pass", "Enter", "Use")) {
                        passageCrossed = true;
                        passageStartedAt = snapshot.now;
                        passageTile = leaderPassage.tile();
                    }
                } else if (preparationSupplies != null) {
                    enterStage(RaidStage.PREPARE, now,
                            "Raid preparation room confirmed. Collecting free supplies...");
                } else {
                    note = "Waiting for the raid passage or preparation room.";
                }
                break;
            case PREPARE:
                // A true result means restocking is still working this tick.
                if (restockSupplies(snapshot)) {
                } else if (inPreparationRoom(snapshot) || snapshot.bank) {
                    perform2(snapshot, ActionType.CLOSE, "Close", null, 400);
                    note = "Raid supplies confirmed. Closing the storage interface before the barrier...";
                } else {
                    enterStage(RaidStage.BARRIER, now, "Raid supplies checked. Entering Olm's chamber...");
                }
                break;
            case BARRIER:
                fightState.step(this, snapshot);
                break;
            case FIGHT:
                runFight(snapshot);
                break;
            case REWARD:
                handleReward(snapshot);
                break;
            case HOME:
                handleHome(snapshot);
                break;
            case BANK:
                handleBank(snapshot);
                break;
            default:
                break;
        }
        // The next tick's rewardSnapshot and defeat baseline read this value. It is skipped when
        // the tick returns early.
        inventorySnapshot = sumByItem(snapshot.inventory);
    }

    void processMessages(Snapshot snapshot) {
        // Expired tiles are purged before any new ones are added. An entry whose expiry equals now
        // is removed.
        hazardTiles.entrySet().removeIf(entry -> entry.getValue() <= snapshot.now);
        acidTiles.entrySet().removeIf(entry -> entry.getValue() <= snapshot.now);
        for (ChatLine line : snapshot.chatLines) {
            // Chat lines are deduplicated by msgId object identity through an identity set, not by
            // equals(). Each line object is processed once even if its text repeats.
            if (!seenMessages.add(line.msgId)) {
                continue;
            }
            String text = ReflectUtil.cleanLowerText(line.text);
            acid.onMessage(text, snapshot);
            // Setting dead here lets tick()'s death branch run in the same tick, because tick()
            // calls processMessages before it checks snapshot.dead.
            if (stage == RaidStage.FIGHT && text.contains("oh dear") && text.contains("you are dead")) {
                snapshot.dead = true;
            }
            // Sphere messages pick a protection prayer and hold it for 3600 ms against
            // non-priority projectile switching.
            if (text.contains("sphere")
                    && (text.contains("red") || text.contains("melee") || text.contains("aggression"))) {
                protection = "Protect from Melee";
                protectionLockUntil = snapshot.now + 3600L;
            } else if (text.contains("sphere")
                    && (text.contains("green") || text.contains("ranged") || text.contains("accuracy")
                    || text.contains("dexterity"))) {
                protection = "Protect from Missiles";
                protectionLockUntil = snapshot.now + 3600L;
            } else if (text.contains("sphere")
                    && (text.contains("purple") || text.contains("blue") || text.contains("magic"))) {
                protection = "Protect from Magic";
                protectionLockUntil = snapshot.now + 3600L;
            }
            // This chat line marks the player's current tile as hazardous for 4200 ms.
            if (stage == RaidStage.FIGHT
                    && (text.contains("crystal beneath your feet") || text.contains("crystals beneath your feet"))) {
                hazardTiles.put(new Point(snapshot.tile), snapshot.now + 4200L);
            }
            // The defeat message is honoured only during FIGHT, and lines starting with "news" are
            // ignored. rewardSnapshot copies the inventory from the end of the previous tick, so
            // it serves as the pre-reward baseline for handleReward.
            if (!text.startsWith("news") && (text.contains("you have defeated the great olm")
                    || text.contains("your raid is complete")
                    || text.contains("you have completed the raid")) && stage == RaidStage.FIGHT) {
                rewardSnapshot = new HashMap<>(inventorySnapshot);
                olmDefeated = true;
                lastProgress = snapshot.now;
            }
            // A regeneration message jumps straight to phase 3 and clears all regeneration
            // tracking.
            if (text.contains("claw") && (text.contains("regenerat") || text.contains("regrow"))) {
                phase = 3;
                leftRegen = rightRegen = false;
                regenDeadline = regenStartedAt = 0L;
                lastProgress = snapshot.now;
            }
            // Losing clan chat outside the raid restarts at ENTER. Inside the raid, the session
            // stops instead.
            if (text.contains("not in a clan") || text.contains("must be in a clan")) {
                if (!snapshot.inRaid) {
                    login.reset();
                    enterStage(RaidStage.ENTER, snapshot.now,
                            "Preparing your own clan chat before entry.");
                } else {
                    stopWith("Clan chat was lost inside the raid. Current raid preserved.");
                }
            }
            if (text.contains("recruit rank")) {
                stopWith("Your own clan must permit Recruit+ raid creation. "
                        + "Check Clan Setup before restarting.");
            }
            if (text.contains("challenge mode") && snapshot.inRaid) {
                stopWith("This controller supports Normal mode. Leave Challenge mode and start Normal.");
            }
            if (text.contains("raid has started") || text.contains("raid has begun")
                    || text.contains("raid begins")) {
                passageSeen = true;
            }
            // A wear-off line only clears the timer when the tracked expiry is at most 10 s away.
            // A late message from an earlier dose cannot cancel a fresh one.
            if (text.contains("overload") && (text.contains("worn off") || text.contains("wore off"))
                    && overloadUntil <= snapshot.now + 10_000L) {
                overloadUntil = 0L;
            }
        }
        // Picks the projectile that sets the protection prayer. It must be aimed at the noTarget
        // player index (target t < 0 means index -t-1) and must map to a prayer. Ids 1341, 1343
        // and 1345 get a 0 offset against 100000 for every other id, so they always sort first.
        // Among equals, the earliest arrival wins.
        Projectile laser = snapshot.projectiles.stream()
                .filter(projectile -> projectile.player && projectile.arrival >= snapshot.cycle
                        && projectile.target < 0 && -projectile.target - 1 == snapshot.noTarget
                        && protectionFor(projectile.id) != null)
                .min(Comparator.comparingInt(projectile -> (projectile.id == 1341
                        || projectile.id == 1343 || projectile.id == 1345 ? 0 : 100_000) + projectile.arrival))
                .orElse(null);
        // The three priority ids override any lock, including the 3600 ms lock set by chat
        // messages. Other ids only switch the prayer once protectionLockUntil has passed.
        if (laser != null && (laser.id == 1341 || laser.id == 1343
                || laser.id == 1345 || snapshot.now >= protectionLockUntil)) {
            protection = protectionFor(laser.id);
            // The lock lasts until the projectile lands, at 20 ms per cycle, clamped to 600..4000
            // ms. For example, arrival 50 cycles ahead gives 1000 ms, 10 cycles gives 600 ms, and
            // 300 cycles gives 4000 ms. Non-priority ids leave no lock.
            protectionLockUntil = laser.id == 1341 || laser.id == 1343 || laser.id == 1345
                    ? snapshot.now + Math.max(600L, Math.min(4000L,
                    (laser.arrival - snapshot.cycle) * 20L)) : 0L;
        }
        for (Projectile projectile : snapshot.projectiles) {
            if (projectile.player && projectile.source != null
                    && seenProjectiles.add(projectile.source)) {
                boolean attackedDuringFight = false;
                // Only the first sighting of each projectile source is considered. Ids 1337..1363,
                // which this class handles as hazards, never count as a player attack.
                if (stage == RaidStage.FIGHT && projectile.target > 0
                        && (projectile.id < 1337 || projectile.id > 1363)) {
                    for (NpcActor npc : snapshot.npcs) {
                        if (npc.index == projectile.target - 1
                                && npc.part != OlmPart.OTHER) {
                            attackedDuringFight = true;
                            break;
                        }
                    }
                }
                if (attackedDuringFight) {
                    lastAttackTick = snapshot.now;
                }
                ThievingAgent.log("Roat projectile: id=" + projectile.id
                        + " target=" + projectile.target
                        + " arrival=" + (projectile.arrival - snapshot.cycle)
                        + " tile=" + projectile.x + "," + projectile.y
                        + " protect=" + protection);
            }
        }
        // The identity set is bounded by clearing it. Projectiles still in flight then count as
        // new once more.
        if (seenProjectiles.size() > 3000) {
            seenProjectiles.clear();
        }
        acid.update(snapshot);
        for (Projectile projectile : snapshot.projectiles) {
            if (projectile.arrival < snapshot.cycle || projectile.id == 1354) {
                continue;
            }
            int playerTarget = projectile.target < 0 ? -projectile.target - 1 : -1;
            long hazardMillis = hazardDuration(projectile.id);
            // Ids 1352 and 1357/1358 mark a square of tiles rather than one tile. Radius 4 covers
            // 9x9 = 81 tiles and radius 1 covers 3x3. Every other id with a hazardDuration marks
            // only its own tile.
            int acidRadius = projectile.id == 1352 ? 4 : projectile.id == 1357 || projectile.id == 1358
                    ? 1 : 0;
            if (acidRadius > 0) {
                for (int x = projectile.x - acidRadius; x <= projectile.x + acidRadius; x++) {
                    for (int y = projectile.y - acidRadius; y <= projectile.y + acidRadius; y++) {
                        Point tile = new Point(x, y);
                        if (snapshot.isInsideRoom(tile)) {
                            // An id 1352 splash stays blocked for 6 s. For player-flagged
                            // projectiles, the block lasts the remaining flight time plus 600 ms.
                            // For example, 40 cycles left gives 40*20+600 = 1400 ms.
                            long duration = projectile.id == 1352 ? 6000L
                                    : projectile.player
                                    ? Math.max(0, projectile.arrival - snapshot.cycle) * 20L + 600L
                                    : 600L;
                            acidTiles.put(tile, snapshot.now + duration);
                        }
                    }
                }
            } else if (hazardMillis > 0) {
                hazardTiles.put(new Point(projectile.x, projectile.y),
                        snapshot.now + hazardMillis);
            }
            // A 1355 or 1363 projectile within 7 tiles of a claw puts that claw on a 5 s hold.
            // pickTarget skips a claw while its hold is in the future. The OTHER key in the same
            // map is reused for the stamina potion cooldown.
            if (projectile.id == 1355 || projectile.id == 1363) {
                for (NpcActor npc : snapshot.npcs) {
                    if ((npc.part == OlmPart.LEFT || npc.part == OlmPart.RIGHT)
                            && npc.tile.distance(projectile.x, projectile.y) < 7.0) {
                        staminaCooldowns.put(npc.part, snapshot.now + 5000L);
                    }
                }
            }
        }
        for (NpcActor npc : snapshot.npcs) {
            if (npc.id == 7558 || npc.name.equalsIgnoreCase("Fire")) {
                hazardTiles.put(new Point(npc.tile), snapshot.now + 600L);
            }
        }
        NpcActor left = snapshot.npcPart(OlmPart.LEFT);
        NpcActor right = snapshot.npcPart(OlmPart.RIGHT);
        NpcActor head = snapshot.npcPart(OlmPart.HEAD);
        boolean leftReplacementVisible = BarrierObjects.isBlocked(snapshot, left);
        boolean rightReplacementVisible = BarrierObjects.isBlocked(snapshot, right);
        boolean leftBarrierVisible = BarrierObjects.isAtBarrier(snapshot, left);
        boolean rightBarrierVisible = BarrierObjects.isAtBarrier(snapshot, right);
        // Both replacement claws visible while a regeneration is running counts as one phase step,
        // capped at 3.
        if (regenStartedAt > 0L && leftReplacementVisible && rightReplacementVisible) {
            phase = Math.min(3, phase + 1);
            leftRegen = rightRegen = false;
            regenDeadline = regenStartedAt = 0L;
            lastProgress = snapshot.now;
        }
        if (leftReplacementVisible && leftRegen) {
            ThievingAgent.log("Roat claw regeneration receipt: LEFT / native model / cached HP="
                    + left.hp + "/" + left.maxHp);
            leftRegen = false;
            regenDeadline = regenStartedAt = 0L;
            lastProgress = snapshot.now;
        }
        if (rightReplacementVisible && rightRegen) {
            ThievingAgent.log("Roat claw regeneration receipt: RIGHT / native model / cached HP="
                    + right.hp + "/" + right.maxHp);
            rightRegen = false;
            regenDeadline = regenStartedAt = 0L;
            lastProgress = snapshot.now;
        }
        // A replacement claw with hp exactly 0 is swapped for a BarrierObjects copy at the same
        // list index. Every later npcPart lookup in this tick returns the copy.
        if (leftReplacementVisible && left.hp == 0) {
            int index = snapshot.npcs.indexOf(left);
            left = BarrierObjects.copy(left);
            snapshot.npcs.set(index, left);
        }
        if (rightReplacementVisible && right.hp == 0) {
            int index = snapshot.npcs.indexOf(right);
            right = BarrierObjects.copy(right);
            snapshot.npcs.set(index, right);
        }
        if (left != null && leftBarrierVisible) {
            if (!leftRegen) {
                ThievingAgent.log("Roat claw death receipt: LEFT / stale HP="
                        + left.hp + "/" + left.maxHp
                        + " / animation=" + left.animation);
            }
            int index = snapshot.npcs.indexOf(left);
            // A claw standing at its barrier is rewritten as dead: hp 0, not targetable, with a
            // fixed animation. maxHp is raised to at least 1 for two reasons. It keeps the
            // NpcActor constructor from reclassifying the actor as OTHER, and it makes isReady()
            // false. pickTarget and the later code see the replacement because it is written back
            // into snapshot.npcs.
            left = new NpcActor(left.npcRef, left.index, left.id, left.name, left.tile, left.size,
                    0, Math.max(1, left.maxHp), 7370, false);
            snapshot.npcs.set(index, left);
        }
        if (right != null && rightBarrierVisible) {
            if (!rightRegen) {
                ThievingAgent.log("Roat claw death receipt: RIGHT / stale HP="
                        + right.hp + "/" + right.maxHp
                        + " / animation=" + right.animation);
            }
            int index = snapshot.npcs.indexOf(right);
            right = new NpcActor(right.npcRef, right.index, right.id, right.name, right.tile,
                    right.size, 0, Math.max(1, right.maxHp), 7352, false);
            snapshot.npcs.set(index, right);
        }
        // From phase 3, a claw flagged as regenerating that still shows at 50% health or less (or
        // with unknown max health) is treated as already dead.
        if (phase >= 3) {
            if (leftRegen && !leftReplacementVisible && left != null
                    && (left.maxHp <= 0 || left.healthFraction() <= 0.5)) {
                int index = snapshot.npcs.indexOf(left);
                left = new NpcActor(left.npcRef, left.index, left.id, left.name, left.tile,
                        left.size, 0, Math.max(1, left.maxHp), 7370, false);
                snapshot.npcs.set(index, left);
            }
            if (rightRegen && !rightReplacementVisible && right != null
                    && (right.maxHp <= 0 || right.healthFraction() <= 0.5)) {
                int index = snapshot.npcs.indexOf(right);
                right = new NpcActor(right.npcRef, right.index, right.id, right.name, right.tile,
                        right.size, 0, Math.max(1, right.maxHp), 7352, false);
                snapshot.npcs.set(index, right);
            }
        }
        // While both claws are regenerating before phase 3, regeneration flags are left alone.
        // Otherwise, a claw back with hp > 0 ends its flag. If both claws have been seen together
        // and the other claw is ready, this forces phase 3.
        if (regenStartedAt > 0L && phase < 3) {
        } else {
            if (leftRegen && left != null && left.hp > 0) {
                if (clawsPaired && right != null && right.isReady()) {
                    phase = 3;
                }
                leftRegen = false;
                regenDeadline = 0L;
                if (phase >= 3) {
                    regenStartedAt = 0L;
                }
            }
            if (rightRegen && right != null && right.hp > 0) {
                if (clawsPaired && left != null && left.isReady()) {
                    phase = 3;
                }
                rightRegen = false;
                regenDeadline = 0L;
                if (phase >= 3) {
                    regenStartedAt = 0L;
                }
            }
        }
        // Once both claws have been seen, a claw missing from the NPC list is marked as
        // regenerating. This applies only near the head (under 15 tiles) or while still on the
        // fight side of the barrier.
        if (stage == RaidStage.FIGHT && clawsPaired
                && (head != null && snapshot.tile.distance(head.tile) < 15.0
                || head == null && snapshot.inRaid && findObject(snapshot, "barrier") != null
                && fightEntered && barrierTile != null && fightState.barrierFrom != null
                && !isPastLine(snapshot.tile, barrierTile, fightState.barrierFrom))) {
            if (left == null) {
                leftRegen = true;
            }
            if (right == null) {
                rightRegen = true;
            }
        }
        if (left != null && left.hp != lastLeftHp
                || right != null && right.hp != lastRightHp
                || head != null && head.hp != lastHeadHp) {
            lastProgress = snapshot.now;
        }
        lastLeftHp = left == null ? -1 : left.hp;
        lastRightHp = right == null ? -1 : right.hp;
        lastHeadHp = head == null ? -1 : head.hp;
        // clawsPaired stays true for the rest of the raid. A claw at hp 0 with known max health is
        // flagged as regenerating. Both claws ready after a regeneration began advances the phase,
        // capped at 3.
        if (left != null && right != null) {
            clawsPaired = true;
            if (left.maxHp > 0 && left.hp == 0) {
                leftRegen = true;
            }
            if (right.maxHp > 0 && right.hp == 0) {
                rightRegen = true;
            }
            if (left.isReady() && right.isReady() && regenStartedAt > 0L) {
                phase = Math.min(3, phase + 1);
                regenStartedAt = 0L;
                leftRegen = rightRegen = false;
                regenDeadline = 0L;
                lastProgress = snapshot.now;
            }
        }
        // The regeneration deadline is set once, 14 s after the first claw goes down. The
        // finishing-limb logic in runFight stops chasing once it has passed.
        if (leftRegen || rightRegen) {
            if (regenDeadline == 0L) {
                regenDeadline = snapshot.now + 14_000L;
            }
        }
        if (leftRegen && rightRegen && regenStartedAt == 0L) {
            regenStartedAt = snapshot.now;
            lastProgress = snapshot.now;
        }
        // Head death is accepted only in phase 3 with both claws down. rewardSnapshot is captured
        // once, on the first detection.
        if (head != null && (head.maxHp > 0 && head.hp == 0 || head.animation == 7348)
                && stage == RaidStage.FIGHT && phase >= 3 && clawsPaired && leftRegen && rightRegen) {
            if (!olmDefeated) {
                rewardSnapshot = new HashMap<>(inventorySnapshot);
            }
            olmDefeated = true;
            lastProgress = snapshot.now;
        }
        // A second defeat path covers a head that has vanished. It requires the ranged style lock,
        // an attack after the last equip, and a visible barrier.
        if (head == null && stage == RaidStage.FIGHT && phase >= 3 && clawsPaired && leftRegen
                && rightRegen && styleLock == CombatStyle.RANGED
                && lastAttackTick > equipStartedAt && snapshot.inRaid
                && findObject(snapshot, "barrier") != null) {
            if (!olmDefeated) {
                rewardSnapshot = new HashMap<>(inventorySnapshot);
            }
            olmDefeated = true;
            lastProgress = snapshot.now;
        }
        // A new player animation while interacting with an Olm part counts as an attack. Drink and
        // eat animations are excluded by the consumeUntil window.
        if (snapshot.animation >= 0 && snapshot.animation != lastAnimation) {
            if (stage == RaidStage.FIGHT && snapshot.interacting >= 0 && snapshot.now > consumeUntil) {
                NpcActor target = snapshot.npcs.stream()
                        .filter(npc -> npc.index == snapshot.interacting && npc.part != OlmPart.OTHER)
                        .findFirst().orElse(null);
                if (target != null) {
                    lastAttackTick = snapshot.now;
                }
            }
            lastAnimation = snapshot.animation;
        } else if (snapshot.animation < 0) {
            lastAnimation = -1;
        }
    }

    /**
     * Null means the projectile does not choose a protection prayer.
     */
    static String protectionFor(int id) {
        return switch (id) {
            case 1339, 1341 -> "Protect from Magic";
            case 1340, 1343 -> "Protect from Missiles";
            case 1345 -> "Protect from Melee";
            default -> null;
        };
    }

    /**
     * The result is a lifetime in milliseconds for a single-tile hazard. 0 means none.
     */
    static long hazardDuration(int id) {
        return switch (id) {
            case 1337, 1338, 1352, 1353, 1357, 1358 -> 4200L;
            case 1354 -> 9_000L;
            case 1356 -> 1800L;
            default -> 0L;
        };
    }

    /**
     * Applies only while the head is exposed. Chebyshev distance is used: a splash at (10,10) with
     * radius 4 reaches (14,7).
     */
    static boolean nearHazard(Snapshot snapshot) {
        if (!OlmHeadState.isHeadExposed(snapshot)) {
            return false;
        }
        for (Projectile projectile : snapshot.projectiles) {
            if (projectile.player && projectile.arrival >= snapshot.cycle
                    && projectile.arrival - snapshot.cycle <= 90
                    && (projectile.id == 1352 || projectile.id == 1357)) {
                int radius = projectile.id == 1352 ? 4 : 1;
                if (Math.max(Math.abs(snapshot.tile.x - projectile.x),
                        Math.abs(snapshot.tile.y - projectile.y)) <= radius) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the projectile whose tile the player should stand on, or null. A 1363 ground
     * projectile landing on the player's own tile while the head is exposed wins at once.
     */
    static Projectile nextProjectileTile(
            Snapshot snapshot,
            Set<Point> lethal,
            Set<Point> acid
    ) {
        boolean headOpen = OlmHeadState.isHeadExposed(snapshot);
        if (headOpen) {
            for (Projectile projectile : snapshot.projectiles) {
                if (!projectile.player && projectile.id == 1363 && projectile.target == 0
                        && projectile.arrival >= snapshot.cycle
                        && projectile.x == snapshot.tile.x
                        && projectile.y == snapshot.tile.y) {
                    return projectile;
                }
            }
        }
        Projectile best = null;
        double bestScore = Double.MAX_VALUE;
        for (Projectile projectile : snapshot.projectiles) {
            if (projectile.target != 0 || projectile.arrival < snapshot.cycle) {
                continue;
            }
            boolean candidateAttack = headOpen
                    && (projectile.player && projectile.id == 1355
                    || !projectile.player && projectile.id == 1363);
            if (!candidateAttack && !(!projectile.player
                    && projectile.id >= 1359 && projectile.id <= 1362)) {
                continue;
            }
            Point tile = new Point(projectile.x, projectile.y);
            double score = snapshot.tile.distanceSq(tile);
            if (candidateAttack) {
                double bestRayDistance = Double.MAX_VALUE;
                for (Projectile candidate : snapshot.projectiles) {
                    if (candidate.id == projectile.id
                            && candidate.player == projectile.player
                            && candidate.target == 0
                            && candidate.arrival >= snapshot.cycle) {
                        bestRayDistance = Math.min(
                                bestRayDistance,
                                snapshot.tile.distanceSq(candidate.x, candidate.y)
                        );
                    }
                }
                // A candidate is skipped when its squared distance exceeds both 100 and the
                // nearest same-kind candidate + 16. For example, nearest 150 and this one 170
                // gives 170 > 166, so it is skipped.
                if (score > Math.max(100.0, bestRayDistance + 16.0)) {
                    continue;
                }
                // The score is squared distance plus 1e6 for 1355 and plus 1e5 or 1e4 for lethal
                // or acid tiles. Ids 1359..1362 add 2e6, so any candidate attack beats them.
                score += projectile.id == 1363 ? 0 : 1_000_000;
                if (lethal.contains(tile)) {
                    score += 100_000;
                } else if (acid.contains(tile)) {
                    score += 10_000;
                }
            } else {
                score += 2_000_000;
            }
            if (score < bestScore) {
                bestScore = score;
                best = projectile;
            }
        }
        return best;
    }

    void runFight(Snapshot snapshot) throws Exception {
        if (snapshot.now - lastFightLog >= 5_000L) {
            lastFightLog = snapshot.now;
            NpcActor logLeft = snapshot.npcPart(OlmPart.LEFT);
            NpcActor logRight = snapshot.npcPart(OlmPart.RIGHT);
            NpcActor logHead = snapshot.npcPart(OlmPart.HEAD);
            StringBuilder weapon = new StringBuilder();
            for (InventoryItem item : snapshot.equipped) {
                if (item.slot == 3) {
                    weapon.append(item.name);
                }
            }
            StringBuilder projectiles = new StringBuilder();
            for (Projectile projectile : snapshot.projectiles) {
                if (projectiles.length() < 1000) {
                    projectiles.append(projectile.id).append('@')
                            .append(projectile.x).append(',').append(projectile.y)
                            .append('/').append(projectile.player ? 'P' : 'G')
                            .append('/').append(projectile.target).append(' ');
                }
            }
            StringBuilder olmObjects = new StringBuilder();
            for (SceneObject object : snapshot.sceneObjects) {
                if (object.id >= 29880 && object.id <= 29888) {
                    olmObjects.append(object.id).append("@")
                            .append(object.x).append(",").append(object.y)
                            .append(" ");
                }
            }
            ThievingAgent.log("Roat fight: phase=" + phase + " hp=" + snapshot.hp
                    + "/" + snapshot.maxHp + " prayer=" + snapshot.prayer
                    + " protect=" + protection + " active=" + snapshot.activePrayers
                    + " tile=" + snapshot.tile
                    + " weapon=" + weapon
                    + " stats=" + Arrays.toString(snapshot.stats)
                    + " head=" + (logHead == null ? "-"
                    : logHead.tile + "/anim=" + logHead.animation)
                    + " targetIndex=" + (logHead == null ? -1 : logHead.index)
                    + " interacting=" + snapshot.interacting
                    + " cycle=" + headTurnStep
                    + " poison=" + snapshot.poison
                    + " acid=" + acid.acidTiles.size()
                    + " drip=" + acid.isAcidActive(snapshot.now)
                    + " heals=" + snapshot.inventory.stream()
                    .filter(item -> item.nameContains("xeric's aid")).count()
                    + " parts=" + (logLeft == null ? "-"
                    : logLeft.hp + "/" + logLeft.maxHp) + ","
                    + (logRight == null ? "-"
                    : logRight.hp + "/" + logRight.maxHp) + ","
                    + (logHead == null ? "-"
                    : logHead.hp + "/" + logHead.maxHp)
                    + " danger=" + hazardTiles.size() + "/" + acidTiles.size()
                    + " effects=" + projectiles
                    + " olm=" + olmObjects
                    + " partAnimations="
                    + (logLeft == null ? -1 : logLeft.animation) + ","
                    + (logRight == null ? -1 : logRight.animation));
        }
        // Leaves after 60 s in FIGHT without an attack confirmed since entering the stage.
        if (snapshot.now - stageSince > 60_000L && lastAttackTick < stageSince) {
            abortToHome(snapshot,
                    "No attack was confirmed during this mechanics checkpoint. Returning safely for review.");
            return;
        }
        // Defeat is handled before any survival logic. An empty rewardSnapshot falls back to the
        // last inventory sums, so REWARD always has a baseline.
        if (olmDefeated) {
            if (rewardSnapshot.isEmpty()) {
                rewardSnapshot = new HashMap<>(inventorySnapshot);
            }
            rewardAt = snapshot.now;
            rewardCounted = false;
            enterStage(RaidStage.REWARD, snapshot.now,
                    "Olm defeat receipt received. Waiting for rewards...");
            return;
        }
        if (headMechanics.checkHeadStall(this, snapshot)) {
            return;
        }
        if (snapshot.collision == null) {
            stopWith("Collision data disappeared inside Olm. Resume only after checking the client.");
            return;
        }
        // Maximum health above 800 for the head or 600 for a claw means a scaled encounter, and
        // the run stops.
        if (snapshot.npcs.stream().anyMatch(npc -> npc.part == OlmPart.HEAD && npc.maxHp > 800
                || (npc.part == OlmPart.LEFT || npc.part == OlmPart.RIGHT) && npc.maxHp > 600)) {
            stopWith("Solo Normal mode required. This encounter has scaled or Challenge-mode health.");
            return;
        }
        boolean actionPending = consumptionPending(snapshot);
        // A pending non-food dose is abandoned when hp is at or below 25%. It is also abandoned
        // when prayer is below 10 and the dose is not a prayer restore.
        if (actionPending && lastConsumed != null
                && !lastConsumed.nameContains("xeric's aid") && !lastConsumed.has("eat")
                && (snapshot.hp * 100 <= Math.max(1, snapshot.maxHp) * 25
                || snapshot.prayer < 10 && !lastConsumed.nameContains("revitalisation")
                && !lastConsumed.nameContains("super restore")
                && !lastConsumed.nameContains("prayer potion")
                && !lastConsumed.nameContains("sanfew serum"))) {
            client.cancelInput();
            // Backdating by 6001 ms exceeds the longest wait in consumptionPending (6000 ms). The
            // call below therefore times out at once and clears the matching cooldown, so the item
            // can be used again.
            consumedAt = snapshot.now - 6001L;
            consumptionPending(snapshot);
            actionPending = false;
        }
        InventoryItem confirmedAid = findConsumable(snapshot, "xeric's aid",
                "anglerfish", "shark", "manta ray", "monkfish");
        boolean hasConfirmedSupply = confirmedAid != null;
        boolean headStageWindow = OlmHeadState.isHeadExposed(snapshot);
        // While the head is exposed, the protection prayer is re-sent on every pass, even before
        // healing.
        if (headStageWindow) {
            headMechanics.logHealthDrop(snapshot);
            if (snapshot.prayer > 0 && !snapshot.activePrayers.contains(protection)) {
                ensureProtectionPrayer(snapshot);
            }
        }
        // Stopping on the shield takes precedence over eating and drinking.
        if (shieldStop(snapshot)) {
            perform2(snapshot, ActionType.WALK, "Stop on the confirmed life-siphon shield",
                    new Point(snapshot.tile), 100);
            lastMoveAt = snapshot.now;
            return;
        }
        // Acid landing near the player within 90 cycles blocks prayer and potion sips. A crystal
        // already on the tile lifts that block.
        boolean nearHazard = nearHazard(snapshot)
                && !OlmHeadState.isCrystalOnTile(snapshot);
        // At 25% hp or below, healing runs even beside a hazard.
        if (!actionPending && hasConfirmedSupply
                && snapshot.hp * 100 <= Math.max(1, snapshot.maxHp) * 25) {
            heal(snapshot);
            return;
        }
        if (!actionPending && !nearHazard && snapshot.prayer < config.prayerFloor) {
            InventoryItem prayerRestore = findConsumable(snapshot,
                    "revitalisation", "super restore", "prayer potion", "sanfew serum");
            if (prayerRestore != null) {
                perform2(snapshot, ActionType.ITEM, "Drink", prayerRestore, 350);
                return;
            }
        }
        if (!actionPending && !nearHazard && hasConfirmedSupply && !waitForOverload(snapshot)) {
            // While the head is exposed, the heal threshold is at least 80%. healPercent is
            // already clamped to 45..85.
            int healthThreshold = headStageWindow
                    ? Math.max(80, config.healPercent) : config.healPercent;
            if (snapshot.hp * 100 < Math.max(1, snapshot.maxHp) * healthThreshold) {
                heal(snapshot);
                return;
            }
        }
        // On a crystal tile, the player only fires ranged or holds position.
        if (OlmHeadState.isCrystalOnTile(snapshot)) {
            if (!actionPending && headMechanics.tryRangedAttack(this, snapshot)) {
                return;
            }
            note = "Holding the life-siphon shield until the attack completes.";
            nextActionAt = snapshot.now + 100L;
            return;
        }
        // Any live 1357..1363 projectile counts as pending acid, whatever its target.
        boolean acidPending = acid.isAcidActive(snapshot.now) || acid.isOnAcid(snapshot)
                || hazardTiles.containsKey(snapshot.tile) || acidTiles.containsKey(snapshot.tile);
        for (Projectile projectile : snapshot.projectiles) {
            if (projectile.arrival >= snapshot.cycle
                    && (projectile.id == 1357 || projectile.id == 1358
                    || projectile.id >= 1359 && projectile.id <= 1363)) {
                acidPending = true;
            }
        }
        NpcActor preliminaryTarget = pickTarget(snapshot);
        InventoryItem staminaDose = findConsumable(snapshot, "stamina potion");
        // Stamina is used below 80% energy. While attacking the RIGHT claw with no acid, it waits
        // until energy is 30 or below. The 120 s cooldown is ignored at 10 energy or less.
        if (!actionPending && !nearHazard && staminaDose != null && snapshot.energy < 80
                && (acidPending || preliminaryTarget == null
                || preliminaryTarget.part != OlmPart.RIGHT || snapshot.energy <= 30)
                && (snapshot.now >= staminaCooldowns.getOrDefault(OlmPart.OTHER, 0L) || snapshot.energy <= 10)) {
            if (perform2(snapshot, ActionType.ITEM, "Drink", staminaDose, 450)) {
                // The cooldown is stored under OlmPart.OTHER, which pickTarget never reads.
                staminaCooldowns.put(OlmPart.OTHER, snapshot.now + 120_000L);
            }
            return;
        }
        // Run is turned on except when hitting the RIGHT claw safely after the head-turn walk has
        // reached step 3.
        if (snapshot.runAvailable && !snapshot.running && snapshot.energy > 5
                && (acidPending || preliminaryTarget == null || preliminaryTarget.part != OlmPart.RIGHT
                || headTurnStep <= 2)) {
            perform2(snapshot, ActionType.RUN, "Toggle Run", null, 120);
            return;
        }
        NpcActor rushedAcid = null;
        // The reach for dousing fire grows from 2 to 8 tiles in phase 3 while a claw is
        // regenerating. The nearest fire wins.
        int acidRushRange = phase >= 3 && (leftRegen || rightRegen) ? 8 : 2;
        for (NpcActor candidate : snapshot.npcs) {
            if ((candidate.id == 7558 || candidate.name.equalsIgnoreCase("Fire"))
                    && snapshot.tile.distance(candidate.tile) <= acidRushRange
                    && (rushedAcid == null || snapshot.tile.distanceSq(candidate.tile)
                    < snapshot.tile.distanceSq(rushedAcid.tile))) {
                rushedAcid = candidate;
            }
        }
        if (rushedAcid != null) {
            if (!RunePouchReader.hasAllRunes(snapshot)) {
                abortToHome(snapshot, RunePouchReader.missingRunesMessage(snapshot));
                return;
            }
            if (perform2(snapshot, ActionType.WATER, "Water Strike",
                    rushedAcid, 250)) {
                note = "Dousing the native Fire NPC with Water Strike before leaving the wall.";
            }
            return;
        }
        // A flame object beyond 2 tiles is ignored. The labelled break leaves the block without
        // dousing it.
        object: {
            SceneObject effect =
                    findObject(snapshot, "flame", "fire wall", "flames");
            if (effect != null) {
                if (snapshot.tile.distance(effect.tile()) <= 2.0) {
                    if (RunePouchReader.hasAllRunes(snapshot)) {
                        perform2(snapshot, ActionType.WATER, "Water Strike",
                                effect, 250);
                    } else {
                        abortToHome(snapshot,
                                RunePouchReader.missingRunesMessage(snapshot));
                    }
                    return;
                }
                break object;
            }
        }
        // unsafe covers hazards, acid splashes and the acid avoider's tiles. lethalUnsafe leaves
        // out acidTiles, so nextProjectileTile penalises them less.
        Set<Point> unsafe = new HashSet<>(hazardTiles.keySet());
        unsafe.addAll(acidTiles.keySet());
        unsafe.addAll(acid.blockedTiles());
        Set<Point> lethalUnsafe = new HashSet<>(hazardTiles.keySet());
        lethalUnsafe.addAll(acid.blockedTiles());
        Projectile nextAttack = nextProjectileTile(
                snapshot, lethalUnsafe, acidTiles.keySet());
        boolean nextAttackIsVisibleTarget = nextAttack != null
                && (nextAttack.id == 1355 || nextAttack.id == 1363);
        boolean highIntegrityRequired = false;
        boolean hazardMissingSafeTile = false;
        if (!nextAttackIsVisibleTarget) {
            // The finishing branch applies to a claw at 10% health or less in phase 3 while the
            // other claw is regenerating. The player must not stand on an acid tile, and the 14 s
            // regeneration deadline must not have passed. The LEFT claw uses MELEE and the RIGHT
            // claw uses MAGIC.
            NpcActor finishingLimb = phase >= 3 && (leftRegen || rightRegen)
                    ? pickTarget(snapshot) : null;
            if (finishingLimb != null && finishingLimb.part != OlmPart.HEAD
                    && finishingLimb.healthFraction() <= 0.10
                    && !acidTiles.containsKey(snapshot.tile)
                    && (regenDeadline == 0L || snapshot.now < regenDeadline)) {
                CombatStyle finishingStyle = finishingLimb.part == OlmPart.LEFT
                        ? CombatStyle.MELEE : CombatStyle.MAGIC;
                boolean activeAcid = acid.isAcidActive(snapshot.now)
                        || acid.isOnAcid(snapshot);
                // A pending dose does not stop clawStrike stepping off acid. Without acid, it
                // holds the finishing attack.
                if (activeAcid && actionPending) {
                    clawStrike.step(this, snapshot, finishingLimb, unsafe, true);
                    return;
                }
                if (actionPending) {
                    return;
                }
                if (AcidEscape.statsDrained(snapshot, finishingStyle)) {
                    InventoryItem styleRestore = findConsumable(snapshot,
                            "revitalisation", "super restore", "sanfew serum");
                    if (styleRestore != null) {
                        perform2(snapshot, ActionType.ITEM, "Drink",
                                styleRestore, 350);
                        note = "Restoring the finishing style before the last claw hit.";
                        return;
                    }
                }
                if (equipStyle(snapshot, finishingStyle)) {
                    return;
                }
                if (!ensureProtectionPrayer(snapshot)) {
                    return;
                }
                if (activeAcid) {
                    clawStrike.step(this, snapshot, finishingLimb, unsafe, false);
                    return;
                }
                clawStrike.reset();
                perform2(snapshot, ActionType.NPC, "Attack", finishingLimb, 600);
                note = "Finishing the last low claw before it can regenerate.";
                return;
            }
            // moveClear returns true when it issued a move. That move also resets the head-turn
            // sequence.
            if (acid.moveClear(this, snapshot, unsafe)) {
                lastMoveAt = snapshot.now;
                headTurnStep = 0;
                return;
            }
            // Standing on an unsafe tile forces an escape. The exception is an acid escape tile
            // that is already planned while the current tile is in neither timed map.
            highIntegrityRequired = unsafe.contains(snapshot.tile)
                    && (acid.escapeTile == null
                    || hazardTiles.containsKey(snapshot.tile)
                    || acidTiles.containsKey(snapshot.tile));
            if (highIntegrityRequired) {
                // A walk issued within 3.6 s toward a still-safe safeTile is left to finish rather
                // than re-clicked. This requires the acid move to have started within 900 ms.
                if (safeTile != null && !snapshot.tile.equals(safeTile)
                        && !unsafe.contains(safeTile)
                        && snapshot.now - lastMoveAt < 3600L
                        && snapshot.now - acid.moveStartedAt < 900L) {
                    note = "Following the safe escape destination instead of cancelling the running path.";
                    nextActionAt = snapshot.now + 80L;
                    return;
                }
                // Acid within 75 cycles whose square covers the player forces a new escape even
                // right after a move.
                boolean currentThreatCouldHit = false;
                for (Projectile projectile : snapshot.projectiles) {
                    if (projectile.player
                            && (projectile.id == 1352 || projectile.id == 1357)
                            && projectile.arrival >= snapshot.cycle
                            && projectile.arrival - snapshot.cycle <= 75
                            && Math.max(Math.abs(snapshot.tile.x - projectile.x),
                            Math.abs(snapshot.tile.y - projectile.y))
                            <= (projectile.id == 1352 ? 4 : 1)) {
                        currentThreatCouldHit = true;
                    }
                }
                if (snapshot.now - lastMoveAt < 600L && !currentThreatCouldHit) {
                    note = "Following the current hazard escape; healing remains available.";
                    nextActionAt = snapshot.now + 80L;
                    return;
                }
                // On an acid tile, hazards are avoided outright and acid is used only as a cost.
                // Elsewhere, the nearest approach point clear of all unsafe tiles is used. A last
                // fallback accepts any tile outside unsafe.
                Point escape = acidTiles.containsKey(snapshot.tile)
                        ? SnapshotPathFinder.findPathToNearestFree(
                        snapshot, hazardTiles.keySet(), acidTiles.keySet())
                        : SnapshotPathFinder.findApproachPoint(snapshot, unsafe, null);
                if (escape == null) {
                    escape = SnapshotPathFinder.findPathToNearestFree(
                            snapshot, Collections.emptySet(), unsafe);
                }
                if (escape != null) {
                    perform2(snapshot, ActionType.WALK, "Dodge Olm hazard", escape, 160);
                    lastMoveAt = snapshot.now;
                    return;
                }
                hazardMissingSafeTile = true;
            }
        }
        // With prayer points left, nothing below runs until protection is confirmed or a prayer
        // input has been sent.
        if (snapshot.prayer > 0 && !ensureProtectionPrayer(snapshot)) {
            return;
        }
        // nextAttack is a tile to stand on: a shield, or a marked teleport tile. Once on it, the
        // player holds. Within 600 ms of the last move, the path is not re-issued.
        if (nextAttack != null) {
            Point requiredTile = new Point(nextAttack.x, nextAttack.y);
            if (snapshot.tile.equals(requiredTile)) {
                note = nextAttackIsVisibleTarget
                        ? "Holding the life-siphon shield until the attack completes."
                        : "Holding the marked teleport tile until the swap completes.";
                nextActionAt = snapshot.now + 100L;
                return;
            }
            if (snapshot.now - lastMoveAt < 600L) {
                note = nextAttackIsVisibleTarget
                        ? "Running to the life-siphon shield."
                        : "Running to the teleport marker.";
                nextActionAt = snapshot.now + 80L;
                return;
            }
            // Only the row arrays are cloned, and null rows stay null. The cell writes below then
            // never touch the snapshot's real grid.
            int[][] originalCollision = snapshot.collision;
            int[][] routingCollision = new int[originalCollision.length][];
            for (int row = 0; row < originalCollision.length; row++) {
                routingCollision[row] = originalCollision[row] == null
                        ? null : originalCollision[row].clone();
            }
            // Each unsafe tile is blocked only on this route's private copy of the collision grid.
            // The required tile itself is never blocked. When the target is a visible shield, only
            // hazard tiles and the acid avoider's own tiles are blocked, so the route may cross
            // short-lived acidTiles entries to reach the shield. isInsideRoom limits the local
            // index to 1..102, which keeps the array access in range.
            for (Point blocked : unsafe) {
                if ((!nextAttackIsVisibleTarget
                        || hazardTiles.containsKey(blocked)
                        || acid.acidTiles.contains(blocked))
                        && snapshot.isInsideRoom(blocked) && !blocked.equals(requiredTile)
                        && routingCollision[blocked.x - snapshot.baseX] != null) {
                    // Mark the tile fully blocked for this route only.
                    routingCollision[blocked.x - snapshot.baseX][blocked.y - snapshot.baseY] = 16777215;
                }
            }
            Point route;
            // The collision grid is swapped in only for the path search and restored in finally. A
            // pathfinder exception therefore never leaves the snapshot holding the modified grid.
            try {
                snapshot.collision = routingCollision;
                route = SnapshotPathFinder.findPathPoint(snapshot, requiredTile, 0, 18);
            } finally {
                snapshot.collision = originalCollision;
            }
            if (route != null) {
                perform2(snapshot, ActionType.WALK,
                        nextAttackIsVisibleTarget
                                ? "Reach the life-siphon shield"
                                : "Reach the marked teleport tile",
                        route, 150);
                lastMoveAt = snapshot.now;
                return;
            }
        }
        // While a dose settles, the ranged routine may still run after 1.2 s if the head is
        // exposed.
        if (consumptionPending(snapshot)) {
            if (headStageWindow && snapshot.now - consumedAt >= 1200L
                    && headMechanics.hasRangedLoadout(this, snapshot)) {
                headMechanics.runBetweenShots(
                        this, snapshot, snapshot.npcPart(OlmPart.HEAD), unsafe);
            }
            return;
        }
        // The head uses its own drain check. Other targets use lowStats.
        boolean statsDrained = headStageWindow
                ? OlmHeadState.isStatDrained(snapshot) : lowStats(snapshot);
        if (headStageWindow && statsDrained) {
            InventoryItem supportCleanup = findConsumable(snapshot,
                    "revitalisation", "super restore", "sanfew serum");
            if (supportCleanup != null) {
                perform2(snapshot, ActionType.ITEM, "Drink", supportCleanup, 350);
                note = "Restoring brew-drained Ranged before optional support doses.";
                return;
            }
        }
        InventoryItem sanfew = findConsumable(snapshot, "sanfew serum");
        // Sanfew is re-drunk every 6 minutes. A poison cure reuses the same timer.
        if (sanfew != null && snapshot.now >= sanfewUntil) {
            if (perform2(snapshot, ActionType.ITEM, "Drink", sanfew, 600)) {
                sanfewUntil = snapshot.now + 360_000L;
            }
            return;
        }
        if (snapshot.antivenom && snapshot.poison > 0 && snapshot.now >= sanfewUntil) {
            InventoryItem poisonCure = findConsumable(snapshot, "anti-venom",
                    "antivenom", "antidote", "antipoison", "anti-poison");
            if (poisonCure != null) {
                if (perform2(snapshot, ActionType.ITEM, "Drink", poisonCure, 600)) {
                    sanfewUntil = snapshot.now + 360_000L;
                }
                return;
            }
        }
        // Buffs and attacks run only when no acid is active and the player is not on acid with an
        // escape tile planned.
        if (!acid.isAcidActive(snapshot.now)
                && (acid.escapeTile == null || !acid.isOnAcid(snapshot))) {
            if (hazardMissingSafeTile) {
                note = "Rechecking collision and crystal hazards; maintaining health and prayer.";
                nextActionAt = snapshot.now + 100L;
                return;
            }
            statsDrained = headStageWindow
                    ? OlmHeadState.isStatDrained(snapshot) : lowStats(snapshot);
            if (statsDrained) {
                InventoryItem combatRestore = findConsumable(snapshot,
                        "revitalisation", "super restore", "sanfew serum");
                if (combatRestore != null) {
                    perform2(snapshot, ActionType.ITEM, "Drink", combatRestore, 650);
                    note = "Restoring drained combat stats before attacking.";
                    return;
                }
            }
            boolean crystalImminent = false;
            for (Projectile projectile : snapshot.projectiles) {
                if ((projectile.id == 1357 || projectile.id == 1358)
                        && projectile.arrival >= snapshot.cycle) {
                    crystalImminent = true;
                }
            }
            // Overload waits for more than 50 hp, a visible head and no crystal projectile in
            // flight. On success the tracker is set to 5 minutes, and consumptionPending clears it
            // if the dose is not confirmed.
            if (snapshot.now >= overloadUntil && snapshot.hp > 50
                    && snapshot.npcPart(OlmPart.HEAD) != null && !crystalImminent) {
                InventoryItem overload = findConsumable(snapshot, "overload");
                if (overload != null && perform2(snapshot, ActionType.ITEM, "Drink", overload, 400)) {
                    overloadUntil = snapshot.now + 300_000L;
                    return;
                }
            }
            if (snapshot.now >= prayerEnhanceUntil) {
                InventoryItem prayerEnhance = findConsumable(snapshot, "prayer enhance");
                if (prayerEnhance != null && perform2(snapshot, ActionType.ITEM, "Drink", prayerEnhance, 350)) {
                    prayerEnhanceUntil = snapshot.now + 290_000L;
                    return;
                }
            }
            NpcActor finalTarget = pickTarget(snapshot);
            // With no target, a claw the player is still interacting with is left by walking to an
            // approach point, so auto-attack stops.
            if (finalTarget == null) {
                for (NpcActor npc : snapshot.npcs) {
                    if (npc.index == snapshot.interacting
                            && (npc.part == OlmPart.LEFT || npc.part == OlmPart.RIGHT) && npc.isReady()) {
                        if (snapshot.now - lastMoveAt < 600L) {
                            nextActionAt = snapshot.now + 80L;
                            return;
                        }
                        Point avoidaneTile = SnapshotPathFinder.findApproachPoint(snapshot, unsafe, npc);
                        if (avoidaneTile != null) {
                            perform2(snapshot, ActionType.WALK,
                                    "Hold fire on the protected claws", avoidaneTile, 160);
                            lastMoveAt = snapshot.now;
                            note = "Stopped attacking while the final claws are protected.";
                            return;
                        }
                    }
                }
                note = "Waiting for the next confirmed Olm part / phase " + phase;
                nextActionAt = snapshot.now + 160L;
                return;
            }
            CombatStyle style = finalTarget.part == OlmPart.LEFT
                    ? CombatStyle.MELEE
                    : finalTarget.part == OlmPart.RIGHT
                    ? CombatStyle.MAGIC : CombatStyle.RANGED;
            if (style == CombatStyle.RANGED) {
                OlmHeadState.equipBoltsForHead(this, snapshot, finalTarget);
            }
            if (equipStyle(snapshot, style)) {
                return;
            }
            // The offensive prayer is only switched on with prayer above floor + 10. The same
            // prayer is not re-sent within 500 ms.
            String prayer = style == CombatStyle.MELEE
                    ? snapshot.maxPrayer >= 70 ? "Piety" : "Ultimate Strength"
                    : style == CombatStyle.MAGIC ? "Mystic Might" : "Eagle Eye";
            if (!snapshot.activePrayers.contains(prayer) && snapshot.prayer > config.prayerFloor + 10) {
                if (!lastPrayerSwitch.equals(prayer)) {
                    lastPrayerSwitch = prayer;
                    prayerSwitchAt = snapshot.now;
                    if (client.perform(new Action(ActionType.PRAYER, prayer, prayer, actionSerial))) {
                        nextActionAt = snapshot.now + 120L;
                        return;
                    }
                } else if (snapshot.now - prayerSwitchAt < 500L) {
                    nextActionAt = snapshot.now + 80L;
                    return;
                }
            } else {
                lastPrayerSwitch = "";
            }
            // Run is switched off on the magic return leg only when nothing is unsafe and no acid
            // is pending.
            if (style == CombatStyle.MAGIC && headTurnStep >= 3 && snapshot.runAvailable
                    && snapshot.running && !acidPending && unsafe.isEmpty()) {
                if (perform2(snapshot, ActionType.RUN, "Walk", null, 120)) {
                    note = "Saving run energy on the safe magic return leg.";
                }
                return;
            }
            if (finalTarget.part == OlmPart.HEAD) {
                headMechanics.runBetweenShots(this, snapshot, finalTarget, unsafe);
                return;
            }
            NpcActor currentHead = snapshot.npcPart(OlmPart.HEAD);
            if (currentHead != null && currentHead.size >= 3
                    && (finalTarget.part == OlmPart.HEAD || phase < 3
                    || !leftRegen && !rightRegen || !(finalTarget.healthFraction() <= 0.10))) {
                // Animations 7371..7382 are folded onto 7336..7347, so the turn and hit checks
                // below test a single set.
                int headAnimation = currentHead.animation;
                switch (headAnimation) {
                    case 7371 -> headAnimation = 7345;
                    case 7372 -> headAnimation = 7347;
                    case 7373 -> headAnimation = 7346;
                    case 7374 -> headAnimation = 7336;
                    case 7375 -> headAnimation = 7338;
                    case 7376 -> headAnimation = 7337;
                    case 7377 -> headAnimation = 7341;
                    case 7378 -> headAnimation = 7342;
                    case 7379 -> headAnimation = 7343;
                    case 7380 -> headAnimation = 7344;
                    case 7381 -> headAnimation = 7339;
                    case 7382 -> headAnimation = 7340;
                    default -> {
                    }
                }
                // forward is the side of the head the player stands on along x, with 0 treated as
                // +1. targetSide is the y side of the target, with 0 resolved as RIGHT = +1 and
                // LEFT = -1.
                int forward = Integer.signum(snapshot.tile.x - currentHead.tile.x);
                if (forward == 0) {
                    forward = 1;
                }
                int targetSide = finalTarget.part == OlmPart.HEAD ? 1
                        : Integer.signum(finalTarget.tile.y - currentHead.tile.y);
                if (targetSide == 0) {
                    targetSide = finalTarget.part == OlmPart.RIGHT ? 1 : -1;
                }
                Point cast = new Point(currentHead.tile.x + forward * 4,
                        currentHead.tile.y + targetSide);
                Point rear = new Point(currentHead.tile.x + forward * 4,
                        currentHead.tile.y - targetSide);
                // Offsets 4..6 are tried in turn for a cast, rear and middle tile that are all
                // safe. Cast and rear must also be inside the room. If none fits, the offset-4
                // tiles stay, and the check below rejects them when unsafe.
                for (int offset = 4; offset <= 6; offset++) {
                    Point candidateCast = new Point(currentHead.tile.x + forward * offset,
                            currentHead.tile.y + targetSide);
                    Point candidateRear = new Point(currentHead.tile.x + forward * offset,
                            currentHead.tile.y - targetSide);
                    Point candidateMiddle = new Point(currentHead.tile.x + forward * offset,
                            currentHead.tile.y);
                    if (snapshot.isInsideRoom(candidateCast) && snapshot.isInsideRoom(candidateRear)
                            && !unsafe.contains(candidateCast) && !unsafe.contains(candidateRear)
                            && !unsafe.contains(candidateMiddle)) {
                        cast = candidateCast;
                        rear = candidateRear;
                        break;
                    }
                }
                if (!snapshot.isInsideRoom(cast) || !snapshot.isInsideRoom(rear)
                        || unsafe.contains(cast) || unsafe.contains(rear)) {
                    headTurnStep = 0;
                    note = "Rechecking safe hand-running tiles after the current hazard.";
                    nextActionAt = snapshot.now + 100L;
                    return;
                }
                // headTurnStep runs 0 (walk to rear), 1 (wait for turn), 2 (cross and attack), 3
                // (confirm hit), 4 (return), then back to 1. perform2 resets it to 0 after every
                // walk, so each step sets headTurnStep only after perform2 has returned.
                if (headTurnStep == 0) {
                    if (!snapshot.tile.equals(rear)) {
                        if (snapshot.now - lastMoveAt < 600L) {
                            nextActionAt = snapshot.now + 80L;
                            return;
                        }
                        Point approachTile = SnapshotPathFinder.findPathPoint(snapshot, rear, 0, 18);
                        if (approachTile != null) {
                            perform2(snapshot, ActionType.WALK,
                                    "Set up the Olm head turn", approachTile, 160);
                            lastMoveAt = snapshot.now;
                        }
                        nextActionAt = snapshot.now + 100L;
                        return;
                    }
                    headTurnStep = 1;
                    stepDeadline = snapshot.now;
                    note = "Waiting for Olm to turn toward the return tile.";
                    nextActionAt = snapshot.now + 80L;
                    return;
                }
                if (headTurnStep == 1) {
                    if (!snapshot.tile.equals(rear)) {
                        headTurnStep = 0;
                        nextActionAt = snapshot.now + 80L;
                        return;
                    }
                    // The turn is accepted only from a set of animations that depends on style.
                    // After 10 s without it, the attempt ends at home.
                    boolean confirmedTurn = snapshot.now >= stepDeadline
                            && (style == CombatStyle.MELEE
                            ? headAnimation == 7337 || headAnimation == 7339
                            || headAnimation == 7343 || headAnimation == 7346
                            : headAnimation == 7338 || headAnimation == 7341
                            || headAnimation == 7344 || headAnimation == 7347);
                    if (!confirmedTurn) {
                        if (snapshot.now > stepDeadline + 10_000L) {
                            abortToHome(snapshot,
                                    "Head turn was not confirmed on the running tiles. Ending this mechanics checkpoint safely.");
                            return;
                        }
                        note = "Waiting for Olm's actual head turn before attacking.";
                        nextActionAt = snapshot.now + 80L;
                        return;
                    }
                    if (style != CombatStyle.MELEE) {
                        if (perform2(snapshot, ActionType.WALK,
                                "Cross to the casting tile", cast, 120)) {
                            lastMoveAt = snapshot.now;
                            headTurnStep = 2;
                            stepDeadline = snapshot.now + 2400L;
                        }
                        return;
                    }
                    headTurnStep = 2;
                }
                if (headTurnStep == 2) {
                    if (style != CombatStyle.MELEE && !snapshot.tile.equals(cast)) {
                        if (snapshot.now >= stepDeadline) {
                            headTurnStep = 0;
                        }
                        nextActionAt = snapshot.now + 80L;
                        return;
                    }
                    if (perform2(snapshot, ActionType.NPC, "Attack", finalTarget, 100)) {
                        headTurnStep = 3;
                        stepDeadline = snapshot.now + 6000L;
                        note = "Confirming the " + style
                                + " hit before returning to the safe tile.";
                    }
                    return;
                }
                if (headTurnStep == 3) {
                    boolean hitAnimation = style == CombatStyle.MELEE
                            ? headAnimation == 7338 || headAnimation == 7341
                            || headAnimation == 7344 || headAnimation == 7347
                            : headAnimation == 7339 || headAnimation == 7343
                            || headAnimation == 7337 || headAnimation == 7346;
                    // stepDeadline - 6000 is the time the attack was sent. A hit counts only if an
                    // attack was seen after it together with a hit animation. Otherwise the player
                    // returns after 6 s anyway.
                    boolean confirmedHit = lastAttackTick >= stepDeadline - 6000L && hitAnimation;
                    if (confirmedHit || snapshot.now >= stepDeadline) {
                        if (perform2(snapshot, ActionType.WALK,
                                "Return after the confirmed hit", rear, 120)) {
                            lastMoveAt = snapshot.now;
                            headTurnStep = 4;
                            stepDeadline = snapshot.now + 3600L;
                        }
                        return;
                    }
                    nextActionAt = snapshot.now + 80L;
                    return;
                }
                // Back on rear, the sequence waits for the next turn. Missing rear for 3.6 s
                // restarts from step 0.
                if (headTurnStep == 4) {
                    if (snapshot.tile.equals(rear)) {
                        headTurnStep = 1;
                        stepDeadline = snapshot.now;
                    } else if (snapshot.now >= stepDeadline) {
                        headTurnStep = 0;
                    }
                    note = "Returning before Olm can attack the current side.";
                    nextActionAt = snapshot.now + 80L;
                    return;
                }
            }
            // No new attack click while already interacting with this target and an attack was
            // seen within 3.6 s.
            if (snapshot.interacting == finalTarget.index
                    && snapshot.now - lastAttackTick <= 3600L) {
                nextActionAt = snapshot.now + 130L;
            } else {
                perform2(snapshot, ActionType.NPC, "Attack", finalTarget, 450);
                note = "Olm phase " + phase + " / " + finalTarget.name + " / " + style;
            }
        } else {
            note = "Keeping clear of acid; protection and healing remain active.";
            nextActionAt = snapshot.now + 100L;
        }
    }

    void abortToHome(Snapshot snapshot, String reason) {
        forceHome = true;
        forceHomeReason = reason;
        enterStage(RaidStage.HOME, snapshot.now, reason);
    }

    /**
     * The last dose is matched by slot and child index. It is confirmed when the item changes or
     * its quantity drops. The long potions wait 6 s. Others wait 1.5 s below 25% hp and 2.5 s
     * otherwise.
     */
    boolean consumptionPending(Snapshot snapshot) {
        if (lastConsumed == null) {
            return false;
        }
        InventoryItem current = snapshot.inventory.stream()
                .filter(value -> value.slot == lastConsumed.slot
                        && value.childIndex == lastConsumed.childIndex)
                .findFirst().orElse(null);
        if (current == null || current.itemId != lastConsumed.itemId
                || current.quantity < lastConsumed.quantity) {
            lastConsumed = null;
            lastProgress = snapshot.now;
            return false;
        }
        long timeout = lastConsumed.nameContains("overload")
                || lastConsumed.nameContains("sanfew serum")
                || lastConsumed.nameContains("stamina potion")
                || lastConsumed.nameContains("prayer enhance")
                ? 6000L
                : snapshot.hp * 100 < Math.max(1, snapshot.maxHp) * 25 ? 1500L : 2500L;
        if (snapshot.now - consumedAt < timeout) {
            note = "Waiting for the consumed supply to be confirmed.";
            nextActionAt = snapshot.now + 80L;
            return true;
        }
        // On a timeout, the matching cooldown is cleared so the dose can be retried.
        if (lastConsumed.nameContains("sanfew serum")) {
            sanfewUntil = 0L;
        }
        if (lastConsumed.nameContains("stamina potion")) {
            staminaCooldowns.remove(OlmPart.OTHER);
        }
        if (lastConsumed.nameContains("overload")) {
            overloadUntil = 0L;
        }
        if (lastConsumed.nameContains("prayer enhance")) {
            prayerEnhanceUntil = 0L;
        }
        lastConsumed = null;
        return false;
    }

    void heal(Snapshot snapshot) throws Exception {
        if (consumptionPending(snapshot)) {
            return;
        }
        // Earlier names win, then inventory order.
        InventoryItem supply = findConsumable(snapshot, "xeric's aid", "anglerfish", "shark", "manta ray", "monkfish");
        if (supply != null) {
            if (perform2(snapshot, ActionType.ITEM, supply.has("eat") ? "Eat" : "Drink", supply, 450)) {
                ateRecently = true;
            }
        } else {
            note = "Healing supplies exhausted. Continuing the current raid and refilling after respawn.";
        }
    }

    /**
     * A walk issued within 3.6 s that has not reached its destination stops on a crystal tile.
     */
    boolean shieldStop(Snapshot snapshot) {
        return safeTile != null && !safeTile.equals(snapshot.tile)
                && snapshot.now - lastMoveAt < 3600L
                && OlmHeadState.isCrystalOnTile(snapshot);
    }

    /**
     * Healing is held back while an overload ends within 6 s. For example, 4000 ms remaining holds
     * it and 7000 ms does not. Low hp, hazards, acid and incoming projectiles override this.
     */
    boolean waitForOverload(Snapshot snapshot) {
        long remaining = overloadUntil - snapshot.now;
        if (remaining <= 0 || remaining > 6000
                || snapshot.hp * 100 < Math.max(1, snapshot.maxHp)
                * (OlmHeadState.isHeadExposed(snapshot) ? 75 : 65)
                || OlmHeadState.isCrystalOnTile(snapshot)
                || acid.isAcidActive(snapshot.now)
                || hazardTiles.containsKey(snapshot.tile)
                || acidTiles.containsKey(snapshot.tile)) {
            return false;
        }
        for (Projectile projectile : snapshot.projectiles) {
            if (projectile.arrival >= snapshot.cycle
                    && (projectile.id == 1351
                    || projectile.player
                    && projectile.target == -snapshot.noTarget - 1
                    && projectile.arrival - snapshot.cycle <= 90)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A true result means a partial dose was found, even if the drop click failed.
     */
    boolean dropDose(Snapshot snapshot) throws Exception {
        for (InventoryItem item : snapshot.inventory) {
            if ((item.nameContains("overload") || item.nameContains("xeric's aid")
                    || item.nameContains("revitalisation") || item.nameContains("prayer enhance"))
                    && !item.name.endsWith("(4)") && item.has("drop")) {
                if (perform2(snapshot, ActionType.ITEM, "Drop", item, 180)) {
                    note = "Replacing a preparation dose with a full free raid potion before Olm.";
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks indexes 0, 1, 2, 4 and 6 against 75% of level. For example, level 99 with 74 counts
     * as low because 7400 < 7425. Index 6 is also low under min(75, level). Fewer than 7 entries
     * counts as not low.
     */
    static boolean lowStats(Snapshot snapshot) {
        if (snapshot.levels == null || snapshot.stats == null
                || snapshot.levels.length < 7 || snapshot.stats.length < 7) {
            return false;
        }
        for (int index : new int[]{0, 1, 2, 4, 6}) {
            if (snapshot.stats[index] * 100 < snapshot.levels[index] * 75) {
                return true;
            }
        }
        return snapshot.stats[6] < Math.min(75, snapshot.levels[6]);
    }

    /**
     * True means the caller may continue. In FIGHT, no prayer points or an unavailable prayer
     * count as true. Outside FIGHT, 5 s without confirmation stops the session.
     */
    boolean ensureProtectionPrayer(Snapshot snapshot) throws Exception {
        if (stage == RaidStage.FIGHT && snapshot.prayer <= 0) {
            return true;
        }
        if (snapshot.activePrayers.contains(protection)) {
            lastProtectionWanted = "";
            protectionSentAt = 0L;
            protectionStartedAt = 0L;
            return true;
        }
        if (!lastProtectionWanted.equals(protection)) {
            lastProtectionWanted = protection;
            protectionStartedAt = snapshot.now;
            protectionSentAt = 0L;
        }
        if (stage == RaidStage.FIGHT && snapshot.unavailablePrayers.contains(protection)) {
            return true;
        }
        if (snapshot.now - protectionStartedAt >= 5000 && stage != RaidStage.FIGHT) {
            stopWith("Protection prayer was not confirmed. Staying outside Olm; check Prayer and press Play.");
            return false;
        }
        if (protectionSentAt != 0L && snapshot.now - protectionSentAt < 500L) {
            if (stage == RaidStage.FIGHT) {
                return true;
            }
            note = "Confirming " + protection + " before "
                    + (stage == RaidStage.FIGHT ? "continuing the fight." : "crossing the barrier.");
            nextActionAt = snapshot.now + 80L;
            return false;
        }
        // Send failures are logged, and the send time is still stamped, so a retry follows after
        // 500 ms.
        try {
            client.perform(new Action(ActionType.PRAYER, protection, protection, actionSerial));
        } catch (Exception error) {
            ThievingAgent.log("Roat protection input unavailable: "
                    + ReflectUtil.rootCause(error).getClass().getSimpleName());
        }
        protectionSentAt = snapshot.now;
        note = "Confirming " + protection + " before "
                + (stage == RaidStage.FIGHT ? "continuing the fight." : "crossing the barrier.");
        nextActionAt = snapshot.now + 80L;
        return false;
    }

    /**
     * True means an equip is in progress or an error was raised. False means all of the style's
     * switches are worn. Changing style resets all counters and the head-turn sequence.
     */
    boolean equipStyle(Snapshot snapshot, CombatStyle style) throws Exception {
        if (styleLock != style) {
            lastCandidate = -1;
            headTurnStep = 0;
            equipTries = equipAttempts = 0;
            stepDeadline = 0L;
            styleLock = style;
        }
        for (int itemId : config.switches.getOrDefault(style, Collections.emptyList())) {
            if (snapshot.hasEquipped(itemId)) {
                continue;
            }
            if (lastCandidate == itemId && snapshot.now - equipStartedAt < 1500) {
                note = "Waiting for " + style.name().toLowerCase(Locale.ROOT) + " equipment to be confirmed.";
                nextActionAt = snapshot.now + 80L;
                return true;
            }
            InventoryItem item = snapshot.inventoryItem(itemId);
            if (item == null) {
                if (lastCandidate != itemId) {
                    lastCandidate = itemId;
                    equipStartedAt = snapshot.now;
                    StringBuilder detail = new StringBuilder("Roat gear missing candidate: ")
                            .append(style).append(" id=").append(itemId).append(" equipped=");
                    for (InventoryItem worn : snapshot.equipped) {
                        detail.append(worn.slot).append(':').append(worn.itemId)
                                .append(':').append(worn.name).append(' ');
                    }
                    detail.append(" inventory=");
                    for (InventoryItem inventoryItem : snapshot.inventory) {
                        detail.append(inventoryItem.slot).append(':').append(inventoryItem.itemId)
                                .append(':').append(inventoryItem.name).append(' ');
                    }
                    ThievingAgent.log(detail.toString());
                }
                // A missing item gets 2.5 s for an incomplete snapshot before the error.
                if (snapshot.now - equipStartedAt < 2500L) {
                    note = "Rechecking " + style + " equipment after an incomplete gear snapshot...";
                    nextActionAt = snapshot.now + 80L;
                    return true;
                }
                String missingGear = "Missing " + style + " switch item " + itemId
                        + " after repeated snapshots. Check the gear before Play.";
                if (snapshot.inRaid) {
                    abortToHome(snapshot, missingGear);
                } else {
                    stopWith(missingGear);
                }
                return true;
            }
            String action = LoadoutValidator.equipVerb(item);
            if (action == null) {
                String unsupported = "Cannot equip " + item.name + " for " + style
                        + "; no native Wear, Wield or Equip action.";
                if (snapshot.inRaid) {
                    abortToHome(snapshot, unsupported);
                } else {
                    stopWith(unsupported);
                }
                return true;
            }
            if (lastCandidate != itemId) {
                lastCandidate = itemId;
                equipTries = 0;
            }
            if (equipTries >= 3) {
                String equipFailure = "Equipment change was not confirmed: " + item.name + " / "
                        + style + ". Check the item requirements.";
                if (snapshot.inRaid) {
                    abortToHome(snapshot, equipFailure);
                } else {
                    stopWith(equipFailure);
                }
                return true;
            }
            // The total limit is max(6, 3 × items). For example, 4 items allow 12 attempts.
            if (equipAttempts >= Math.max(6, config.switches.get(style).size() * 3)) {
                String invalidSetup = "Incompatible " + style
                        + " switches. Use one item per equipment position in this block.";
                if (snapshot.inRaid) {
                    abortToHome(snapshot, invalidSetup);
                } else {
                    stopWith(invalidSetup);
                }
                return true;
            }
            if (perform2(snapshot, ActionType.ITEM, action, item, 90)) {
                equipStartedAt = snapshot.now;
                equipTries++;
                equipAttempts++;
                note = "Equipping " + style.name().toLowerCase(Locale.ROOT)
                        + ": " + item.name;
            }
            return true;
        }
        lastCandidate = -1;
        equipAttempts = equipTries = 0;
        return false;
    }

    /**
     * Regenerating, untargetable or held claws are skipped.
     */
    NpcActor pickTarget(Snapshot snapshot) {
        NpcActor leftTarget = leftRegen ? null : snapshot.npcPart(OlmPart.LEFT);
        NpcActor rightTarget = rightRegen ? null : snapshot.npcPart(OlmPart.RIGHT);
        NpcActor headTarget = snapshot.npcPart(OlmPart.HEAD);
        if (leftTarget != null && (!leftTarget.targetable || leftTarget.animation == 7357
                || leftTarget.animation >= 7363 && leftTarget.animation <= 7369
                || staminaCooldowns.getOrDefault(OlmPart.LEFT, 0L) > snapshot.now)) {
            leftTarget = null;
        }
        if (rightTarget != null && (!rightTarget.targetable
                || staminaCooldowns.getOrDefault(OlmPart.RIGHT, 0L) > snapshot.now)) {
            rightTarget = null;
        }
        NpcActor currentLeft = snapshot.npcPart(OlmPart.LEFT);
        // In phase 3, fire is held when the RIGHT claw is at 10% or less while the LEFT claw is
        // alive and either not selectable or acid is active.
        if (phase >= 3 && !leftRegen && !rightRegen
                && rightTarget != null && rightTarget.healthFraction() <= 0.10
                && currentLeft != null && currentLeft.isReady() && (leftTarget == null
                || acid.isAcidActive(snapshot.now))) {
            return null;
        }
        // In phases 1 and 2, the RIGHT claw goes first. In phase 3, the LEFT claw goes first until
        // it is at 15% or less, then the RIGHT claw unless it is at 10% or less. The head is
        // targeted only after both claws are down in phase 3.
        if (leftTarget != null && rightTarget != null && leftTarget.isReady() && rightTarget.isReady()) {
            if (phase >= 3) {
                if (leftTarget.healthFraction() <= 0.15) {
                    return rightTarget.healthFraction() <= 0.10 ? leftTarget : rightTarget;
                }
                return leftTarget;
            }
            return rightTarget;
        }
        if (rightTarget != null && rightTarget.isReady() && rightTarget.targetable) {
            return rightTarget;
        }
        if (leftTarget != null && leftTarget.isReady() && leftTarget.targetable) {
            return leftTarget;
        }
        if (phase >= 3 && leftRegen && rightRegen && headTarget != null
                && headTarget.isReady() && headTarget.targetable) {
            return headTarget;
        }
        return null;
    }

    boolean restockSupplies(Snapshot snapshot) throws Exception {
        // A full inventory drops empty vials first.
        if (snapshot.inventory.size() >= 28) {
            for (InventoryItem item : snapshot.inventory) {
                String name = ReflectUtil.cleanLowerText(item.name);
                if (item.has("drop") && (name.equals("vial") || name.equals("gourd vial")
                        || name.equals("empty gourd vial"))) {
                    perform2(snapshot, ActionType.ITEM, "Drop", item, 180);
                    note = "Making room for fresh free raid supplies.";
                    return true;
                }
            }
        }
        String[] names = {"overload", "xeric's aid", "revitalisation", "prayer enhance"};
        int reservedForItems = 28;
        for (InventoryItem item : snapshot.inventory) {
            if (!item.nameContains("overload")
                    && !item.nameContains("xeric's aid")
                    && !item.nameContains("revitalisation")
                    && !item.nameContains("prayer enhance")
                    && !item.nameContains("vial")) {
                reservedForItems--;
            }
        }
        int usefulPotionSlots = reservedForItems >= 11 ? 6 : reservedForItems >= 10 ? 5 : 4;
        int[] required = {1, usefulPotionSlots, 3, 1};
        // A purchase counts once this item's count rises above the count before it. After 5 s the
        // buy is retried, and after 3 attempts the session stops.
        if (!pendingBuy.isEmpty()) {
            long bought = snapshot.inventory.stream()
                    .filter(item -> item.nameContains(pendingBuy)).count();
            if (bought > buyCount) {
                pendingBuy = "";
                buyAttempts = 0;
                lastProgress = snapshot.now;
            } else if (snapshot.now - buyAt < 5000L) {
                note = "Waiting for the free " + pendingBuy + " bottle to appear in inventory...";
                nextActionAt = snapshot.now + 120L;
                return true;
            } else if (buyAttempts >= 3) {
                stopWith("Free raid supply purchase was not confirmed: " + pendingBuy
                        + ". Remaining in the preparation room.");
                return true;
            } else {
                pendingBuy = "";
            }
        }
        // Supplies are restocked in name order. An open widget is used first, then shop items.
        // After that the tick waits for an open shop, or opens the supply object.
        for (int index = 0; index < names.length; index++) {
            String kind = names[index];
            long current = snapshot.inventory.stream()
                    .filter(item -> item.nameContains(kind)).count();
            if (current >= required[index]) {
                continue;
            }
            for (WidgetOption widget : snapshot.widgets) {
                if (widget.nameContains(kind)) {
                    for (String action : new String[]{"Buy-1", "Take-1", "Withdraw-1"}) {
                        if (widget.actions.stream()
                                .anyMatch(value -> GameBinding.optionMatches(value, action))) {
                            buyOrWithdraw(snapshot, kind, current, ActionType.WIDGET,
                                    action, widget);
                            return true;
                        }
                    }
                }
            }
            for (InventoryItem item : snapshot.shopItems) {
                if (item.nameContains(kind)) {
                    boolean buyMode = inPreparationRoom(snapshot)
                            || snapshot.widgets.stream().anyMatch(widget -> widget.child == item.childIndex
                            && widget.actions.stream()
                            .anyMatch(action -> GameBinding.optionMatches(action, "Buy-1")));
                    buyOrWithdraw(snapshot, kind, current, ActionType.ITEM,
                            buyMode ? "Buy-1" : "Withdraw-1", item);
                    return true;
                }
            }
            if (inPreparationRoom(snapshot)) {
                note = "Waiting for the free " + kind + " stock in the open raid supply shop.";
                nextActionAt = snapshot.now + 250L;
                return true;
            }
            SceneObject supplies = findSupplyObject(snapshot);
            if (supplies != null) {
                interactObject(snapshot, supplies, "Open", "Search", "Use");
                return true;
            }
            note = "Need free " + kind + " supplies. Waiting for the actual storage interface.";
            nextActionAt = snapshot.now + 500L;
            return true;
        }
        return false;
    }

    void buyOrWithdraw(
            Snapshot snapshot,
            String kind,
            long beforeCount,
            ActionType type,
            String action,
            Object target
    ) throws Exception {
        if (perform2(snapshot, type, action, target, 450)) {
            pendingBuy = kind;
            buyCount = beforeCount;
            buyAt = snapshot.now;
            buyAttempts++;
        }
    }

    static boolean hasFullKit(Snapshot snapshot) {
        String[] names = {"overload", "xeric's aid", "revitalisation", "prayer enhance"};
        int reservedForItems = 28;
        for (InventoryItem item : snapshot.inventory) {
            if (!item.nameContains("overload")
                    && !item.nameContains("xeric's aid")
                    && !item.nameContains("revitalisation")
                    && !item.nameContains("prayer enhance")
                    && !item.nameContains("vial")) {
                reservedForItems--;
            }
        }
        int usefulPotionSlots = reservedForItems >= 11 ? 6 : reservedForItems >= 10 ? 5 : 4;
        int[] required = {1, usefulPotionSlots, 3, 1};
        for (int index = 0; index < names.length; index++) {
            String name = names[index];
            if (snapshot.inventory.stream().filter(item -> item.nameContains(name)).count() < required[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches "forfeit" text on a dialogue widget.
     */
    static boolean forfeitPrompt(Snapshot snapshot) {
        return snapshot.widgets.stream().anyMatch(widget -> (DialogueMatcher.inRange(widget.group, widget.child)
                || widget.child == widget.group + 1
                && DialogueMatcher.inRange(widget.group, widget.group + 2))
                && ReflectUtil.cleanLowerText(widget.text).contains("forfeit"));
    }

    boolean confirmReturn(Snapshot snapshot) throws Exception {
        if (stage != RaidStage.HOME || !forfeitPrompt(snapshot)) {
            return false;
        }
        for (WidgetOption widget : snapshot.widgets) {
            if (DialogueMatcher.inRange(widget.group, widget.child)
                    && (DialogueMatcher.normalize(widget.text).equals("yes forfeit")
                    || DialogueMatcher.normalize(widget.text).equals("yes"))
                    && perform2(snapshot, ActionType.WIDGET, "Confirm deliberate return",
                    widget, 650)) {
                pendingWidget = widget;
                pendingAt = snapshot.now;
                pendingTries++;
                note = "Confirming the deliberate return to Home.";
                return true;
            }
        }
        return false;
    }

    static boolean inPreparationRoom(Snapshot snapshot) {
        return snapshot.widgets.stream().anyMatch(widget -> widget.nameContains("xeric")
                && widget.nameContains("supplies"));
    }

    /**
     * A reward counts when a bankable item exceeds both the pre-fight count and the highest count
     * seen. raidsDone rises once per raid.
     */
    void handleReward(Snapshot snapshot) throws Exception {
        boolean gainedBankableReward = false;
        for (InventoryItem item : snapshot.inventory) {
            if (!isBankable(item)) {
                continue;
            }
            int before = Math.max(rewardSnapshot.getOrDefault(item.itemId, 0),
                    rewardCounts.getOrDefault(item.itemId, 0));
            if (item.quantity > before) {
                rewardCounts.put(item.itemId, item.quantity);
                gainedBankableReward = true;
            }
        }
        if (gainedBankableReward) {
            lastProgress = snapshot.now;
            if (!rewardCounted) {
                raidsDone++;
                rewardCounted = true;
            }
        }
        // Above 22 items, raid potions and vials are dropped before collecting.
        if (snapshot.inventory.size() > 22) {
            InventoryItem strippable = snapshot.inventory.stream().filter(item -> item.nameContains("xeric's aid")
                    || item.nameContains("revitalisation") || item.nameContains("overload")
                    || item.nameContains("prayer enhance") || item.nameContains("vial"))
                    .filter(item -> item.has("drop")).findFirst().orElse(null);
            if (strippable != null) {
                perform2(snapshot, ActionType.ITEM, "Drop", strippable, 300);
                return;
            }
        }
        if (rewards.handleRewards(this, snapshot)) {
            return;
        }
        for (WidgetOption widget : snapshot.widgets) {
            if ((widget.nameContains("collect") || widget.nameContains("take all")
                    || widget.actions.stream()
                    .anyMatch(action -> ReflectUtil.cleanLowerText(action).contains("collect")))
                    && perform2(snapshot, ActionType.WIDGET, "Collect", widget, 700)) {
                return;
            }
        }
        // HOME follows 2.4 s after the last gain.
        if (rewardCounted && snapshot.now - lastProgress >= 2400L) {
            enterStage(RaidStage.HOME, snapshot.now,
                    "Rewards confirmed. Returning to Home to bank.");
            return;
        }
        SceneObject rewardChest = findObject(snapshot, "reward chest", "ancient chest");
        if (rewardChest != null && !rewardCounted) {
            interactObject(snapshot, rewardChest, "Search", "Open", "Claim");
        } else {
            note = rewardCounted ? "Waiting for all reward items to settle..."
                    : "Waiting for a reward receipt; no completion counted yet.";
            nextActionAt = snapshot.now + 300;
        }
    }

    /**
     * The magic setup is re-equipped only when every magic switch item is present.
     */
    void handleHome(Snapshot snapshot) throws Exception {
        boolean magicAvailable = true;
        for (int itemId : config.switches.getOrDefault(CombatStyle.MAGIC, Collections.emptyList())) {
            if (!snapshot.hasEquipped(itemId) && snapshot.inventoryItem(itemId) == null) {
                magicAvailable = false;
            }
        }
        if (!snapshot.inRaid && !snapshot.bank && config.useSwitches
                && magicAvailable && equipStyle(snapshot, CombatStyle.MAGIC)) {
            return;
        }
        if (!snapshot.inRaid && findObject(snapshot, "bank booth", "bank chest") != null) {
            enterStage(RaidStage.BANK, snapshot.now, forceHome
                    ? "Attempt ended. Banking carried items before stopping."
                    : "Banking confirmed raid rewards; keeping the current kit.");
        } else if (confirmReturn(snapshot)) {
        } else if (forfeitPrompt(snapshot)) {
            stopWith("The deliberate return prompt could not be confirmed safely.");
        } else if (snapshot.widgets.stream().anyMatch(widget -> DialogueMatcher.inRange(widget.group, widget.child))
                && selectWidget(snapshot, "leave", "exit", "yes", "continue")) {
        } else if (snapshot.inRaid) {
            // Inside the raid, a heal at 35% or below runs before leaving. Leave Raid is clicked
            // at most once every 6 s.
            if (snapshot.hp * 100 <= Math.max(1, snapshot.maxHp) * 35
                    && findConsumable(snapshot, "xeric's aid", "anglerfish", "shark") != null) {
                heal(snapshot);
                return;
            }
            WidgetOption leaveRaid = snapshot.widgets.stream().filter(widget -> widget.text.equalsIgnoreCase("Leave Raid"))
                    .findFirst().orElse(null);
            if (leaveRaid != null && (leaveRaidAt == 0L || snapshot.now - leaveRaidAt >= 6000)) {
                if (perform2(snapshot, ActionType.WIDGET, "Leave Raid", leaveRaid, 500)) {
                    leaveRaidAt = snapshot.now;
                }
            } else {
                note = "Waiting for Leave Raid and its server response; Home teleport is unavailable inside the raid.";
                nextActionAt = snapshot.now + 150L;
            }
        } else {
            leaveRaidAt = 0L;
            perform2(snapshot, ActionType.COMMAND, "home", "home", 1800);
        }
    }

    /**
     * Consumables, raid potions, vials and switch items are never banked. Starting items are
     * banked only if they are coins or pk points.
     */
    boolean isBankable(InventoryItem item) {
        if (item.has("drink") || item.has("eat") || item.nameContains("overload")
                || item.nameContains("xeric's aid") || item.nameContains("revitalisation")
                || item.nameContains("prayer enhance") || item.nameContains("vial")) {
            return false;
        }
        for (List<Integer> switches : config.switches.values()) {
            if (switches.contains(item.itemId)) {
                return false;
            }
        }
        return !savedItems.containsKey(item.itemId) || item.nameContains("pk point")
                || item.nameContains("coins");
    }

    void handleBank(Snapshot snapshot) throws Exception {
        // Restoring a named kit runs first. The outdoor restock runs only when there is no kit.
        boolean presetRestore = KitLoader.hasKitName(config) && !kit.done;
        if (presetRestore && kit.advance(this, snapshot)) {
            return;
        }
        if (!snapshot.bank) {
            if (!presetRestore && bank.runRestock(this, snapshot)) {
                return;
            }
            SceneObject booth = findObject(snapshot, "bank booth", "bank chest");
            if (booth != null) {
                interactObject(snapshot, booth, "Bank", "Use", "Open");
                return;
            }
            for (NpcActor npc : snapshot.npcs) {
                if (ReflectUtil.cleanLowerText(npc.name).equals("banker")) {
                    perform2(snapshot, ActionType.NPC, "Bank", npc, 700);
                    return;
                }
            }
            enterStage(RaidStage.HOME, snapshot.now,
                    "Bank location changed. Returning Home before restoring the current kit.");
            return;
        }
        for (InventoryItem item : snapshot.inventory) {
            if (item.nameContains("xeric's aid") || item.nameContains("revitalisation")
                    || item.nameContains("overload") || item.nameContains("prayer enhance")) {
                perform2(snapshot, ActionType.ITEM, "Deposit-All", item, 300);
                return;
            }
        }
        if (bank.runRestock(this, snapshot)) {
            return;
        }
        for (InventoryItem item : snapshot.inventory) {
            if (item.nameContains("vial") || !savedItems.containsKey(item.itemId) && isBankable(item)) {
                perform2(snapshot, ActionType.ITEM, "Deposit-All", item, 300);
                return;
            }
        }
        if (!pendingBuy.isEmpty()) {
            long withdrawn = 0;
            for (InventoryItem item : snapshot.inventory) {
                if (item.nameContains(pendingBuy) && item.name.contains("(4)") && item.has("drink")) {
                    withdrawn++;
                }
            }
            if (withdrawn > buyCount) {
                pendingBuy = "";
                buyAttempts = 0;
                lastProgress = snapshot.now;
            } else if (snapshot.now - buyAt < 5000L) {
                note = "Waiting for the full " + pendingBuy + " bank withdrawal...";
                nextActionAt = snapshot.now + 150L;
                return;
            } else if (buyAttempts >= 3) {
                stopWith("Full potion withdrawal was not confirmed: " + pendingBuy
                        + ". Check the bank's item/note mode.");
                return;
            } else {
                pendingBuy = "";
            }
        }
        // Exactly two full sanfew and two full stamina potions are kept. Partial doses, or all of
        // a kind above two, are deposited and then refilled one at a time.
        for (String supportName : new String[]{"sanfew serum", "stamina potion"}) {
            int fullSupportDoses = 0;
            for (InventoryItem item : snapshot.inventory) {
                if (item.nameContains(supportName) && item.has("drink") && item.name.contains("(4)")) {
                    fullSupportDoses++;
                }
            }
            for (InventoryItem item : snapshot.inventory) {
                if (item.nameContains(supportName) && item.has("drink")
                        && (!item.name.contains("(4)") || fullSupportDoses > 2)) {
                    perform2(snapshot, ActionType.ITEM, "Deposit-All", item, 800);
                    note = "Banking used " + supportName + " before refilling two full bottles.";
                    return;
                }
            }
            if (fullSupportDoses < 2) {
                InventoryItem availableSupply = null;
                for (InventoryItem item : snapshot.shopItems) {
                    if (item.nameContains(supportName) && item.name.contains("(4)")
                            && item.quantity > 0) {
                        availableSupply = item;
                        break;
                    }
                }
                if (availableSupply == null) {
                    stopWith("Restock required: keep full " + supportName
                            + "(4) in your bank. Two full bottles are required per trip.");
                    return;
                }
                buyOrWithdraw(snapshot, supportName, fullSupportDoses,
                        ActionType.ITEM, "Withdraw-1", availableSupply);
                if (active) {
                    note = "Refilling " + supportName + ": " + fullSupportDoses + " / 2 full bottles.";
                }
                return;
            }
        }
        StringBuilder bankDiagnostic = new StringBuilder("Roat bank restock ready:");
        for (InventoryItem item : snapshot.inventory) {
            bankDiagnostic.append(" ").append(item.slot).append(":").append(item.name);
        }
        ThievingAgent.log(bankDiagnostic.toString());
        if (config.useSwitches && config.switches.containsKey(CombatStyle.MAGIC)) {
            boolean restored = true;
            for (Integer required : config.switches.get(CombatStyle.MAGIC)) {
                if (!snapshot.hasEquipped(required)) {
                    restored = false;
                }
            }
            if (!restored) {
                if (perform2(snapshot, ActionType.CLOSE, "Close", null, 400)) {
                    enterStage(RaidStage.HOME, snapshot.now,
                            "Restoring the worn magic setup and the six melee inventory slots before the next run.");
                }
                return;
            }
        }
        if (forceHome) {
            forceHome = false;
            stopWith("Attempt ended: " + forceHomeReason + " Current gear retained. Review the attempt before pressing Play.");
        } else if (config.repeat && (config.maxRaids <= 0 || raidsDone < config.maxRaids)) {
            if (perform2(snapshot, ActionType.CLOSE, "Close", null, 400)) {
                phase = 1;
                chambersCommanded = olmDefeated = clawsPaired = rightRegen = leftRegen = false;
                barrierTile = passageTile = safeTile = null;
                passageSeen = fightEntered = passageCrossed = false;
                headTurnStep = 0;
                lastMoveAt = lastAttackTick = stepDeadline = 0L;
                protection = "Protect from Magic";
                lastHeadHp = lastRightHp = lastLeftHp = -1;
                regenDeadline = regenStartedAt = 0L;
                prayerEnhanceUntil = overloadUntil = 0L;
                rewardSnapshot = Collections.emptyMap();
                rewardCounts.clear();
                hazardTiles.clear();
                acidTiles.clear();
                acid.reset();
                lastConsumed = null;
                ateRecently = false;
                staminaCooldowns.clear();
                bankPending = true;
                timer.noteProgress(raidsDone);
                headMechanics.restoreRangedGear(this);
                // With a kit and switches, the switches are re-read through the next preflight.
                if (KitLoader.hasKitName(config) && config.useSwitches) {
                    gearChecked = false;
                    config.switches.clear();
                }
                List<String> restockProblems = preflightIssues(snapshot);
                if (!restockProblems.isEmpty()) {
                    stopWith("Restock before repeating: " + String.join("; ", restockProblems));
                } else {
                    enterStage(RaidStage.TRAVEL, snapshot.now,
                            "Rewards banked. Starting the next Normal raid...");
                }
            }
        } else {
            stopWith("Finished " + raidsDone + " confirmed Normal CoX raid(s). Rewards banked.");
        }
    }

    /**
     * The clicked option must disappear, or show "please wait", within 4 s. Otherwise it is
     * re-clicked, and after 3 tries the session stops. Tries reset only on confirmation.
     */
    boolean checkPendingWidget(Snapshot snapshot) {
        if (pendingWidget == null) {
            return false;
        }
        WidgetOption expected = pendingWidget;
        boolean similarStillExists = snapshot.widgets.stream().anyMatch(widget -> widget.child == expected.child
                && widget.group == expected.group
                && (DialogueMatcher.normalize(widget.text).equals(
                        DialogueMatcher.normalize(expected.text))
                || DialogueMatcher.normalize(widget.text).equals("please wait")));
        if (similarStillExists) {
            if (snapshot.now - pendingAt < 4000L) {
                note = "Waiting for RoatPkz to confirm '" + expected.text + "'...";
                nextActionAt = snapshot.now + 120L;
                return true;
            } else if (pendingTries >= 3) {
                stopWith("RoatPkz did not confirm '" + expected.text + "' after three attempts. Check the active raid dialogue.");
                return true;
            } else {
                pendingWidget = null;
            }
        } else {
            if (DialogueMatcher.matchesCommand(expected.text, "begin the raid")) {
                passageSeen = true;
            }
            pendingWidget = null;
            pendingTries = 0;
            lastProgress = snapshot.now;
        }
        return false;
    }

    /**
     * Names are tried in priority order, and "challenge" options are never clicked. Only dialogue
     * widgets are tracked as pending.
     */
    boolean selectWidget(Snapshot snapshot, String... names) throws Exception {
        for (String name : names) {
            for (WidgetOption widget : snapshot.widgets) {
                if (DialogueMatcher.matchesCommand(widget.text, name) && !widget.nameContains("challenge")
                        && (widget.actions.size() > 0 || widget.nameContains("continue")
                        || DialogueMatcher.inRange(widget.group, widget.child))) {
                    if (perform2(snapshot, ActionType.WIDGET, name, widget, 650)) {
                        if (DialogueMatcher.inRange(widget.group, widget.child)) {
                            pendingWidget = widget;
                            pendingAt = snapshot.now;
                            pendingTries++;
                        }
                        note = "Selecting '" + widget.text + "'...";
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * "supply" names beat "storage", then the nearest wins. An open, search or use action is
     * required.
     */
    static SceneObject findSupplyObject(Snapshot snapshot) {
        return snapshot.sceneObjects.stream()
                .filter(object -> (object.nameContains("supply") || object.nameContains("storage"))
                        && (object.has("Open") || object.has("Search") || object.has("Use")))
                .min(Comparator.<SceneObject>comparingInt(object -> object.nameContains("supply") ? 0 : 1)
                        .thenComparingDouble(object -> snapshot.tile.distanceSq(object.tile())))
                .orElse(null);
    }

    static SceneObject findObject(Snapshot snapshot, String... names) {
        return snapshot.sceneObjects.stream()
                .filter(object -> Arrays.stream(names).anyMatch(object::nameContains))
                .min(Comparator.comparingDouble(object -> snapshot.tile.distanceSq(object.tile())))
                .orElse(null);
    }

    /**
     * The first listed action the object has is used. If none, the tick backs off 500 ms and
     * returns false.
     */
    boolean interactObject(Snapshot snapshot, SceneObject object, String... actions) throws Exception {
        for (String action : actions) {
            if (object.has(action)) {
                return perform2(snapshot, ActionType.OBJECT, action, object, 800);
            }
        }
        note = "No supported action on " + object.name + ": " + object.actions;
        nextActionAt = snapshot.now + 500L;
        return false;
    }

    static InventoryItem findConsumable(Snapshot snapshot, String... names) {
        for (String name : names) {
            for (InventoryItem item : snapshot.inventory) {
                if (item.nameContains(name) && (item.has("drink") || item.has("eat"))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Uses the dominant axis from barrier to head, with ties going to y. For barrier (10,10) and
     * head (20,12), x 11 is past and x 10 is not. The long cast avoids int overflow.
     */
    static boolean isPastLine(Point tile, Point barrier, Point head) {
        if (tile == null || barrier == null || head == null) {
            return false;
        }
        int deltaX = head.x - barrier.x;
        int deltaY = head.y - barrier.y;
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            return (long) (tile.x - barrier.x) * deltaX > 0;
        }
        return (long) (tile.y - barrier.y) * deltaY > 0;
    }

    /**
     * A success waits a jittered delay. A failure waits 350 ms, and 8 failures in a row stop the
     * session. A successful walk records its destination as safeTile and resets the head-turn
     * state.
     */
    boolean perform2(Snapshot snapshot, ActionType type, String target, Object argument, long baseDelay) throws Exception {
        if (!active || paused) {
            return false;
        }
        boolean success = client.perform(new Action(type, target, argument, actionSerial));
        nextActionAt = snapshot.now + (success ? RandomJitter.jitter(rng, baseDelay) : 350L);
        if (success) {
            timer.setPromptAt(snapshot.now);
            if (type == ActionType.WALK && argument instanceof Point) {
                safeTile = new Point((Point) argument);
                headTurnStep = 0;
                stepDeadline = 0L;
            }
            // Eating or drinking sets a 1.2 s window in which animations are not counted as
            // attacks, and tracks the item for consumptionPending.
            if (type == ActionType.ITEM && (target.equals("Drink") || target.equals("Eat"))) {
                consumeUntil = snapshot.now + 1200L;
                headTurnStep = 0;
                stepDeadline = 0L;
                if (stage == RaidStage.FIGHT) {
                    safeTile = null;
                }
                if (argument instanceof InventoryItem) {
                    lastConsumed = (InventoryItem) argument;
                    consumedAt = snapshot.now;
                    if (lastConsumed.nameContains("sanfew serum")) {
                        sanfewUntil = snapshot.now + 360_000L;
                    }
                    ThievingAgent.log("Roat supply: " + target + " " + lastConsumed.name
                            + " slot=" + lastConsumed.slot
                            + " hp=" + snapshot.hp + " prayer=" + snapshot.prayer);
                }
            }
            failedActions = 0;
        } else if (++failedActions >= 8) {
            stopWith("Native action was not confirmed: " + type + " / " + target
                    + ". Check Status; no fallback packets were sent.");
        }
        return success;
    }

    /**
     * Quantities are summed across slots that hold the same id.
     */
    static Map<Integer, Integer> sumByItem(List<InventoryItem> items) {
        Map<Integer, Integer> sums = new HashMap<>();
        for (InventoryItem item : items) {
            sums.merge(item.itemId, item.quantity, Integer::sum);
        }
        return sums;
    }
}
