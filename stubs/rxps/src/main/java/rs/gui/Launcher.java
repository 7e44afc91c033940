// Stand-in for the RXPS client launcher (the real game client can't be had here): it reads a
// scenario file, opens the game window (class rs.gui.u) with the client's canvas and a sidebar,
// and runs the game thread. m() the launcher, i() the window, n() the game client, o() the bus.
package rs.gui;

import java.awt.BorderLayout;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import rs.Client;
import rs.Scenario;
import rs.ui.Sidebar;

public class Launcher {
    private static volatile Launcher instance;
    private final Client client;
    private final u frame;
    private final Sidebar bus;

    Launcher(Client client, u frame, Sidebar bus) {
        this.client = client;
        this.frame = frame;
        this.bus = bus;
    }

    public static Launcher m() {
        return instance;
    }

    public u i() {
        return frame;
    }

    public Client n() {
        return client;
    }

    public Sidebar o() {
        return bus;
    }

    public static void main(String[] args) throws Exception {
        Properties scenario = new Properties();
        if (args.length > 0) {
            try (InputStream in = new FileInputStream(args[0])) {
                scenario.load(in);
            }
        }
        Client client = new Client();
        Scenario.apply(scenario, client);
        SwingUtilities.invokeAndWait(() -> {
            u frame = new u(scenario.getProperty("title", "RXPS"));
            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(client, BorderLayout.CENTER);
            Sidebar bus = new Sidebar(frame.getContentPane());
            frame.pack();
            frame.setVisible(true);
            instance = new Launcher(client, frame, bus);
        });
        client.startGameThread();
        System.out.println("CLIENT started");
    }
}
