// Stand-in for the BattleScape game client (a RuneLite-based client that can't be had here): it
// reads a scenario file, opens the RuneLite window (game canvas plus sidebar), puts the client's
// services into a real Guice injector that RuneLite.getInjector() hands out, and runs the client
// thread. Everything the agent sends is printed as one ACTION line on standard output.
package bs;

import java.awt.BorderLayout;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.swing.SwingUtilities;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimaps;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigInvocationHandler;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.ClientUI;
import net.runelite.client.ui.ContainableFrame;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.rs.api.RSClient;

public final class BattleScape {
	/** The running client, for a test that wants to change the world while the agent runs. */
	public static volatile GameClient client;
	public static volatile ClientUI clientUi;

	public static void main(final String[] args) throws Exception {
		final Properties scenario = new Properties();
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				scenario.load(in);
			}
		}
		// RuneLite reads its settings through config proxies: default methods go through
		// ConfigInvocationHandler.callDefaultMethod, which fails on Java 17 unless the agent's fix
		// has replaced it. The window then keeps the plain "RuneLite" title.
		String title = "RuneLite";
		try {
			final ClientConfig config = (ClientConfig) Proxy.newProxyInstance(ClientConfig.class.getClassLoader(),
					new Class<?>[] {ClientConfig.class}, new ConfigInvocationHandler());
			title = config.title();
		} catch (final Throwable error) {
			System.out.println("CLIENT config default method failed: " + error);
		}
		final String frameTitle = scenario.getProperty("title", title);
		final GameClient game = new GameClient(scenario);
		final EventBus eventBus = new EventBus(Multimaps.synchronizedListMultimap(ArrayListMultimap.create()));
		final OverlayManager overlays = new OverlayManager();
		final ClientThread clientThread = new ClientThread(game::invokeLater);
		final ClientToolbar toolbar = new ClientToolbar(eventBus::post);
		final ClientUI[] ui = {null};
		SwingUtilities.invokeAndWait(() -> {
			final ContainableFrame frame = new ContainableFrame(frameTitle) {
				private static final long serialVersionUID = 1L;

				@Override
				public void validate() { // an opened side panel widens the frame, as the client's shell does
					if (isShowing() && getWidth() < getPreferredSize().width) {
						setSize(getPreferredSize().width, getHeight());
					}
					super.validate();
				}
			};
			frame.getContentPane().setLayout(new BorderLayout());
			frame.getContentPane().add(game.getCanvas(), BorderLayout.CENTER);
			ui[0] = new ClientUI(frame, eventBus);
			frame.pack();
			frame.setVisible(true);
		});
		game.overlays = overlays;
		final Injector injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(Client.class).toInstance(game);
				bind(RSClient.class).toInstance(game);
				bind(ClientUI.class).toInstance(ui[0]);
				bind(ClientToolbar.class).toInstance(toolbar);
				bind(ClientThread.class).toInstance(clientThread);
				bind(OverlayManager.class).toInstance(overlays);
				bind(EventBus.class).toInstance(eventBus);
			}
		});
		client = game;
		clientUi = ui[0];
		RuneLite.setInjector(injector);
		game.startClientThread();
		System.out.println("CLIENT started");
	}

	/** The client's settings; the window title is a default method, as RuneLite's config items are. */
	public interface ClientConfig {
		default String title() {
			return "BattleScape";
		}
	}

	private BattleScape() {
	}
}
