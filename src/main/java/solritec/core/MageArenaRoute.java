/*
 * Moves the player between the Mage Bank and the Mage Arena. Each loop pass locates the player's
 * zone, picks one lever, web or portal that routeAction accepts, and sends a single action through
 * runBoundedRoute, until the destination zone is reached or 120s pass. Webs need a slash weapon,
 * and WebCut follows each cut through its chat receipts and the walk across it. On arrival the
 * staff is re-equipped, and when the destination is the arena, Protect from Magic is enabled and
 * Flames is cast through FlamesAutocast. MageArena.protectRequested stays true while the loop runs
 * and is cleared in finally.
 */
package solritec.core;

import static solritec.core.ThievingAgent.client;
import static solritec.core.ThievingAgent.getField2;
import static solritec.core.ThievingAgent.nowMillis;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import solritec.core.ThievingAgent.RunStopException;

/** Mage Bank and Mage Arena route with tile, object and chat continuation gates. */
final class MageArenaRoute {
    /**
     * BANK_POINT is the lever accepted in BANK when towardBank is false. The two exterior points
     * are the levers for each direction, and WebCut also uses them as a direction hint.
     */
    static final Point BANK_POINT = new Point(2539, 4712);
    static final Point ARENA_EXIT_POINT = new Point(3090, 3956);
    static final Point ARENA_ENTRY_POINT = new Point(3104, 3956);
    /**
     * Only webs on these four tiles ever get "Slash".
     */
    static final List<Point> WEB_CUT_TILES = List.of(
        new Point(3093, 3957), new Point(3095, 3957),
        new Point(3105, 3958), new Point(3106, 3958));
    /**
     * Holds -1 until resolved. Because it is static, later routes reuse the first staff found.
     */
    static int magicStaff = -1;

    /** The narrow passage entered after cutting the exterior web. */
    static List<Point> passageTilesFor(boolean towardBank) {
        // When towardBank is true this is a single tile; otherwise it is two. runRoute walks to
        // the first one reported walkable.
        return towardBank ? List.of(new Point(3091, 3956))
            : List.of(new Point(3105, 3957), new Point(3106, 3957));
    }

    /** A safe lever interaction is valid only after this tile has been crossed. */
    static boolean isInPassage(Point playerTile, boolean towardBank) {
        // Example: (3104,3956) with towardBank false has x >= 3103 and y <= 3957, so it counts as
        // in the passage. A null tile never does.
        return playerTile != null && (towardBank ? playerTile.x <= 3091 && playerTile.y <= 3957
            : playerTile.x >= 3103 && playerTile.y <= 3957);
    }

    static List<ChatParser.ChatMessage> readWebMessages(ChatParser tracker)
            throws Exception {
        ArrayList<ChatParser.ChatMessage> messages = new ArrayList<>();
        // Three client arrays are read and parsed on the game thread, and the results are
        // collected into the list this method returns.
        GameThreadDispatcher.runOnGameThread(() -> messages.addAll(tracker.parse(
            (int[]) getField2(client, "dz"),
            (String[]) getField2(client, "dB"),
            (String[]) getField2(client, "dC"))));
        return messages;
    }

    /** Classifies a tile into a route zone. */
    static ArenaZone locate(Point world, int plane) {
        // Cave is checked first, so a tile that matches several areas is classed as BANK.
        if (Locations.inCaveArea(world, plane))
            return ArenaZone.BANK;
        if (Locations.inArena(world, plane))
            return ArenaZone.ARENA;
        if (Locations.inArenaSouth(world, plane))
            return ArenaZone.EXTERIOR;
        return ArenaZone.UNKNOWN;
    }

    /** Real object/name/option tuples select the only supported route actions. */
    static String routeAction(SceneTargets.Target target, ArenaZone zone) {
        return routeAction(target, zone, false);
    }

    /**
     * Returns "" for anything not accepted, and callers treat an empty string as "not a route
     * target".
     */
    static String routeAction(SceneTargets.Target target, ArenaZone zone, boolean towardBank) {
        if (target == null || target.options == null)
            return "";
        String name = SlayerTasks.normalize(target.name);
        if (zone == ArenaZone.EXTERIOR && name.equals("web")
            && WEB_CUT_TILES.contains(target.worldTile)
            && hasOption(target, "Slash"))
            return "Slash";
        // Lever choice by direction: with towardBank true, ARENA expects (3105,3952) and EXTERIOR
        // expects ARENA_EXIT_POINT; with it false, BANK expects BANK_POINT and EXTERIOR expects
        // ARENA_ENTRY_POINT.
        Point expectedLever = towardBank
            ? zone == ArenaZone.ARENA ? new Point(3105, 3952) : ARENA_EXIT_POINT
            : zone == ArenaZone.BANK ? BANK_POINT : ARENA_ENTRY_POINT;
        if (!towardBank && (zone == ArenaZone.BANK || zone == ArenaZone.EXTERIOR)
            && name.equals("lever")
            && target.worldTile.equals(expectedLever)) {
            return hasOption(target, "Pull") ? "Pull" : "";
        }
        if (towardBank && (zone == ArenaZone.ARENA || zone == ArenaZone.EXTERIOR)
            && name.equals("lever")
            && target.worldTile.equals(expectedLever)) {
            return hasOption(target, "Pull") ? "Pull" : "";
        }
        // The portal is offered only in BANK when towardBank is false. The first of Enter,
        // Teleport and Use that the portal offers wins, in that order.
        if (!towardBank && zone == ArenaZone.BANK
            && name.contains("mage arena") && name.contains("portal")) {
            for (String option : List.of("Enter", "Teleport", "Use"))
                if (hasOption(target, option))
                    return option;
        }
        return "";
    }

    static boolean hasOption(SceneTargets.Target target, String expected) {
        // Matching is exact apart from case. target.options must be non-null, which routeAction
        // checks before calling this.
        return Arrays.stream(target.options).anyMatch(expected::equalsIgnoreCase);
    }

    interface RouteStep {
        void checkpoint() throws Exception;
        boolean complete() throws Exception;
        boolean current() throws Exception;
        boolean send() throws Exception;
        void await() throws Exception;
    }

    /** Runs 1-5 bounded attempts; success is observed through the step's completion check. */
    static boolean runBoundedRoute(RouteStep step, int retries) throws Exception {
        // Returns true as soon as complete() holds, either before or after a send. It returns
        // false when the target is no longer current, when the send fails, or when all attempts
        // are used.
        if (retries < 1 || retries > 5)
            throw new IllegalArgumentException("Bounded route retries");
        for (int retry = 0; retry < retries; retry++) {
            step.checkpoint();
            if (step.complete())
                return true;
            if (!step.current() || !step.send())
                return false;
            step.await();
            step.checkpoint();
            if (step.complete())
                return true;
        }
        return false;
    }

    static int randomRetries(Random random) {
        // One call in four yields 2 to 4 attempts; the rest yield 1.
        return random.nextInt(4) == 0 ? 2 + random.nextInt(3) : 1;
    }

    static int randomDelay(Random random) {
        // Returns a value from 85 to 185 inclusive.
        return 85 + random.nextInt(101);
    }

    /**
     * Each coordinate moves by -4 to +4.
     */
    static Point jitter(Point target, Random random) {
        return new Point(target.x + random.nextInt(9) - 4,
            target.y + random.nextInt(9) - 4);
    }

    /** Tracks one web cut: its crossing direction and the chat receipts after the slash. */
    static final class WebCut {
        final Point webTile;
        final Point startTile;
        /**
         * Exactly one of stepX and stepY is non-zero unless both offsets are zero; it gives the
         * unit direction of travel across the web.
         */
        final int stepX;
        final int stepY;
        final ChatParser tracker = new ChatParser();
        long sentAt = -1;
        boolean sawAttackMessage;
        boolean success;

        /**
         * Example: web (3093,3957) and start (3092,3957) give dx=1 and dy=0, so stepX=1, stepY=0
         * and the far tile is (3095,3957). When standing on the web, the web-to-lever offset is
         * used instead, and ties go to the x axis when the lever is at least as far along x.
         */
        WebCut(Point webTile, Point startTile, Point lever) {
            this.webTile = new Point(webTile);
            this.startTile = new Point(startTile);
            int dx = webTile.x - startTile.x;
            int dy = webTile.y - startTile.y;
            if (dx == 0 && dy == 0) {
                dx = lever.x - webTile.x;
                dy = lever.y - webTile.y;
            }
            boolean xAxis = Math.abs(dx) > Math.abs(dy)
                || Math.abs(dx) == Math.abs(dy)
                && Math.abs(lever.x - webTile.x) >= Math.abs(lever.y - webTile.y);
            stepX = xAxis ? Integer.signum(dx) : 0;
            stepY = xAxis ? 0 : Integer.signum(dy);
        }

        /**
         * Clearing both flags ensures receipts from an earlier attempt cannot mark this one as
         * successful.
         */
        void markSent(long now) {
            sentAt = now;
            success = false;
            sawAttackMessage = false;
        }

        void recordMessage(ChatParser.ChatMessage message, long now) {
            // Only game messages within 8s after sentAt are counted. Success requires the attempt
            // message first and the success message after it.
            if (sentAt < 0 || now < sentAt || now - sentAt > 8_000 || !message.isGameMessage())
                return;
            // Leading dots and spaces are stripped so the anchored patterns can match.
            String normalized = SlayerTasks.normalize(message.text)
                .replaceFirst("^[.\\s]+", "");
            if (normalized.matches("you attempt to slash (?:the )?web[.!]*")) {
                sawAttackMessage = true;
            } else if (sawAttackMessage
                && normalized.matches("(?:and )?you successfully cut (?:it|the web)[.!]*")) {
                success = true;
            }
        }

        Point farTile() {
            return new Point(webTile.x + stepX * 2, webTile.y + stepY * 2);
        }

        List<Point> passageTiles() {
            return List.of(new Point(webTile.x + stepX, webTile.y + stepY), farTile());
        }

        /**
         * progress is the distance along the step direction and skew is the sideways offset.
         * Example with stepX=1: player (3095,3958) gives dx=2, dy=1, progress 2, skew 1 and
         * distance about 2.24, so it counts as crossing.
         */
        boolean isCrossing(Point playerTile) {
            int dx = playerTile.x - webTile.x;
            int dy = playerTile.y - webTile.y;
            int progress = dx * stepX + dy * stepY;
            int skew = Math.abs(dx * stepY - dy * stepX);
            return progress > 0 && skew <= 2 && playerTile.distance(webTile) <= 5.0;
        }

    }

    /** Picks the current or a walkable adjacent standing tile, preferring the closest. */
    static Point findAdjacentTile(long runId, SceneTargets.Target target)
            throws Exception {
        // Only the four orthogonal neighbours inside an arena area are considered, nearest first.
        // The player's own tile needs no walk check, and the method returns null when none fit.
        Point playerTile = ThievingAgent.playerTile();
        ArrayList<Point> tiles = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (Math.abs(dx) + Math.abs(dy) != 1)
                    continue;
                Point tile = new Point(target.worldTile.x + dx,
                    target.worldTile.y + dy);
                if (Locations.inAnyArena(tile, ThievingAgent.plane()))
                    tiles.add(tile);
            }
        }
        tiles.sort(Comparator.comparingDouble(playerTile::distanceSq));
        for (Point tile : tiles) {
            if (tile.equals(playerTile) || WalkController.canWalkTo(runId, tile))
                return tile;
        }
        return null;
    }

    /**
     * If slot 3 already holds a slash weapon, nothing is changed. Otherwise, swapping weapons
     * calls FlamesAutocast.reset, so the next castFlames goes through the picker again.
     */
    static void equipSlashWeapon(long runId) throws Exception {
        List<SpawnActions.InventoryItem> backpack = SpawnActions.items(3214);
        SpawnActions.InventoryItem equipped = SpawnActions.items(1688).stream()
            .filter(item -> item.slot == 3).findFirst().orElse(null);
        if (equipped != null && Locations.isSlashWeapon(equipped))
            return;
        SpawnActions.InventoryItem weapon = backpack.stream()
            .filter(Locations::isSlashWeapon).findFirst()
            .orElseThrow(() -> new RunStopException("Add a one-handed slash weapon, for example an Abyssal whip, to the selected Mage Arena loadout."));
        SpawnActions.useItem(runId, weapon, "Wield");
        ThievingAgent.waitUntil(runId, () -> SpawnActions.items(1688)
            .stream().anyMatch(item -> item.slot == 3 && item.itemId == weapon.itemId), 3_500,
            "The slash weapon was not equipped; no web action was sent.");
        FlamesAutocast.reset();
    }

    /**
     * Nothing happens when the staff is already in slot 3, so autocast state is kept.
     */
    static void restoreStaff(long runId, int staffId) throws Exception {
        if (SpawnActions.items(1688).stream()
            .noneMatch(item -> item.slot == 3 && item.itemId == staffId)) {
            SpawnActions.useItem(runId, SpawnActions.items(3214).stream()
                .filter(item -> item.itemId == staffId).findFirst()
                .orElseThrow(() -> new RunStopException("The saved Mage Arena staff is missing after slashing the webs.")), "Wield");
            ThievingAgent.waitUntil(runId, () -> SpawnActions.items(1688)
                .stream().anyMatch(item -> item.slot == 3 && item.itemId == staffId), 3_500,
                "The saved magic staff was not restored after the webs.");
            FlamesAutocast.reset();
        }
    }

    static void walkToBank(long runId) throws Exception {
        runRoute(runId, false);
    }

    static void walkToArena(long runId) throws Exception {
        runRoute(runId, true);
    }

    static void runRoute(long runId, boolean towardBank) throws Exception {
        // With towardBank true, a slot-3 item classed as MAGIC is taken first. Otherwise slot 3 of
        // the selected saved loadout is used.
        if (towardBank && magicStaff < 0) {
            magicStaff = SpawnActions.items(1688).stream().filter(item -> item.slot == 3 && WeaponHelper.classifyStyle(item.name) == WeaponHelper.AttackStyle.MAGIC)
                .mapToInt(item -> item.itemId).findFirst().orElse(-1);
        }
        if (magicStaff < 0) {
            Integer saved = SpawnActions.findLoadout(runId, MageArena.selected).equipmentIds.get(3);
            if (saved == null)
                throw new RunStopException("The selected Mage Arena loadout has no saved magic staff.");
            magicStaff = saved;
        }
        // The staff must be in slot 3 of container 1688 or anywhere in container 3214.
        if (SpawnActions.items(1688)
            .stream().noneMatch(item -> item.slot == 3 && item.itemId == magicStaff)
            && SpawnActions.items(3214).stream()
                .noneMatch(item -> item.itemId == magicStaff))
            throw new RunStopException("The saved magic staff is missing before Mage Arena departure.");
        int staffId = magicStaff;
        BankHelper.closeBankPrompt(runId);
        // These limits apply to the whole route: a 120s deadline, a cap of 12 sends for each
        // target key across all passes, and a set of webs already crossed.
        long deadline = nowMillis() + 120_000;
        HashMap<String, Integer> sentAttempts = new HashMap<>();
        HashSet<Point> cutWebs = new HashSet<>();
        WebCut activeCut = null;
        long lastCutAt = 0;
        // The finally block clears this flag on return, on a stop and on a timeout alike.
        MageArena.protectRequested = true;
        try {
            while (ThievingAgent.isRunCurrent(runId)
                && nowMillis() < deadline) {
            ThievingAgent.checkRunning(runId);
            ArenaZone zone = locate(
                ThievingAgent.playerTile(), ThievingAgent.plane());
            // Heading toward BANK, arrival only restores the staff. Heading toward ARENA, it also
            // turns on the prayer and casts Flames.
            if (zone == (towardBank ? ArenaZone.BANK : ArenaZone.ARENA)) {
                restoreStaff(runId, staffId);
                if (!towardBank) {
                    MageArena.protecting = true;
                    SpawnActions.enablePrayer(runId, "Protect from Magic");
                    FlamesAutocast.castFlames(runId);
                }
                ThievingAgent.log(towardBank
                    ? "Mage Arena: safe Mage Bank arrival confirmed; no arena teleport was sent."
                    : "Mage Arena: arena-side arrival, protection prayer and Flames confirmed.");
                return;
            }
            // An UNKNOWN zone stops the run instead of sending a guessed action.
            if (zone == ArenaZone.UNKNOWN)
                throw new RunStopException("Mage Arena route is outside the verified bank/entrance area; no guessed portal or walk was sent.");
            // The prayer is re-enabled on every pass while stat 5 is above zero.
            if (SpawnActions.currentStat(5) > 0)
                SpawnActions.enablePrayer(runId, "Protect from Magic");

            // While a cut is active, only its passage is walked. Once the player is crossing, the
            // web joins cutWebs; if no passage tile becomes walkable within 8s of the cut, the run
            // stops.
            if (activeCut != null) {
                if (activeCut.isCrossing(ThievingAgent.playerTile())) {
                    ThievingAgent.log("Mage Arena: crossed cut web at "
                        + activeCut.webTile + "; position="
                        + ThievingAgent.playerTile());
                    cutWebs.add(activeCut.webTile);
                    activeCut = null;
                } else {
                    Point next = null;
                    for (Point tile : activeCut.passageTiles()) {
                        if (Locations.inAnyArena(tile, ThievingAgent.plane())
                            && WalkController.canWalkTo(runId, tile)) {
                            next = tile;
                            break;
                        }
                    }
                    if (next != null) {
                        ThievingAgent.setStatus("Mage Arena: crossing the cleared web passage.");
                        WalkController.walkToPrecise(runId, next);
                    } else if (nowMillis() - lastCutAt >= 8_000) {
                        throw new RunStopException("Mage Arena web cut was observed, but its collision-checked passage did not open at " + activeCut.webTile + ".");
                    } else {
                        ThievingAgent.setStatus("Mage Arena: waiting for the cut web passage to open.");
                        ThievingAgent.pause2(runId, 100);
                    }
                    continue;
                }
            }

            List<SceneTargets.Target> targets = SceneTargets.findTargetsWide(name -> true);
            // Keeps targets that routeAction accepts, minus webs that have already been crossed.
            targets.removeIf(target -> routeAction(target, zone, towardBank).isEmpty()
                || routeAction(target, zone, towardBank).equals("Slash")
                && cutWebs.contains(target.worldTile));
            SceneTargets.Target target = null;
            Point approach = null;
            // In the exterior, reaching a walkable passage tile comes before any lever.
            if (zone == ArenaZone.EXTERIOR && !isInPassage(ThievingAgent.playerTile(), towardBank)) {
                Point passage = null;
                for (Point tile : passageTilesFor(towardBank)) {
                    if (WalkController.canWalkTo(runId, tile)) {
                        passage = tile;
                        break;
                    }
                }
                if (passage != null) {
                    ThievingAgent.setStatus("Mage Arena: walking through the cleared passage before the lever.");
                    WalkController.walkToPrecise(runId, passage);
                    continue;
                }
            }
            // Non-web targets are tried first, and webs are considered only when no lever or
            // portal has a free adjacent tile.
            if (zone != ArenaZone.EXTERIOR || isInPassage(ThievingAgent.playerTile(), towardBank)) {
                for (SceneTargets.Target candidate : targets) {
                    if (routeAction(candidate, zone, towardBank).equals("Slash"))
                        continue;
                    Point tile = findAdjacentTile(runId, candidate);
                    if (tile != null) {
                        target = candidate;
                        approach = tile;
                        break;
                    }
                }
            }
            if (target == null) {
                for (SceneTargets.Target candidate : targets) {
                    if (!routeAction(candidate, zone, towardBank).equals("Slash"))
                        continue;
                    Point tile = findAdjacentTile(runId, candidate);
                    if (tile != null) {
                        target = candidate;
                        approach = tile;
                        break;
                    }
                }
            }
            if (target == null)
                throw new RunStopException("No reachable verified Mage Arena lever/web/portal. Check the native route; no unrelated object was clicked.");

            SceneTargets.Target sceneTarget = target;
            String action = routeAction(sceneTarget, zone, towardBank);
            // The key is kind@tile, so attempts for one object add up across passes and retries.
            // Example: with 11 attempts used, retries is capped at 1.
            String key = sceneTarget.kind + "@" + sceneTarget.worldTile;
            int attempts = sentAttempts.getOrDefault(key, 0);
            if (attempts >= 12)
                throw new RunStopException("Mage Arena: " + action + " "
                    + sceneTarget.name + " did not complete after bounded retries at "
                    + sceneTarget.worldTile + ".");
            // The weapon is swapped before walking, and this also resets the Flames state.
            if (action.equals("Slash"))
                equipSlashWeapon(runId);
            // After walking, the whole pass is re-evaluated, because the zone and targets may have
            // changed.
            if (!ThievingAgent.playerTile().equals(approach)) {
                WalkController.walkToPrecise(runId, approach);
                continue;
            }
            ThievingAgent.setStatus("Mage Arena route: "
                + action + " " + sceneTarget.name + " / " + zone);
            int retries = Math.min(randomRetries(ThievingAgent.random), 12 - attempts);
            // The start tile is the approach tile, so the crossing direction points from the
            // player through the web.
            WebCut cut = action.equals("Slash")
                ? new WebCut(sceneTarget.worldTile, ThievingAgent.playerTile(), towardBank ? ARENA_EXIT_POINT : ARENA_ENTRY_POINT)
                : null;
            // This result is discarded, so messages parsed at this point never reach
            // recordMessage; only later reads inside complete() are recorded.
            if (cut != null)
                readWebMessages(cut.tracker);
            // activeCut is set only for a web, after success, while the player is still in the
            // same zone. A zone change needs no crossing phase.
            if (runBoundedRoute(new RouteStep() {
                public void checkpoint() throws Exception {
                    ThievingAgent.checkRunning(runId);
                }
                // A zone change counts as done. For a web, success comes from a chat receipt or
                // from the web target disappearing from the scene.
                public boolean complete() throws Exception {
                    if (locate(ThievingAgent.playerTile(), ThievingAgent.plane()) != zone)
                        return true;
                    if (cut == null)
                        return false;
                    for (ChatParser.ChatMessage message : readWebMessages(cut.tracker))
                        cut.recordMessage(message, nowMillis());
                    return cut.success || !current();
                }
                // The target must still exist with the same key, kind, tile and action, which
                // prevents clicking a replaced object.
                public boolean current() throws Exception {
                    return locate(ThievingAgent.playerTile(),
                        ThievingAgent.plane()) == zone
                        && SceneTargets.findTargetsWide(name -> SlayerTasks
                            .normalize(name).equals(SlayerTasks.normalize(sceneTarget.name)))
                        .stream().anyMatch(candidate -> candidate.key
                            == sceneTarget.key
                            && candidate.kind == sceneTarget.kind
                            && candidate.worldTile.equals(sceneTarget.worldTile)
                            && routeAction(candidate, zone, towardBank).equals(action));
                }
                public boolean send() throws Exception {
                    // The count goes up before interacting, so failed sends also use up the
                    // 12-send cap.
                    sentAttempts.merge(key, 1, Integer::sum);
                    // markSent is passed as the interaction callback; it starts the 8s receipt
                    // window and clears old flags.
                    return SceneTargets.interactWith(runId, sceneTarget, action, () -> {
                        if (cut != null)
                            cut.markSent(nowMillis());
                    });
                }
                public void await() throws Exception {
                    // Waits 3s for a slash or 5s otherwise, plus 0 to 350 ms, polling complete()
                    // every 100 to 170 ms and dismissing continue prompts in between.
                    long until = nowMillis() + (action.equals("Slash") ? 3_000 : 5_000) + ThievingAgent.random.nextInt(351);
                    while (ThievingAgent.isRunCurrent(runId) && nowMillis() < until) {
                        ThievingAgent.checkRunning(runId);
                        if (complete())
                            break;
                        BankHelper.dismissContinue(runId);
                        ThievingAgent.pause2(runId, 100 + ThievingAgent.random.nextInt(71));
                    }
                }
            }, retries) && cut != null
                && locate(ThievingAgent.playerTile(),
                    ThievingAgent.plane()) == zone) {
                activeCut = cut;
                lastCutAt = nowMillis();
                ThievingAgent.log("Mage Arena: web cut confirmed at "
                    + sceneTarget.worldTile + " by "
                    + (cut.success ? "fresh server receipt"
                        : "native scene change")
                    + "; advancing across its passage.");
            }
            }
            // Reached when the deadline passes or runId is no longer current.
            throw new RunStopException("Mage Arena route timed out before "
                + (towardBank ? "Mage Bank arrival" : "arena entry") + " was confirmed.");
        } finally {
            MageArena.protectRequested = false;
        }
    }

    private MageArenaRoute() {}

    static enum ArenaZone { BANK, EXTERIOR, ARENA, UNKNOWN }

}
