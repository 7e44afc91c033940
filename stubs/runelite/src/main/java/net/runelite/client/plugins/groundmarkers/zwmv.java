// Stand-in for the RoatPkz client's RuneLite ground marker config (the real client can't be had
// here): shZcuht() draw labels, lnapWrT() fill opacity, VNqAWTe() border width, LKLeepc() colour.
package net.runelite.client.plugins.groundmarkers;

import java.awt.Color;

public interface zwmv {
	boolean shZcuht();

	int lnapWrT();

	double VNqAWTe();

	Color LKLeepc();
}
