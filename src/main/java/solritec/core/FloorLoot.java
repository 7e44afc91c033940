/*
 * Collects floor drops in a cleared raid room and picks them up one at a time within fixed time
 * and item bounds. lootCoxFloor builds a LootSession whose checkpoint stops the run if the player
 * leaves the starting region, goes home or loses kill confirmation. collectFloorLoot drives that
 * session, and the session's drops are filtered and ordered by sortLootByPriority. Each pickup
 * goes through takeGroundItem, which first frees inventory space and then clicks the drop.
 * waitForPickup then measures the gain by comparing item counts from countOwnedItems before and
 * after the click.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class FloorLoot {

  interface LootSession {
    void checkpoint() throws Exception;

    long time();

    List<GroundLoot.GroundItem> drops() throws Exception;

    boolean take(GroundLoot.GroundItem drop) throws Exception;

    void pause() throws Exception;
  }

  interface PickupSession {
    void checkpoint() throws Exception;

    long time();

    long carried() throws Exception;

    boolean current() throws Exception;

    void pause() throws Exception;
  }

  interface ItemDescriber {
    CombatKitChecker.LoadoutItem describe(int itemId)
        throws Exception;
  }

  static final long INITIAL_WAIT_MS = 5000;
  static final long RETRY_WAIT_MS = 1500;
  static final long LOOT_WINDOW_MS = 40000;

  private static final Set<String> ESSENTIAL_GEAR_NAMES = Set.of(
      "elder maul", "twisted buckler", "ancestral hat",
      "ancestral robe top", "ancestral robe bottom", "dragon claws");

  private FloorLoot() {}

  /**
   * Drives any LootSession, which lets the timing be exercised with a fake clock. It returns
   * normally when the room goes quiet or take reports no room left. It throws when the 40-second
   * window ends while drops remain, or after 28 successful takes.
   */
  static void collectFloorLoot(LootSession session) throws Exception {
    long start = session.time();
    // Starts equal to the end of the initial wait, so an empty batch right after that wait ends
    // collection at once.
    long quietDeadline = start + INITIAL_WAIT_MS;
    long collectionDeadline = start + LOOT_WINDOW_MS;
    int taken = 0;
    while (taken < 28) {
      session.checkpoint();
      // For the first 5 seconds it only pauses, giving drops time to appear before the first scan.
      if (session.time() < start + INITIAL_WAIT_MS) {
        session.pause();
        continue;
      }
      List<GroundLoot.GroundItem> batch = session.drops();
      // This check comes before the window check, so an empty scan past the window still ends
      // normally rather than throwing.
      if (batch.isEmpty() && session.time() >= quietDeadline) return;
      if (session.time() >= collectionDeadline) {
        throw new ThievingAgent.RunStopException(
            "CoX floor loot did not finish within its bounded collection window.");
      }
      if (batch.isEmpty()) {
        session.pause();
        continue;
      }
      GroundLoot.GroundItem next = batch.get(0);
      // A false result means no inventory slot could be freed, so the remaining drops are left on
      // the floor.
      if (!session.take(next)) return;
      taken++;
      // Gives the floor 1.5 seconds after each take to show more drops. For example, a take
      // finishing at 12000 ms after start sets the deadline to 13500, so an empty scan at 12800
      // pauses and one at 13500 returns.
      quietDeadline = Math.max(start + INITIAL_WAIT_MS,
          session.time() + RETRY_WAIT_MS);
    }
    throw new ThievingAgent.RunStopException(
        "CoX floor loot exceeded its item bound; no Passage was clicked.");
  }

  /**
   * Both the id and the normalized name must match, so an item with a matching name but a
   * different id is not treated as an empty container.
   */
  static boolean isEmptyContainer(int itemId, String name) {
    return (itemId == 24099
            && SlayerTasks.normalize(name).equals("empty flask"))
        || (itemId == 229
            && SlayerTasks.normalize(name).equals("vial"));
  }

  /**
   * An item is lootable only if LootRules counts it valuable, its id is outside the fixed excluded
   * set, it is not an empty container and none of its non-null actions is Eat or Drink.
   */
  static boolean isLootableItem(CombatKitChecker.LoadoutItem item) {
    if (!LootRules.isValuable(item.itemId, item.name)) return false;
    if (Set.of(1265, 1267, 1269, 1271, 1273, 1275)
        .contains(item.itemId)) return false;
    if (isEmptyContainer(item.itemId, item.name)) return false;
    return Arrays.stream(item.actions)
        .filter(Objects::nonNull)
        .noneMatch(action -> action.equalsIgnoreCase("Eat")
            || action.equalsIgnoreCase("Drink"));
  }

  /**
   * Strips any run of trailing parenthesized suffixes before the name lookup, so "dragon claws (a)
   * (b)" becomes "dragon claws". It returns 0 for listed gear or summoning items, 1 when an action
   * is exactly wear, wield or equip in any case, and 2 otherwise.
   */
  static int lootPriority(CombatKitChecker.LoadoutItem item) {
    String name = SlayerTasks.normalize(item.name).replaceAll(
        "(?: \\([^)]*\\))+$", "");
    if (ESSENTIAL_GEAR_NAMES.contains(name)
        || CombatKitChecker.isSummoningItem(item)) return 0;
    boolean wearable = Arrays.stream(item.actions)
        .filter(Objects::nonNull)
        .anyMatch(action -> action.matches("(?i)wear|wield|equip"));
    return wearable ? 1 : 2;
  }

  static List<GroundLoot.GroundItem> sortLootByPriority(
      List<GroundLoot.GroundItem> drops, Point player,
      ItemDescriber describer) throws Exception {
    List<GroundLoot.GroundItem> filtered = new ArrayList<>();
    // Keyed by item id, so drops sharing an id share one entry, and the last described value wins.
    Map<Integer, Integer> priorities = new HashMap<>();
    for (GroundLoot.GroundItem drop : drops) {
      CombatKitChecker.LoadoutItem item =
          describer.describe(drop.itemId);
      if (!isLootableItem(item)) continue;
      filtered.add(drop);
      priorities.put(drop.itemId, lootPriority(item));
    }
    // Lower priority sorts first, and ties go to the drop nearest the player by squared distance.
    // List.sort is stable, so fully equal drops keep their scan order.
    filtered.sort(Comparator
        .comparingInt((GroundLoot.GroundItem drop) ->
            priorities.get(drop.itemId))
        .thenComparingDouble(
            drop -> player.distanceSq(drop.tile)));
    return filtered;
  }

  /**
   * Returns 1 only when some loadout has a two-handed weapon and some style map, possibly in
   * another loadout, contains key 5. Otherwise it returns 0. The caller uses the result as the
   * number of inventory slots held back from loot.
   */
  static int hasLootSetupFlags(
      Collection<GearSwitch.StyleLoadout> loadouts) {
    boolean partial = false;
    boolean full = false;
    for (GearSwitch.StyleLoadout loadout : loadouts) {
      partial |= !loadout.twoHandedWeapons.isEmpty();
      for (Map<?, ?> gear : loadout.styleItems.values()) {
        full |= gear.containsKey(5);
      }
    }
    return partial && full ? 1 : 0;
  }

  /**
   * Polls for up to 5 seconds and returns the gained quantity as soon as the carried count rises
   * above carriedBefore.
   */
  static long waitForPickup(PickupSession session, long carriedBefore)
      throws Exception {
    long deadline = session.time() + 5000;
    // Set once, the first time the drop is seen missing, and never cleared, so a drop that
    // disappears and reappears still counts as idle from that first moment.
    long idleSince = -1;
    while (true) {
      session.checkpoint();
      long gained = session.carried() - carriedBefore;
      if (gained > 0) return gained;
      boolean present = session.current();
      if (!present) {
        if (idleSince < 0) idleSince = session.time();
        // If the drop has been gone for 1.5 seconds with no gain, the pickup is treated as lost
        // (for example, taken by someone else) and reported as 0.
        if (session.time() - idleSince >= RETRY_WAIT_MS) return 0;
      }
      if (session.time() >= deadline) {
        // Timing out throws only if the drop stayed visible the whole time, which means the click
        // was never acted on.
        if (idleSince >= 0) return 0;
        throw new ThievingAgent.RunStopException(
            "CoX floor pickup was not acknowledged.");
      }
      session.pause();
    }
  }

  /**
   * Prefers the first empty container found. Only if none exists does it fall back to
   * SharedSafety.firstEdible, and it returns null when that finds nothing.
   */
  static SpawnActions.InventoryItem pickEssentialItem(
      List<SpawnActions.InventoryItem> items) {
    SpawnActions.InventoryItem empty = items.stream()
        .filter(i -> isEmptyContainer(i.itemId, i.name)).findFirst().orElse(null);
    return empty != null ? empty : SharedSafety.firstEdible(items);
  }

  /**
   * Refuses to start unless kills are confirmed. It snapshots the player once, and that snapshot
   * anchors the region check, the 32-tile scan centre and every path check.
   */
  static void lootCoxFloor(long runToken, ThievingAgent.BooleanCheck confirmed)
      throws Exception {
    LocalPlayer.Entity startingSelf = LocalPlayer.snapshot();
    if (!confirmed.get()) {
      throw new ThievingAgent.RunStopException(
          "CoX floor loot requires confirmed room kills.");
    }
    ThievingAgent.setStatus(
        "CoX: checking boss-floor drops before leaving the cleared room.");
    // This deadline limits only slot-freeing inside takeGroundItem. collectFloorLoot keeps its own
    // window measured from its own start time.
    long deadline =
        ThievingAgent.nowMillis() + LOOT_WINDOW_MS;
    ThievingAgent.Action checkpoint = () -> {
      ThievingAgent.checkRunning(runToken);
      LocalPlayer.Entity current = LocalPlayer.snapshot();
      if (!startingSelf.sameRegion(current) || current.home()
          || !confirmed.get()) {
        throw new ThievingAgent.RunStopException(
            "The cleared CoX loot room changed.");
      }
    };
    // Reserves slots based on both the primary loadout and the loadout for Olm loot.
    int reservedSlots = hasLootSetupFlags(List.of(
        CoxRecoveryKit.getPrimaryLoadout(),
        CoxRecoveryKit.getLoadoutFor(RaidRules.LootSource.OLM)));
    collectFloorLoot(new LootSession() {
      @Override
      public void checkpoint() throws Exception {
        checkpoint.run();
      }

      @Override
      public long time() {
        return ThievingAgent.nowMillis();
      }

      @Override
      public List<GroundLoot.GroundItem> drops() throws Exception {
        List<GroundLoot.GroundItem> drops = sortLootByPriority(
            GroundLoot.allLootNear(
                startingSelf.tile, startingSelf.plane,
                32), startingSelf.tile,
            SpawnActions::loadNativeItem);
        // Drops with no clear path from the starting tile are removed after sorting, so the
        // surviving order is kept.
        drops.removeIf(drop -> !CoxRoutine.isPathClear(
            startingSelf.tile, drop.tile, drop.plane));
        return drops;
      }

      @Override
      public boolean take(GroundLoot.GroundItem drop)
          throws Exception {
        return takeGroundItem(
            runToken, startingSelf, drop, checkpoint, deadline,
            reservedSlots);
      }

      @Override
      public void pause() throws Exception {
        ThievingAgent.pause2(runToken, 150);
      }
    });
  }

  /**
   * Returns true when the drop is handled or already gone. It returns false only when no slot can
   * be freed, which ends collection.
   */
  private static boolean takeGroundItem(long runToken,
      LocalPlayer.Entity startingSelf,
      GroundLoot.GroundItem drop, ThievingAgent.Action checkpoint,
      long deadline, int reservedSlots) throws Exception {
    if (!GroundLoot.stillPresent(drop)) return true;
    // Frees slots until the inventory is below 28 minus the reserved slots. Each pass drops an
    // empty container or eats food, then waits up to 10 seconds for the item count to fall.
    while (SpawnActions.items(3214).size()
        >= 28 - reservedSlots) {
      checkpoint.run(); if (ThievingAgent.nowMillis() >= deadline) {
        throw new ThievingAgent.RunStopException(
            "CoX could not free its loot space within the collection window.");
      }
      SpawnActions.InventoryItem disposable =
          pickEssentialItem(SpawnActions.items(3214));
      if (disposable == null) {
        ThievingAgent.log("CoX floor loot left at capacity: "
            + SlayerTasks.clean(drop.itemName)
            + "; required gear and live potion doses retained for the remaining raid.");
        return false;
      }
      int before = SpawnActions.items(3214).size();
      String action = isEmptyContainer(
          disposable.itemId, disposable.name) ? "Drop" : "Eat";
      SpawnActions.useItem(runToken, disposable, action);
      ThievingAgent.waitUntil(runToken,
          () -> SpawnActions.items(3214).size()
              < before, 10000,
          "CoX food or an empty container did not free its loot slot.");
    }
    // Passed to the click check so that a click only counts while the player is still in the
    // starting region and has a clear path from their current tile.
    ThievingAgent.BooleanCheck stable = () -> {
      checkpoint.run();
      LocalPlayer.Entity current = LocalPlayer.snapshot();
      return startingSelf.sameRegion(current)
          && CoxRoutine.isPathClear(current.tile, drop.tile, drop.plane);
    };
    // Taken before any click so that a stack already carried is not mistaken for a new pickup.
    long carriedBefore = countOwnedItems(drop.itemId);
    boolean sent = false;
    // Makes at most 3 attempts, stopping early once a click is sent or the drop vanishes.
    for (int attempt = 0; attempt < 3 && !sent
        && GroundLoot.stillPresent(drop); attempt++) {
      checkpoint.run();
      // A squared distance above 9 means the drop is more than 3 tiles away in a straight line, so
      // the player walks to it before clicking.
      if (ThievingAgent.playerTile().distanceSq(
          drop.tile) > 9) {
        WalkController.walkToPrecise(runToken, drop.tile);
        WalkController.waitForSettledArrival(
            runToken, false, 0, 8000);
      }
      int relX = drop.tile.x - drop.baseX;
      int relY = drop.tile.y - drop.baseY;
      int z = ThievingAgent.groundHeight(relX, relY);
      // Tries each screen projection of the tile in turn, skipping points off the viewport, and
      // stops at the first confirmed take.
      for (Point target : GroundLoot.tileProjections(
          relX, relY, z, ThievingAgent::project)) {
        checkpoint.run();
        if (!ThievingAgent.isInViewport(target)) continue;
        if (!GroundLoot.stillPresent(drop)) continue;
        ThievingAgent.moveMouseHumanly(runToken, target);
        ThievingAgent.pause2(runToken, 120);
        if (ClickVerifier.takeItemWith(runToken, drop, target, checkpoint,
            stable, ThievingAgent.AgentContext::run)) {
          sent = true;
          break;
        }
      }
      // After a failed attempt, turns the camera toward the middle of the tile's 128-unit span, 24
      // below ground height, and passes the attempt number.
      if (!sent && GroundLoot.stillPresent(drop)) {
        CameraController.adjustTowardPoint(runToken,
            drop.itemName, relX * 128 + 64,
            relY * 128 + 64, ThievingAgent.groundHeight(relX, relY) - 24, attempt);
      }
    }
    if (!sent) {
      // A drop that vanished without a click counts as handled. A drop still present after 3
      // attempts stops the run.
      if (!GroundLoot.stillPresent(drop)) return true;
      throw new ThievingAgent.RunStopException(
          "The native Take action for CoX loot was not found: "
              + SlayerTasks.clean(drop.itemName));
    }
    long gained = waitForPickup(new PickupSession() {
      @Override
      public void checkpoint() throws Exception {
        checkpoint.run();
      }

      @Override
      public long time() {
        return ThievingAgent.nowMillis();
      }

      @Override
      public long carried() throws Exception {
        return countOwnedItems(drop.itemId);
      }

      @Override
      public boolean current() throws Exception {
        return GroundLoot.stillPresent(drop);
      }

      @Override
      public void pause() throws Exception {
        ThievingAgent.pause2(runToken, 100);
      }
    }, carriedBefore);
    // A zero gain is neither recorded nor logged, yet the method still returns true so collection
    // moves on to the next drop.
    if (gained > 0) {
      CoxRoutine.recordReward(drop, gained);
      ThievingAgent.setStatus("CoX: received "
          + SlayerTasks.clean(drop.itemName) + " x" + gained
          + "; checking remaining room drops.");
      ThievingAgent.log("CoX floor loot received: "
          + SlayerTasks.clean(drop.itemName) + " x" + gained
          + "; separate from raid chest credit.");
    }
    return true;
  }

  /**
   * Sums the quantity fields rather than counting entries, so a stack of 50 coins counts as 50.
   */
  private static long countOwnedItems(int itemId) throws Exception {
    return SpawnActions.inventoryQuantities().stream()
        .filter(item -> item.itemId == itemId)
        .mapToLong(item -> item.quantity).sum();
  }
}
