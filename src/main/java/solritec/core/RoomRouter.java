package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import solritec.core.LocalPlayer.Entity;
import solritec.core.ThievingAgent.Action;
import solritec.core.ThievingAgent.RunStopException;
import solritec.core.TobSceneCache.HazardTarget;
import solritec.core.TobSceneCache.SceneSnapshot;
import solritec.core.WalkController.WalkBlocked;

final class RoomRouter {
  private static long lastSentAt;
  private static Point lastTarget;

  private RoomRouter() {
  }

  static void reset() {
    lastSentAt = 0L;
    lastTarget = null;
  }

  /**
   * Runs the click's state check like the default menu callback, then counts the click as the
   * last walk sent: an attack or spell click moves the player too, so the next walk waits out the
   * usual spacing instead of cancelling it.
   */
  static void afterClick(ThievingAgent.AgentContext clicked) throws Exception {
    clicked.run();
    lastSentAt = ThievingAgent.nowMillis();
    lastTarget = null;
  }

  static boolean isAllowedTile(Point local, SceneSnapshot snapshot) {
    return isInRegion(local, snapshot.scene)
        && !snapshot.hazardTiles.contains(local)
        && snapshot.hazardRects().stream().noneMatch(rect -> rect.contains(local));
  }

  static boolean isInRegion(Point local, Entity scene) {
    return local.x > scene.baseX + 1
        && local.x < scene.baseX + 102
        && local.y > scene.baseY + 1
        && local.y < scene.baseY + 102;
  }

  static void routeFallback(ThievingAgent.AgentContext action) throws Exception {
    Entity scene = LocalPlayer.snapshot();
    SceneSnapshot snapshot = TobSceneCache.peekSnapshot();
    WalkController.runWithTemporaryCollision(ThievingAgent.client, scene.baseX, scene.baseY,
        scene.plane, local -> isInRegion(local, scene)
            && (snapshot == null || !scene.sameRegion(snapshot.scene) || local.equals(scene.tile)
            || isAllowedTile(local, snapshot)), action);
  }

  static boolean walkToTile(long attemptId, Point worldTile) throws Exception {
    if (worldTile == null) {
      return false;
    }
    boolean[] clicked = {false};
    GameThreadDispatcher.runOnGameThread(() -> {
      ThievingAgent.checkRunning(attemptId);
      Entity scene = LocalPlayer.snapshot();
      SceneSnapshot snapshot = TobSceneCache.freshSnapshot();
      if (!scene.sameRegion(snapshot.scene) || BankHelper.getPrimaryId() != -1
          || BankHelper.getOpenId() != -1) {
        return;
      }
      if (scene.tile.equals(worldTile)) {
        return;
      }
      if (ThievingAgent.nowMillis() - lastSentAt < 250L
          || worldTile.equals(lastTarget) && ThievingAgent.nowMillis() - lastSentAt < 1_000L
          && !scene.isSettled()) {
        return;
      }
      List<Point> route = RoomRules.findSafeRoute(WalkController.getCollisionMap(), scene.baseX,
          scene.baseY, scene.tile, worldTile, TheatreRaid.blockedTiles(snapshot),
          snapshot.hazardRects());
      if (route.isEmpty()) {
        return;
      }
      Point sceneEnd = route.get(Math.min(8, route.size()) - 1);
      Point local = new Point(scene.tile.x - scene.baseX, scene.tile.y - scene.baseY);
      Point expectedWorld = new Point(sceneEnd.x + scene.baseX, sceneEnd.y + scene.baseY);
      WalkController.clearScenePick();
      Method method = ThievingAgent.client.getClass().getDeclaredMethod("a", int.class, int.class,
          int.class,
          int.class, int.class, int.class, int.class, int.class, int.class, boolean.class,
          int.class);
      method.setAccessible(true);
      Set<Point> allowedTemporaryCollision = new HashSet<>();
      allowedTemporaryCollision.add(scene.tile);
      for (int i = 0; i < Math.min(8, route.size()); i++) {
        Point sceneTile = route.get(i);
        allowedTemporaryCollision.add(new Point(sceneTile.x + scene.baseX, sceneTile.y + scene.baseY));
      }
      WalkController.runWithTemporaryCollision(ThievingAgent.client, scene.baseX, scene.baseY,
          scene.plane,
          allowedTemporaryCollision::contains,
          () -> WalkController.runWithModifier(
              (int[])ThievingAgent.getField2(ThievingAgent.client, "hY"),
          () -> clicked[0] = Boolean.TRUE.equals(method.invoke(ThievingAgent.client,
              PathFinder.buildClickArgs(local, sceneEnd)))));
      if (clicked[0] && (ThievingAgent.toInt(
          ThievingAgent.getFieldValue(ThievingAgent.client, "gd")) + scene.baseX != expectedWorld.x
          || ThievingAgent.toInt(
              ThievingAgent.getFieldValue(ThievingAgent.client, "ge")) + scene.baseY
              != expectedWorld.y)) {
        throw new RunStopException(
            "The native ToB walking destination did not match its checked route.");
      }
      if (clicked[0]) {
        lastSentAt = ThievingAgent.nowMillis();
        lastTarget = expectedWorld;
      }
    });
    return clicked[0];
  }

  static Point findApproachTile(SceneSnapshot snapshot, Point target, int minDistance,
      int maxDistance, Predicate<Point> accepts) throws Exception {
    Point playerTile = snapshot.scene.tile;
    List<Point> candidates = new ArrayList<>();
    for (int dx = -12; dx <= 12; dx++) {
      for (int dy = -12; dy <= 12; dy++) {
        Point tile = new Point(playerTile.x + dx, playerTile.y + dy);
        double distance = target.distance(tile);
        if ((dx != 0 || dy != 0) && distance >= minDistance && distance <= maxDistance
            && isAllowedTile(tile, snapshot) && accepts.test(tile)) {
          candidates.add(tile);
        }
      }
    }
    double originAngle = Math.atan2(playerTile.y - target.y, playerTile.x - target.x);
    candidates.sort(Comparator.comparingDouble(tile -> {
      double tileAngle = Math.atan2(tile.y - target.y, tile.x - target.x);
      double delta = tileAngle - originAngle;
      while (delta < 0) {
        delta += Math.PI * 2;
      }
      return playerTile.distance(tile) + delta * 2.0;
    }));
    int[][] collision = WalkController.getCollisionMap();
    int attempts = 0;
    for (Point tile : candidates) {
      if (attempts++ >= 100) {
        break;
      }
      if (!RoomRules.findSafeRoute(collision, snapshot.scene.baseX, snapshot.scene.baseY,
          playerTile, tile,
          snapshot.hazardTiles, snapshot.hazardRects()).isEmpty()) {
        return tile;
      }
    }
    return null;
  }

  static boolean releaseHold(long attemptId) throws Exception {
    SceneSnapshot snapshot = TobSceneCache.freshSnapshot();
    return walkToTile(attemptId, findApproachTile(snapshot, snapshot.scene.tile, 1, 2,
        tile -> Math.abs(tile.x - snapshot.scene.tile.x)
            + Math.abs(tile.y - snapshot.scene.tile.y) == 1));
  }

  static List<Rectangle> findPillars(SceneSnapshot snapshot, HazardTarget selected)
      throws Exception {
    List<Rectangle> rectangles = new ArrayList<>();
    for (HazardTarget hazard : snapshot.hazards) {
      if (hazard.hazard.id == 3328
          && hazard.hazard.location.distance(selected.hazard.location) < 28.0) {
        rectangles.add(hazard.bounds());
      }
    }
    for (SceneTargets.Target npc : snapshot.npcs) {
      if (SlayerTasks.normalize(npc.name).contains("supporting pillar")
          && npc.worldTile.distance(selected.hazard.location) < 28.0) {
        rectangles.add(new Rectangle(npc.worldTile.x, npc.worldTile.y, 3, 3));
      }
    }
    if (selected.hazard.id == 6357 && rectangles.isEmpty()) {
      int[][] flags = WalkController.getCollisionMap();
      List<Rectangle> components = new ArrayList<>();
      Set<Point> visited = new HashSet<>();
      Point target = selected.center();
      for (int x = target.x - 12; x <= target.x + 12; x++) {
        for (int y = target.y - 12; y <= target.y + 12; y++) {
          Point start = new Point(x, y);
          if (!isInRegion(start, snapshot.scene) || visited.contains(start)
              || !isFlagged(flags, x - snapshot.scene.baseX, y - snapshot.scene.baseY)) {
            continue;
          }
          ArrayDeque<Point> queue = new ArrayDeque<>();
          queue.add(start);
          visited.add(start);
          Rectangle bounds = new Rectangle(x, y, 1, 1);
          int size = 0;
          while (!queue.isEmpty() && size < 180) {
            Point current = queue.remove();
            bounds.add(current.x + 1, current.y + 1);
            size++;
            for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
              Point next = new Point(current.x + step[0], current.y + step[1]);
              if (Math.abs(next.x - target.x) <= 14 && Math.abs(next.y - target.y) <= 14
                  && isInRegion(next, snapshot.scene) && !visited.contains(next)
                  && isFlagged(flags, next.x - snapshot.scene.baseX,
                  next.y - snapshot.scene.baseY)) {
                visited.add(next);
                queue.add(next);
              }
            }
          }
          if (size >= 9 && size < 180 && bounds.width >= 2 && bounds.height >= 2
              && bounds.width <= 12 && bounds.height <= 12 && !bounds.intersects(selected.bounds())) {
            components.add(bounds);
          }
        }
      }
      components.sort(Comparator.comparingDouble(rect ->
          rect.getCenterX() == target.x && rect.getCenterY() == target.y ? 0.0
              : Point.distance(rect.getCenterX(), rect.getCenterY(), target.x, target.y)));
      if (!components.isEmpty()) {
        rectangles.add(components.get(0));
      }
    }
    return rectangles;
  }

  private static boolean isFlagged(int[][] flags, int x, int y) {
    return x >= 1 && x < 103 && y >= 1 && y < 103 && (flags[x][y] & 0x200100) != 0;
  }

  static Point pickCoverTile(SceneSnapshot snapshot, HazardTarget hazard, List<Rectangle> blockers)
      throws Exception {
    SceneSnapshot search = snapshot;
    if (!RoomRules.isInPlainSight(snapshot.scene.tile, blockers, hazard.center())) {
      // Tiles in plain sight of the hazard are treated as blocked while routing to cover.
      Set<Point> open = new HashSet<>(snapshot.hazardTiles);
      for (int x = snapshot.scene.tile.x - 16; x <= snapshot.scene.tile.x + 16; x++) {
        for (int y = snapshot.scene.tile.y - 16; y <= snapshot.scene.tile.y + 16; y++) {
          Point tile = new Point(x, y);
          if (RoomRules.isInPlainSight(tile, blockers, hazard.center())) {
            open.add(tile);
          }
        }
      }
      search = new SceneSnapshot(snapshot.scene, snapshot.hazards, snapshot.projectiles, open,
          snapshot.npcs, snapshot.cycle, snapshot.sampledAt);
    }
    return findApproachTile(search, hazard.center(), 3,
        hazard.hazard.id == 6357 ? 25 : hazard.footprint / 2 + 10,
        tile -> blockers.stream().anyMatch(rect ->
            RoomRules.segmentCrossesRect(tile, hazard.center(), rect)));
  }

  static boolean walkNear(long attemptId, Point corner, int footprint, int range)
      throws Exception {
    SceneSnapshot snapshot = TobSceneCache.freshSnapshot();
    if (RoomRules.tileGap(snapshot.scene.tile, corner, footprint) <= range) {
      return true;
    }
    List<Point> candidates = new ArrayList<>();
    for (int x = corner.x - range; x < corner.x + footprint + range; x++) {
      for (int y = corner.y - range; y < corner.y + footprint + range; y++) {
        Point tile = new Point(x, y);
        if (RoomRules.tileGap(tile, corner, footprint) >= 1
            && RoomRules.tileGap(tile, corner, footprint) <= range
            && isAllowedTile(tile, snapshot)) {
          candidates.add(tile);
        }
      }
    }
    candidates.sort(Comparator.comparingDouble(snapshot.scene.tile::distanceSq));
    int checked = 0;
    int[][] flags = WalkController.getCollisionMap();
    for (Point tile : candidates) {
      if (checked++ > 80) {
        break;
      }
      if (!RoomRules.findSafeRoute(flags, snapshot.scene.baseX, snapshot.scene.baseY,
          snapshot.scene.tile, tile, snapshot.hazardTiles, snapshot.hazardRects()).isEmpty()) {
        walkToTile(attemptId, tile);
        return false;
      }
    }
    throw new WalkBlocked("No collision-checked ToB approach to " + corner + ".");
  }

  static boolean canEnter(SceneSnapshot snapshot, HazardTarget hazard) throws Exception {
    Point start = new Point(snapshot.scene.tile.x - snapshot.scene.baseX,
        snapshot.scene.tile.y - snapshot.scene.baseY);
    Rectangle goal = new Rectangle(hazard.hazard.location.x - snapshot.scene.baseX,
        hazard.hazard.location.y - snapshot.scene.baseY, hazard.footprint, hazard.footprint);
    List<Point> route = PathFinder.findPathAroundRectangle(WalkController.getCollisionMap(), start,
        goal,
        local -> {
          Point world = new Point(local.x + snapshot.scene.baseX, local.y + snapshot.scene.baseY);
          return world.equals(snapshot.scene.tile) || isAllowedTile(world, snapshot);
        });
    return PathFinder.touchesRectangle(start, goal)
        || !route.isEmpty() && route.size() <= 48;
  }
}
