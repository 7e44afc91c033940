package solritec.battlescape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

import net.runelite.api.Client;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.OverlayPriority;

import solritec.core.StatusHud;

public final class MiningCursor extends Overlay {
	private final Client client;
	private volatile ClickMarker mark;
	private volatile boolean enabled = true;

	public MiningCursor(final Client client) {
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPriority(OverlayPriority.HIGHEST);
	}

	void markClick(final Point point, final String text) {
		if (point != null)
			this.mark = new ClickMarker(point, text);
	}

	void clear() {
		this.mark = null;
	}

	void setEnabled(final boolean value) {
		this.enabled = value;
		if (!value)
			clear();
	}

	@Override
	public Dimension render(final Graphics2D graphics) {
		final ClickMarker current = this.mark;
		if (!this.enabled || current == null || !StatusHud.sidebarVisible())
			return null;

		final boolean freshClick = System.nanoTime() - current.createdAt < 400_000_000L;
		final int maxX = this.client.getCanvasWidth();
		final int maxY = this.client.getCanvasHeight();
		final int x = current.point.x;
		final int y = current.point.y;
		if (x < 0 || y < 0 || x >= maxX || y >= maxY)
			return null;

		final Graphics2D marker = (Graphics2D) graphics.create();
		try {
			marker.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			marker.setStroke(new BasicStroke(4f));
			marker.setColor(new Color(0, 0, 0, 185));
			marker.drawOval(x - 9, y - 9, 18, 18);
			marker.setStroke(new BasicStroke(2f));
			marker.setColor(freshClick ? new Color(255, 190, 55) : new Color(65, 225, 230));
			marker.drawOval(x - 9, y - 9, 18, 18);
			marker.drawLine(x - 14, y, x + 14, y);
			marker.drawLine(x, y - 14, x, y + 14);

			String text = "BOT: " + current.text;
			if (text.length() > 38)
				text = text.substring(0, 35) + "...";
			marker.setFont(new Font("Dialog", Font.BOLD, 12));
			final int textX = Math.max(2, Math.min(x + 14, maxX - marker.getFontMetrics().stringWidth(text) - 4));
			final int textY = Math.max(14, y - 14);
			marker.setColor(Color.BLACK);
			marker.drawString(text, textX + 1, textY + 1);
			marker.setColor(new Color(255, 210, 95));
			marker.drawString(text, textX, textY);
		} finally {
			marker.dispose();
		}
		return null;
	}

	private static final class ClickMarker {
		final Point point;
		final String text;
		final long createdAt;

		ClickMarker(final Point point, final String text) {
			this.point = new Point(point);
			this.text = text;
			this.createdAt = System.nanoTime();
		}
	}
}
