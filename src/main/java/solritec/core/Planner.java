package solritec.core;

/** Safety and routing policy used by the Barrows controller. */
final class Planner {

	private Planner() {}

	enum Decision {
		ESCAPE, DEAD, EAT, RESTORE, PATROL, RESUPPLY, CONTINUE
	}

	static Decision decide(boolean escape, boolean mayEscape, boolean patrol, int health, int maximumHealth, int food,
			int foodLimit, boolean hasFood, boolean hasPotion, int eatHealthPercent, int restorePrayer) {
		if (escape)
			return Decision.ESCAPE;
		if (health <= 0)
			return Decision.DEAD;
		boolean eat = health * 100L / Math.max(1, maximumHealth) <= eatHealthPercent;
		boolean restore = food <= restorePrayer && food < foodLimit;
		if (mayEscape && ((eat && !hasFood) || (food <= 5 && restore && !hasPotion)))
			return Decision.ESCAPE;
		if (patrol && health * 100L / Math.max(1, maximumHealth) > 20 && (!restore || food > 5))
			return Decision.PATROL;
		if (eat && hasFood)
			return Decision.EAT;
		if (restore && hasPotion)
			return Decision.RESTORE;
		if (patrol)
			return Decision.PATROL;
		return eat || restore && food <= 5 ? Decision.RESUPPLY : Decision.CONTINUE;
	}

	static boolean isPackedIndex(int packed, int index) {
		return index >= 0 && packed == 32_768 + index;
	}

	static boolean isWithinRange(int self, int selfPosition, int other, int otherPosition, int tiles) {
		if (tiles <= 0 || self < 128 || selfPosition < 128 || self >= 13_312 || selfPosition >= 13_312
				|| other < 128 || otherPosition < 128 || other >= 13_312 || otherPosition >= 13_312)
			return false;
		return Math.max(Math.abs(self - other), Math.abs(selfPosition - otherPosition)) <= tiles * 128;
	}

	static boolean isInBarrows(int x, int y, int plane) {
		if (y >= 9_920 && y <= 10_367)
			y -= 6_400;
		return plane >= 0 && plane <= 3 && x >= 2_944 && x <= 3_391 && y >= 3_520 && y <= 3_967;
	}

	static boolean isSupplyWarning(String message) {
		return SlayerTasks.isFood(message);
	}

	static boolean isDeathWarning(String message) {
		return SlayerTasks.isPotion(message);
	}
}
