/*
 * Checks the opt-in public IP lookup. It must be off by default, send nothing before the user opts
 * in, and then fetch and show the address from the service URL set in the settings file. A local
 * HTTP server records each request's method and Accept header and answers with a fixed address.
 * The test points the setting at that server by rewriting rspsmate-scripts.properties and
 * reloading, then clicks the opt-in button and waits for the text area. The finally block puts the
 * defaults back on disk and in memory.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Setup tab → "Connection / IP check": opted in, the check asks the service set in the settings and shows its address. */
class SpkSetupIpCheckTest {
    @Test
    void theOptInIpCheckShowsTheAddressTheConfiguredServiceAnswered() throws Exception {
        SpkThievingTest.start();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread while the test reads the list, hence the
        // concurrent list.
        List<String> requests = new CopyOnWriteArrayList<>();
        service.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = "203.0.113.7\n".getBytes(StandardCharsets.US_ASCII);
            // The declared length is exactly the body's byte count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        service.start();
        Path file = ThievingAgent.scriptDirectory().resolve("rspsmate-scripts.properties");
        try {
            // The service address is a setting of rspsmate-scripts.properties; the lookup stays off until opted in.
            ScriptSelector.saveSettings();
            Properties settings = new Properties();
            try (InputStream in = Files.newInputStream(file)) { settings.load(in); }
            assertEquals("false", settings.getProperty("client.publicIpChecks"), "the IP check is on by default");
            settings.setProperty("client.publicIpService", "http://127.0.0.1:" + service.getAddress().getPort() + "/");
            // The whole file is rewritten with every setting plus the new URL, and loadSettings
            // then takes that URL in.
            try (OutputStream out = Files.newOutputStream(file)) { settings.store(out, null); }
            ScriptSelector.loadSettings();

            AbstractButton optIn = SpkStartTest.find(SpkThievingTest.panel, AbstractButton.class).stream()
                    .filter(button -> String.valueOf(button.getText()).startsWith("Allow IP lookup via ")).findFirst().orElseThrow();
            JTextArea shown = SpkStartTest.find(SpkThievingTest.panel, JTextArea.class).stream()
                    .filter(area -> area.getText().startsWith("Public IPv4:")).findFirst().orElseThrow();
            // Both controls have been found, and no request may have reached the service yet.
            assertTrue(requests.isEmpty(), "looked up before the opt-in");
            SwingUtilities.invokeAndWait(optIn::doClick);
            // The address must be followed by a newline in the shown text.
            SpkThievingTest.waitFor(10_000, () -> shown.getText().startsWith("Public IPv4: 203.0.113.7\n"), "the address is not shown: " + shown.getText());
            assertEquals("GET text/plain", requests.get(0));
        } finally {
            // The defaults are restored and saved, and refresh runs with the lookup disabled; the
            // server stops with no delay.
            PublicIpChecker.enabled = false;
            PublicIpChecker.serviceUrl = PublicIpChecker.IP_SERVICE_URL;
            ScriptSelector.saveSettings();
            PublicIpChecker.refresh();
            service.stop(0);
        }
    }
}
