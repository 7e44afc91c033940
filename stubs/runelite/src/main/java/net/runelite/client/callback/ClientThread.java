// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.callback;

import java.util.concurrent.Executor;

public class ClientThread {
	private final Executor executor;

	public ClientThread(final Executor executor) {
		this.executor = executor;
	}

	public void invokeLater(final Runnable runnable) {
		// The runnable goes to whatever executor was passed in, while RuneLite queues it to run on
		// the client thread.
		executor.execute(runnable);
	}
}
