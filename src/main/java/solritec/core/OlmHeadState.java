package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class OlmHeadState {
    Point anchorTile;
    Point runTarget;
    long phaseId = -1;
    long lastAttackAt;
    long nextShotAt;
    long lastMoveAt;
    boolean awaitingShot;
    int runDirection;
    int lastHp = -1;
    List<Integer> savedRangedIds;
    Object trackedHead;
    double bestHeadRatio = 2.0;
    long bestSince;
    int attackCount;

    void reset() {
        runTarget = null;
        anchorTile = null;
        lastMoveAt = 0;
        nextShotAt = 0;
        lastAttackAt = 0;
        awaitingShot = false;
        lastHp = -1;
        resetHeadTracking();
    }

    void resetHeadTracking() {
        trackedHead = null;
        bestHeadRatio = 2.0;
        bestSince = 0;
        attackCount = 0;
    }

    boolean checkHeadStall(RaidBot raid, RaidBot.Snapshot snap) throws Exception {
        RaidBot.NpcActor head = snap.npcPart(RaidBot.OlmPart.HEAD);
        if (!isHeadExposed(snap) || head == null || head.maxHp <= 0) { resetHeadTracking(); return false; }
        if (trackedHead != head.npcRef) {
            trackedHead = head.npcRef;
            bestHeadRatio = head.healthFraction();
            bestSince = snap.now;
            attackCount = 0;
            return false;
        }
        if (head.healthFraction() < bestHeadRatio) {
            bestHeadRatio = head.healthFraction();
            bestSince = snap.now;
            attackCount = 0;
        }
        if (snap.now - bestSince < 120_000 || attackCount < 15) return false;
        ThievingAgent.log("Roat head DPS stalled: index=" + head.index + " id=" + head.id + " hp=" + head.hp + "/" + head.maxHp
                + " best=" + bestHeadRatio + " attacks=" + attackCount + " interacting=" + snap.interacting
                + " ammo=" + snap.inventory.stream()
                .filter(item -> item.slot == 13).map(item -> item.name + ":" + item.quantity)
                .reduce("", (left, right) -> left + " " + right));
        raid.abortToHome(snap, "Olm head made no sustained HP progress for two minutes of attacks. Returning to bank before exhausting supplies; check the native claw/target receipts in the log.");
        return true;
    }

    void restoreRangedGear(RaidBot raid) {
        if (savedRangedIds == null) return;
        raid.config.switches.put(RaidBot.CombatStyle.RANGED, new ArrayList<>(savedRangedIds));
        savedRangedIds = null;
    }

    void logHealthDrop(RaidBot.Snapshot snap) {
        if (lastHp >= 0 && snap.hp < lastHp) {
            StringBuilder crystals = new StringBuilder();
            for (RaidBot.Projectile p : snap.projectiles) {
                if (p.arrival < snap.cycle || snap.tile.distance(p.x, p.y) > 5) continue;
                crystals.append(p.id).append('@').append(p.x).append(',').append(p.y)
                        .append('/').append(p.player ? 'P' : 'G')
                        .append(" eta=").append(p.arrival - snap.cycle).append(' ');
            }
            ThievingAgent.log("Roat head health drop: " + lastHp + "->" + snap.hp
                    + " tile=" + snap.tile + " prayer=" + snap.prayer
                    + " active=" + snap.activePrayers + " destination=" + runTarget
                    + " nearby=" + crystals);
        }
        lastHp = snap.hp;
    }

    static boolean isHeadExposed(RaidBot.Snapshot snap) {
        return snap.npcPart(RaidBot.OlmPart.HEAD) != null
                && (snap.npcPart(RaidBot.OlmPart.LEFT) == null || !snap.npcPart(RaidBot.OlmPart.LEFT).isReady())
                && (snap.npcPart(RaidBot.OlmPart.RIGHT) == null || !snap.npcPart(RaidBot.OlmPart.RIGHT).isReady());
    }

    static boolean isCrystalOnTile(RaidBot.Snapshot snap) {
        if (!isHeadExposed(snap)) return false;
        for (RaidBot.Projectile p : snap.projectiles)
            if (!p.player && p.id == 1363 && p.target == 0
                    && p.arrival >= snap.cycle
                    && p.x == snap.tile.x && p.y == snap.tile.y) return true;
        return false;
    }

    static boolean isStatDrained(RaidBot.Snapshot snap) {
        return snap.levels != null && snap.stats != null
                && snap.levels.length > 4 && snap.stats.length > 4
                && snap.stats[4] < snap.levels[4] * .95;
    }

    boolean hasRangedLoadout(RaidBot raid, RaidBot.Snapshot snap) {
        List<Integer> ids = raid.config.switches.get(RaidBot.CombatStyle.RANGED);
        return ids != null && !ids.isEmpty() && ids.stream().allMatch(snap::hasEquipped);
    }

    boolean tryRangedAttack(RaidBot raid, RaidBot.Snapshot snap) throws Exception {
        RaidBot.NpcActor head = snap.npcPart(RaidBot.OlmPart.HEAD);
        if (head == null || !hasRangedLoadout(raid, snap) || isStatDrained(snap)) return false;
        int distance = Math.max(Math.max(head.tile.x - snap.tile.x, Math.max(0, snap.tile.x - (head.tile.x + head.size - 1))),
                Math.max(head.tile.y - snap.tile.y, Math.max(0, snap.tile.y - (head.tile.y + head.size - 1))));
        if (snap.inventory.stream().noneMatch(item -> RaidBot.styleOf(item.name) == RaidBot.CombatStyle.RANGED)
                || distance > 5) return false;
        if (awaitingShot) {
            if (raid.lastAttackTick <= lastAttackAt && snap.now - lastAttackAt < 1_200) return false;
            awaitingShot = false;
            nextShotAt = Math.max(lastAttackAt, raid.lastAttackTick) + 3_000;
        }
        if (snap.now < Math.max(nextShotAt, raid.lastAttackTick + 3_000)) return false;
        if (raid.perform2(snap, RaidBot.ActionType.NPC, "Attack", head, 90)) {
            attackCount++;
            lastAttackAt = snap.now;
            awaitingShot = true;
            runTarget = null;
            raid.note = "Attacking in range while holding the life-siphon shield.";
            return true;
        }
        return false;
    }

    static void equipBoltsForHead(RaidBot raid, RaidBot.Snapshot snap, RaidBot.NpcActor head) {
        List<Integer> rangedIds = raid.config.switches.get(RaidBot.CombatStyle.RANGED);
        if (rangedIds == null) return;
        if (raid.headMechanics.savedRangedIds == null) raid.headMechanics.savedRangedIds = new ArrayList<>(rangedIds);
        List<RaidBot.InventoryItem> items = new ArrayList<>(snap.equipped);
        items.addAll(snap.inventory);
        boolean hasCrossbow = false;
        for (RaidBot.InventoryItem item : items) if (item.nameContains("crossbow")
                && (rangedIds.contains(item.itemId) || snap.hasEquipped(item.itemId))) hasCrossbow = true;
        if (!hasCrossbow) return;
        String preferred = head.healthFraction() <= .45 || snap.hp * 100 < Math.max(1, snap.maxHp) * 40 ? "diamond" : "ruby";
        RaidBot.InventoryItem ammo = null;
        for (RaidBot.InventoryItem item : items) if (item.nameContains(preferred) && item.nameContains("bolt")
                && item.quantity > 0 && (snap.hasEquipped(item.itemId) || LoadoutValidator.equipVerb(item) != null)) { ammo = item; break; }
        if (ammo == null) return;
        Set<Integer> allBoltIds = new HashSet<>();
        for (RaidBot.InventoryItem item : items) if (item.nameContains("bolt")) allBoltIds.add(item.itemId);
        int ammoId = ammo.itemId;
        if (rangedIds.contains(ammoId) && rangedIds.stream().noneMatch(id -> id != ammoId && allBoltIds.contains(id))) return;
        List<Integer> updated = new ArrayList<>(rangedIds);
        updated.removeIf(allBoltIds::contains);
        updated.add(ammoId);
        raid.config.switches.put(RaidBot.CombatStyle.RANGED, updated);
    }

    boolean runBetweenShots(RaidBot raid, RaidBot.Snapshot snap, RaidBot.NpcActor head,
                            Set<Point> hazards) throws Exception {
        if (anchorTile == null || !anchorTile.equals(head.tile) || phaseId != raid.phase) {
            reset();
            anchorTile = new Point(head.tile);
            phaseId = raid.phase;
            runDirection = snap.tile.y >= head.tile.y ? -1 : 1;
        }
        if (raid.lastMoveAt > lastMoveAt) {
            lastMoveAt = raid.lastMoveAt;
            runTarget = null;
            awaitingShot = false;
            nextShotAt = Math.max(nextShotAt, raid.lastAttackTick + 3_000);
        }
        if (awaitingShot) {
            if (raid.lastAttackTick <= lastAttackAt && snap.now - lastAttackAt < 1_200) {
                raid.note = "Confirming the ranged shot before moving; crystal dodges remain active.";
                raid.nextActionAt = snap.now + 70;
                return true;
            }
            awaitingShot = false;
            nextShotAt = Math.max(lastAttackAt, raid.lastAttackTick) + 3_000;
            runTarget = null;
        }
        boolean committedLeg = runTarget != null && !snap.tile.equals(runTarget)
                && !hazards.contains(runTarget) && snap.now - lastMoveAt < 2_400;
        if (snap.now >= nextShotAt && (!committedLeg || snap.now - lastMoveAt >= 600)) {
            if (raid.perform2(snap, RaidBot.ActionType.NPC, "Attack", head, 90)) {
                attackCount++;
                lastAttackAt = snap.now;
                awaitingShot = true;
                runTarget = null;
                raid.note = "Firing one ranged shot before the next safe running leg.";
            }
            return true;
        }
        if (committedLeg) {
            raid.note = "Running between head-phase shots; holding the current safe path.";
            raid.nextActionAt = snap.now + 70;
            return true;
        }
        if (runDirection > 0 && snap.tile.y >= head.tile.y + 6
                || runDirection < 0 && snap.tile.y <= head.tile.y - 6) runDirection = -runDirection;
        int side = Integer.signum(snap.tile.x - head.tile.x);
        if (side == 0) side = 1;
        Point step = null;
        for (int distance : new int[]{6, 5, 7, 4}) {
            step = SnapshotPathFinder.findFirstStepWithin(snap,
                    new Point(head.tile.x + side * distance, head.tile.y + runDirection * 6),
                    hazards, 4);
            if (step != null) break;
        }
        if (step == null) {
            runDirection = -runDirection;
            for (int distance : new int[]{6, 5, 7, 4}) {
                step = SnapshotPathFinder.findFirstStepWithin(snap,
                        new Point(head.tile.x + side * distance, head.tile.y + runDirection * 6),
                        hazards, 4);
                if (step != null) break;
            }
        }
        if (step != null && raid.perform2(snap, RaidBot.ActionType.WALK, "Run between Olm head shots", step, 100)) {
            runTarget = new Point(step);
            lastMoveAt = raid.lastMoveAt = snap.now;
            raid.note = "Keeping moving between ranged shots instead of waiting beneath falling crystals.";
            return true;
        }
        raid.note = "Rechecking safe head-phase running tiles while the crystal forecast clears.";
        raid.nextActionAt = snap.now + 70;
        return true;
    }
}
