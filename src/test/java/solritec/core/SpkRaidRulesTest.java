/*
 * Unit checks of raid rules called with hand-built inputs. They cover CoX room detection and
 * routes, protection prayer choice from settings and timed projectiles, ToB room, style and prayer
 * lookups, and tile safety with a route off hazard tiles. The projectile checks reuse one
 * PrayerTracker because it holds a prayer between calls, and use fresh trackers where no earlier
 * shot may count. The route check works in a 104 by 104 local grid offset by the region base
 * (3136,4400).
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the CoX and ToB runs rest on: which room a CoX scene is, ToB protection, and the walk off ToB hazard tiles. */
class SpkRaidRulesTest {
    /**
     * Every npc shares index 1 and tile (3300,5300), so only the id and name set them apart.
     */
    static SpawnActions.NearbyEntity npc(int id, String name) {
        return new SpawnActions.NearbyEntity(new Object(), 1, id, name, new Point(3300, 5300));
    }

    @Test
    void aCoxRoomIsKnownOnlyByTheBossesOfOneRoom() throws Exception {
        assertEquals(RaidRules.LootSource.TEKTON, CoxRoomNavigator.detectRoom(List.of(npc(5657, "Tekton"))));
        assertEquals(CoxRoutine.RaidRoute.TEKTON, CoxRoutine.routeForRoom(RaidRules.LootSource.TEKTON));
        // Two Vanguards with different ids still make one room, since both belong to the same
        // room.
        assertEquals(RaidRules.LootSource.VANGUARDS, CoxRoomNavigator.detectRoom(List.of(npc(5664, "Vanguard"), npc(8461, "Vanguard"))));
        assertEquals(CoxRoutine.RaidRoute.SUSTAIN_VANGUARDS, CoxRoutine.routeForRoom(RaidRules.LootSource.VANGUARDS));
        // Two rooms' bosses at once, or none, is no room; Olm has no room driver.
        assertEquals(RaidRules.LootSource.UNKNOWN, CoxRoomNavigator.detectRoom(List.of(npc(5657, "Tekton"), npc(5662, "Muttadile"))));
        assertEquals(RaidRules.LootSource.UNKNOWN, CoxRoomNavigator.detectRoom(List.of()));
        // Instead of returning a route, routeForRoom stops the run by throwing RunStopException.
        assertThrows(ThievingAgent.RunStopException.class, () -> CoxRoutine.routeForRoom(RaidRules.LootSource.OLM));
        assertTrue(CoxRoutine.hasGreatOlm(List.of(npc(5652, "Great Olm"))));
        // The same id 5652 under the name Olm hand is not enough, so the name decides here.
        assertFalse(CoxRoutine.hasGreatOlm(List.of(npc(5652, "Olm hand"))));
    }

    @Test
    void coxProtectionFollowsTheTimedProjectileElseTheSettings() {
        ProtectionPrayer.PrayerTracker tracker = new ProtectionPrayer.PrayerTracker();
        // Nothing timed: a melee threat means Protect from Melee, setting 16012 Magic, 16011 Missiles.
        assertEquals("Protect from Melee", tracker.selectPrayer(List.of(), 0, 100, List.of(), List.of(), true));
        assertEquals("Protect from Magic", tracker.selectPrayer(List.of(), 0, 100, List.of(), List.of(16012), true));
        assertEquals("Protect from Missiles", tracker.selectPrayer(List.of(), 0, 100, List.of(), List.of(16011), false));
        // A ranged shot (graphic 5004) at us (lane 7) from the boss's tile, landing at cycle 110: Missiles, held to cycle 113.
        List<CoxCombatTrace.ProjectileSample> shot = List.of(new CoxCombatTrace.ProjectileSample(5004, -8, 100, 110, 3302, 5301, 3300, 5300));
        List<Point> boss = List.of(new Point(3300, 5300));
        // Cycle 105 lies between the shot's start at 100 and its landing at 110.
        assertEquals("Protect from Missiles", tracker.selectPrayer(shot, 7, 105, boss, List.of(), true));
        // The same tracker with no shot still gives Missiles at 113, three cycles after the
        // landing at 110, and falls back to Melee at 114.
        assertEquals("Protect from Missiles", tracker.selectPrayer(List.of(), 7, 113, boss, List.of(), true));
        assertEquals("Protect from Melee", tracker.selectPrayer(List.of(), 7, 114, boss, List.of(), true));
        // A shot aimed at another lane, or from far off the boss, changes nothing.
        assertEquals("Protect from Melee", new ProtectionPrayer.PrayerTracker().selectPrayer(shot, 3, 105, boss, List.of(), true));
        assertEquals("Protect from Melee", new ProtectionPrayer.PrayerTracker().selectPrayer(shot, 7, 105, List.of(new Point(3400, 5400)), List.of(), true));
    }

    @Test
    void tobProtectionFollowsTheNylocasStyleAndVerziksSpell() {
        assertEquals(GearSwitch.Style.MELEE, RoomRules.nyloStyle(5505));
        assertEquals(GearSwitch.Style.MAGIC, RoomRules.nyloStyle(4601));
        assertEquals(GearSwitch.Style.RANGED, RoomRules.nyloStyle(4612));
        assertEquals(RoomRules.Room.NYLOCAS, RoomRules.roomOf(4612));
        assertEquals(RoomRules.Room.MAIDEN, RoomRules.roomOf(6350));
        // The spell name picks the prayer in the first two calls, whatever the second argument
        // says. For Blood spawn the result equals the second argument passed.
        assertEquals("Protect from Magic", RoomRules.protectionPrayer("Magia transitum", "Protect from Missiles"));
        assertEquals("Protect from Missiles", RoomRules.protectionPrayer("Arti sagittariorium transitum", "Protect from Magic"));
        assertEquals("Protect from Melee", RoomRules.protectionPrayer("Blood spawn", "Protect from Melee"));
        assertEquals(3, RoomRules.verzikPhaseOf(2578));
    }

    /** A player on a blood splat at (3170,4440), region base (3136,4400): the walk leaves the splats and never crosses one. */
    @Test
    void theWalkOffAHazardTileReachesASafeTileWithoutCrossingAnother() {
        // Local coordinates are world minus base, so the player at (3170,4440) is local (34,40).
        Point player = new Point(3170, 4440);
        Set<Point> splats = new HashSet<>();
        // Nine splats at x 3171, y 4436 to 4444, so any way east must pass above or below them.
        for (int y = 4436; y <= 4444; y++) splats.add(new Point(3171, y)); // a wall of splats east of the player
        splats.add(player);
        // By Rectangle.contains this covers x 3160 to 3164 and y 4438 to 4442, so the route may
        // not cross those tiles.
        List<Rectangle> boss = List.of(new Rectangle(3160, 4438, 5, 5)); // Maiden's footprint west of the player
        // Only the player tile and the region base are given real values; the other fields are
        // left null or false.
        LocalPlayer.Entity scene = new LocalPlayer.Entity(null, null, null, 30, player, 3136, 4400, 0, false, null, false);
        TobSceneCache.SceneSnapshot snapshot = new TobSceneCache.SceneSnapshot(scene, List.of(), List.of(), splats, List.of(), 0, 0L);
        assertFalse(RoomRouter.isAllowedTile(player, snapshot), "a splat tile counts as safe");
        assertFalse(RoomRouter.isAllowedTile(new Point(3171, 4440), snapshot), "a splat tile counts as safe");
        assertTrue(RoomRouter.isAllowedTile(new Point(3169, 4440), snapshot));
        // Local x 1 is next to the region's edge, and it is refused there although it is no splat.
        assertFalse(RoomRouter.isAllowedTile(new Point(3137, 4440), snapshot), "the region's edge counts as walkable");

        Point goal = new Point(3173, 4440);
        // The route comes back in local coordinates, so each step is shifted by the base before it
        // is compared with world points.
        List<Point> route = RoomRules.findSafeRoute(new int[104][104], 3136, 4400, player, goal, splats, boss);
        assertFalse(route.isEmpty(), "no route off the splat");
        Point last = route.get(route.size() - 1);
        // The last step must be the goal (3173,4440), two tiles east of the wall.
        assertEquals(goal, new Point(last.x + 3136, last.y + 4400));
        for (Point step : route) {
            Point world = new Point(step.x + 3136, step.y + 4400);
            assertFalse(splats.contains(world), "the route crosses a splat at " + world);
            assertFalse(boss.get(0).contains(world), "the route walks through the boss at " + world);
        }
        // Going round needs a step with world y above 4444 or below 4436, past the wall's ends.
        assertTrue(route.stream().anyMatch(step -> step.y + 4400 > 4444 || step.y + 4400 < 4436), "the route did not go round the wall");
        // Closed in by splats: no route at all.
        Set<Point> closed = new HashSet<>(splats);
        // Rows y 4435 and 4445 from x 3165 to 3171, the column x 3165 and the old wall at x 3171
        // close a box around the player, so the route search must come back empty.
        for (int x = 3165; x <= 3171; x++) { closed.add(new Point(x, 4435)); closed.add(new Point(x, 4445)); }
        for (int y = 4436; y <= 4444; y++) closed.add(new Point(3165, y));
        assertTrue(RoomRules.findSafeRoute(new int[104][104], 3136, 4400, player, goal, closed, boss).isEmpty());
    }
}
