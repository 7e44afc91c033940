package solritec.core;

import java.awt.Point;

/**
 * The rooms the normal CoX route walks through on plane 0: the room band that holds the
 * Vanguard, Muttadile, Tekton, Vasa and Vespula rooms with the passages between them, and the
 * supply room. The Olm corridor is OlmEntryGate's and the claw arena RightClawTracker's.
 */
final class RaidRouteArea {
    private RaidRouteArea() {}

    /** Inclusive bounds; any plane other than 0 is outside. */
    static boolean contains(Point tile, int plane) {
        return plane == 0 && (tile.x >= 3264 && tile.x <= 3365 && tile.y >= 5176 && tile.y <= 5350
                || CoxSupplyRoom.isInSupplyRoom(tile, plane));
    }
}
