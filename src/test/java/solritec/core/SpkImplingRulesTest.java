/*
 * Unit checks of the target rules behind the Implings hunt. ImplingTypes.filterAndSort ranks the
 * implings around the player, and FightTimer.isImpTarget decides whether a Guardian imp may be
 * fought. Both are called directly with hand-built values and need no running client.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The target choice the Implings hunt rests on: the rarest catchable impling first, then the nearest. */
class SpkImplingRulesTest {
    /**
     * The handle is a bare Object, so the checks here depend only on the index, id, name and tile
     * passed in.
     */
    static SpawnActions.NearbyEntity npc(int index, int id, String name, int x, int y) {
        return new SpawnActions.NearbyEntity(new Object(), index, id, name, new Point(x, y));
    }

    @Test
    void theRarestImplingComesFirstThenTheNearestAndGuardiansAreNoCatch() {
        Point us = new Point(3100, 3610);
        List<SpawnActions.NearbyEntity> nearby = List.of(
                npc(0, 8085, "Blood impling", 3101, 3610), npc(1, 8087, "Infernal impling", 3106, 3610),
                npc(2, 8086, "Cursed impling", 3103, 3610), npc(3, 8087, "Infernal impling", 3103, 3612),
                npc(4, 8153, "Guardian imp", 3100, 3611), npc(5, 8150, "Lucky impling", 3120, 3610),
                npc(6, 1635, "Baby impling", 3100, 3609));
        // Lucky (5) leads although it is 20 tiles off, because it is the rarest. Infernal 3 at
        // (3103,3612) is 3 and 2 tiles away, so it comes before Infernal 1 at (3106,3610), 6 tiles
        // away. Cursed and then Blood follow, while the Guardian imp and the Baby impling are
        // filtered out.
        assertEquals(List.of(5, 3, 1, 2, 0), ImplingTypes.filterAndSort(nearby, us, false).stream().map(n -> n.index).toList());
        // Snipe rare: Blood implings are left out.
        assertEquals(List.of(5, 3, 1, 2), ImplingTypes.filterAndSort(nearby, us, true).stream().map(n -> n.index).toList());
    }

    @Test
    void onlyAGuardianFightingUsOrFreeWithinTwelveTilesIsOurs() {
        // The third argument is -1 when the imp fights nobody. The last argument is the distance
        // in tiles, where 12.0 still passes and 13.0 does not, which gives the twelve-tile bound.
        assertEquals(true, FightTimer.isImpTarget(8153, "Guardian imp", 32768, 0, -1, 4, 3.0)); // attacks us
        assertEquals(true, FightTimer.isImpTarget(8153, "Guardian imp", -1, 0, -1, 4, 12.0)); // free, near
        assertEquals(false, FightTimer.isImpTarget(8153, "Guardian imp", -1, 0, -1, 4, 13.0)); // free, too far
        assertEquals(false, FightTimer.isImpTarget(8153, "Guardian imp", 32775, 0, -1, 4, 3.0)); // fights player 7
        assertEquals(false, FightTimer.isImpTarget(8087, "Infernal impling", -1, 0, -1, 4, 3.0));
    }
}
