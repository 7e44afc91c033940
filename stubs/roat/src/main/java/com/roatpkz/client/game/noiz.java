// Stand-in for the RoatPkz client (the real client can't be had here): the prayer tab's click
// handler. OpLIGq lists the tab's prayer slots; a click on a slot's widget row is printed as an
// ACTION line (the stand-in has no game rules, so the prayer is not switched on by itself).
package com.roatpkz.client.game;

public class noiz {
	/** The prayer tab's slots, in tab order. */
	public static Object[] OpLIGq;

	static {
		vthbkd[] prayers = vthbkd.values();
		OpLIGq = new Object[prayers.length];
		for (int i = 0; i < prayers.length; i++) OpLIGq[i] = new Slot(i, prayers[i]);
	}

	/** One slot of the prayer tab: its widget row and prayer. */
	public static final class Slot {
		/** Widget row index. */
		public final int LKLeepc;
		final vthbkd prayer;

		Slot(int row, vthbkd prayer) {
			this.LKLeepc = row;
			this.prayer = prayer;
		}
	}

	/** The prayer of a slot. */
	public static vthbkd LKLeepc(Slot slot) {
		return slot.prayer;
	}

	/** A click on a prayer row of the tab widget. */
	public Boolean LKLeepc(bnpa widget, int button, RowState row, int clicks, RowState other) {
		if (row == null || row.eLjYy) return false;
		System.out.println("ACTION prayer " + row.prayer.OpLIGq());
		return true;
	}

	/** The client-side state of one widget row. */
	public static final class RowState {
		/** Hidden. */
		public boolean eLjYy;
		/** Cooldown (negative = ready). */
		public int dUsvo = -1;
		final vthbkd prayer;

		RowState(vthbkd prayer) {
			this.prayer = prayer;
		}
	}

	/** The prayer tab widget's row states (the widget's oMjHRUYV). */
	public static final class Rows {
		public RowState LKLeepc(int row) {
			return row >= 0 && row < OpLIGq.length ? new RowState(((Slot) OpLIGq[row]).prayer) : null;
		}
	}
}
