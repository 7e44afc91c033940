// Stand-in for the SpawnPK client launcher (the real game client can't be had here): it reads a
// scenario file, opens the game window with the client's canvas and runs the game thread.
package rs.gui;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rs.Client;

public class Launcher {
    private static volatile Launcher instance;
    private final Client client;
    private final u frame;

    Launcher(Client client, u frame) {
        this.client = client;
        this.frame = frame;
    }

    public static Launcher n() {
        return instance;
    }

    public Client o() {
        return client;
    }

    /** The loadout window (saved loadouts and the Spawn Loadout button), from the client's scenario. */
    public rs.gui.b.LoadoutWindow k() {
        return client.loadoutWindow;
    }

    public u i() {
        return frame;
    }

    public static void main(String[] args) throws Exception {
        Properties scenario = new Properties();
        if (args.length > 0) {
            try (InputStream in = new FileInputStream(args[0])) {
                scenario.load(in);
            }
        }
        Client client = new Client(scenario);
        SwingUtilities.invokeAndWait(() -> {
            u frame = new u(scenario.getProperty("title", "SpawnPK"));
            JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.add(client);
            frame.getContentPane().add(row);
            frame.pack();
            frame.setVisible(true);
            instance = new Launcher(client, frame);
        });
        client.startGameThread();
        System.out.println("CLIENT started");
    }
}
