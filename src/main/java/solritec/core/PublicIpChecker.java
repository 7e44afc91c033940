/*
 * Looks up the machine's public IPv4 from an HTTP text service, checks that the reply is a valid
 * address, and keeps the latest address, the previous different address and the check times in one
 * IpState for display. IpChecker lets only one lookup run at a time: beginCheck claims the busy
 * flag, the fetch runs on the scheduler thread, and completeCheck or failCheck clears the flag.
 * onChange queues refresh on the Swing event thread both before and after each lookup. start runs
 * one check and then another 60 seconds after each one ends; start and requestCheck do nothing in
 * read-only mode, and requestCheck also does nothing while lookups are disabled.
 */
package solritec.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class PublicIpChecker {
    static volatile boolean enabled;

    static final String IP_SERVICE_URL = "https://api.ipify.org";
    /** The lookup service, setting client.publicIpService; only http and https addresses are taken. */
    static volatile String serviceUrl = IP_SERVICE_URL;
    /**
     * One daemon thread runs both the scheduled ticks and the fetches, and it does not keep the
     * JVM alive on exit.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            task -> { Thread thread = new Thread(task, "RSPSMate-PublicIP"); thread.setDaemon(true); return thread; });
    /**
     * Each read opens a new connection from the current serviceUrl, so a changed address takes
     * effect on the next lookup. The callbacks run on the scheduler thread, so onChange hands
     * refresh to the Swing thread through invokeLater.
     */
    private static final IpChecker ipChecker = new IpChecker(() ->
            fetchIp((HttpURLConnection) new URL(serviceUrl).openConnection()),
            scheduler, System::currentTimeMillis,
            message -> ThievingAgent.log("Public IP check: " + message),
            () -> SwingUtilities.invokeLater(PublicIpChecker::refresh));
    private static boolean started;
    private static JTextArea ipText;
    private static JButton refreshButton;

    /**
     * Lets IpChecker read from any text supplier; an exception from read counts as a failed
     * lookup.
     */
    interface IpTextSource { String read() throws Exception; }

    static String parseIpv4(String response) throws IOException {
        String ip = response == null ? "" : response.trim();
        if (!ip.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) {
            throw new IOException("The IP service did not return IPv4.");
        }
        for (String octet : ip.split("\\.")) {
            if (Integer.parseInt(octet) > 255 || (octet.length() > 1 && octet.startsWith("0"))) {
                throw new IOException("Invalid IPv4 response.");
            }
        }
        return ip;
    }

    static String fetchIp(HttpURLConnection connection) throws IOException {
        try {
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);
            // With redirects off, a 3xx reply is not followed and fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/plain");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Connection", "close");
            if (connection.getResponseCode() != 200) {
                throw new IOException("IP service returned a non-success status.");
            }
            try (InputStream input = connection.getInputStream()) {
                // Asking for 65 bytes caps the read: getting a 65th byte proves the body is longer
                // than 64 bytes without reading the rest of it.
                byte[] data = input.readNBytes(65);
                if (data.length > 64) {
                    throw new IOException("IP response exceeds the size limit.");
                }
                return parseIpv4(new String(data, StandardCharsets.US_ASCII));
            }
        } finally {
            // Runs on success, on a bad status and on a parse failure alike.
            connection.disconnect();
        }
    }

    /**
     * Every method is synchronized because the scheduler thread writes this state while the Swing
     * thread reads it through describe.
     */
    static final class IpState {
        private String currentIp;
        private String previousIp;
        private String error = "";
        private long lastConfirmedAt;
        private long lastFailedAt;
        private long changedAt;
        private boolean busy;

        /**
         * Returns false while a lookup is in progress, so at most one lookup is open at a time.
         */
        synchronized boolean beginCheck(long now) {
            if (busy) {
                return false;
            }
            busy = true;
            lastFailedAt = now;
            return true;
        }

        synchronized String completeCheck(String response, long now) throws IOException {
            String newIp = parseIpv4(response);
            boolean changed = currentIp != null && !currentIp.equals(newIp);
            if (changed) {
                previousIp = currentIp;
                changedAt = now;
            }
            currentIp = newIp;
            lastConfirmedAt = now;
            error = "";
            busy = false;
            return changed ? "IPv4 changed from " + previousIp + " to " + currentIp
                    : "IPv4=" + currentIp + "; measurement confirmed";
        }

        /**
         * Keeps currentIp, so the last valid address is still shown. The error stays set until a
         * later completeCheck succeeds.
         */
        synchronized void failCheck(long now) {
            lastFailedAt = now;
            error = "Lookup unavailable";
            busy = false;
        }

        synchronized boolean isChecking() { return busy; }

        /**
         * The first matching case sets the status: not measured, then unavailable, then stale,
         * then current. Example: confirmed at 0 and described at 100000 is more than 90000 ms old,
         * so it shows "last known".
         */
        synchronized String describe(long now) {
            String status = currentIp == null
                    ? "Public IPv4: not measured"
                    : !error.isEmpty() ? "Public IPv4: unavailable"
                    : now - lastConfirmedAt > 90_000L ? "Public IPv4: last known " + currentIp
                    : "Public IPv4: " + currentIp;
            String confirmation = lastConfirmedAt == 0 ? busy ? "Checking connection..." : "Use Refresh IP to check."
                    : "Last confirmed: " + formatTime(lastConfirmedAt);
            if (busy && lastConfirmedAt > 0) {
                confirmation += " | checking...";
            }
            if (!error.isEmpty()) {
                confirmation += "\nLookup failed at " + formatTime(lastFailedAt)
                        + (currentIp == null ? "" : "; last valid: " + currentIp);
            }
            return status + "\n" + confirmation + (previousIp == null
                    ? (currentIp == null ? "" : "\nFirst measurement; no earlier IP to compare.")
                    : "\nLast change: " + previousIp + " -> " + currentIp + " (" + formatTime(changedAt) + ")");
        }
    }

    static final class IpChecker {
        final IpState state = new IpState();
        private final IpTextSource source;
        private final Executor executor;
        private final LongSupplier clock;
        private final java.util.function.Consumer<String> reporter;
        private final Runnable onChange;

        IpChecker(IpTextSource source, Executor executor, LongSupplier clock,
                  java.util.function.Consumer<String> reporter, Runnable onChange) {
            this.source = source;
            this.executor = executor;
            this.clock = clock;
            this.reporter = reporter;
            this.onChange = onChange;
        }

        /**
         * Returns true only when a lookup was queued. It returns false while busy or when the
         * executor rejects the task. onChange runs before queuing so the view can show that a
         * check is in progress.
         */
        boolean request() {
            if (!state.beginCheck(clock.getAsLong())) {
                return false;
            }
            onChange.run();
            try {
                executor.execute(() -> {
                    try {
                        reporter.accept(state.completeCheck(source.read(), clock.getAsLong()));
                    } catch (Exception exception) {
                        state.failCheck(clock.getAsLong());
                        reporter.accept("Lookup unavailable (" + exception.getClass().getSimpleName() + "); no current IP is asserted.");
                    } finally {
                        onChange.run();
                    }
                });
                return true;
            } catch (java.util.concurrent.RejectedExecutionException exception) {
                // The rejected task will never clear busy, so it is released here to let later
                // requests through.
                state.failCheck(clock.getAsLong());
                onChange.run();
                return false;
            }
        }
    }

    private static String formatTime(long millis) {
        return DateTimeFormatter.ofPattern("HH:mm:ss").format(
                Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /**
     * The started flag under synchronization sets up the fixed-delay schedule only once. Each tick
     * still passes through requestCheck's enabled and read-only guards.
     */
    static synchronized void start() {
        if (started || Boolean.getBoolean("solritec.readOnly")) return;
        started = true;
        requestCheck();
        scheduler.scheduleWithFixedDelay(PublicIpChecker::requestCheck, 60, 60, TimeUnit.SECONDS);
    }
    static void requestCheck() {
        if (!enabled || Boolean.getBoolean("solritec.readOnly")) return;
        ipChecker.request();
    }

    static void load(Properties properties) {
        // Missing keys mean lookups are off and the default service is used; serviceUrlOf rejects
        // unusable addresses.
        enabled = Boolean.parseBoolean(properties.getProperty("client.publicIpChecks", "false"));
        serviceUrl = serviceUrlOf(properties.getProperty("client.publicIpService", IP_SERVICE_URL));
    }

    static void save(Properties properties) {
        properties.setProperty("client.publicIpChecks", Boolean.toString(enabled));
        properties.setProperty("client.publicIpService", serviceUrl);
    }

    /** An http or https address with a host, else the default service. */
    static String serviceUrlOf(String value) {
        // A syntax error, a scheme other than http or https, or an address with no host all fall
        // through to the default service.
        try {
            java.net.URI uri = new java.net.URI(value.trim());
            String scheme = uri.getScheme();
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && uri.getHost() != null) {
                return uri.toString();
            }
        } catch (java.net.URISyntaxException ignored) {
        }
        return IP_SERVICE_URL;
    }

    private static String currentStatusText() {
        return enabled ? ipChecker.state.describe(System.currentTimeMillis())
                : "Public IPv4: not measured\nIP lookup is disabled.";
    }

    /**
     * The checkbox label shows the host of the current serviceUrl. Toggling it saves the settings
     * and starts a check at once when enabled. Building the panel also calls start, which begins
     * the periodic checks.
     */
    static JPanel createPanel() {
        JPanel panel = ControlPanel.createColumn();
        JCheckBox enabledBox = new JCheckBox("Allow IP lookup via " + java.net.URI.create(serviceUrl).getHost(), enabled);
        enabledBox.setToolTipText("Enabling shares your outgoing public IP with api.ipify.org for each check. No SpawnPK account credentials are sent.");
        enabledBox.setEnabled(!Boolean.getBoolean("solritec.readOnly"));
        enabledBox.addActionListener(event -> {
            enabled = enabledBox.isSelected();
            ScriptSelector.saveSettings();
            if (enabled) requestCheck();
            refresh();
        });
        refreshButton = ControlPanel.createButton("Refresh IP");
        refreshButton.addActionListener(event -> requestCheck());
        refreshButton.setEnabled(enabled && !Boolean.getBoolean("solritec.readOnly"));
        ipText = ControlPanel.createWrappedText(currentStatusText(), 5);
        ipText.setToolTipText("IPv4 measured through ipify over a fresh connection. Checks once per minute. This does not change your IP. Compare the game's source IP in server logs when using split routing or different proxies.");
        panel.add(enabledBox);
        panel.add(ipText);
        panel.add(refreshButton);
        start();
        return panel;
    }

    /**
     * The null checks let onChange call this before the panel exists. The button stays disabled
     * while a lookup is in progress.
     */
    static void refresh() {
        if (ipText != null) ipText.setText(currentStatusText());
        if (refreshButton != null) refreshButton.setEnabled(enabled && !ipChecker.state.isChecking() && !Boolean.getBoolean("solritec.readOnly"));
    }

    private PublicIpChecker() {}
}
