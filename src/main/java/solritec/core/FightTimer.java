package solritec.core;

import java.util.Arrays;
import java.util.Objects;

final class FightTimer {
    static boolean isGuardianImp(int npcId, String name) {
        return npcId == 8153 && SlayerTasks.normalize(name)
                .matches("guardian imp|imp guardian");
    }

    static boolean isImpTarget(int npcId, String name, int hoveredIndex, int targetIndex,
                               int localTargetIndex, int interactingIndex,
                               double distance) {
        return isGuardianImp(npcId, name) && (Planner.isPackedIndex(hoveredIndex, targetIndex)
                || localTargetIndex >= 0 && localTargetIndex == interactingIndex
                || hoveredIndex < 0 && distance <= 12.0);
    }

    static boolean isBlockedBy(boolean expired, boolean dead) {
        return expired && !dead;
    }

    static boolean isReady(boolean currentAttack, long elapsed, boolean oldRangedReady) {
        return oldRangedReady || !currentAttack || elapsed >= 4_000L;
    }

    static boolean hasBlowpipeEquipped(String weaponName, String[] shiftActions) {
        String name = SlayerTasks.normalize(weaponName);
        return name.contains("blowpipe") && !name.contains("empty")
                && shiftActions != null && Arrays.stream(shiftActions)
                .filter(Objects::nonNull)
                .anyMatch(action -> action.matches("(?i)wield|equip"));
    }

    static boolean hasBowEquipped(String weaponName, String[] shiftActions) {
        return hasBlowpipeEquipped(weaponName, shiftActions)
                || SlayerTasks.normalize(weaponName).matches("swift bow(?: \\([^)]*\\))?")
                && shiftActions != null && Arrays.stream(shiftActions)
                .filter(Objects::nonNull)
                .anyMatch(action -> action.matches("(?i)wield|equip"));
    }

    static int bowRange(String weaponName) {
        return SlayerTasks.normalize(weaponName).startsWith("swift bow") ? 2 : 1;
    }

    static boolean isImpKillMessage(ChatParser.ChatMessage message) {
        return message.isServerMessage() && SlayerTasks.normalize(message.text)
                .matches("you(?:'ve| have)? (?:killed|defeated|slain) "
                        + "(?:the |a |an )?(?:guardian imp|imp guardian)[.!]*");
    }

    static final class DeathTracker {
        private boolean sawAlive, dead, serverKilled;
        private int hitpoints = -1, maximumHitpoints;
        private long deathSeenAt = -1L;

        synchronized void setHealth(int health, int maximum) {
            hitpoints = health;
            maximumHitpoints = maximum;
            if (health > 0 && maximum > 0) { sawAlive = true; if (!serverKilled) dead = false; }
            else if (sawAlive && health == 0 && maximum > 0) dead = true;
        }

        synchronized void onMessage(ChatParser.ChatMessage message) {
            if (isImpKillMessage(message)) { dead = true; serverKilled = true; }
        }

        synchronized boolean dead() { return dead; }

        synchronized boolean isDeathConfirmed(boolean reset) {
            return !reset && (serverKilled || dead);
        }

        synchronized boolean confirmDeath(boolean reset, long now) {
            if (reset) { deathSeenAt = -1L; return false; }
            if (deathSeenAt < 0L || now < deathSeenAt) deathSeenAt = now;
            return isDeathConfirmed(false) && now - deathSeenAt >= 200L;
        }

        synchronized String describe() {
            return "HP=" + hitpoints + "/" + maximumHitpoints
                    + " seenAlive=" + sawAlive + " deathSignal=" + dead
                    + " serverKill=" + serverKilled;
        }
    }

    static void runImpKill(ImpKillSteps steps) throws Exception {
        steps.checkpoint();
        if (!steps.dead()) {
            steps.equipBlowpipe();
            steps.checkpoint();
            steps.fight();
        }
        steps.checkpoint();
        if (!steps.dead()) {
            throw new ThievingAgent.RunStopException(
                    "Guardian imp death was not confirmed; no completion teleport was sent.");
        }
        steps.loot();
        steps.home();
    }

    interface ImpKillSteps {
        void checkpoint() throws Exception;
        boolean dead() throws Exception;
        void equipBlowpipe() throws Exception;
        void fight() throws Exception;
        void loot() throws Exception;
        void home() throws Exception;
    }

    private FightTimer() { }
}
