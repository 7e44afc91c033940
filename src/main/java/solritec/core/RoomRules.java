package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import solritec.core.GearSwitch.Style;
import solritec.core.RaidRules.AfflictionTier;
import solritec.core.TobSceneCache.HazardTarget;

final class RoomRules {
  enum Room { LOBBY, MAIDEN, BLOAT, NYLOCAS, XARPUS, VERZIK, TREASURE }

  static final int TOB_VARP = 21652;

  static final Set<Integer> KNOWN_IDS;
  static {
    Set<Integer> ids = new HashSet<>(Set.of(
        2578, 3327, 3328, 3329, 3330,
        5616, 5617, 5618,
        6349, 6350, 6351, 6352, 6353, 6354, 6355, 6356, 6357, 6358, 6359, 6360));
    for (int offset = 0; offset < 5; offset++) {
      ids.add(4600 + offset);
      ids.add(4610 + offset);
      ids.add(5505 + offset);
    }
    KNOWN_IDS = Set.copyOf(ids);
  }

  private RoomRules() {
  }

  static Room roomOf(int id) {
    if (id >= 6350 && id <= 6356 || id == 6349) {
      return Room.MAIDEN;
    }
    if (id == 6357) {
      return Room.BLOAT;
    }
    if (nyloStyle(id) != null) {
      return Room.NYLOCAS;
    }
    if (id >= 5616 && id <= 5618) {
      return Room.XARPUS;
    }
    if (id == 3329 || id == 3330 || id == 2578 || id == 3327 || id == 3328) {
      return Room.VERZIK;
    }
    return null;
  }

  static boolean isTrackedId(int id) {
    return id >= 6350 && id <= 6355
        || id == 6357
        || id >= 6358 && id <= 6360
        || id >= 5616 && id <= 5618
        || id == 3329 || id == 3330 || id == 2578;
  }

  static boolean isPriorityNpc(int id) {
    return id >= 6358 && id <= 6360;
  }

  static Style nyloStyle(int id) {
    if (id >= 5505 && id <= 5509 || id == 6358) return Style.MELEE;
    if (id >= 4600 && id <= 4604 || id == 6359) return Style.MAGIC;
    if (id >= 4610 && id <= 4614 || id == 6360) return Style.RANGED;
    return null;
  }

  static int verzikPhaseOf(int id) {
    return id == 3329 ? 1 : id == 3330 ? 2 : id == 2578 ? 3 : 0;
  }

  static int attackStyleIndex(int projectileId) {
    return projectileId == 6356 ? 0 : nyloStyle(projectileId) == Style.RANGED ? 1 :
        nyloStyle(projectileId) == Style.MELEE ? 2 : nyloStyle(projectileId) == Style.MAGIC ? 3 : 10;
  }

  static boolean headerMatches(String name, AfflictionTier tier) {
    return SlayerTasks.normalize(name).matches("theat(?:re|er) of blood\\s*\\(" + tier.label.toLowerCase(Locale.ROOT) + "\\)");
  }

  static boolean isTobHeader(String name) {
    return SlayerTasks.normalize(name).matches("theat(?:re|er) of blood(?:\\s.*)?");
  }

  static String protectionPrayer(String projectileName, String fallback) {
    String name = SlayerTasks.normalize(projectileName);
    if (name.contains("magia transitum")) return "Protect from Magic";
    if (name.contains("arti sagittariorium transitum")) return "Protect from Missiles";
    return fallback;
  }

  static boolean isEntranceName(String name) {
    return Set.of("portal", "barrier", "door", "gate", "passage",
        "theatre of blood", "treasure room").contains(SlayerTasks.normalize(name));
  }

  static boolean isEntrance(SceneTargets.Target target) {
    return isEntranceName(target.name);
  }

  static boolean isTreasure(SceneTargets.Target target) {
    return target.kind == 32758 || target.kind == 32759
        || target.kind >= 32990 && target.kind <= 32994
        || SlayerTasks.normalize(target.name).equals("monumental chest");
  }

  static String findAction(SceneTargets.Target target, String... wanted) {
    for (String want : wanted) {
      if (target.options == null) {
        continue;
      }
      for (String option : target.options) {
        if (option != null && option.equalsIgnoreCase(want)) {
          return option;
        }
      }
    }
    return null;
  }

  static boolean isHazardName(String name) {
    return SlayerTasks.normalize(name).matches(".*(?:acidic miasma|blood splat|blood pool|pool of blood|poison pool|poison puddle|tornado|falling hand).*");
  }

  static Point halfOffset(Point corner, int size) {
    return new Point(corner.x + size / 2, corner.y + size / 2);
  }

  static int tileGap(Point from, Point area, int size) {
    int dx = Math.max(0, Math.max(area.x - from.x, from.x - (area.x + size - 1)));
    int dy = Math.max(0, Math.max(area.y - from.y, from.y - (area.y + size - 1)));
    return Math.max(dx, dy);
  }

  static boolean segmentCrossesRect(Point from, Point to, Rectangle rect) {
    return rect.intersectsLine(from.x + 0.5, from.y + 0.5, to.x + 0.5, to.y + 0.5)
        && !rect.contains(from);
  }

  static boolean isInPlainSight(Point from, List<Rectangle> rects, Point to) {
    return rects.stream().noneMatch(rect -> segmentCrossesRect(from, to, rect));
  }

  static List<Point> findSafeRoute(int[][] flags, int baseX, int baseY, Point from, Point to, Set<Point> blocked, List<Rectangle> rects) {
    Point local = new Point(from.x - baseX, from.y - baseY);
    Point goal = new Point(to.x - baseX, to.y - baseY);
    List<Point> route = new ArrayList<>();
    if (blocked.contains(from)) {
      // Starting on a blocked tile: first search outwards for the nearest unblocked one.
      int[][] deltas = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
      Arrays.sort(deltas, Comparator.comparingDouble(delta -> to.distanceSq(from.x + delta[0], from.y + delta[1])));
      Map<Point, Point> parents = new LinkedHashMap<>();
      ArrayDeque<Point> queue = new ArrayDeque<>();
      queue.add(local);
      parents.put(local, null);
      Point exit = null;
      while (!queue.isEmpty() && parents.size() < 1024) {
        Point current = queue.remove();
        if (!blocked.contains(new Point(current.x + baseX, current.y + baseY))) {
          exit = current;
          break;
        }
        for (int[] delta : deltas) {
          Point next = new Point(current.x + delta[0], current.y + delta[1]);
          Point world = new Point(next.x + baseX, next.y + baseY);
          if (!parents.containsKey(next) && PathFinder.canStep(flags, current, next)
              && rects.stream().noneMatch(rect -> rect.contains(world))) {
            parents.put(next, current);
            queue.add(next);
          }
        }
      }
      if (exit == null) {
        return List.of();
      }
      LinkedList<Point> exitPath = new LinkedList<>();
      for (Point current = exit; !current.equals(local); current = parents.get(current)) {
        exitPath.addFirst(current);
      }
      route.addAll(exitPath);
      local = exit;
    }
    List<Point> rest = PathFinder.findPath(flags, local, goal, point -> {
      Point world = new Point(point.x + baseX, point.y + baseY);
      return !blocked.contains(world) && rects.stream().noneMatch(rect -> rect.contains(world));
    });
    if (rest.isEmpty() && !local.equals(goal)) {
      return List.of();
    }
    route.addAll(rest);
    return route;
  }

  static boolean hasIncrease(Map<Integer, Long> before, Map<Integer, Long> after) {
    return after.entrySet().stream()
        .anyMatch(entry -> entry.getValue() > before.getOrDefault(entry.getKey(), 0L));
  }

  static final class RoomState {
    final Set<Object> seenAlive = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<Object> killed = Collections.newSetFromMap(new IdentityHashMap<>());
    long startedAt;
    boolean active;

    void update(List<HazardTarget> hazards, Room stage, long now) {
      boolean alive = false;
      boolean died = false;
      for (HazardTarget hazard : hazards) {
        if (roomOf(hazard.hazard.id) != stage || !isTrackedId(hazard.hazard.id)) {
          continue;
        }
        if (hazard.isThreat()) {
          if (hazard.hitCount > 0 && hazard.stepsLeft > 0) {
            seenAlive.add(hazard.hazard.entity);
          }
          alive = true;
        } else if (hazard.hitCount == 0 && hazard.stepsLeft > 0 && seenAlive.contains(hazard.hazard.entity)) {
          killed.add(hazard.hazard.entity);
          died = true;
        }
      }
      boolean ended = hazards.stream().anyMatch(hazard ->
          killed.contains(hazard.hazard.entity)
              && roomOf(hazard.hazard.id) == stage
              && (stage != Room.VERZIK || hazard.hazard.id == 2578));
      if (ended) {
        active = true;
      }
      if (alive) {
        active = false;
        startedAt = 0L;
      } else if (died) {
        startedAt = 0L;
      } else if (active && startedAt == 0L) {
        startedAt = now;
      }
    }

    boolean isCleared(long now) {
      return active && startedAt != 0L && now - startedAt >= 1_200L;
    }
  }

  static final class AttackTimers {
    int id = -1;
    long startTime;
    long windowMs = 6_000L;
    boolean armed;

    void recordSighting(int projectileId, long now) {
      if (projectileId == id) {
        return;
      }
      if (id != -1) {
        if (startTime != 0L) {
          windowMs = Math.max(2_400L, Math.min(8_000L, now - startTime));
        }
        armed = true;
      }
      id = projectileId;
      startTime = now;
    }

    boolean tryAttack(int projectileId, Style style, long now, long attackDelayMs) {
      return armed && projectileId == id && isPriorityNpc(projectileId) && nyloStyle(projectileId) == style
          && now >= startTime + 120L
          && now + attackDelayMs + 700L < startTime + windowMs;
    }

    void reset() {
      id = -1;
      startTime = 0L;
      windowMs = 6_000L;
      armed = false;
    }
  }
}
