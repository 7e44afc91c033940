package solritec.core;

import java.awt.Point;
import java.util.IdentityHashMap;
import java.util.Map;

final class ActionThrottle {
	private final Map<Object, Long> cooldowns = new IdentityHashMap<>();
	private Object actor;
	private Point projected;
	private int attempts;
	private long stateStamp;

	/** Drops expired cooldowns and reports whether the object is free of one. */
	boolean isCooldownOver(Object object, long now) {
		cooldowns.entrySet().removeIf(entry -> now >= entry.getValue());
		return !cooldowns.containsKey(object);
	}

	/** Puts the object on a two-minute cooldown and resets the attempt count. */
	void startCooldown(Object object, long now) {
		cooldowns.put(object, now + 120000L);
		actor = null;
		attempts = 0;
	}

	/** Returns true only when the same actor has survived three comparisons without state progress. */
	boolean canAct(SpawnActions.NearbyEntity entity, Point playerTile, long immutableId, long now) {
		return tryAct(entity, playerTile, immutableId, now,
				playerTile.distance(entity.location) <= 2.0D);
	}

	/** Counts a failed interaction only when the actor, the player's tile and the stamp are unchanged. */
	boolean tryAct(SpawnActions.NearbyEntity entity, Point playerTile, long immutableId, long now, boolean alreadyClose) {
		if (actor != entity.entity || projected == null || !playerTile.equals(projected) || immutableId != stateStamp) {
			actor = entity.entity;
			projected = new Point(playerTile);
			attempts = 0;
			stateStamp = immutableId;
		}
		if (alreadyClose) {
			attempts = 0;
			return false;
		}
		attempts++;
		if (attempts < 3) return false;
		startCooldown(actor, now);
		return true;
	}
}
