package solritec.core;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

final class SplashBranding {

    private static BufferedImage logo;
    private static final Set<Window> splashWindows = Collections.newSetFromMap(new WeakHashMap<>());

    private SplashBranding() {}

    static synchronized BufferedImage getLogo() {
        if (logo != null) return logo;
        Path userLogo = Paths.get(System.getProperty("solritec.logo",
                ThievingAgent.scriptDirectory().resolve("host/assets/lumen.png").toString()));
        try {
            if (Files.isRegularFile(userLogo)) logo = ImageIO.read(userLogo.toFile());
        } catch (Exception error) {
            ThievingAgent.log("External logo unavailable: " + ThievingAgent.describeError(error));
        }
        if (logo == null) {
            try (InputStream stream = SplashBranding.class.getResourceAsStream("/solritec/assets/logo.png")) {
                if (stream != null) logo = ImageIO.read(stream);
            } catch (Exception error) {
                ThievingAgent.log("Bundled logo unavailable: " + ThievingAgent.describeError(error));
            }
        }
        if (logo == null) {
            logo = new BufferedImage(68, 68, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = logo.createGraphics();
            g.setColor(ControlPanel.accentColor);
            g.setFont(new Font("SansSerif", Font.BOLD, 24));
            g.drawString("SB", 15, 44);
            g.dispose();
        }
        return logo;
    }

    // Scales the logo to fit a square of the given size, centered.
    static BufferedImage createIcon(int size) {
        BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        BufferedImage source = getLogo();
        double scale = Math.min((double) size / source.getWidth(), (double) size / source.getHeight());
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        g.drawImage(source, (size - width) / 2, (size - height) / 2, width, height, null);
        g.dispose();
        return icon;
    }

    static void installSplashHook() {
        if (GraphicsEnvironment.isHeadless()) return;
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (!(event instanceof WindowEvent) || event.getID() != WindowEvent.WINDOW_OPENED) return;
            Window window = ((WindowEvent) event).getWindow();
            if (!(window instanceof JFrame) || !window.getClass().getName().equals("net.runelite.launcher.SplashScreen")) return;
            SwingUtilities.invokeLater(() -> {
                try { brandSplash((JFrame) window); }
                catch (Exception error) { ThievingAgent.log("Splash branding unavailable: " + ThievingAgent.describeError(error)); }
            });
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    static void brandSplash(JFrame splash) throws Exception {
        if (!splashWindows.add(splash)) return;
        JLabel action = (JLabel) ThievingAgent.getFieldValue(splash, "action");
        JLabel subAction = (JLabel) ThievingAgent.getFieldValue(splash, "subAction");
        JProgressBar progress = (JProgressBar) ThievingAgent.getFieldValue(splash, "progress");

        JPanel content = new JPanel(new BorderLayout(0, 14));
        content.setBackground(ControlPanel.backgroundColor);
        content.setBorder(BorderFactory.createEmptyBorder(22, 28, 24, 28));
        content.add(ControlPanel.createHeader(true), BorderLayout.CENTER);

        JPanel progressPanel = ControlPanel.createColumn();
        action.setHorizontalAlignment(SwingConstants.CENTER);
        action.setFont(ControlPanel.uiFont(Font.BOLD, 13));
        action.setForeground(ControlPanel.textColor);
        subAction.setHorizontalAlignment(SwingConstants.CENTER);
        subAction.setFont(ControlPanel.uiFont(Font.PLAIN, 11));
        subAction.setForeground(ControlPanel.mutedColor);

        Dimension progressSize = new Dimension(350, 12);
        action.setPreferredSize(new Dimension(350, 22));
        subAction.setPreferredSize(new Dimension(350, 24));
        progress.setUI(new ControlPanel.ProgressBarUI());
        progress.setForeground(ControlPanel.accentColor);
        progress.setBackground(ControlPanel.cardColor);
        progress.setBorder(BorderFactory.createEmptyBorder());
        progress.setPreferredSize(progressSize);
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
        for (JComponent item : new JComponent[]{action, progress, subAction}) {
            item.setAlignmentX(Component.CENTER_ALIGNMENT);
            progressPanel.add(item);
            progressPanel.add(Box.createVerticalStrut(8));
        }
        content.add(progressPanel, BorderLayout.SOUTH);
        splash.setContentPane(content);
        splash.setIconImage(createIcon(64));
        splash.setTitle("Lumen - Loading SpawnPK");
        splash.setSize(410, 350);
        splash.setLocationRelativeTo(null);
        splash.revalidate();
        splash.repaint();
        ThievingAgent.log("Launcher splash branded; native progress timer retained.");
        ClientSession.publishState(splash, "", "LOADING", false, -1L);
    }
}
