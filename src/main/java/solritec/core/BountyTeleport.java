package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

final class BountyTeleport {
    final static class TargetRecord {
        int sightingCount; long lastSightingTick = -1, lastSeenAt, skipAt = -180_000L, lastPairAt; Point lastPoint, pointA, pointB; boolean teleported; }
    final static class BountyTracker {
        final Map<String, TargetRecord> records = new HashMap<String, TargetRecord>();
        long positionCount, lastPositionAt; Point lastPosition;
        synchronized void reset() { records.clear(); lastPositionAt = 0L; positionCount = 0L; lastPosition = null; }
        synchronized void recordPosition(Point position, long now) {
            positionCount++; lastPositionAt = now; lastPosition = new Point(position);
            for (java.util.Iterator<TargetRecord> it = records.values().iterator(); it.hasNext(); ) if (now - it.next().lastSeenAt > 20L * 60_000L) it.remove();
        }
        synchronized void recordSighting(String name, boolean visible, boolean hovered, double distance, long now) {
            name = parseTarget(name); if (name.isEmpty() || lastPosition == null || distance > 24.0) return;
            TargetRecord r = records.get(name); if (r == null) { r = new TargetRecord(); records.put(name, r); } r.lastSeenAt = now;
            if ((hovered && !visible) || distance > 18.0 || now < lastPositionAt || now - lastPositionAt > 60_000L || r.lastSightingTick == positionCount) return;
            r.lastSightingTick = positionCount;
            // Only count a sighting again once the player has moved to a clearly different spot.
            if (r.lastPoint == null || r.lastPoint.distance(lastPosition) >= 48.0) { r.sightingCount++; r.lastPoint = new Point(lastPosition); }
        }
        synchronized void recordTeleport(String name, long now) { name = parseTarget(name); if (name.isEmpty()) return; TargetRecord r = records.get(name); if (r == null) { r = new TargetRecord(); records.put(name, r); } r.teleported = true; r.lastSeenAt = now; }
        synchronized void recordMovement(String name, Point from, Point to, boolean serverVerified, long now) {
            name = parseTarget(name); if (name.isEmpty()) return; TargetRecord r = records.get(name); if (r == null) { r = new TargetRecord(); records.put(name, r); }
            // A sudden jump of the target right next to the player counts as a teleport towards us.
            if (!serverVerified && r.pointA != null && now > r.lastPairAt && now - r.lastPairAt <= 1_500L && r.pointA.distance(from) >= 12.0
                    && r.pointB.distance(to) <= 4.0 && r.pointA.distance(r.pointB) > 20.0 && from.distance(to) <= 18.0) recordTeleport(name, now);
            r.pointA = new Point(from); r.pointB = new Point(to); r.lastPairAt = now;
        }
        synchronized boolean canSkip(String name, long now) { TargetRecord r = records.get(parseTarget(name)); return r != null && (r.teleported || r.sightingCount >= 2) && now - r.lastSeenAt <= 20L * 60_000L && now - r.skipAt >= 180_000L; }
        synchronized void markSkipped(String name, long now) { TargetRecord r = records.get(parseTarget(name)); if (r != null) r.skipAt = now; }
    }

    private final static BountyTracker tracker = new BountyTracker();
    private volatile static LocalPlayer.Entity pendingTarget; private static long sentAt, lastMoveAt; private static Point lastPoint;

    static String parseTarget(String text) {
        String value = SlayerTasks.normalize(text).replaceFirst("^target\\s*:\\s*", "");
        return value.matches("|none|n/a|searching.*|no target.*") ? "" : value;
    }
    synchronized static void reset() { tracker.reset(); pendingTarget = null; lastPoint = null; sentAt = 0L; lastMoveAt = 0L; }

    static synchronized void markSent(LocalPlayer.Entity entity) { pendingTarget = entity; sentAt = ThievingAgent.nowMillis(); lastPoint = null; }

    static synchronized void rememberPoint(Point point) {
        if (lastPoint == null || lastPoint.distance(point) >= 24 || ThievingAgent.nowMillis() - lastMoveAt >= 30_000) {
            tracker.recordPosition(point, ThievingAgent.nowMillis()); lastPoint = new Point(point); lastMoveAt = ThievingAgent.nowMillis(); pendingTarget = null;
        }
    }

    static void checkPending() {
        LocalPlayer.Entity expected = pendingTarget;
        if (expected == null || !ThievingAgent.running || !ThievingAgent.mode.equals("implings")) return;
        if (ThievingAgent.nowMillis() - sentAt > 60_000L) { pendingTarget = null; return; }
        try {
            LocalPlayer.Entity local = LocalPlayer.current();
            if (local.isLoaded() && !local.home() && ImplingTeleports.hasMovedFar(expected, local)) { rememberPoint(local.tile); TargetTracker.reset(); }
        } catch (Exception ignored) {}
    }

    static void recordSighting(String name, boolean visible, boolean hovered, double distance) {
        if (ThievingAgent.running && ThievingAgent.mode.equals("implings") && Settings.isSkipBounty()) tracker.recordSighting(name, visible, hovered, distance, ThievingAgent.nowMillis());
    }

    static void recordMovement(String name, Point from, Point to, boolean serverVerified) {
        if (ThievingAgent.running && ThievingAgent.mode.equals("implings") && Settings.isSkipBounty()) tracker.recordMovement(name, from, to, serverVerified, ThievingAgent.nowMillis());
    }

    static boolean isTeleportMessage(String text, String target) {
        String chat = SlayerTasks.normalize(text), name = parseTarget(target); if (name.isEmpty()) return false;
        String escaped = Pattern.quote(name);
        return chat.matches(".*\\b(?:your (?:bounty (?:hunter )?)?target|" + escaped + ") (?:has )?teleport(?:ed|s) (?:to|near) (?:you|your location)[.!]*");
    }

    static void onServerMessage(ChatParser.ChatMessage message) {
        if (!message.isServerMessage() || !ThievingAgent.running || !ThievingAgent.mode.equals("implings") || !Settings.isSkipBounty()) return;
        try { String target = currentBountyName(); if (isTeleportMessage(message.text, target)) { tracker.recordTeleport(target, ThievingAgent.nowMillis()); ThievingAgent.log("Bounty teleport-to-you confirmed by server message for " + target); } }
        catch (Exception ignored) {}
    }

    static String currentBountyName() throws Exception {
        Object infobox = ThievingAgent.getField2(ThievingAgent.client, "x");
        return infobox == null ? "" : parseTarget(String.valueOf(ThievingAgent.getField2(infobox, "G")));
    }
    // The skip arrows sit at a fixed offset from the bounty infobox origin.
    static Rectangle arrowBounds(int originX, int originY, boolean visible, boolean dragging) {
        return visible && !dragging ? new Rectangle(originX + 166, originY, 22, 17) : null;
    }
    static boolean isSkipRequest(String text) {
        text = SlayerTasks.normalize(text); return text.matches(".*\\bskip(?:ping)?\\b.*\\btarget\\b.*|.*\\btarget\\b.*\\bskip(?:ping)?\\b.*");
    }
    static boolean isConfirmation(String text) {
        text = SlayerTasks.normalize(text); return text.matches("yes[,.!]?(?: skip(?: (?:my|your|the))? target)?[.!]?|skip (?:my |your |the )?target[.!]?");
    }
    private static boolean isReady(Object button) throws Exception {
        Method ready = button.getClass().getDeclaredMethod("R"); ready.setAccessible(true); return Boolean.TRUE.equals(ready.invoke(button));
    }

    static void tryBountySkip(long runToken) throws Exception {
        if (!Settings.isSkipBounty() || SharedSafety.isEscapeActive() || BankHelper.getPrimaryId() != -1
                || BankHelper.getOpenId() != -1 || Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj"))) return;
        LocalPlayer.Entity local = LocalPlayer.current();
        if (!local.isLoaded() || local.home() || !Planner.isInBarrows(local.tile.x, local.tile.y, local.plane)) return;
        String bounty = currentBountyName(); if (!tracker.canSkip(bounty, ThievingAgent.nowMillis())) return;
        if (!ImplingTask.findImplings().isEmpty()) return; if (CatchTargets.hasAnyTarget()) return;
        Object button = ThievingAgent.getField2(ThievingAgent.client, "x");
        if (button == null || !button.getClass().getName().equals("rs.l.f.a.c.c")) return;

        int x = ThievingAgent.toInt(ThievingAgent.getFieldValue(button, "ag")), y = ThievingAgent.toInt(ThievingAgent.getFieldValue(button, "ah"));
        Rectangle bounds = arrowBounds(x, y, Boolean.TRUE.equals(ThievingAgent.getFieldValue(button, "af")), Boolean.TRUE.equals(ThievingAgent.getFieldValue(button, "C")));
        if (bounds == null) return;
        Point point = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
        ThievingAgent.moveMouseHumanly(runToken, point); ThievingAgent.pause2(runToken, 80L);
        boolean[] opened = new boolean[1];
        GameThreadDispatcher.runOnGameThread(() -> {
            ThievingAgent.checkRunning(runToken);
            if (!tracker.canSkip(bounty, ThievingAgent.nowMillis()) || !bounty.equals(currentBountyName())) return;
            if (BankHelper.getPrimaryId() != -1 || BankHelper.getOpenId() != -1 || !isReady(button)) return;
            Rectangle expected = (Rectangle) ThievingAgent.getFieldValue(button, "f");
            if (expected == null || expected.x != ThievingAgent.toInt(ThievingAgent.getFieldValue(button, "ag")) || expected.y != ThievingAgent.toInt(ThievingAgent.getFieldValue(button, "ah"))) return;
            for (String menu : new String[]{"ap", "aq", "ar", "at"}) if (ThievingAgent.getField2(ThievingAgent.client, menu) != null) return;
            tracker.markSkipped(bounty, ThievingAgent.nowMillis());
            button.getClass().getMethod("n").invoke(button); opened[0] = true;
            SwingUtilities.invokeLater(() -> { if (ThievingAgent.isRunCurrent(runToken)) ClickOverlay.placeCursor(ThievingAgent.gameCanvas, point, true, "Skip pursuing target"); });
        });
        if (!opened[0]) return;
        ThievingAgent.log("Implings: native bounty arrows clicked for teleporting pursuer: " + bounty + ". Passive targets are retained.");
        ThievingAgent.setStatus("Implings: skipping pursuing bounty " + bounty + "; safe targets are kept...");
        long deadline = ThievingAgent.nowMillis() + 3_500L; boolean confirmed = false;
        while (ThievingAgent.isRunCurrent(runToken) && ThievingAgent.nowMillis() < deadline && bounty.equals(currentBountyName())) {
            ThievingAgent.checkRunning(runToken);
            int menuId = BankHelper.getOpenId();
            if (!confirmed && menuId >= 0 && isSkipRequest(BankHelper.getAllNames(menuId))) {
                for (int target : BankHelper.collectReachable(menuId)) {
                    if (!isConfirmation(BankHelper.getItemName(target))) continue;
                    confirmed = BankHelper.tryInteract(runToken, menuId, target,
                            BountyTeleport::isConfirmation, (menu, itemId, itemOpcode, itemIndex, widgetId) ->
                            widgetId == target && BankHelper.isSpecialItem(itemId,
                            ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.getWidget(target), "M"))) && isConfirmation(menu)
                            && bounty.equals(currentBountyName()) && isSkipRequest(BankHelper.getAllNames(menuId)), () -> {});
                    if (confirmed) break;
                }
            }
            ThievingAgent.pause2(runToken, 100L);
        }
        if (bounty.equals(currentBountyName())) ThievingAgent.log("Bounty skip not yet acknowledged / server cooldown; retries limited to once per three minutes.");
        else ThievingAgent.log("Bounty target changed after the skip request.");
    }
    private BountyTeleport() {}
}
