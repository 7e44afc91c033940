// Stand-in for the Lunite client launcher (a 317 client in a RuneLite shell that can't be had here):
// it reads a scenario file, opens the RuneLite window (game canvas plus sidebar and toolbar), puts
// the client's services into a real Guice injector that RuneLite.getInjector() hands out, and runs
// the client thread. Everything the agent sends is printed as one ACTION line on standard output.
package org.necrotic.client;

import java.awt.BorderLayout;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimaps;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.ClientUI;
import net.runelite.client.ui.ContainableFrame;

public final class Launcher {
	/** The running client, for a test that wants to change the world while the agent runs. */
	public static volatile Client client;
	public static volatile ClientUI clientUi;

	public static void main(final String[] args) throws Exception {
		final Properties scenario = new Properties();
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				scenario.load(in);
			}
		}
		final Client game = new Client(scenario);
		final EventBus eventBus = new EventBus(Multimaps.synchronizedListMultimap(ArrayListMultimap.create()));
		final ClientToolbar toolbar = new ClientToolbar(eventBus::post);
		final ClientUI[] ui = {null};
		SwingUtilities.invokeAndWait(() -> {
			final ContainableFrame frame = new ContainableFrame(scenario.getProperty("title", "Lunite"));
			frame.getContentPane().setLayout(new BorderLayout());
			frame.getContentPane().add(game.getCanvas(), BorderLayout.CENTER);
			ui[0] = new ClientUI(frame, eventBus);
			frame.pack();
			// Room for the sidebar panel (about 360 px) beside the 765x503 game canvas.
			frame.setSize(frame.getWidth() + 400, Math.max(frame.getHeight(), 560));
			frame.setVisible(true);
		});
		final Injector injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(net.runelite.api.Client.class).toInstance(game);
				bind(ClientUI.class).toInstance(ui[0]);
				bind(ClientToolbar.class).toInstance(toolbar);
				bind(EventBus.class).toInstance(eventBus);
			}
		});
		client = game;
		clientUi = ui[0];
		RuneLite.setInjector(injector);
		game.startClientThread();
		System.out.println("CLIENT started");
	}

	private Launcher() {
	}
}
