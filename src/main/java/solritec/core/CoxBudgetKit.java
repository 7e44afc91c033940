/*
 * Defines a budget raid preset, made of per-style equipment maps and a 28-slot inventory, checks
 * the account's stats and held items against it, and saves or updates it in the game client's own
 * loadout store through reflection. prepareSavedPreset is the main path. It checks the session,
 * the login state and stat shortfalls, and reads observed levels through CharacterLevels. Then, on
 * the client thread, it either updates a matching recovery preset or appends a newly built one.
 * Every write first backs up the store files, and the written file is then reloaded and compared
 * with the plan. A failed update restores the in-memory entry.
 */
package solritec.core;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntUnaryOperator;

final class CoxBudgetKit {
    static final String PRESET_NAME = "CoX Budget", BREWS_PRESET_NAME = "CoX Budget Brews";
    static final int keyItemId = 12926, altKeyItemId = 12899;
    /**
     * Keys are skill indices into the names table in listStatShortfalls (0 Attack through 6
     * Magic), so Strength (2) has no minimum.
     */
    static final Map<Integer, Integer> requiredLevels = Map.of(0, 70, 1, 70, 3, 70, 4, 75, 5, 60, 6, 78);
    /**
     * Built once at class initialization and shared by every method below.
     */
    static final GearSwitch.StyleLoadout budgetLayout = buildBudgetLayout();

    /**
     * The three style maps copy the same six shared slots (0, 1, 2, 9, 10, 12) and differ only in
     * slots 3, 4, 5 and 7; ranged sets no slot 5.
     */
    static GearSwitch.StyleLoadout buildBudgetLayout() {
        Map<Integer, Integer> shared = Map.of(0, 10828, 1, 6570, 2, 6585, 9, 7462, 10, 22830, 12, 6737);
        EnumMap<GearSwitch.Style, Map<Integer, Integer>> styles = new EnumMap<>(GearSwitch.Style.class);
        Map<Integer, Integer> melee = new HashMap<>(shared);
        melee.putAll(Map.of(3, 26103, 4, 10551, 5, 8850, 7, 4759));
        Map<Integer, Integer> ranged = new HashMap<>(shared);
        ranged.putAll(Map.of(3, keyItemId, 4, 4736, 7, 4738));
        Map<Integer, Integer> magic = new HashMap<>(shared);
        magic.putAll(Map.of(3, altKeyItemId, 4, 4712, 5, 3842, 7, 4714));
        styles.put(GearSwitch.Style.MELEE, melee);
        styles.put(GearSwitch.Style.RANGED, ranged);
        styles.put(GearSwitch.Style.MAGIC, magic);
        return new GearSwitch.StyleLoadout(styles, Set.of(keyItemId));
    }

    /**
     * Starts with every layout item that melee does not wear, in ascending id order, then appends
     * the fixed supplies and pads with 15272 up to exactly 28 entries. The size check can only
     * fail when the first two groups already exceed 28, because padding never overshoots. The
     * returned list is immutable.
     */
    static List<KitItem> inventory() {
        List<KitItem> result = new ArrayList<>();
        Set<Integer> spawnedMelee = new HashSet<>(budgetLayout.styleItems.get(GearSwitch.Style.MELEE).values());
        for (int itemId : new TreeSet<>(budgetLayout.allItems())) if (!spawnedMelee.contains(itemId)) result.add(new KitItem(itemId, 1));
        result.add(new KitItem(1265, 1));
        result.add(new KitItem(12908, 1));
        result.add(new KitItem(2452, 1));
        for (int i = 0; i < 4; i++) result.add(new KitItem(23399, 1));
        result.add(new KitItem(23255, 1));
        result.add(new KitItem(23279, 1));
        result.add(new KitItem(23303, 1));
        while (result.size() < 28) result.add(new KitItem(15272, 1));
        if (result.size() != 28) throw new IllegalStateException("CoX preset does not fit in one inventory");
        return List.copyOf(result);
    }

    /**
     * Union of every style's equipment ids and the inventory ids; quantities and duplicates are
     * dropped.
     */
    static Set<Integer> distinctPresetItemIds() {
        Set<Integer> ids = new HashSet<>(budgetLayout.allItems());
        for (KitItem item : inventory()) ids.add(item.itemId);
        return Set.copyOf(ids);
    }

    /**
     * Only the first eight padding entries (15272) become 23351. Because && short-circuits, the
     * counter advances only on padding items. With ten padding entries, eight are replaced and two
     * remain.
     */
    static List<KitItem> inventoryWithSubstitutes() {
        List<KitItem> result = new ArrayList<>();
        int brewReplacements = 0;
        for (KitItem item : inventory()) {
            result.add(item.itemId == 15272 && brewReplacements++ < 8
                    ? new KitItem(23351, 1) : item);
        }
        return List.copyOf(result);
    }

    /**
     * Walks the required skills in ascending order, so messages such as "Ranged 70/75" come out in
     * a stable order; an empty list means every minimum is met.
     */
    static List<String> listStatShortfalls(IntUnaryOperator realLevels) {
        List<String> shortfalls = new ArrayList<>();
        String[] names = {"Attack", "Defence", "Strength", "Hitpoints", "Ranged", "Prayer", "Magic"};
        for (int skill : new TreeSet<>(requiredLevels.keySet())) {
            int required = requiredLevels.get(skill), real = realLevels.applyAsInt(skill);
            if (real < required) shortfalls.add(names[skill] + " " + real + "/" + required);
        }
        return shortfalls;
    }

    static List<String> missingStatShortfalls() throws Exception {
        int[] levels = new int[23];
        // Reads 23 stat values, although only indices 0 to 6 are looked up through requiredLevels.
        for (int i = 0; i < 23; i++) levels[i] = SpawnActions.statValue(i);
        return listStatShortfalls(skill -> levels[skill]);
    }

    static void verifyBudgetKit() throws Exception {
        verifyKitReady(budgetLayout.allItems());
    }

    /**
     * Checks only the items that one style wears, not the whole layout.
     */
    static void verifyGearForStyle(GearSwitch.Style style) throws Exception {
        verifyKitReady(new HashSet<>(budgetLayout.styleItems.get(style).values()));
    }

    /// Checks the required stats first, then that every required item is held in
    /// one of the two item containers.
    private static void verifyKitReady(Set<Integer> requiredItems) throws Exception {
        // Stats are checked first, so a stat failure is reported even when items are also missing.
        List<String> missingStats = missingStatShortfalls();
        if (!missingStats.isEmpty()) {
            throw new ThievingAgent.RunStopException("CoX budget kit needs: " + String.join(", ", missingStats)
                    + ". Train these stats before Play.");
        }
        Set<Integer> present = new HashSet<>();
        // An id counts as present if either container holds it; quantities are ignored.
        for (SpawnActions.InventoryItem item : SpawnActions.items(3214)) present.add(item.itemId);
        for (SpawnActions.InventoryItem item : SpawnActions.items(1688)) present.add(item.itemId);
        List<Integer> missing = new ArrayList<>(requiredItems);
        missing.removeAll(present);
        // Sorted so that the missing-item message lists ids in ascending order.
        Collections.sort(missing);
        if (missing.isEmpty()) return;
        List<String> names = new ArrayList<>();
        for (int itemId : missing) names.add(SpawnActions.loadNativeItem(itemId).name + " (#" + itemId + ")");
        throw new ThievingAgent.RunStopException("CoX switch gear missing: " + String.join(", ", names));
    }

    static String createBudgetPreset() throws Exception {
        return createPreset(PRESET_NAME, budgetLayout.styleItems.get(GearSwitch.Style.MELEE), inventory());
    }

    static String createPreset(String name, Map<Integer, Integer> styleItems, List<KitItem> items) throws Exception {
        return prepareSavedPreset(name, styleItems, items, -1L);
    }

    /**
     * Passes the run id so that prepareSavedPreset checks the live raid session and refuses to
     * create a preset that is missing. It uses the configured loadout name and the recovery-kit
     * melee equipment and supplies.
     */
    static String createRepeatPreset(long runId) throws Exception {
        ThievingAgent.checkRunning(runId);
        String sourceName = CoxSettings.current().loadoutName;
        CoxSettings.verifyLoadout();
        return prepareSavedPreset(sourceName, CoxRecoveryKit.getLoadoutFor(RaidRules.LootSource.UNKNOWN)
                .styleItems.get(GearSwitch.Style.MELEE), CoxRecoveryKit.supplies(), runId);
    }

    /**
     * A negative repeatRunId means plain creation, which only requires that no task is running.
     * Otherwise every condition must hold: the worker is running in "cox" mode, the run counter is
     * unchanged, both flags are true, and the name is the recovery preset or an active room key.
     */
    static void requireRepeatSession(boolean workerRunning, String mode, long currentRunId,
            long repeatRunId, boolean rewardConfirmed, boolean certificatesConfirmed,
            String sourceName) throws ThievingAgent.RunStopException {
        if (repeatRunId < 0) {
            if (workerRunning) throw new ThievingAgent.RunStopException("Stop the task before creating a CoX preset.");
            return;
        }
        if (!workerRunning || !mode.equals("cox") || currentRunId != repeatRunId
                || !rewardConfirmed || !certificatesConfirmed || (!"CoX Budget Recovery III".equals(sourceName)
                && !CoxRoutine.isActiveRoomKey(sourceName))) {
            throw new ThievingAgent.RunStopException("CoX repeat preparation requires the active raid session, confirmed reward and settled home arrival.");
        }
    }

    /**
     * The two flags come from home arrival and CoxRoutine.canRepeatRaid, and are forced false for
     * a negative run id.
     */
    private static void requireRaidSession(String name, long runId) throws Exception {
        requireRepeatSession(ThievingAgent.running, ThievingAgent.mode, ThievingAgent.runCounter.get(), runId,
                runId >= 0 && SharedSafety.isHomeArrived(), runId >= 0 && CoxRoutine.canRepeatRaid(), name);
    }

    private static String prepareSavedPreset(String name, Map<Integer, Integer> targetStyleItems,
            List<KitItem> targetInventory, long expectedRunId) throws Exception {
        // Checked here and again inside the client callback, so that a session change in between
        // still stops the run.
        requireRaidSession(name, expectedRunId);
        // Requires a non-blank name, exactly 28 inventory entries and a non-negative slot 3 item.
        if (name == null || name.isBlank() || targetInventory.size() != 28
                || targetStyleItems.getOrDefault(3, -1) < 0)
            throw new IllegalArgumentException("A named, complete native CoX preset is required");
        // Refreshed so the login check below sees the current gameState.
        ThievingAgent.refreshGameState();
        if (ThievingAgent.gameState != 30 || !AccountManager.getPinPrompt().isEmpty()) {
            throw new ThievingAgent.RunStopException("Log in and finish the PIN before preparing CoX.");
        }
        List<String> insufficientStats = missingStatShortfalls();
        if (!insufficientStats.isEmpty()) {
            throw new ThievingAgent.RunStopException("Train " + String.join(", ", insufficientStats)
                    + " before saving the budget preset; its stat preset must match this account.");
        }
        // These are the highest levels recorded for this character, which may be above the current
        // ones.
        int[] realLevels = CharacterLevels.readObservedBaseLevels();
        String[] result = new String[1];
        // Everything below runs in the client callback, and result[0] carries the message out.
        ThievingAgent.runOnClient(() -> {
        requireRaidSession(name, expectedRunId);
        Object root = ThievingAgent.invokeGetter(Class.forName("rs.gui.Launcher", false, ThievingAgent.clientLoader)
                .getMethod("n").invoke(null), "k");
        Object savedLoadouts = ThievingAgent.invokeGetter(root, "f");
        if (!(savedLoadouts instanceof Map)) throw new ThievingAgent.RunStopException("The native loadout store is unavailable.");
        // Scans every List folder for an entry whose name matches case-insensitively; the first
        // match ends the method either way.
        for (Object folder : ((Map<?, ?>) savedLoadouts).values()) {
            if (!(folder instanceof List)) continue;
            for (Object entry : (List<?>) folder) {
                if (entry != null && name.equalsIgnoreCase(String.valueOf(ThievingAgent.invokeGetter(entry, "f")))) {
                    LoadoutResolver.SavedLoadout currentPreset =
                            LoadoutResolver.findLoadout(savedLoadouts, name);
                    // Only the recovery preset and active room keys are ever updated; any other
                    // existing name is left untouched.
                    if (name.equals("CoX Budget Recovery III")
                            || CoxRoutine.isActiveRoomKey(name)) {
                        CoxRecoveryKit.applyLoadout(currentPreset);
                        int[] storedLevels = (int[]) ThievingAgent.invokeGetter(entry, "c");
                        int antifireSlot = CoxRecoveryKit.findAntifireSlot(currentPreset.slotItemIds);
                        Object originalSpellbook = ThievingAgent.invokeGetter(entry, "g");
                        String originalSpellName =
                                String.valueOf(ThievingAgent.invokeGetter(originalSpellbook, "b"));
                        // The update runs only if the stored levels differ from the observed ones,
                        // the spellbook is not Ancients, or a non-negative antifire slot was
                        // found.
                        if (!Arrays.equals(storedLevels, realLevels)
                                || !originalSpellName.equals("Ancients")
                                || antifireSlot >= 0) {
                            // resolvePresetPath copies the existing store files to a timestamped
                            // backup before anything is changed.
                            Path file = resolvePresetPath(ThievingAgent.clientLoader, currentPreset.loadoutName);
                            // These snapshots let the catch block restore the levels, the
                            // spellbook and the replaced slot item in memory.
                            int[] originalStoredLevels = storedLevels.clone();
                            Object originalSlotItem = antifireSlot < 0 ? null
                                    : ((Object[]) ThievingAgent.invokeGetter(entry, "d"))[antifireSlot];
                            try {
                                // Overwrites the entry's own level array in place.
                                copyObservedLevels(storedLevels, realLevels);
                                reserveProtectionSlot(ThievingAgent.clientLoader, currentPreset, antifireSlot);
                                LoadoutResolver.SavedLoadout updated = new LoadoutResolver.SavedLoadout(
                                        currentPreset.loadoutName, currentPreset.index, entry);
                                savedLoadouts.getClass().getMethod("a", String.class, folder.getClass())
                                        .invoke(savedLoadouts, currentPreset.loadoutName, folder);
                                // Reads the folder's file back from disk and checks the equipment,
                                // item quantities, levels and Ancients.
                                verifyPresetFile(ThievingAgent.clientLoader, currentPreset.loadoutName, file,
                                        ((List<?>) folder).size(), name,
                                        currentPreset.equipmentIds, updated.itemQuantities,
                                        realLevels, "Ancients");
                            } catch (Exception ex) {
                                System.arraycopy(originalStoredLevels, 0, storedLevels, 0,
                                        originalStoredLevels.length);
                                entry.getClass().getMethod("a", originalSpellbook.getClass())
                                        .invoke(entry, originalSpellbook);
                                if (antifireSlot >= 0)
                                    entry.getClass().getMethod("a", int.class, originalSlotItem.getClass())
                                            .invoke(entry, antifireSlot, originalSlotItem);
                                throw ex;
                            }
                            ThievingAgent.invokeGetter(root, "d");
                            // The slot is reported 1-based, so index 0 shows as slot 1.
                            result[0] = "Prepared saved '" + name + "': observed levels and Ancients confirmed; saved gear/positions kept."
                                    + (antifireSlot >= 0 ? " One surplus flask replaced with Antifire (4) in slot "
                                    + (antifireSlot + 1) + "." : "");
                            return;
                        }
                    }
                    result[0] = "Saved '" + name
                            + "' already exists; its contents were kept.";
                    return;
                }
            }
        }
        // No entry matched. During a repeat run the method refuses to create a replacement.
        if (expectedRunId >= 0) {
            throw new ThievingAgent.RunStopException("The saved recovery preset is missing; repeat cannot create a replacement during a running raid session.");
        }
        Object originalEntry = ThievingAgent.invokeGetter(savedLoadouts, "c");
        Object storedDefault = ThievingAgent.invokeGetter(savedLoadouts, "e");
        // Uses the stored default when it is a String key of the map; otherwise it takes the first
        // String key in iteration order, and throws if there is none.
        String folderKey = storedDefault instanceof String && ((Map<?, ?>) savedLoadouts).containsKey(storedDefault)
                ? (String) storedDefault
                : ((Map<?, ?>) savedLoadouts).keySet().stream().filter(String.class::isInstance)
                .map(String.class::cast).findFirst()
                .orElseThrow(() -> new ThievingAgent.RunStopException("Create a native loadout folder first."));
        Object preset = buildNativePresetFor(ThievingAgent.clientLoader, realLevels, name, targetStyleItems, targetInventory);
        Object targetFolder = ((Map<?, ?>) savedLoadouts).get(folderKey);
        if (!(targetFolder instanceof List)) throw new ThievingAgent.RunStopException("The native loadout folder format is unknown.");
        Path file = resolvePresetPath(ThievingAgent.clientLoader, folderKey);
        addToList(targetFolder, preset);
        savedLoadouts.getClass().getMethod("a", String.class, targetFolder.getClass())
                .invoke(savedLoadouts, folderKey, targetFolder);
        // The reloaded folder must have the same size as the in-memory one after the add.
        verifySavedPreset(ThievingAgent.clientLoader, folderKey, file, ((List<?>) targetFolder).size(), name,
                targetStyleItems, targetInventory);
        // Returns -1 when there was no earlier entry or when it is not in the target folder, and
        // the call is then skipped.
        int index = originalEntry == null ? -1 : ((List<?>) targetFolder).indexOf(originalEntry);
        if (index >= 0) root.getClass().getMethod("a", int.class).invoke(root, index);
        ThievingAgent.invokeGetter(root, "d");
        LoadoutResolver.SavedLoadout receipt = LoadoutResolver.findLoadout(savedLoadouts, name);
        // The equipment read back from the store must equal the planned map exactly.
        if (!receipt.equipmentIds.equals(targetStyleItems))
            throw new ThievingAgent.RunStopException("The saved CoX equipment receipt does not match the plan.");
        if (name.equals("CoX Budget Recovery III") || CoxRoutine.isActiveRoomKey(name))
            CoxRecoveryKit.applyLoadout(receipt);
        result[0] = "Saved '" + name + "'. No items were bought or spawned. Recreate after training if its stat preset needs updating.";
        });
        return result[0];
    }

    /**
     * Rechecks that the antifire slot has not moved since it was computed, selects Ancients on the
     * entry, and for a non-negative slot puts item 2452 with quantity 1 there.
     */
    static void reserveProtectionSlot(ClassLoader loader, LoadoutResolver.SavedLoadout currentPreset,
                                      int antifireSlot) throws Exception {
        if (antifireSlot >= 0 && antifireSlot != CoxRecoveryKit.findAntifireSlot(currentPreset.slotItemIds))
            throw new ThievingAgent.RunStopException("The saved protection slot changed before CoX preparation.");
        BloodPreparation.selectAncientsPreset(loader, currentPreset.entry);
        if (antifireSlot >= 0) {
            Class<?> itemClass = Class.forName("rs.gui.b.f", false, loader);
            Object antifire = itemClass.getConstructor(int.class, int.class).newInstance(2452, 1);
            currentPreset.entry.getClass().getMethod("a", int.class, itemClass)
                    .invoke(currentPreset.entry, antifireSlot, antifire);
        }
    }

    /**
     * Rejects names that contain a path separator or resolve outside the store directory, such as
     * "x/y" or "../x". It then copies the base file and any _ver_1 to _ver_5 siblings into a new
     * backup folder named by millisecond timestamp.
     */
    private static Path resolvePresetPath(ClassLoader loader, String presetName) throws Exception {
        Class<?> constants = Class.forName("rs.gui.b.b.e", false, loader);
        Path storeDir = Paths.get(String.valueOf(constants.getField("a").get(null))).toAbsolutePath().normalize();
        Path file = storeDir.resolve(presetName).normalize();
        if (!file.getParent().equals(storeDir) || presetName.contains("/") || presetName.contains("\\"))
            throw new ThievingAgent.RunStopException("The native loadout folder path is not a direct child of the loadout store.");
        Path backupDir = ThievingAgent.scriptDirectory().resolve("diagnostic-logs").resolve("cox-loadout-backups")
                .resolve(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(LocalDateTime.now()));
        Files.createDirectories(backupDir);
        for (String suffix : new String[]{"", "_ver_1", "_ver_2", "_ver_3", "_ver_4", "_ver_5"}) {
            Path source = storeDir.resolve(presetName + suffix);
            if (Files.isRegularFile(source)) Files.copy(source, backupDir.resolve(presetName + suffix));
        }
        return file;
    }

    /**
     * Sums quantities per id, so the four single 23399 entries are expected as 23399 -> 4. Levels
     * are not checked, and the spellbook is checked only for blood presets.
     */
    private static void verifySavedPreset(ClassLoader loader, String folderKey, Path file, int beforeSize,
                                          String name, Map<Integer, Integer> expectedStyleItems,
                                          List<KitItem> expectedInventory) throws Exception {
        Map<Integer, Long> expectedItems = new HashMap<>();
        for (KitItem item : expectedInventory) expectedItems.merge(item.itemId, (long) item.quantity, Long::sum);
        verifyPresetFile(loader, folderKey, file, beforeSize, name, expectedStyleItems, expectedItems,
                null, BloodPreparation.isBloodPreset(name) ? "Ancients" : null);
    }

    private static void verifyPresetFile(ClassLoader loader, String folderKey, Path writtenFile,
            int beforeSize, String name, Map<Integer, Integer> expectedStyleItems,
            Map<Integer, Long> expectedItems, int[] expectedLevels, String expectedSpellbook)
            throws Exception {
        // Both the base file and its _ver_5 sibling must exist.
        if (!Files.isRegularFile(writtenFile)
                || !Files.isRegularFile(writtenFile.resolveSibling(folderKey + "_ver_5")))
            throw new ThievingAgent.RunStopException("The native preset writer did not create its V5 files. "
                    + "See the loadout backup before retrying.");
        Class<?> listClass = Class.forName("rs.gui.b.c", false, loader),
                converterClass = Class.forName("rs.gui.b.b.c", false, loader);
        // Loads the written file into a fresh object, so the check reflects what is on disk rather
        // than the in-memory folder.
        Object reloadedList = listClass.getConstructor(String.class).newInstance(folderKey);
        boolean loaded;
        try (InputStream input = Files.newInputStream(writtenFile)) {
            loaded = Boolean.TRUE.equals(converterClass.getMethod("a", InputStream.class, listClass)
                    .invoke(null, input, reloadedList));
        }
        if (!loaded || !(reloadedList instanceof List<?>) || ((List<?>) reloadedList).size() != beforeSize)
            throw new ThievingAgent.RunStopException("The newly saved native preset file could not be verified. "
                    + "Existing files were backed up locally.");
        Object savedPreset = null;
        // The match here is case-sensitive, unlike the search above, and the last entry with the
        // name wins.
        for (Object entry : (List<?>) reloadedList) if (name.equals(ThievingAgent.invokeGetter(entry, "f"))) savedPreset = entry;
        if (savedPreset == null) throw new ThievingAgent.RunStopException("The CoX preset is missing from the native saved file.");
        LoadoutResolver.SavedLoadout saved = new LoadoutResolver.SavedLoadout(folderKey, 0, savedPreset);
        if (!saved.equipmentIds.equals(expectedStyleItems) || !saved.itemQuantities.equals(expectedItems))
            throw new ThievingAgent.RunStopException("The native saved CoX kit does not match the complete planned inventory.");
        // Levels and spellbook are checked only when expected values are given.
        if (expectedLevels != null && !Arrays.equals(expectedLevels, (int[]) ThievingAgent.invokeGetter(savedPreset, "c")))
            throw new ThievingAgent.RunStopException("The saved CoX preset did not retain this character's observed levels.");
        if (expectedSpellbook != null && !String.valueOf(ThievingAgent.invokeGetter(ThievingAgent.invokeGetter(savedPreset, "g"), "b"))
                .equals(expectedSpellbook))
            throw new ThievingAgent.RunStopException("The saved CoX preset did not retain its spellbook.");
    }

    /**
     * Validates both arrays and every observed level before any copy, so a rejected call leaves
     * stored unchanged.
     */
    static void copyObservedLevels(int[] stored, int[] realLevels) {
        if (stored == null || realLevels == null || stored.length != 7 || realLevels.length != 7)
            throw new IllegalArgumentException("Seven combat levels required");
        for (int level : realLevels) if (level < 1 || level > 99) throw new IllegalArgumentException("Invalid observed combat level");
        System.arraycopy(realLevels, 0, stored, 0, 7);
    }

    static Object buildNativePreset(ClassLoader loader, int[] realBaseLevels) throws Exception {
        return buildNativePresetFor(loader, realBaseLevels, PRESET_NAME,
                budgetLayout.styleItems.get(GearSwitch.Style.MELEE), inventory());
    }

    /**
     * Validates the seven levels before touching the client. It copies them into the new loadout,
     * gives each slot constant whose int key appears in styleItems that item with quantity 1, and
     * places inventory entry i at position i.
     */
    static Object buildNativePresetFor(ClassLoader loader, int[] realBaseLevels, String name,
                                       Map<Integer, Integer> styleItems, List<KitItem> inventory)
            throws Exception {
        if (realBaseLevels == null || realBaseLevels.length != 7)
            throw new IllegalArgumentException("Seven native combat stats required");
        for (int level : realBaseLevels) if (level < 1 || level > 99) throw new IllegalArgumentException("Invalid account stat");
        Class<?> itemClass = Class.forName("rs.gui.b.f", false, loader),
                slotClass = Class.forName("rs.gui.b.c.c", false, loader),
                loadoutClass = Class.forName("rs.gui.b.a", false, loader);
        Constructor<?> itemCtor = itemClass.getConstructor(int.class, int.class);
        Object loadout = loadoutClass.getConstructor(String.class).newInstance(name);
        // Ancients is selected only for blood presets at build time.
        if (BloodPreparation.isBloodPreset(name)) BloodPreparation.selectAncientsPreset(loader, loadout);
        System.arraycopy(realBaseLevels, 0, (int[]) ThievingAgent.invokeGetter(loadout, "c"), 0, realBaseLevels.length);
        for (Object slot : slotClass.getEnumConstants()) {
            Integer itemId = styleItems.get(ThievingAgent.toInt(ThievingAgent.invokeGetter(slot, "b")));
            if (itemId != null)
                loadoutClass.getMethod("a", slotClass, itemClass).invoke(loadout, slot, itemCtor.newInstance(itemId, 1));
        }
        for (int i = 0; i < inventory.size(); i++) {
            KitItem item = inventory.get(i);
            loadoutClass.getMethod("a", int.class, itemClass).invoke(loadout, i, itemCtor.newInstance(item.itemId, item.quantity));
        }
        return loadout;
    }

    /**
     * The unchecked cast relies on each caller having already checked that target is a List.
     */
    private static void addToList(Object target, Object element) {
        ((List<Object>) target).add(element);
    }

    private CoxBudgetKit() {}

    /**
     * An immutable id and quantity pair; inventory lists keep one entry per slot, so repeated ids
     * are separate entries.
     */
    static final class KitItem {
        final int itemId, quantity;
        KitItem(int itemId, int quantity) { this.itemId = itemId; this.quantity = quantity; }
    }
}
