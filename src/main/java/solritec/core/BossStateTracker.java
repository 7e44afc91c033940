package solritec.core;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import solritec.core.RaidRules.LootSource;

/**
 * Tracks boss NPC state (HP, defeated status) for CoX raid logic.
 */
final class BossStateTracker {

	private static final class NpcTrack {
		final int npcId;
		boolean present, seenAlive, markedDead;
		int hp, maximum;
		NpcTrack(int id) { npcId = id; }

		void update(int hp, int max, boolean alive) {
			present = alive;
			this.hp = hp;
			maximum = max;
			if (hp > 0 && max > 0) { seenAlive = true; markedDead = false; }
			else if (hp == 0 && max > 0 && seenAlive) { markedDead = true; }
		}
		boolean defeated() { return !present && seenAlive && markedDead; }
		boolean isAlive() { return present || (seenAlive && !defeated()); }
	}

	enum MuttadileStage { UNKNOWN, SMALL, AWAITING_ADULT, ADULT, DEFEATED }

	private final Map<Object, NpcTrack> trackedNpcs = new IdentityHashMap<>();
	private final Set<Integer> seenNpcIds = new HashSet<>();
	private LootSource bossType = LootSource.UNKNOWN;

	void setBoss(LootSource type) {
		bossType = Objects.requireNonNull(type);
		trackedNpcs.clear();
		seenNpcIds.clear();
	}

	void recordNpc(Object key, int npcId, int hp, int max, boolean present) {
		if (key == null || hp < 0 || max < 0 || hp > max
				|| bossType == LootSource.UNKNOWN
				|| RaidRules.lootSourceOf(npcId) != bossType) return;
		NpcTrack track = trackedNpcs.get(key);
		if (track == null || track.npcId != npcId) {
			track = new NpcTrack(npcId);
			trackedNpcs.put(key, track);
		}
		track.update(hp, max, present);
		seenNpcIds.add(npcId);
	}

	boolean isNpcDefeated(int npcId) {
		boolean hasDefeated = trackedNpcs.values().stream()
				.anyMatch(t -> t.npcId == npcId && t.defeated());
		boolean hasAlive = trackedNpcs.values().stream()
				.anyMatch(t -> t.npcId == npcId && t.isAlive());
		return hasDefeated && !hasAlive;
	}

	boolean isNpcActive(int npcId) {
		return trackedNpcs.values().stream()
				.anyMatch(t -> t.npcId == npcId && t.present && t.seenAlive && t.markedDead);
	}

	boolean hasAliveNpc() {
		return trackedNpcs.values().stream().anyMatch(NpcTrack::isAlive);
	}

	MuttadileStage getMuttadileStage() {
		if (bossType != LootSource.MUTTADILE) return MuttadileStage.UNKNOWN;
		if (isNpcDefeated(5662) && isNpcDefeated(5663) && !hasAliveNpc()) {
			return MuttadileStage.DEFEATED;
		}
		if (seenNpcIds.contains(5663)) return MuttadileStage.ADULT;
		if (isNpcDefeated(5662)) return MuttadileStage.AWAITING_ADULT;
		return seenNpcIds.contains(5662) ? MuttadileStage.SMALL : MuttadileStage.UNKNOWN;
	}

	boolean isBossDefeated() {
		if (hasAliveNpc()) return false;
		return switch (bossType) {
			case MUTTADILE -> getMuttadileStage() == MuttadileStage.DEFEATED;
			case VANGUARDS -> isNpcDefeated(5664)
					&& isNpcDefeated(8461) && isNpcDefeated(8462);
			case VESPULA -> isNpcDefeated(5661) && isNpcDefeated(8460);
			case TEKTON -> isNpcDefeated(5657);
			default -> false;
		};
	}

	private BossStateTracker() {}

	static BossStateTracker forBoss(LootSource type) {
		BossStateTracker t = new BossStateTracker();
		t.setBoss(type);
		return t;
	}
}
