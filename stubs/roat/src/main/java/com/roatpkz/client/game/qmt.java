// Stand-in for the RoatPkz client (the real client can't be had here): the client's side-tab
// toolkit (the client's VuPhcJ). PLsxgL holds the tabs; tab 5 is the prayer tab with its handler
// (pxrk) and widget (OpLIGq). VNqAWTe(n) reads the tab state (0 = open tab interface, 6 = selected
// spellbook), -1 when none.
package com.roatpkz.client.game;

public class qmt {
	public final Object[] PLsxgL = new Object[14];
	public final int[] state = { -1, -1, -1, -1, -1, -1, -1 };

	public qmt() {
		Tab prayers = new Tab();
		prayers.pxrk = new noiz();
		bnpa widget = new bnpa(541);
		widget.oMjHRUYV = new noiz.Rows();
		prayers.OpLIGq = widget;
		PLsxgL[5] = prayers;
	}

	public int VNqAWTe(int index) {
		return index >= 0 && index < state.length ? state[index] : -1;
	}

	public static final class Tab {
		/** Click handler. */
		public Object pxrk;
		/** Tab widget. */
		public Object OpLIGq;
	}
}
