package solritec.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.Timer;

/** Owns the transparent live status sidebar shown over the game window. */
public final class StatusHud {
    private static volatile BooleanSupplier visibleSupplier = () -> true;

    public static boolean sidebarVisible() { return visibleSupplier.getAsBoolean(); }

    public static void sidebar(BooleanSupplier visible) {
        visibleSupplier = visible;
    }

    static String formatElapsed(long startedAt) {
        // A start of zero or less and a clock that went backwards both show 00:00:00; e.g. 3725 s
        // gives "01:02:05".
        long elapsed = startedAt <= 0L ? 0L : Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", elapsed / 3600L, elapsed / 60L % 60L, elapsed % 60L);
    }

    /** Geometry for the status sidebar inside the game area, or null when the area is too small. */
    static Rectangle hudBounds(int width, int height) {
        // Below 512 by 503 there is no room; e.g. 765 by 503 gives a strip at (12, 345), 480 wide
        // and 52 high.
        return width >= 512 && height >= 503
            ? new Rectangle(12, height - 158, Math.min(480, width - 24), 52)
            : null;
    }

    /** Shows the transparent sidebar over the game and keeps it positioned while the game is active. */
    static void attachOverlay(final JFrame owner, final Component game,
                                     final BooleanSupplier visible,
                                     final Supplier<ChatHud.HudStats> stats) {
        if (GraphicsEnvironment.isHeadless() || game == null) return;
        sidebar(visible);
        final JWindow overlay = new JWindow(owner);
        // The overlay never takes focus, so keys keep going to the game.
        overlay.setFocusableWindowState(false);
        overlay.setAutoRequestFocus(false);
        overlay.setType(Window.Type.POPUP);
        // Where per-pixel translucency is unsupported the window keeps an opaque background
        // instead of failing.
        try { overlay.setBackground(new Color(0, 0, 0, 0)); } catch (UnsupportedOperationException ignored) {}
        JComponent content = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                ChatHud.paintPanel((Graphics2D) g, getWidth(), getHeight(), stats.get());
            }
        };
        overlay.setContentPane(content);
        /* Hide as soon as the pointer enters the overlay; hover cannot hold it on. */
        content.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) { overlay.setVisible(false); }
        });
        Timer refresh = new Timer(150, event -> {
            try {
                Rectangle local = hudBounds(game.getWidth(), game.getHeight());
                Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                if (local == null || !visible.getAsBoolean() || !owner.isShowing() || !game.isShowing()
                        || owner.getState() == Frame.ICONIFIED || !SessionControl.isLoggedIn()
                        || (active != owner && active != overlay)) {
                    overlay.setVisible(false);
                    return;
                }
                Point gameOrigin = game.getLocationOnScreen();
                PointerInfo pointer = MouseInfo.getPointerInfo();
                /* Stay hidden while the pointer is over the lower-left area of the game. */
                if (pointer != null && new Rectangle(gameOrigin.x,
                        gameOrigin.y + game.getHeight() - 169, 519, 169)
                        .contains(pointer.getLocation())) {
                    overlay.setVisible(false); return;
                }
                local.translate(gameOrigin.x, gameOrigin.y);
                // Bounds are reset only when they change, so a steady overlay is not laid out
                // again every 150 ms tick.
                if (!overlay.getBounds().equals(local)) overlay.setBounds(local);
                overlay.repaint();
                if (!overlay.isVisible()) overlay.setVisible(true);
            } catch (IllegalComponentStateException notShowing) {
                overlay.setVisible(false);
            }
        });
        refresh.start();
        owner.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) { refresh.stop(); overlay.dispose(); }
            // Hide at once instead of waiting for the next tick.
            @Override public void windowIconified(WindowEvent event) { overlay.setVisible(false); }
        });
    }

    private StatusHud() {}
}
