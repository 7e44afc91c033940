/*
 * Maps a Resource and Location pair to teleport menu text, and tests whether a tile belongs to a
 * woodcutting zone. supports filters which pairs are valid. category and destination give the two
 * menu choices in the order they are picked. area bounds each zone by a fixed rectangle, except
 * east of Home, where the rectangle sits relative to a Home anchor that the caller supplies.
 */
package solritec.core;

import solritec.core.BattleScapeMining.Location;
import solritec.core.BattleScapeMining.Resource;

/**
 * Where each tree and rock is reached: the teleport menu category and destination of a
 * resource at a chosen location, which trees grow at the woodcutting locations, and the world
 * area that counts as the woodcutting zone. The mining locations keep their resource's own
 * destination.
 */
public final class BattleScapeWoodLocation {
    /** True for the woodcutting locations (WOOD_*). */
    public static boolean wood(Location location) {
        // A null location is never a wood location.
        return location != null && location.name().startsWith("WOOD_");
    }

    /**
     * Whether the resource can be harvested at the location. Automatic suits everything; the
     * guild holds every tree, Draynor normal, oak and willow, Seers normal, oak, willow, maple
     * and yew, and east of Home every tree but redwood. A tree never fits a mining location nor
     * a rock a woodcutting one.
     */
    public static boolean supports(Resource resource, Location location) {
        if (resource == null || location == null) return false;
        if (location == Location.AUTO) return true;
        // Rejects a tree at a non-wood location and a rock at a wood one; the switch below then
        // only narrows the valid wood pairs, and its default accepts every other location.
        if (resource.woodcutting() != wood(location)) return false;
        switch (location) {
            case WOOD_DRAYNOR:
                return resource == Resource.TREE || resource == Resource.OAK || resource == Resource.WILLOW;
            case WOOD_SEERS:
                return resource == Resource.TREE || resource == Resource.OAK || resource == Resource.WILLOW
                        || resource == Resource.MAPLE || resource == Resource.YEW;
            case WOOD_HOME:
                return resource != Resource.REDWOOD;
            default:
                return true;
        }
    }

    /** The teleport menu category opened first: Cities for Draynor and Seers, else Skills. */
    public static String category(Resource resource, Location location) {
        // A rock always gets Skills, whatever the location.
        return resource.woodcutting() && (location == Location.WOOD_DRAYNOR || location == Location.WOOD_SEERS)
                ? "Cities" : "Skills";
    }

    /** The teleport destination text; the resource's own destination unless a wood location names another. */
    public static String destination(Resource resource, Location location) {
        if (!resource.woodcutting()) {
            // For rocks only SOUTH_HOME changes the destination, and never for ESSENCE.
            return location == Location.SOUTH_HOME && resource != Resource.ESSENCE
                    ? "South of Home" : resource.destination;
        }
        // A null location is handled before the switch, because switching on a null enum throws
        // NullPointerException.
        if (location == null) return resource.destination;
        switch (location) {
            case WOOD_HOME:
                return "East of Home";
            case WOOD_DRAYNOR:
                return "Draynor Village";
            case WOOD_SEERS:
                return "Seers' Village";
            default:
                return resource.destination;
        }
    }

    /**
     * Whether world tile x,y lies in the woodcutting zone of the location. East of Home is
     * measured from the Home anchor (8 to 72 tiles east, up to 22 north or south) and is empty
     * while no anchor is known (Integer.MIN_VALUE); the other zones are fixed areas, and the
     * guild (also Automatic) covers every plane for its redwood platforms.
     */
    public static boolean area(Location location, int x, int y, int homeAnchorX, int homeAnchorY) {
        if (location == Location.WOOD_HOME) {
            // For example, an anchor of (3000, 3200) accepts x from 3008 to 3072 and y from 3178
            // to 3222.
            if (homeAnchorX == Integer.MIN_VALUE) return false;
            return x >= homeAnchorX + 8 && x <= homeAnchorX + 72 && Math.abs(y - homeAnchorY) <= 22;
        }
        if (location == Location.WOOD_DRAYNOR) return x >= 3060 && x <= 3120 && y >= 3220 && y <= 3290;
        if (location == Location.WOOD_SEERS) return x >= 2680 && x <= 2750 && y >= 3450 && y <= 3520;
        // Every other location, including AUTO, the mining locations and null, falls through to
        // this single rectangle; no plane is checked because none is passed in.
        return x >= 1560 && x <= 1660 && y >= 3460 && y <= 3530;
    }

    private BattleScapeWoodLocation() {}
}
