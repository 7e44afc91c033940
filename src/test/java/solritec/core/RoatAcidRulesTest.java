/*
 * Checks AcidAvoidance on a hand-built RaidBot.Snapshot. The acid chat message starts the effect,
 * update records the trail under the player, and findEscape picks the escape tile from the blocked
 * tiles and the pools.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;

import org.junit.jupiter.api.Test;

/** CoX acid rule: once covered in acid, the escape is the longest straight walk that crosses no acid pool. */
class RoatAcidRulesTest {
    static RaidBot.SceneObject pool(int x, int y) {
        // x * 31 + y gives each pool here its own key.
        return new RaidBot.SceneObject(null, x * 31L + y, 30_032, x, y, 10, "Acid pool", new String[0]);
    }

    @Test
    void escapesAlongTheLongestClearLine() {
        RaidBot.Snapshot snapshot = new RaidBot.Snapshot();
        snapshot.now = 10_000L;
        snapshot.baseX = 3250;
        snapshot.baseY = 5700;
        snapshot.tile = new Point(3300, 5740);
        // An all-zero 104×104 collision grid sets no walls, so only the pools limit the lines.
        snapshot.collision = new int[104][104];
        // Pools east and north of the player, and two tiles west.
        snapshot.sceneObjects.add(pool(3301, 5740));
        snapshot.sceneObjects.add(pool(3300, 5741));
        snapshot.sceneObjects.add(pool(3297, 5740));
        AcidAvoidance acid = new AcidAvoidance();
        acid.onMessage("you are covered in acid", snapshot);
        acid.update(snapshot);

        assertTrue(acid.isAcidActive(snapshot.now));
        assertTrue(acid.isOnAcid(snapshot), "the acid trail starts under the player");
        assertTrue(acid.isEscapeNeeded(snapshot));
        Point escape = acid.findEscape(snapshot, acid.blockedTiles());
        // East and north are blocked after one tile and west after two, while south runs clear for
        // six tiles to 5734.
        assertEquals(new Point(3300, 5734), escape, "six clear tiles south beat two west");

        // The acid wears off after 13.8 s.
        snapshot.now += AcidAvoidance.ACID_DURATION;
        assertTrue(!acid.isAcidActive(snapshot.now));
    }
}
