package solritec.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.Timer;

final class ChatHud {
    static volatile boolean enabled = true;

    private static JWindow hudWindow;
    private static LocalPlayer.Entity lastSnapshot;
    private static HudStats stats = HudStats.placeholder();

    static Rectangle chatBounds(int x, int y, int width) {
        return x == 512 && y == 334 && width >= 503 ? new Rectangle(12, 345, 480, 52) : null;
    }

    static boolean isPointerOverChat(Point mouse, Point canvas, int x, int y, int width) {
        if (mouse == null || canvas == null || chatBounds(x, y, width) == null) {
            return false;
        }

        Rectangle logicalArea = new Rectangle(0, y + 4, x + 7, width - y - 4);
        return logicalArea.contains(mouse.x - canvas.x, mouse.y - canvas.y);
    }

    static String describePosition(LocalPlayer.Entity live, LocalPlayer.Entity cached) {
        LocalPlayer.Entity source = live != null && live.isLoggedIn() ? live : cached;
        if (source == null) {
            return "Position unavailable";
        }

        String value = "X " + source.tile.x + "  Y " + source.tile.y + "  P " + source.plane;
        if (live != null && live.isLoggedIn()) {
            return value;
        }
        return (live != null && live.state == 25 ? "Loading / last " : "Last ") + value;
    }

    static void install(JFrame owner) {
        if (hudWindow != null || GraphicsEnvironment.isHeadless()) {
            return;
        }

        JWindow window = new JWindow(owner);
        window.setFocusableWindowState(false);
        window.setAutoRequestFocus(false);
        window.setType(Window.Type.POPUP);
        try {
            window.setBackground(new Color(0, 0, 0, 0));
        } catch (UnsupportedOperationException exception) {
            window.setBackground(ControlPanel.backgroundColor);
        }

        JComponent content = new JComponent() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics graphics) {
                if (ThievingAgent.mode.equals("implings")) {
                    ImplingLoot.paintPanel((Graphics2D) graphics, getWidth(), getHeight(), stats);
                } else {
                    paintPanel((Graphics2D) graphics, getWidth(), getHeight(), stats);
                }
            }
        };
        window.setContentPane(content);
        hudWindow = window;
        content.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                window.setVisible(false);
            }
        });

        Timer refresh = new Timer(150, event -> refresh(owner));
        refresh.start();
        owner.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                refresh.stop();
                window.dispose();
            }

            @Override
            public void windowIconified(WindowEvent event) {
                window.setVisible(false);
            }
        });
    }

    private static void refresh(JFrame owner) {
        LocalPlayer.Entity live = null;
        try {
            live = LocalPlayer.snapshot();
            if (live.isLoggedIn()) {
                lastSnapshot = live;
            }
        } catch (Exception ignored) {
        }

        String position = describePosition(live, lastSnapshot);
        if (ThievingAgent.infoLabel != null) {
            ThievingAgent.infoLabel.setText(position);
        }
        ControlPanel.refreshLabels();
        if (!ClientPanels.isPanelVisible()) {
            ClickOverlay.hideOverlay();
        }

        String title = "RSPSMATE / " + (ThievingAgent.running
                ? (ScriptControl.paused ? "PAUSED / " : "") + ThievingAgent.mode.toUpperCase(Locale.ROOT)
                : "READY");
        String vitals = "HP --   Prayer --";
        try {
            if (live != null && live.isLoggedIn()) {
                vitals = "HP " + SpawnActions.currentStat(3) + "/" + SpawnActions.statValue(3)
                        + "   Prayer " + SpawnActions.currentStat(5) + "/" + SpawnActions.statValue(5);
            }
        } catch (Exception ignored) {
        }
        if (ThievingAgent.mode.equals("thieving")) {
            vitals += "   Lv " + (ThievingAgent.shownLevel > 0 ? ThievingAgent.shownLevel : "--")
                    + (ThievingAgent.dailyProgress >= 0 ? "   Daily " + ThievingAgent.dailyProgress + "/25" : "")
                    + "   XP +" + String.format(Locale.ROOT, "%,d", ThievingAgent.xpGained);
        } else if (ThievingAgent.mode.equals("slayer")) {
            vitals += "   " + RegularSlayer.progressText();
        } else if (ThievingAgent.mode.equals("training")) {
            vitals += "   " + CrabTrainingAgent.progress();
        } else if (ThievingAgent.mode.equals("cerberus")) {
            vitals += "   " + CerberusDailies.progress();
        } else if (ThievingAgent.mode.equals("tob")) {
            vitals += "   " + TheatreRaid.summaryLine();
        } else if (ThievingAgent.mode.equals("barrows")) {
            vitals += "   " + BarrowsAgent.progress();
        } else if (ThievingAgent.mode.equals("implings")) {
            vitals += "   " + ImplingTask.countsText();
        } else if (ThievingAgent.mode.equals("reavers")) {
            vitals += "   " + BloodReaverBot.progress();
        } else if (ThievingAgent.mode.equals("zulrah")) {
            vitals += "   " + ZulrahTrip.progress();
        }
        if (RunTimer.isRunning()) {
            title += " / " + RunTimer.elapsedText();
        }
        stats = new HudStats(title, position, vitals, BreakScheduler.breakStatus(ThievingAgent.status));

        try {
            // The client fields are looked up by name; the HUD shows only over the plain chat box
            boolean showChat = enabled && ClientPanels.isPanelVisible() && ClientSession.isSelectedOrActive()
                    && live != null && live.isLoggedIn()
                    && ThievingAgent.gameCanvas != null && ThievingAgent.gameCanvas.isShowing() && owner.isShowing()
                    && ThievingAgent.isOwnedByGame(
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())
                    && Boolean.TRUE.equals(ThievingAgent.invokeGetter(ThievingAgent.client, "aj"))
                    && !Boolean.TRUE.equals(ThievingAgent.invokeGetter(ThievingAgent.client, "ax"))
                    && BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1
                    && !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj"))
                    && ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0
                    && ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "gp")) == -1;

            if (!showChat) {
                hudWindow.setVisible(false);
                return;
            }

            int chatX = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "at"));
            int chatY = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "as"));
            int chatWidth = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aw"));
            Rectangle bounds = ThievingAgent.mode.equals("implings")
                    ? ImplingLoot.panelBounds(chatX, chatY, chatWidth)
                    : chatBounds(chatX, chatY, chatWidth);
            if (bounds == null) {
                hudWindow.setVisible(false);
                return;
            }

            Point canvas = ThievingAgent.gameCanvas.getLocationOnScreen();
            PointerInfo pointer = MouseInfo.getPointerInfo();
            if (pointer == null || isPointerOverChat(pointer.getLocation(), canvas, chatX, chatY, chatWidth)) {
                hudWindow.setVisible(false);
                return;
            }

            bounds.translate(canvas.x, canvas.y);
            if (!bounds.equals(hudWindow.getBounds())) {
                hudWindow.setBounds(bounds);
            }
            hudWindow.repaint();
            if (!hudWindow.isVisible()) {
                hudWindow.setVisible(true);
            }
        } catch (Exception exception) {
            hudWindow.setVisible(false);
        }
    }

    static String fitText(Graphics2D graphics, String value, int width) {
        if (value == null || width < 1) {
            return "";
        }
        FontMetrics metrics = graphics.getFontMetrics();
        if (metrics.stringWidth(value) <= width) {
            return value;
        }
        int end = value.length();
        while (end > 0 && metrics.stringWidth(value.substring(0, end) + "...") > width) {
            end--;
        }
        return end == 0 ? "" : value.substring(0, end) + "...";
    }

    static void paintPanel(Graphics2D source, int width, int height, HudStats values) {
        Graphics2D graphics = (Graphics2D) source.create();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setPaint(new GradientPaint(0, 0, new Color(19, 43, 31, 247), width, height,
                    new Color(9, 20, 16, 247)));
            graphics.fillRoundRect(0, 0, width, height, 12, 12);
            graphics.setColor(new Color(66, 224, 145, 120));
            graphics.drawRoundRect(0, 0, width - 1, height - 1, 12, 12);

            graphics.drawImage(SplashBranding.createIcon(34), 8, 9, null);

            graphics.setFont(ControlPanel.uiFont(Font.BOLD, 10));
            graphics.setColor(ControlPanel.accentColor);
            graphics.drawString(fitText(graphics, values.title, 220), 49, 14);
            graphics.setFont(ControlPanel.uiFont(Font.PLAIN, 10));
            graphics.setColor(ControlPanel.textColor);
            int positionWidth = Math.min(200, graphics.getFontMetrics().stringWidth(values.position));
            graphics.drawString(fitText(graphics, values.position, 200), width - positionWidth - 10, 14);

            graphics.setFont(ControlPanel.uiFont(Font.BOLD, 11));
            graphics.setColor(ControlPanel.textColor);
            graphics.drawString(fitText(graphics, values.vitals, width - 62), 49, 30);

            graphics.setFont(ControlPanel.uiFont(Font.PLAIN, 10));
            graphics.setColor(ControlPanel.mutedColor);
            graphics.drawString(fitText(graphics, values.status, width - 62), 49, 44);
        } finally {
            graphics.dispose();
        }
    }

    static JCheckBox createCheckBox() {
        JCheckBox checkBox = new JCheckBox("Chat HUD", enabled);
        checkBox.setToolTipText("Show script stats, elapsed time and coordinates above the four newest chat lines. "
                + "Hides while the pointer is over chat.");
        checkBox.addActionListener(event -> {
            enabled = checkBox.isSelected();
            if (!enabled && hudWindow != null) {
                hudWindow.setVisible(false);
            }
            ScriptSelector.saveSettings();
        });
        return checkBox;
    }

    static final class HudStats {
        final String title;
        final String position;
        final String vitals;
        final String status;

        HudStats(String title, String position, String vitals, String status) {
            this.title = title;
            this.position = position;
            this.vitals = vitals;
            this.status = status;
        }

        static HudStats placeholder() {
            return new HudStats("RSPSMATE / READY", "Position unavailable", "Waiting for the client...", "");
        }
    }

    private ChatHud() {
    }
}
