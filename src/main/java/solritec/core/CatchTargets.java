package solritec.core;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class CatchTargets {
    private static final Map<Object, Long> cooldowns =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CatchTargets() {}

    static boolean isLuckyOrElderblood(String name) {
        String candidate = SlayerTasks.normalize(name);
        return candidate.equals("lucky impling")
                || candidate.equals("elderblood impling");
    }

    static boolean isRareOrSuperior(String name) {
        Settings.WitchRarity rarity = Settings.witchRarityOf(name);
        return rarity == Settings.WitchRarity.RARE
                || rarity == Settings.WitchRarity.SUPERIOR;
    }

    static boolean eligible(boolean combatActive,
            boolean combatFit, boolean catchFit) {
        return combatFit || (!combatActive && catchFit);
    }

    static void reset() {
        cooldowns.clear();
    }

    static void startCooldown(Object entity) {
        if (entity == null)
            return;
        cooldowns.put(entity, ThievingAgent.nowMillis() + 120_000L);
        TargetTracker.forget(entity);
    }

    static boolean isReady(Object entity) {
        return cooldowns.getOrDefault(entity, 0L) <= ThievingAgent.nowMillis();
    }

    static SpawnActions.NearbyEntity findTarget() throws Exception {
        if (!ImplingTask.tripActive)
            return null;
        for (SpawnActions.NearbyEntity entity : ImplingOverlay.getNearbyTargets())
            if (isLuckyOrElderblood(entity.name)
                    && Settings.isCatchEnabled(entity.name)
                    && cooldowns.getOrDefault(entity.entity, 0L)
                        <= ThievingAgent.nowMillis()
                    && CampCheck.isValidNpc(entity)
                    && Settings.isSafeClick(ThievingAgent.entityTile(entity.entity), ThievingAgent.plane()))
                return entity;
        return null;
    }

    static boolean available() throws Exception {
        return findTarget() != null || RevenantHunter.hasTarget()
                || WitchKiller.findTarget(true) != null
                || ImplingCollector.available();
    }

    static boolean hasAnyTarget() throws Exception {
        return available() || RevenantHunter.isSuperiorActive() || WitchKiller.isBusy();
    }

}
