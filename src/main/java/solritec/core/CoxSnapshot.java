/*
 * Writes timestamped text reports of the live game state under diagnostic-logs in three ways: on
 * demand, once after login, or repeatedly as the set of nearby encounter NPCs changes. All
 * building and writing runs on one daemon worker thread, and game reads are handed to
 * GameThreadDispatcher, so callers never block on a report. Volatile pending flags and an
 * AtomicBoolean keep at most one job of each kind queued. tick must be called regularly, since it
 * drives both the login snapshot and room recording; each is gated by a system property and by
 * gameState being 30.
 */
package solritec.core;

import static solritec.core.ThievingAgent.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;

final class CoxSnapshot {
    /**
     * A single thread runs every snapshot job in turn, so two reports are never built or written
     * at once; as a daemon it does not keep the JVM alive.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RSPSMate-CoX-snapshots");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean startupSaved;
    private static volatile boolean startupPending;
    /**
     * startupAttempts and nextStartupAt are written only in tick; with three attempts spaced 10 s
     * apart, a login snapshot that keeps failing stops after the third try.
     */
    private static int startupAttempts;
    private static long nextStartupAt;
    private static volatile boolean roomRecordPending;
    private static long nextRoomRecordAt;
    /**
     * lastRecordAt and lastRecordedState are read and written only inside worker jobs, so the
     * single worker thread keeps their updates in order.
     */
    private static long lastRecordAt;
    private static String lastRecordedState = "";
    /**
     * Guards takeSetupSnapshot so presses made while a report is still being written are dropped
     * rather than queued.
     */
    private static final AtomicBoolean snapshotBusy = new AtomicBoolean();

    private CoxSnapshot() {
    }

    static void tick() {
        recordEncounterSnapshots();
        // Skips when the property is off, a report was already saved, an attempt is still queued,
        // three tries are used up, a task is running, gameState is not 30, or the 10 s retry delay
        // has not passed.
        if (!Boolean.getBoolean("solritec.cox.snapshotOnLogin") || startupSaved
                || startupPending || startupAttempts >= 3 || running || gameState != 30
                || nowMillis() < nextStartupAt) {
            return;
        }
        // The flag is set and the next slot scheduled before handing off, so a following tick
        // cannot queue a second job while this one waits on the worker.
        startupPending = true;
        startupAttempts++;
        nextStartupAt = nowMillis() + 10_000;
        worker.execute(() -> {
            try {
                Path path = writeSnapshot();
                // Set only after the file exists; a failure leaves it false, so a later tick
                // retries until the attempt cap is reached.
                startupSaved = true;
                log("CoX startup gameplay snapshot saved: " + path.getFileName());
            } catch (Exception exception) {
                log("CoX startup snapshot deferred: " + describeError(exception));
            } finally {
                startupPending = false;
            }
        });
    }

    private static void recordEncounterSnapshots() {
        // Room recording is allowed while idle or while running in cox mode, polls at most every
        // 1.5 s, and roomRecordPending keeps only one check in flight.
        if (!Boolean.getBoolean("solritec.cox.recordRooms") || roomRecordPending
                || (running && !mode.equals("cox")) || gameState != 30
                || nowMillis() < nextRoomRecordAt) return;
        nextRoomRecordAt = nowMillis() + 1_500;
        roomRecordPending = true;
        worker.execute(() -> {
            try {
                // The one-element array lets the game-thread lambda hand its result back. It stays
                // null when findNearbyUnbounded finds nothing for RaidRules.ALL_LOOT_IDS.
                final String[] state = new String[1];
                GameThreadDispatcher.runOnGameThread(() -> {
                    var encounters = SpawnActions.findNearbyUnbounded(
                            RaidRules.ALL_LOOT_IDS);
                    if (encounters.isEmpty()) return;
                    var player = LocalPlayer.snapshot();
                    TreeSet<Integer> ids = new TreeSet<>();
                    for (var npc : encounters) ids.add(npc.id);
                    // The key is the player's base coordinates and plane plus the sorted NPC ids,
                    // for example "100,200,0 [5, 9]"; TreeSet makes it independent of scene order
                    // and drops repeated ids.
                    state[0] = player.baseX + "," + player.baseY + "," + player.plane
                            + " " + ids;
                });
                if (state[0] == null) return;
                // The new state is stored only after the file is written, so a failed write is
                // retried on the next poll instead of being treated as already recorded.
                if (!shouldRecordEncounter(
                        state[0], lastRecordedState, lastRecordAt, nowMillis())) return;
                Path path = writeSnapshot();
                lastRecordedState = state[0];
                lastRecordAt = nowMillis();
                log("CoX manual encounter snapshot: " + state[0]
                        + " / " + path.getFileName());
            } catch (Exception exception) {
                log("CoX manual recording deferred: " + describeError(exception));
            } finally {
                roomRecordPending = false;
            }
        });
    }

    // Records when the room state changes, the clock went backwards, or 15 seconds have passed.
    static boolean shouldRecordEncounter(String state, String previous, long lastAt,
            long now) {
        // For example, with lastAt 10000 and an unchanged state, this is false at 24999 and true
        // at 25000; a null state never records.
        return state != null && (!state.equals(previous) || now < lastAt
                || now - lastAt >= 15_000);
    }

    static void takeSetupSnapshot() {
        if (running && !mode.equals("cox")) {
            ThievingAgent.setStatus("Stop the task before taking a CoX setup snapshot.");
            return;
        }
        // Drops the request while another setup snapshot is in progress; only the finally block
        // below releases the flag.
        if (!snapshotBusy.compareAndSet(false, true)) return;
        // Captured before queuing, so the status line is overwritten only if no task was running
        // then, none is running now, and runCounter shows no new run started meanwhile.
        boolean idle = !running;
        long snapshotRun = runCounter.get();
        worker.execute(() -> {
            try {
                Path snapshot = writeSnapshot();
                if (idle && !running && runCounter.get() == snapshotRun) {
                    ThievingAgent.setStatus("CoX snapshot saved: diagnostic-logs/" + snapshot.getFileName());
                }
                log("CoX read-only gameplay snapshot saved: " + snapshot.getFileName());
            } catch (Exception exception) {
                if (idle && !running && runCounter.get() == snapshotRun) {
                    ThievingAgent.setStatus("CoX snapshot unavailable: " + describeError(exception));
                }
                log("CoX gameplay snapshot unavailable: " + describeError(exception));
            } finally {
                snapshotBusy.set(false);
            }
        });
    }

    static JButton createSnapshotButton() {
        JButton button = ControlPanel.createButton("CoX gameplay snapshot");
        button.setToolTipText("Ctrl+Shift+F9 captures gameplay without changing the native game tab.");
        button.addActionListener(event -> takeSetupSnapshot());
        return button;
    }

    static Path writeSnapshot() throws Exception {
        StringBuilder report = new StringBuilder("RSPSMate CoX gameplay snapshot / ")
                .append(Instant.now()).append('\n');
        // Game state is read on the game thread and throws RunStopException when not logged in or
        // when a PIN prompt is showing, which aborts the whole report before any file is written.
        GameThreadDispatcher.runOnGameThread(() -> appendGameState(report));
        CharacterLevels.readObservedBaseLevels();
        // Saved loadouts held by the client launcher, keyed by name.
        runOnClient(() -> {
        // The class is looked up through the client's class loader without initialising it. A null
        // config, or contents that are not a Map, leaves out the LOADOUT lines but keeps the rest
        // of the report.
        Class<?> launcher = Class.forName(
            "rs.gui.Launcher", false, clientLoader);
        Object config = invokeGetter(launcher.getMethod("n").invoke(null), "k");
        if (config == null) return;
        Object contents = invokeGetter(config, "f");
        if (!(contents instanceof Map<?, ?> byCharacter)) return;
        // Entries whose key is not a String or whose value is not a List are skipped; each list
        // element becomes one LOADOUT line, carrying its index within that name's list.
        for (var entry : byCharacter.entrySet()) {
            if (!(entry.getKey() instanceof String name)
                    || !(entry.getValue() instanceof List<?> loadouts)) continue;
            for (int index = 0; index < loadouts.size(); index++) {
                LoadoutResolver.SavedLoadout loadout =
                    new LoadoutResolver.SavedLoadout(name, index, loadouts.get(index));
                report.append("LOADOUT ").append(loadout.displayName)
                    .append(" inventory=").append(loadout.itemQuantities)
                    .append(" equipment=").append(loadout.equipmentIds)
                    .append(" spellbook=").append(invokeGetter(
                        invokeGetter(loadouts.get(index), "g"), "b"))
                    .append('\n');
            }
        }
        });

        Path directory = scriptDirectory().resolve("diagnostic-logs");
        Files.createDirectories(directory);
        // The millisecond timestamp together with CREATE_NEW makes every write a new file; a
        // second write in the same millisecond throws instead of overwriting.
        Path file = directory.resolve("cox-snapshot-"
                + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")
                .format(LocalDateTime.now()) + ".txt");
        Files.writeString(file, report, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        return file;
    }

    private static void appendGameState(StringBuilder report) throws Exception {
        // Refreshes first so the login check below sees the current gameState.
        refreshGameState();
        if (gameState != 30 || !AccountManager.getPinPrompt().isEmpty()) {
            throw new ThievingAgent.RunStopException("Log in and finish the account PIN before collecting gameplay state.");
        }
        LocalPlayer.Entity player = LocalPlayer.snapshot();
        report.append("POSITION ").append(player.describe()).append('\n');
        int[] skillXp = GameReflection.readXp(client);
        // Skills 0 to 22 are written as current/base level; xp is -1 when readXp returned null or
        // an array too short for that skill.
        for (int skill = 0; skill < 23; skill++) {
            report.append("SKILL ").append(skill).append(' ').append(SpawnActions.currentStat(skill))
                    .append('/').append(SpawnActions.statValue(skill))
                    .append(" xp=").append(skillXp != null && skill < skillXp.length
                            ? skillXp[skill] : -1).append('\n');
        }
        // Keeps at most 12 sender-less system messages worded from the player's side, as filtered
        // by collectYouMessages.
        for (String message : collectYouMessages(
                (int[]) getField2(client, "dz"), (String[]) getField2(client, "dB"),
                (String[]) getField2(client, "dC"))) {
            report.append("SERVER ").append(message).append('\n');
        }
        report.append("COMBAT autoRetaliate=").append(CoxPreparation.enabled()).append('\n');
        report.append("CAMERA pitch=").append(CameraController.readCameraElevation(client))
                .append(" yaw=").append(CameraController.readCameraYaw(client))
                .append(" distance=").append(getField2(client, "al")).append('\n');
        report.append("PRAYER book=").append(SpawnActions.activePrayerBook())
                .append(" offensive=");
        // A prayer is listed only when its widget is found (index 0 or more) and it is active;
        // names are joined with semicolons.
        for (String prayer : PrayerSwitcher.PRAYER_NAMES) {
            if (SpawnActions.findPrayerWidget(prayer) >= 0
                    && SpawnActions.isPrayerActive(prayer)) report.append(prayer).append(';');
        }
        report.append('\n');
        report.append("STAFF autocastEnabled=").append(BloodPreparation.active()).append('\n');
        for (BarrowsLootTracker.LootEntry item : SpawnActions.inventoryQuantities()) {
            report.append("INVENTORY ").append(item.itemId).append(' ')
                    .append(item.name).append(" x").append(item.quantity).append('\n');
        }
        for (var item : SpawnActions.items(1688)) {
            report.append("EQUIPMENT ").append(item.slot).append(' ').append(item.itemId)
                    .append(' ').append(item.name).append('\n');
        }
        for (var item : GroundLoot.allLootNear(player.tile, player.plane, 32)) {
            report.append("GROUND ").append(item.itemId).append(' ')
                    .append(item.itemName).append(" x").append(item.quantity)
                    .append(" tile=").append(item.tile.x).append(',')
                    .append(item.tile.y).append(',').append(item.plane).append('\n');
        }
        // The screen point projects the tile centre relative to the scene base, with a height of
        // ground height minus half the model height; an NPC 2 tiles east of baseX gives x = 2 *
        // 128 + 64 = 320.
        for (var npc : SpawnActions.findNearbyUnbounded(null)) {
            report.append("NPC ").append(npc.index).append(' ').append(npc.id)
                .append(' ').append(npc.name).append(" tile=").append(npc.location.x)
                .append(',').append(npc.location.y)
                .append(" hp=").append(getField2(npc.entity, "M")).append('/')
                .append(getField2(npc.entity, "N"))
                .append(" animation=").append(getField2(npc.entity, "F"))
                .append(" target=").append(getField2(npc.entity, "m"))
                .append(" modelHeight=").append(getField2(npc.entity, "r"))
                .append(" screen=")
                .append(ThievingAgent.project((npc.location.x - player.baseX) * 128 + 64,
                        (npc.location.y - player.baseY) * 128 + 64,
            ThievingAgent.groundHeight(
                npc.location.x - player.baseX, npc.location.y - player.baseY)
                - ThievingAgent.toInt(getField2(npc.entity, "r")) / 2))
                .append('\n');
        }
        // Every scene target is listed; screen is null when an object has no options, and
        // otherwise projects the tile centre 40 units above the ground.
        for (var object : SceneTargets.findTargets(action -> true)) {
            report.append("OBJECT ").append(object.kind).append(' ')
                    .append(object.name).append(" tile=")
                    .append(object.worldTile.x).append(',')
                    .append(object.worldTile.y).append(" actions=")
                    .append(Arrays.toString(object.options)).append(" screen=")
                    .append(object.options == null ? null
                            : ThievingAgent.project((object.worldTile.x - player.baseX) * 128 + 64,
                              (object.worldTile.y - player.baseY) * 128 + 64,
                            ThievingAgent.groundHeight(
                             object.worldTile.x - player.baseX,
                             object.worldTile.y - player.baseY) - 40))
                    .append('\n');
        }
        // LinkedHashSet keeps the primary, open, resolved order while collapsing equal ids, so one
        // interface is not dumped twice.
        LinkedHashSet<Integer> widgetRoots = new LinkedHashSet<>(Arrays.asList(
                BankHelper.getPrimaryId(), BankHelper.getOpenId(),
                BankHelper.getResolvedId()));
        report.append("ROOTS ").append(widgetRoots).append('\n');
        for (int root : widgetRoots) {
            for (int widgetId : BankHelper.collectReachable(root)) {
                Object widget = ThievingAgent.getWidget(widgetId);
                report.append("WIDGET ").append(widgetId)
                        .append(" type=").append(getField2(widget, "aI"))
                        .append(" parent=").append(getField2(widget, "ah"))
                        .append(" size=").append(BankHelper.dimensionOf(widget))
                        .append(" text=").append(BankHelper.getItemName(widgetId))
                        .append(" action=").append(getField2(widget, "Q"))
                        .append(" children=").append(Arrays.toString((int[]) getField2(widget, "al")))
                        .append('\n');
                int[] itemIds = (int[]) getField2(widget, "az");
                int[] quantities = (int[]) getField2(widget, "ax");
                // Widgets lacking either array are not read as containers. Slots with an id or
                // quantity of zero or less are empty and skipped, and the loop stops at the
                // shorter array.
                if (itemIds == null || quantities == null) continue;
                for (int index = 0; index < Math.min(itemIds.length, quantities.length); index++) {
                    if (itemIds[index] <= 0 || quantities[index] <= 0) continue;
                    // Container slots store the item id plus one.
                    var item = SpawnActions.loadNativeItem(itemIds[index] - 1);
                    report.append("CONTAINER ").append(widgetId).append(' ')
                            .append(index).append(' ').append(item.itemId)
                            .append(' ').append(item.name).append(" x")
                            .append(quantities[index]).append('\n');
                }
            }
        }
    }

    static List<String> collectYouMessages(int[] types, String[] senders, String[] texts) {
        // Returns an empty list if any array is missing; otherwise walks the parallel arrays up to
        // the shortest length and stops after 12 matches.
        if (types == null || senders == null || texts == null) return List.of();
        List<String> messages = new ArrayList<>();
        for (int index = 0; index < Math.min(types.length,
                Math.min(senders.length, texts.length)) && messages.size() < 12; index++) {
            // Only type-0 entries with a null or blank sender pass. The cleaned, normalised text
            // must then start with "you ", "your ", "you've " or "this item ".
            if (texts[index] == null || types[index] != 0
                    || senders[index] != null && !senders[index].isBlank()) continue;
            String text = SlayerTasks.clean(texts[index])
                    .replace('\n', ' ').replace('\r', ' ');
            String normalized = SlayerTasks.normalize(text);
            if (!normalized.startsWith("you ") && !normalized.startsWith("your ")
                    && !normalized.startsWith("you've ")
                    && !normalized.startsWith("this item ")) continue;
            // Lines over 500 characters are dropped without counting toward the 12.
            if (text.length() <= 500) messages.add(text);
        }
        return List.copyOf(messages);
    }
}
