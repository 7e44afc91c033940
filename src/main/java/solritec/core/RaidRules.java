/*
 * Holds fixed raid identifiers and the raid rules that depend on them. The set of loot ids is the
 * affliction ids plus a fixed list, and lootSourceOf maps every id in that set to a named source
 * and any other id to UNKNOWN. AfflictionTier orders difficulty tiers, and checkAfflictionCount
 * uses that order to validate how many afflictions are allowed. The remaining two methods
 * recognize interface text: one matches a trial "Members (1/N)" label and the other matches a
 * Chambers of Xeric title.
 */
package solritec.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class RaidRules {

  static final int WIDGET_ROOM_ID = 2165;
  static final int OBJECT_PASSAGE_ID = 32300;
  static final int OBJECT_CHEST_ID = 32577;
  static final int OBJECT_LADDER_ID = 32419;
  static final int OBJECT_DOOR_ID = 32425;
  static final int OBJECT_STAIRS_ID = 32429;
  static final int OBJECT_EXIT_ID = 32430;
  static final Set<Integer> AFFLICTION_ITEM_IDS =
      Set.of(3747, 3748, 3749, 3750, 3751);
  static final Set<Integer> ALL_LOOT_IDS;

  static {
    // Built once at class load and wrapped as unmodifiable, so ALL_LOOT_IDS cannot be changed at
    // run time.
    Set<Integer> loot = new HashSet<>(AFFLICTION_ITEM_IDS);
    loot.addAll(Set.of(5651, 5652, 5653, 5654, 5655, 5656, 5657, 5658, 5659,
        5660, 5661, 5662, 5663, 5664, 7598, 8460, 8461, 8462));
    ALL_LOOT_IDS = Collections.unmodifiableSet(loot);
  }

  enum AfflictionTier {
    NORMAL("Normal", 0),
    ADEPT("Adept", 10),
    EXPERT("Expert", 50),
    MASTER("Master", 100),
    GRANDMASTER("Grandmaster", 250);

    final String label;
    final int raidCount;

    AfflictionTier(String label, int raidCount) {
      this.label = label;
      this.raidCount = raidCount;
    }

    /**
     * Depends on declaration order, so any new tier must be placed by difficulty.
     */
    boolean isExpertOrHigher() {
      return ordinal() >= EXPERT.ordinal();
    }

    @Override
    public String toString() {
      // NORMAL prints as "Normal", and EXPERT prints as "Expert (50+ raids)".
      return label + (raidCount == 0 ? "" : " (" + raidCount + "+ raids)");
    }
  }

  enum LootSource {
    UNKNOWN,
    VANGUARDS,
    VESPULA,
    TEKTON,
    VASA,
    MUTTADILE,
    OLM
  }

  static LootSource lootSourceOf(int itemId) {
    if (AFFLICTION_ITEM_IDS.contains(itemId)
        || itemId == 7598
        || (itemId >= 5651 && itemId <= 5656)) return LootSource.OLM;
    switch (itemId) {
      case 5657:
        return LootSource.TEKTON;
      case 5658:
      case 5659:
      case 5660:
        return LootSource.VASA;
      case 5661:
      case 8460:
        return LootSource.VESPULA;
      case 5662:
      case 5663:
        return LootSource.MUTTADILE;
      case 5664:
      case 8461:
      case 8462:
        return LootSource.VANGUARDS;
      default:
        return LootSource.UNKNOWN;
    }
  }

  /**
   * Accepts 0 to 5 afflictions, and any nonzero count requires Expert or higher. For example,
   * ADEPT with 1 throws, while EXPERT with 5 passes.
   */
  static void checkAfflictionCount(AfflictionTier tier, int afflictionCount) {
    Objects.requireNonNull(tier);
    if (afflictionCount < 0 || afflictionCount > 5) {
      throw new IllegalArgumentException("CoX allows 0 to 5 afflictions");
    }
    if (afflictionCount > 0 && !tier.isExpertOrHigher()) {
      throw new IllegalArgumentException("Afflictions require Expert or higher");
    }
  }

  static boolean isTrialMembersText(String text) {
    // The whole cleaned text must match, ignoring case, so "Members (1/4)" passes but "Members
    // (2/4)" does not.
    return SlayerTasks.clean(text).matches("(?i)Members\\s*\\(1/\\d+\\)");
  }

  static boolean isChambersOfXericText(String text) {
    return SlayerTasks.normalize(text).startsWith("chambers of xeric");
  }

  private RaidRules() {}
}
