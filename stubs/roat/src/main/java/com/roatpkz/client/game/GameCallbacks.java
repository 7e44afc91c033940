// Stand-in for the RoatPkz client (the real client can't be had here): the client's callback
// interface. The client calls tick() every game cycle and draw() after painting; the agent swaps the
// client's callbacks field for a proxy of this interface.
package com.roatpkz.client.game;

import java.awt.Graphics;

public interface GameCallbacks {
	void tick();

	void draw(Graphics graphics);
}
