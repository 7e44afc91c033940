package solritec.battlescape;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.callback.ClientThread;

import solritec.core.ChatPrivacy;
import solritec.core.GameAccountLogin;
import solritec.core.SessionControl;

/** Binds the login, session and chat privacy utilities to the RuneLite client. */
public final class PrivacyRuntime {
	public PrivacyRuntime(final Object client, final Object clientThread) {
		final Client rlClient = (Client) client;
		final ClientThread runner = (ClientThread) clientThread;
		GameAccountLogin.bind((username, password) -> {
			rlClient.setUsername(username);
			rlClient.setPassword(password);
			rlClient.setGameState(GameState.LOGGING_IN);
		}, runner::invokeLater);
		SessionControl.bind(() -> rlClient.getLocalPlayer() == null ? "" : rlClient.getLocalPlayer().getName(),
				() -> rlClient.getGameState() == GameState.LOGGED_IN);
		ChatPrivacy.source(() -> rlClient.getLocalPlayer() == null ? rlClient.getUsername()
				: rlClient.getLocalPlayer().getName());
	}
}
