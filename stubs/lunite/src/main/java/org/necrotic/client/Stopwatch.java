// Stand-in for the Lunite client's timer type (the real client can't be had here).
package org.necrotic.client;

/** Time since the last reset; the client's clickDelay. */
public final class Stopwatch {
	private volatile long start = System.currentTimeMillis();

	public void reset() {
		start = System.currentTimeMillis();
	}

	public boolean elapsed(final long millis) {
		return System.currentTimeMillis() - start >= millis;
	}
}
