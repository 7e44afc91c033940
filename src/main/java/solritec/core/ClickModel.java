package solritec.core;

/**
 * Threat model for players in the wilderness: the native combat and wilderness levels that decide
 * whether another player can attack us, how a visible player is classified, and the observation
 * the safety scan and the client Anti-PK react to. Unknown levels stay protected.
 */
final class ClickModel {

    /** Kinds of player threat, weakest first; severity follows this order. */
    enum ObservationKind {
        NONE("No player threat"),
        NEARBY("Hostile player nearby"),
        SKULLED("Skulled player"),
        BOUNTY("Bounty target"),
        TARGET("Player targeting you");

        final String label;

        ObservationKind(String label) { this.label = label; }
    }

    /** One observed threat: its kind, the player object and index, and why it counts. */
    static final class Observation {
        static final Observation NONE = new Observation(ObservationKind.NONE, null, -1, "", false);

        final ObservationKind kind;
        final Object player;
        final int index;
        final String reason;
        /** An urgent threat is answered at once, without the preventive reaction delay. */
        final boolean urgent;

        Observation(ObservationKind kind, Object player, int index, String reason) {
            this(kind, player, index, reason, isUrgent(kind, Double.MAX_VALUE));
        }

        Observation(ObservationKind kind, Object player, int index, String reason, boolean urgent) {
            this.kind = kind;
            this.player = player;
            this.index = index;
            this.reason = reason;
            this.urgent = urgent;
        }

        boolean isThreat() { return kind != ObservationKind.NONE; }

        /** The same player (object and index) is still the threat. */
        boolean matches(Observation other) {
            return other != null && isThreat() && other.isThreat()
                    && player == other.player && index == other.index;
        }
    }

    /**
     * Native combat level of a player, or -1 when the client does not expose it. A level that
     * cannot be read counts as unknown, and unknown levels stay protected in canAttack.
     */
    static int combatLevel(Object player) {
        if (player == null) return -1;
        try {
            int level = ThievingAgent.toInt(ThievingAgent.getField2(player, "combatLevel"));
            return level >= 3 && level <= 126 ? level : -1;
        } catch (Exception unreadable) {
            return -1;
        }
    }

    /** Wilderness level of a world tile; 0 outside the wilderness. */
    static int wildernessLevel(int x, int y, int plane) {
        if (!Planner.isInBarrows(x, y, plane)) return 0;
        return Math.max(1, LootRules.levelFromY(new java.awt.Point(x, y)));
    }

    /**
     * Whether the other player can attack us: a player already interacting with us always can;
     * otherwise both must be in the wilderness and the combat gap must fit the lower of the two
     * wilderness levels. A missing combat level counts as able to attack.
     */
    static boolean canAttack(int localCombat, int otherCombat, int localWild, int otherWild,
                             boolean interacts) {
        if (interacts) return true;
        if (localWild <= 0 || otherWild <= 0) return false;
        if (localCombat <= 0 || otherCombat <= 0) return true;
        return Math.abs(localCombat - otherCombat) <= Math.min(localWild, otherWild);
    }

    /**
     * Classifies an attack-capable player: interacting with us (the packed interaction index names
     * our player), our bounty target, skulled, or near us while the escape-any-player option is on.
     */
    static ObservationKind classify(int interaction, int localIndex, boolean targeted, int skullIcon,
                                    boolean nearby, boolean engaged) {
        if (Planner.isPackedIndex(interaction, localIndex) || engaged) return ObservationKind.TARGET;
        if (targeted) return ObservationKind.BOUNTY;
        if (ImplingTypes.isSkulled(skullIcon)) return ObservationKind.SKULLED;
        if (nearby) return ObservationKind.NEARBY;
        return ObservationKind.NONE;
    }

    static int severity(ObservationKind kind) {
        return kind == null ? 0 : kind.ordinal();
    }

    /** Direct targeting is answered at once at any distance; other kinds get the reaction delay. */
    static boolean isUrgent(ObservationKind kind, double distanceTiles) {
        return kind == ObservationKind.TARGET;
    }

    static boolean isIndexInRange(int index, int length) {
        return index >= 0 && index < length;
    }

    private ClickModel() {}
}
