/*
 * Draws a small always-on-top window with a crosshair that follows automated cursor positions over
 * a target component. clickAt and placeCursor move it immediately, and animateWalk steps it along
 * a generated path on a Swing timer. A 100 ms timer hides the overlay when the target stops
 * showing or has not moved for two seconds. The state is static and shared by these entry points,
 * and showOverlay must run first because every move returns early while no overlay exists.
 */
package solritec.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class ClickOverlay {
  private static JWindow overlay; private static OverlayPainter painter;
  private static long clickFlashUntil; private static String clickLabel = "BOT click";
  private static Timer walkTimer; private static BooleanSupplier visibilityCheck = ClientPanels::isPanelVisible;
  private static Component target; private static long targetSetAt;

  static void showOverlay(JFrame parent) {
    showOverlay(parent, ClientPanels::isPanelVisible);
  }

  static void showOverlay(JFrame parent, BooleanSupplier panelVisibilityCheck) {
    // A second call is ignored, keeping a single overlay window and a single hide timer.
    if (overlay != null) return;
    visibilityCheck = panelVisibilityCheck;
    JWindow window = new JWindow(parent);
    // The window never takes focus, so showing it does not pull input away from the parent.
    window.setFocusableWindowState(false);
    window.setAutoRequestFocus(false);
    window.setType(Window.Type.POPUP);
    window.setAlwaysOnTop(true);
    try {
      // Transparent backgrounds are not supported everywhere, and the fallback paints a solid dark
      // box instead.
      window.setBackground(new Color(0, 0, 0, 0));
    } catch (UnsupportedOperationException transparencyUnavailable) {
      window.setBackground(new Color(30, 35, 40));
    }
    painter = new OverlayPainter();
    window.setContentPane(painter);
    window.setSize(104, 52);
    parent.addWindowListener(new WindowAdapter() {
      @Override public void windowClosed(WindowEvent e) { window.dispose(); }

      @Override public void windowIconified(WindowEvent e) { window.setVisible(false); }
    });
    overlay = window;
    // Hides the overlay 100 ms after the target becomes invisible, or once 2 seconds pass with no
    // new placement.
    final Timer hideTimer = new Timer(100, e -> { if (!isTargetVisible(target) || System.nanoTime() - targetSetAt > 2_000_000_000L) window.setVisible(false); });
    hideTimer.start();
    parent.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent e) { hideTimer.stop(); } });
  }

  static boolean isTargetVisible(Component component) {
    return component != null && component.isShowing()
        && ClientSession.isSelectedOrActive()
        && visibilityCheck.getAsBoolean();
  }

  static void clickAt(Component component, Point point, String label) {
    if (component == null || point == null) return;
    // The point is copied before the deferred call, so later changes by the caller cannot alter
    // the queued position.
    final Point visual = new Point(point);
    SwingUtilities.invokeLater(() -> placeCursor(component, visual, true, label));
  }

  static void moveCursor(Component component, Point point, boolean click) {
    placeCursor(component, point, click, "BOT click");
  }

  static void placeCursor(Component component, Point point, boolean click, String label) {
    if (walkTimer != null) { walkTimer.stop(); walkTimer = null; }
    placeCursorNow(component, point, click, label);
  }

  private static void placeCursorNow(Component component, Point point, boolean click, String label) {
    // Points outside the component's bounds, or a hidden target, hide the overlay instead of
    // placing it.
    if (overlay == null || !isTargetVisible(component)
        || point == null || point.x < 0 || point.y < 0
        || point.x >= component.getWidth() || point.y >= component.getHeight()) {
      if (overlay != null) overlay.setVisible(false);
      return;
    }
    target = component;
    targetSetAt = System.nanoTime();
    Point location = component.getLocationOnScreen();
    // The crosshair centre sits at (15, 25) inside the window, so this offset lands it on the
    // point: a point at (100, 80) puts the window corner at (85, 55).
    location.translate(point.x - 15, point.y - 25);
    // A click keeps the orange colour and label for 350 ms.
    if (click) { clickFlashUntil = System.nanoTime() + 350_000_000L; clickLabel = label; }
    overlay.setLocation(location);
    painter.repaint();
    if (!overlay.isVisible()) overlay.setVisible(true);
  }

  static void animateWalk(final Component component, Point destination, final long runId) {
    if (overlay == null || !component.isShowing() || !ClientSession.isSelectedOrActive()) return;
    if (walkTimer != null) walkTimer.stop();
    Point componentLocation = component.getLocationOnScreen();
    // Reverses the placement offset to recover the current crosshair position in component
    // coordinates as the path's starting point.
    Point origin = new Point(overlay.getX() - componentLocation.x + 15, overlay.getY() - componentLocation.y + 25);
    final List<MousePathBuilder.Step> path = MousePathBuilder.buildPath(ThievingAgent.random, origin, destination, component.getWidth(), component.getHeight());
    final long started = System.nanoTime(); final int[] index = {0};
    walkTimer = new Timer(14, event -> {
      if (!ThievingAgent.isRunCurrent(runId) || ScriptControl.paused || ScriptControl.inCooldown || !component.isShowing()) { ((Timer) event.getSource()).stop(); return; }
      long elapsed = (System.nanoTime() - started) / 1_000_000L;
      // Each 14 ms tick places every step whose time has passed, catching up after slow ticks.
      // Only the final step counts as a click, and it carries the "Walk" label.
      while (index[0] < path.size() && path.get(index[0]).timeMillis <= elapsed)
        placeCursorNow(component, path.get(index[0]++).point, index[0] == path.size(), "Walk");
      if (index[0] == path.size()) ((Timer) event.getSource()).stop();
    });
    walkTimer.start();
  }

  static void hideOverlay() {
    SwingUtilities.invokeLater(() -> { if (walkTimer != null) { walkTimer.stop(); walkTimer = null; } if (overlay != null) overlay.setVisible(false); });
  }

  private static final class OverlayPainter extends JComponent {
    private static final long serialVersionUID = 1L;
    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The outline is drawn first in thick dark strokes and then in thin colour on top, so the
        // crosshair stays visible on any background.
        boolean clicked = System.nanoTime() < clickFlashUntil;
        g.setColor(new Color(0, 0, 0, 190)); g.setStroke(new BasicStroke(4f));
        g.drawOval(6, 16, 18, 18);
        g.setColor(clicked ? new Color(255, 180, 40) : new Color(60, 235, 255));
        g.setStroke(new BasicStroke(2f));
        g.drawOval(6, 16, 18, 18);
        g.drawLine(1, 25, 29, 25);
        g.drawLine(15, 11, 15, 39);
        g.setFont(new Font("Dialog", Font.BOLD, 12));
        g.drawString(clicked ? clickLabel : "BOT", 30, 14);
      } finally { g.dispose(); }
    }
  }

  private ClickOverlay() {}
}
