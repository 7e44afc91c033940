package solritec.core;

import java.awt.Point;

final class ClickThrottle {
    private Object source;
    private long sessionId;
    private int baseX;
    private int baseY;
    private int plane;
    private Point location;
    private Point mouse;
    private long sentAt;

    synchronized boolean shouldSend(long session, LocalPlayer.Entity actor, Point mouse, long now) {
        if (location == null
                || source != actor.source
                || sessionId != session
                || baseX != actor.baseX
                || baseY != actor.baseY
                || plane != actor.plane) {
            return true;
        }
        return (!mouse.equals(this.mouse) || actor.isMoving())
                && (!actor.tile.equals(location) || now - sentAt >= 1_500L);
    }

    synchronized void record(long session, LocalPlayer.Entity actor, Point mouse, long now) {
        this.source = actor.source;
        this.sessionId = session;
        this.baseX = actor.baseX;
        this.baseY = actor.baseY;
        this.plane = actor.plane;
        this.location = new Point(actor.tile);
        this.mouse = new Point(mouse);
        this.sentAt = now;
    }
}
