package solritec.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import solritec.core.LocalPlayer.Entity;
import solritec.core.SpawnActions.NearbyEntity;
import solritec.core.RevenantHunter.LootTier;
import solritec.core.Settings.WitchRarity;

final class ImplingOverlay {
    private static final String[] IMPLING_TYPES = {"Lucky", "Elderblood", "Infernal", "Cursed", "Blood"};
    static volatile boolean highlightTargets;
    static volatile boolean overlayHidden;
    private static volatile Object focusKey;
    private static volatile String focusName;
    private static volatile ScanStatus status;
    private static long lastScanTime;
    private static volatile List<NearbyEntity> nearbyTargets;
    private static volatile List<NearbyEntity> luckyTargets;
    private static volatile List<NearbyEntity> secondaryTargets;
    private static volatile List<NearbyEntity> tertiaryTargets;
    private static volatile List<NearbyEntity> activeTargets;
    private static final List<JTextArea> areaTexts;
    private static final List<JWindow> popupWindows;

    static List<NearbyEntity> getNearbyTargets() {
        return ThievingAgent.nowMillis() - status.time < 1200L ? nearbyTargets : List.of();
    }

    static List<NearbyEntity> getLuckyTargets() {
        return ThievingAgent.nowMillis() - status.time < 1200L ? luckyTargets : List.of();
    }

    static List<NearbyEntity> getSecondaryTargets() {
        return ThievingAgent.nowMillis() - status.time < 1200L ? secondaryTargets : List.of();
    }

    static List<NearbyEntity> getTertiaryTargets() {
        return ThievingAgent.nowMillis() - status.time < 1200L ? tertiaryTargets : List.of();
    }

    static List<NearbyEntity> getActiveTargets() {
        return ThievingAgent.nowMillis() - status.time < 1200L ? activeTargets : List.of();
    }

    static void begin() {
        focusKey = null;
        focusName = "None";
        status = ScanStatus.forMessage("Scanning Blood, Cursed, Infernal, Elderblood and Lucky...");
        lastScanTime = 0L;
        SwingUtilities.invokeLater(ControlPanel::selectRadarTab);
    }

    static void setFocus(NearbyEntity target) {
        focusKey = target.entity;
        focusName = target.name;
    }

    static void clearFocus() {
        focusKey = null;
        focusName = "None";
    }

    static ScanStatus getStatus() {
        return status;
    }

    static String buildSummary(ScanStatus value) {
        StringBuilder builder = new StringBuilder(value.header).append('\n');
        for (String type : IMPLING_TYPES) {
            List<ImplingMarker> matches = new ArrayList<>();
            for (ImplingMarker marker : value.markers) {
                if (SlayerTasks.normalize(marker.name).equals(type.toLowerCase(Locale.ROOT) + " impling")) {
                    matches.add(marker);
                }
            }
            builder.append(type).append(": ").append(matches.size());
            if (!matches.isEmpty()) {
                ImplingMarker nearest = Collections.min(matches, Comparator.comparingDouble(other -> other.distance));
                builder.append(" | ").append(Math.round(nearest.distance)).append(" tiles | ").append(nearest.tilePoint.x).append(',').append(nearest.tilePoint.y);
            }
            builder.append('\n');
        }
        return builder.append("Target: ").append(value.target).append('\n')
                .append(ImplingTask.guardianStatus()).toString();
    }

    static JPanel createOverlayPanel() {
        return createPanelFor(status);
    }

    static JPanel createPanelFor(ScanStatus value) {
        JTextArea summary = ControlPanel.createWrappedText(buildSummary(value), 8);
        summary.setFont(ControlPanel.uiFont(Font.PLAIN, 12));
        areaTexts.add(summary);
        JCheckBox highlight = new JCheckBox("Highlight configured hunting targets", highlightTargets);
        highlight.addActionListener(_event -> {
            highlightTargets = highlight.isSelected();
            ScriptSelector.saveSettings();
        });
        return ControlPanel.createSection("Nearby implings", summary, highlight, ControlPanel.createWrappedText(
                "Loaded area only. Lucky banks immediately; other rare catches finish the nearby group.", 3));
    }

    static void refreshScan() {
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("implings")) {
            activeTargets = tertiaryTargets = secondaryTargets = luckyTargets = nearbyTargets = List.of();
            clearFocus();
            status = ScanStatus.forMessage("Start Implings to scan the loaded area.");
            return;
        }
        if (ImplingTask.respawnWaiting) {
            clearFocus();
            status = ScanStatus.forMessage("Waiting for respawn; deaths: " + ImplingTask.deathCount);
            return;
        }
        if (SharedSafety.isEscapeActive()) {
            clearFocus();
            status = ScanStatus.forMessage("Returning home; scan paused.");
            return;
        }
        if (ThievingAgent.nowMillis() - lastScanTime < 200L) {
            return;
        }
        lastScanTime = ThievingAgent.nowMillis();
        try {
            Entity world = LocalPlayer.current();
            if (!world.isLoaded()) {
                status = ScanStatus.forMessage("Waiting for the hunting map to load...");
                return;
            }
            Set<Integer> ports = !ImplingTask.tripActive && !HexedDemonHunter.active()
                    ? ImplingTypes.IMPLING_IDS : null;
            List<NearbyEntity> trackedTargets = SpawnActions.findNearbyUnbounded(ports);
            AraxyteHazards.updateDarkState(world, trackedTargets);
            List<NearbyEntity> hexed = new ArrayList<>();
            if (HexedDemonHunter.active()) {
                for (NearbyEntity target : trackedTargets) {
                    if (HexedDemonHunter.isHexedBossName(target.name)) {
                        hexed.add(target);
                    }
                }
            }
            activeTargets = List.copyOf(hexed);
            List<NearbyEntity> imps = ImplingTypes.filterAndSort(trackedTargets, world.tile, false);
            List<NearbyEntity> wanted = new ArrayList<>(imps);
            wanted.removeIf(target -> !Settings.isCatchEnabled(target.name));
            nearbyTargets = List.copyOf(wanted);
            List<NearbyEntity> lucky = new ArrayList<>();
            List<NearbyEntity> dynamicTrick = new ArrayList<>();
            List<NearbyEntity> revenants = new ArrayList<>();
            for (NearbyEntity target : trackedTargets) {
                if (Settings.isSafeClick(target.location, world.plane)) {
                    if (Settings.isWitchEnabled(target.name)) {
                        lucky.add(target);
                    }
                    if (ClaimTracker.isTrickOrTreatDog(target.id, target.name)) {
                        dynamicTrick.add(target);
                    }
                    if (Settings.isRevenantEnabled(target.name)) {
                        revenants.add(target);
                    }
                }
            }
            luckyTargets = List.copyOf(lucky);
            secondaryTargets = List.copyOf(dynamicTrick);
            tertiaryTargets = List.copyOf(revenants);
            List<NearbyEntity> trackedCandidates = new ArrayList<>(wanted);
            trackedCandidates.addAll(lucky);
            trackedCandidates.addAll(revenants);
            trackedCandidates.addAll(dynamicTrick);
            for (NearbyEntity target : trackedTargets) {
                if (FightTimer.isGuardianImp(target.id, target.name)) {
                    trackedCandidates.add(target);
                }
            }
            RevenantTargets.refresh(world, trackedCandidates);
            ImplingSightings.recordNpcSightings(world, imps);
            List<ImplingMarker> markers = new ArrayList<>();
            boolean focusVisible = false;
            for (NearbyEntity target : imps) {
                if (CampCheck.isCatchableImpling(target.id, target.name) && isTargetWanted(target.name) && Settings.isSafeClick(target.location, world.plane)) {
                    int sceneX = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ac"));
                    int sceneY = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ad"));
                    int plane = ThievingAgent.groundHeight(sceneX / 128, sceneY / 128);
                    Point labelAnchor = ThievingAgent.project(sceneX, sceneY, plane - 100);
                    Point markerPoint = ThievingAgent.isInViewport(labelAnchor)
                            ? labelAnchor : null;
                    boolean targeted = target.entity == focusKey;
                    focusVisible |= targeted;
                    markers.add(new ImplingMarker(target, world.tile, markerPoint,
                            ThievingAgent.project(sceneX, sceneY, plane), targeted));
                }
            }
            for (NearbyEntity target : lucky) {
                boolean targeted = target.entity == focusKey;
                focusVisible |= targeted;
                int sceneX = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ac"));
                int sceneY = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ad"));
                int plane = ThievingAgent.groundHeight(sceneX / 128, sceneY / 128);
                markers.add(new ImplingMarker(target, world.tile,
                        ThievingAgent.project(sceneX, sceneY, plane - 100),
                        ThievingAgent.project(sceneX, sceneY, plane), targeted));
            }
            for (NearbyEntity target : revenants) {
                boolean targeted = target.entity == focusKey;
                focusVisible |= targeted;
                int sceneX = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ac"));
                int sceneY = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ad"));
                int plane = ThievingAgent.groundHeight(sceneX / 128, sceneY / 128);
                markers.add(new ImplingMarker(target, world.tile,
                        ThievingAgent.project(sceneX, sceneY, plane - 100),
                        ThievingAgent.project(sceneX, sceneY, plane), targeted));
            }
            for (NearbyEntity target : hexed) {
                boolean targeted = target.entity == focusKey;
                focusVisible |= targeted;
                int sceneX = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ac"));
                int sceneY = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ad"));
                int plane = ThievingAgent.groundHeight(sceneX / 128, sceneY / 128);
                markers.add(new ImplingMarker(target, world.tile,
                        ThievingAgent.project(sceneX, sceneY, plane - 100),
                        ThievingAgent.project(sceneX, sceneY, plane), targeted));
            }
            TargetTracker.update(world, trackedCandidates, markers);
            for (NearbyEntity target : trackedCandidates) {
                ImplingLoot.trackLoot(target);
            }
            markers.sort(Comparator.comparingInt((ImplingMarker marker) -> marker.highlighted ? 0
                            : RevenantHunter.tierOf(marker.name) == LootTier.SUPERIOR ? 1 : 2)
                    .thenComparingDouble(marker -> marker.distance));
            if (!focusVisible) {
                clearFocus();
            }
            String functionText = (ImplingRadar.isSnipeRare() ? "rare targets" : "all five types")
                    + " | " + markers.size() + " nearby | deaths: " + ImplingTask.deathCount;
            status = new ScanStatus(ThievingAgent.nowMillis(), markers, "Scanning " + functionText, focusName);
        } catch (Exception _ignored) {
            status = ScanStatus.forMessage("Scan waiting for a stable loaded map...");
        }
    }

    static Color colorFor(String name) {
        String normalized = SlayerTasks.normalize(name);
        if (RevenantHunter.tierOf(name) == LootTier.SUPERIOR) {
            return new Color(255, 113, 103);
        }
        if (RevenantHunter.tierOf(name) != LootTier.NONE) {
            return new Color(235, 169, 91);
        }
        if (Settings.witchRarityOf(name) != WitchRarity.NONE) {
            return new Color(191, 137, 231);
        }
        return normalized.startsWith("lucky ") ? new Color(255, 216, 91)
                : normalized.startsWith("elderblood ") ? new Color(255, 113, 133)
                : normalized.startsWith("infernal ") ? new Color(255, 163, 88)
                : normalized.startsWith("cursed ") ? new Color(194, 140, 255)
                : ControlPanel.accentColor;
    }

    static boolean isTargetWanted(String name) {
        if (HexedDemonHunter.active() && HexedDemonHunter.isHexedBossName(name)) {
            return true;
        }
        return !LootingBagTracker.parseJarType(name).isEmpty() ? Settings.isCatchEnabled(name)
                : Settings.isWitchEnabled(name) || Settings.isRevenantEnabled(name);
    }

    static Rectangle hoverBounds(Point origin, int width, int height) {
        if (origin == null || origin.x < 25 || origin.x >= width - 25
                || origin.y < 12 || origin.y >= height - 12) {
            return null;
        }
        return new Rectangle(origin.x - 23, origin.y - 9, 46, 18);
    }

    static void paintMarker(Graphics2D drawingContext, ImplingMarker marker) {
        Graphics2D markerGraphics = (Graphics2D) drawingContext.create();
        try {
            markerGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            Color typeColor = marker.highlighted ? Color.WHITE : colorFor(marker.name);
            markerGraphics.setColor(new Color(typeColor.getRed(), typeColor.getGreen(), typeColor.getBlue(), 24));
            markerGraphics.fillOval(3, 3, 39, 11);
            markerGraphics.setStroke(new BasicStroke(marker.highlighted ? 2f : 1.2f));
            markerGraphics.setColor(new Color(typeColor.getRed(), typeColor.getGreen(),
                    typeColor.getBlue(), marker.highlighted ? 235 : 180));
            markerGraphics.drawOval(3, 3, 39, 11);
            if (marker.highlighted) {
                markerGraphics.drawLine(19, 0, 23, 3);
                markerGraphics.drawLine(27, 0, 23, 3);
            }
        } finally {
            markerGraphics.dispose();
        }
    }

    static Rectangle labelBounds(Point anchor, int desiredWidth, int canvasWidth, int canvasHeight) {
        if (anchor == null || anchor.x < 8 || anchor.y < 8
                || anchor.x >= canvasWidth - 8 || anchor.y >= canvasHeight - 8
                || canvasWidth < 80 || canvasHeight < 50) {
            return null;
        }
        int width = Math.min(Math.max(72, desiredWidth), canvasWidth - 16);
        int x = Math.max(8, Math.min(anchor.x - width / 2, canvasWidth - width - 8));
        int y = Math.max(8, Math.min(anchor.y - 25, canvasHeight - 30));
        return new Rectangle(x, y, width, 22);
    }

    static void paintLabel(Graphics2D drawingContext, int width, ImplingMarker marker) {
        Graphics2D labelGraphics = (Graphics2D) drawingContext.create();
        try {
            labelGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            labelGraphics.setColor(new Color(8, 20, 15, 220));
            labelGraphics.fillRoundRect(0, 0, width, 22, 8, 8);
            labelGraphics.setColor(marker.highlighted ? Color.WHITE : colorFor(marker.name));
            labelGraphics.drawRoundRect(0, 0, width - 1, 21, 8, 8);
            labelGraphics.setFont(ControlPanel.uiFont(Font.BOLD, 11));
            String text = (marker.highlighted ? "> " : "") + marker.name
                    + " / " + Math.round(marker.distance) + "t";
            labelGraphics.drawString(ChatHud.fitText(labelGraphics, text, width - 12), 6, 15);
        } finally {
            labelGraphics.dispose();
        }
    }

    static void install(JFrame frame) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        javax.swing.Timer overlayTimer = new javax.swing.Timer(150, _event -> updateOverlays(frame));
        overlayTimer.start();
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent event) {
                overlayTimer.stop();
                for (JWindow popup : popupWindows) {
                    popup.dispose();
                }
                popupWindows.clear();
            }
        });
    }

    private static void updateOverlays(JFrame frame) {
        ScanStatus summaryStatus = status;
        boolean reavers = ThievingAgent.running && ThievingAgent.mode.equals("reavers")
                && BloodReaverBot.active && !BloodReaverBot.recovering;
        ScanStatus overlayStatus = reavers ? EventScanner.getScanResult() : summaryStatus;
        ImplingSightings.refresh();
        ImplingLearning.refresh();
        for (JTextArea summary : areaTexts) {
            if (summary.isShowing()) {
                String text = buildSummary(summaryStatus);
                if (!text.equals(summary.getText())) {
                    summary.setText(text);
                }
            }
        }
        boolean visible = false;
        int screenWidth = 512;
        int screenHeight = 334;
        try {
            visible = ClientSession.isSelectedOrActive() && (reavers || highlightTargets && ThievingAgent.running && ThievingAgent.mode.equals("implings")) && ThievingAgent.nowMillis() - overlayStatus.time < 1000L
                    && ThievingAgent.gameCanvas != null && ThievingAgent.gameCanvas.isShowing()
                    && frame.isShowing() && ThievingAgent.isOwnedByGame(
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())
                    && LocalPlayer.current().isLoaded()
                    && BankHelper.getPrimaryId() == -1
                    && BankHelper.getOpenId() == -1
                    && !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj"));
            screenWidth = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "at"));
            screenHeight = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "as"));
        } catch (Exception _ignored) {
        }
        List<Rectangle> usedBounds = new ArrayList<>();
        int popupIndex = 0;
        Point globalMouse = null;
        if (visible) {
            try {
                PointerInfo pointerInfo = MouseInfo.getPointerInfo();
                if (pointerInfo != null) {
                    globalMouse = pointerInfo.getLocation();
                    Point canvasOrigin = ThievingAgent.gameCanvas.getLocationOnScreen();
                    globalMouse.translate(-canvasOrigin.x, -canvasOrigin.y);
                }
            } catch (Exception _ignored) {
            }
        }
        if (visible) {
            for (ImplingMarker marker : overlayStatus.markers) {
                if (popupIndex == 12) {
                    break;
                }
                boolean compactMode = !reavers && !overlayHidden;
                Rectangle bounds = compactMode
                        ? hoverBounds(marker.labelAnchor, screenWidth, screenHeight)
                        : labelBounds(marker.markerPoint, reavers ? 215 : 155, screenWidth, screenHeight);
                // Skip popups under the cursor so clicks still reach the game canvas
                if (bounds == null
                        || globalMouse != null && new Rectangle(bounds.x - 8, bounds.y - 8,
                        bounds.width + 16, bounds.height + 16).contains(globalMouse)
                        || compactMode && usedBounds.stream().anyMatch(bounds::intersects)) {
                    continue;
                }
                int nudges = 0;
                while (!compactMode && usedBounds.stream().anyMatch(bounds::intersects)
                        && nudges++ < 8) {
                    bounds.y += 23;
                }
                if (bounds.y + bounds.height > screenHeight - 8) {
                    continue;
                }
                usedBounds.add(new Rectangle(bounds));
                final JWindow popup;
                if (popupIndex < popupWindows.size()) {
                    popup = popupWindows.get(popupIndex);
                } else {
                    popup = new JWindow(frame);
                    popup.setFocusableWindowState(false);
                    popup.setAutoRequestFocus(false);
                    popup.setType(Window.Type.POPUP);
                    try {
                        popup.setBackground(new Color(0, 0, 0, 0));
                    } catch (UnsupportedOperationException _ignored) {
                        popup.setBackground(ControlPanel.backgroundColor);
                    }
                    popup.setContentPane(new OverlayPanel());
                    popupWindows.add(popup);
                    popup.getContentPane().addMouseListener(new java.awt.event.MouseAdapter() {
                        @Override
                        public void mouseEntered(java.awt.event.MouseEvent event) {
                            popup.setVisible(false);
                        }
                    });
                }
                ((OverlayPanel) popup.getContentPane()).marker = marker;
                ((OverlayPanel) popup.getContentPane()).compact = compactMode;
                Point canvasOrigin = ThievingAgent.gameCanvas.getLocationOnScreen();
                bounds.translate(canvasOrigin.x, canvasOrigin.y);
                popup.setBounds(bounds);
                popup.setVisible(true);
                popup.repaint();
                popupIndex++;
            }
        }
        for (int index = popupIndex; index < popupWindows.size(); index++) {
            popupWindows.get(index).setVisible(false);
        }
    }

    static final class ImplingMarker {
        final String name;
        final int objectType;
        final int objectId;
        final Point tilePoint;
        final Point markerPoint;
        final Point labelAnchor;
        final double distance;
        final boolean highlighted;

        ImplingMarker(NearbyEntity target, Point playerPoint, Point screenPoint, boolean isHighlighted) {
            this(target, playerPoint, screenPoint, screenPoint, isHighlighted);
        }

        ImplingMarker(NearbyEntity target, Point playerPoint, Point markerAnchor,
                      Point labelAnchor, boolean isHighlighted) {
            name = target.name;
            objectType = target.id;
            objectId = target.index;
            tilePoint = new Point(target.location);
            this.markerPoint = markerAnchor == null ? null : new Point(markerAnchor);
            this.labelAnchor = labelAnchor == null ? null : new Point(labelAnchor);
            distance = playerPoint.distance(tilePoint);
            highlighted = isHighlighted;
        }
    }

    private static final class OverlayPanel extends JComponent {
        private static final long serialVersionUID = 1L;
        ImplingMarker marker;
        boolean compact;

        @Override
        protected void paintComponent(Graphics drawingContext) {
            if (marker != null && compact) {
                paintMarker((Graphics2D) drawingContext, marker);
            } else if (marker != null) {
                paintLabel((Graphics2D) drawingContext, getWidth(), marker);
            }
        }
    }

    private ImplingOverlay() {
    }

    static final class ScanStatus {
        final long time;
        final List<ImplingMarker> markers;
        final String header;
        final String target;

        ScanStatus(long statusTime, List<ImplingMarker> values, String scanSummary,
                   String selectedTarget) {
            time = statusTime;
            markers = Collections.unmodifiableList(new ArrayList<>(values));
            header = scanSummary;
            target = selectedTarget;
        }

        static ScanStatus forMessage(String message) {
            return new ScanStatus(ThievingAgent.nowMillis(), Collections.emptyList(), message, "None");
        }
    }

    static {
        highlightTargets = true;
        overlayHidden = false;
        focusName = "None";
        status = ScanStatus.forMessage("Start Implings to scan the loaded area.");
        nearbyTargets = List.of();
        luckyTargets = List.of();
        secondaryTargets = List.of();
        tertiaryTargets = List.of();
        activeTargets = List.of();
        areaTexts = new ArrayList<>();
        popupWindows = new ArrayList<>();
    }
}
