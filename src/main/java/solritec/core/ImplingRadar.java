/*
 * Scans the client's loaded area for rare implings, keeps a table of sightings keyed by NPC index,
 * and can record a scouting route of wilderness tiles, all shown on a Swing panel. tick drives the
 * work: it loads the saved route once, adds a waypoint while recording with the bot stopped, and
 * rescans at most every 650 ms on the game thread. Each new sighting is appended to a CSV file and
 * may trigger an alert. Widgets are built by createPanel, and tick does nothing until that has
 * run. The route is only ever saved after it has been loaded, so an empty list cannot overwrite
 * the file before it is read.
 */
package solritec.core;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import solritec.core.SpawnActions.NearbyEntity;

final class ImplingRadar {
    /**
     * These flags are written from Swing listeners and read by tick, so volatile makes each write
     * visible across threads.
     */
    private static volatile boolean enabled;
    private static volatile boolean snipeRare;
    private static volatile boolean recording;
    private static volatile boolean alertOnRare = true;
    /**
     * This list is always unmodifiable and is replaced as a whole rather than changed in place, so
     * a reader always sees a complete route.
     */
    private static volatile List<Point> waypoints = Collections.emptyList();
    /**
     * Keys are NPC indexes; an entry stays after its NPC leaves view until the recent window drops
     * it.
     */
    private static final Map<Integer, Sighting> sightings = new ConcurrentHashMap<Integer, Sighting>();
    private static JTextArea sightingsArea;
    private static JLabel routeLabel;
    private static JTextArea alertArea;
    private static JCheckBox snipeBox;
    private static JCheckBox recordBox;
    /**
     * Set on the first tick that finds a panel; saveRoute refuses to write until then.
     */
    private static boolean routeLoaded;
    private static long lastScan;
    private static final Path routeFile = ThievingAgent.scriptDirectory().resolve("impling-scout-route.properties");
    private static final Path sightingsFile = ThievingAgent.scriptDirectory().resolve("impling-sightings.csv");

    static JPanel createPanel() {
        JPanel panel = ControlPanel.createColumn();

        final JCheckBox radar = new JCheckBox("Impling radar (loaded area)", enabled);
        radar.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ignored) {
            enabled = radar.isSelected();
            // Switching the radar off drops all sightings so stale entries don't reappear when it
            // is switched on again.
            if (!enabled) clear();
        }});
        snipeBox = new JCheckBox("Snipe rare implings", snipeRare);
        snipeBox.setToolTipText("During Start Implings: skip Blood and explore your route. Escape controls remain active.");
        snipeBox.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ignored) {
            snipeRare = snipeBox.isSelected();
            // Sniping depends on the radar, so enabling it also turns the radar on and ticks its
            // box.
            if (snipeRare) { enabled = true; radar.setSelected(true); }
        }});

        recordBox = new JCheckBox("Record scouting route", false);
        recordBox.setToolTipText("Record a route while walking through the normal wilderness. Stop recording before Start Implings.");
        recordBox.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ignored) {
            // Recording is refused while the bot runs: the box is unticked again and nothing
            // changes.
            if (ThievingAgent.running) {
                recordBox.setSelected(false);
                ThievingAgent.setStatus("Stop the bot before recording a route.");
                return;
            }
            recording = recordBox.isSelected();
            // Unticking the box ends recording and writes the route to disk.
            if (!recording) saveRoute();
        }});
        JButton clear = ControlPanel.createButton("Clear scouting route");
        clear.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ignored) {
            // Clearing also saves the empty route, so the cleared state survives a restart.
            if (ThievingAgent.running || recording) ThievingAgent.setStatus("Stop the bot and route recording first.");
            else { waypoints = Collections.emptyList(); saveRoute(); }
        }});
        routeLabel = ControlPanel.createMutedLabel("Scouting route: 0 waypoints");

        JCheckBox alert = new JCheckBox("Alert on rare impling", true);
        alert.setToolTipText("Sound and tile on a new sighting in the loaded area. Unseen spawns elsewhere cannot be reported.");
        alert.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ignored) { alertOnRare = alert.isSelected(); }});
        alertArea = ControlPanel.createWrappedText("No rare impling found yet.", 2);
        alertArea.setForeground(ControlPanel.accentColor);
        sightingsArea = ControlPanel.createWrappedText("Radar is off.", 6);

        panel.add(ControlPanel.createSection("Radar & snipe", radar, snipeBox, alert));
        ControlPanel.addSpacer(panel);
        panel.add(ControlPanel.createSection("Latest alert", alertArea));
        ControlPanel.addSpacer(panel);
        panel.add(ControlPanel.createSection("Scouting route", recordBox, routeLabel, clear));
        ControlPanel.addSpacer(panel);
        panel.add(ControlPanel.createSection("Sightings", sightingsArea));
        return panel;
    }

    static boolean isSnipeRare() { return snipeRare; }
    /**
     * Mirrors the value into the checkbox when the panel exists; turning sniping on also enables
     * the radar.
     */
    static void setSnipeRare(boolean value) { snipeRare = value; if (snipeBox != null) snipeBox.setSelected(value); if (value) enabled = true; }
    /**
     * Ends any recording and saves the route; the checkbox is unticked on the Swing thread because
     * this may be called from elsewhere.
     */
    static void prepare() {
        recording = false;
        SwingUtilities.invokeLater(new Runnable() { public void run() { if (recordBox != null) recordBox.setSelected(false); } });
        saveRoute();
    }
    /**
     * Copies each Point, so callers may change the result without touching the shared route.
     */
    static List<Point> copyWaypoints() {
        List<Point> result = new ArrayList<Point>();
        for (Point point : waypoints) result.add(new Point(point));
        return result;
    }

    /**
     * Collects every known impling type through ImplingTypes, filtered and sorted around the
     * player tile, with rareOnly passed through unchanged.
     */
    static List<NearbyEntity> findRareImplings(boolean rareOnly) throws Exception {
        final List<NearbyEntity> result = new ArrayList<NearbyEntity>();
        GameThreadDispatcher.runOnGameThread(() -> result.addAll(ImplingTypes.filterAndSort(SpawnActions.findNearbyUnbounded(ImplingTypes.IMPLING_IDS), ThievingAgent.playerTile(), rareOnly)));
        // Only in implings mode with the bot running are types whose catching is disabled in
        // Settings removed.
        if (ThievingAgent.running && ThievingAgent.mode.equals("implings")) {
            result.removeIf(entity -> !Settings.isCatchEnabled(entity.name));
        }
        return result;
    }

    static void tick() {
        // Without the panel there is nothing to show, so tick is inert until createPanel has run.
        if (sightingsArea == null) return;
        if (!routeLoaded) { routeLoaded = true; loadRoute(); }
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            snipeBox.setEnabled(!ThievingAgent.running);
            recordBox.setEnabled(!ThievingAgent.running);
        }});
        // 30 is the logged-in game state
        if (ThievingAgent.gameState != 30) { clear(); return; }

        // While recording, a tile is kept only in the wilderness, only up to 512 points, and only
        // at least 6 tiles (straight-line) from the last point. For example, with the last point
        // at (3100,3550), (3104,3554) is about 5.66 away and is skipped, while (3104,3555) is
        // about 6.40 away and is added.
        if (recording && !ThievingAgent.running) {
            try {
                Point current = ThievingAgent.playerTile();
                if (ZoneCheck.isWildernessTile(current.x, current.y, ThievingAgent.plane())) {
                    List<Point> next = copyWaypoints();
                    if (next.size() < 512 && (next.isEmpty() || next.get(next.size() - 1).distance(current) >= 6.0d)) {
                        next.add(new Point(current)); waypoints = Collections.unmodifiableList(next); updateRouteLabel();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (!enabled) { setRadarText("Radar is off."); return; }
        // Scans are spaced by 650 ms: after a scan at 10000, a tick at 10600 returns early and one
        // at 10650 scans.
        if (ThievingAgent.nowMillis() - lastScan < 650L) return;
        lastScan = ThievingAgent.nowMillis();
        try {
            final List<NearbyEntity> snapshot = new ArrayList<NearbyEntity>();
            GameThreadDispatcher.runOnGameThread(() -> snapshot.addAll(SpawnActions.findNearbyUnbounded(ZoneCheck.rareImplingIds)));
            Point playerTile = ThievingAgent.playerTile();
            int plane = ThievingAgent.plane();
            long now = ThievingAgent.nowMillis();
            Set<Integer> visible = new HashSet<Integer>();
            for (NearbyEntity item : snapshot) {
                visible.add(Integer.valueOf(item.index));
                Sighting sighting = sightings.get(Integer.valueOf(item.index));
                // A sighting counts as new when its index is unknown or the index now holds a
                // different entity object or NPC id. Only then is it logged and alerted, so an
                // impling that stays in view alerts once.
                if (sighting == null || sighting.instanceKey != item.entity || sighting.npcId != item.id) {
                    // The CSV gets wall-clock time, while lastSeen uses nowMillis.
                    logSighting(item, plane, System.currentTimeMillis());
                    if (alertOnRare) {
                        final String message = "Found: " + item.name + " @ " + item.location.x + "," + item.location.y + "," + plane;
                        SwingUtilities.invokeLater(new Runnable() { public void run() { alertArea.setText(message); Toolkit.getDefaultToolkit().beep(); } });
                    }
                    sighting = new Sighting(item, plane); sightings.put(Integer.valueOf(item.index), sighting);
                }
                sighting.position = new Point(item.location); sighting.lastSeen = now; sighting.visible = true;
            }
            // Entries missing from this snapshot stay listed as last seen until the recency window
            // removes them.
            for (Sighting sighting : sightings.values()) if (!visible.contains(Integer.valueOf(sighting.key))) sighting.visible = false;
            sightings.values().removeIf(sighting -> !ZoneCheck.withinRecentWindow(sighting.lastSeen, now));

            final List<Sighting> ordered = new ArrayList<Sighting>(sightings.values());
            // Visible entries sort first, because false orders before true, and then nearest first
            // by squared tile distance.
            ordered.sort(Comparator.comparing((Sighting sighting) -> !sighting.visible)
                    .thenComparingDouble(sighting -> playerTile.distanceSq(sighting.position)));
            StringBuilder builder = new StringBuilder("Only NPCs loaded by the client.\n");
            // Hidden entries show their age in whole seconds, for example 4999 ms as 4s.
            for (Sighting sighting : ordered) builder.append(sighting.npcName).append(" @ ").append(sighting.position.x).append(',').append(sighting.position.y).append(',').append(sighting.plane).append(sighting.visible ? " - visible" : " - last seen " + ((now - sighting.lastSeen) / 1000L) + "s ago").append('\n');
            if (ordered.isEmpty()) builder.append("No rare implings in the loaded area.");
            setRadarText(builder.toString());
        } catch (Exception e) {
            setRadarText("Radar temporarily unavailable: " + ThievingAgent.describeError(e));
        }
    }

    /**
     * The message depends on whether the radar is on, so a cleared table still says why it is
     * empty.
     */
    private static void clear() { sightings.clear(); setRadarText(enabled ? "Waiting for a logged-in player..." : "Radar is off."); }
    private static void setRadarText(final String text) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            // Skipping unchanged text avoids a relayout on every scan.
            if (sightingsArea == null || sightingsArea.getText().equals(text)) return;
            sightingsArea.setText(text); Container parent = sightingsArea.getParent();
            // Caps the parent section's height at its preferred height so it does not stretch
            // inside the column, while leaving its width unbounded.
            if (parent instanceof JComponent) { ((JComponent) parent).setMaximumSize(new Dimension(Integer.MAX_VALUE, parent.getPreferredSize().height)); parent.revalidate(); }
        }});
    }
    /**
     * The count is taken on the calling thread; the recording suffix reads the flag when the label
     * update runs.
     */
    private static void updateRouteLabel() { final int count = waypoints.size(); SwingUtilities.invokeLater(new Runnable() { public void run() { routeLabel.setText("Scouting route: " + count + " waypoints" + (recording ? " (recording)" : "")); } }); }

    private static void loadRoute() {
        try {
            // A missing file leaves the current route in place.
            if (Files.isRegularFile(routeFile)) {
                Properties properties = new Properties();
                try (InputStream input = Files.newInputStream(routeFile)) { properties.load(input); }
                // waypoints is assigned only after parsing succeeds, so a rejected file leaves the
                // route unchanged.
                waypoints = Collections.unmodifiableList(ZoneCheck.parseRoute(properties.getProperty("waypoints", "")));
            }
        } catch (Exception e) {
            ThievingAgent.log("Scout route rejected: " + ThievingAgent.describeError(e));
            ThievingAgent.setStatus("Invalid saved scouting route: " + e.getMessage());
        }
        // The label is refreshed whether the load succeeded, failed or found no file.
        updateRouteLabel();
    }

    private static void saveRoute() {
        if (!routeLoaded) return;
        // Rewrites the whole file as one properties line, so an empty route is saved too.
        try { Files.write(routeFile, Collections.singletonList("waypoints=" + ZoneCheck.formatRoute(waypoints)), StandardCharsets.UTF_8); updateRouteLabel(); }
        catch (Exception e) { ThievingAgent.setStatus("Scouting route could not be saved: " + e.getMessage()); }
    }

    private static void logSighting(NearbyEntity item, int plane, long time) {
        try {
            // The header row is written only when the file does not exist yet.
            if (!Files.exists(sightingsFile)) Files.write(sightingsFile, Collections.singletonList("observed_epoch_ms,npc_id,name,x,y,plane"), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            // Commas and line breaks in the name become spaces so each sighting stays one
            // six-field CSV row.
            String name = item.name.replace(",", " ").replace("\n", " ").replace("\r", " ");
            Files.write(sightingsFile, Collections.singletonList(time + "," + item.id + "," + name + "," + item.location.x + "," + item.location.y + "," + plane), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (Exception e) { ThievingAgent.log("Radar observations could not be saved: " + ThievingAgent.describeError(e)); }
    }

    private ImplingRadar() { }
    /**
     * Holds one NPC's last known state; instanceKey is compared by identity to tell a new entity
     * on a reused index.
     */
    private static final class Sighting {
        final Object instanceKey; final int npcId; final int key; final int plane; final String npcName; Point position; long lastSeen; boolean visible;
        Sighting(NearbyEntity item, int plane) { instanceKey = item.entity; npcId = item.id; key = item.index; npcName = item.name; position = new Point(item.location); this.plane = plane; }
    }
}
