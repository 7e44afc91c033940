// Stand-in for the RoatPkz client's RuneLite navigation button (the real client can't be had here):
// built through LKLeepc() and its builder's LKLeepc overloads; lnapWrT() is its select action.
package net.runelite.client.ui;

import java.awt.image.BufferedImage;

public final class xrpppes {
	public final String tooltip;
	public final BufferedImage icon;
	public final dhdbu panel;
	public final boolean tab;
	public final int priority;
	/** Set by the sidebar showing the button; running it opens the button's panel. */
	public volatile Runnable onSelect;

	xrpppes(final Builder builder) {
		tooltip = builder.tooltip;
		icon = builder.icon;
		panel = builder.panel;
		tab = builder.tab;
		priority = builder.priority;
	}

	public static Builder LKLeepc() {
		return new Builder();
	}

	public Runnable lnapWrT() {
		return onSelect;
	}

	public static final class Builder {
		String tooltip = "";
		BufferedImage icon;
		dhdbu panel;
		boolean tab;
		int priority;

		public Builder LKLeepc(final String tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		public Builder LKLeepc(final BufferedImage icon) {
			this.icon = icon;
			return this;
		}

		public Builder LKLeepc(final dhdbu panel) {
			this.panel = panel;
			return this;
		}

		public Builder LKLeepc(final boolean tab) {
			this.tab = tab;
			return this;
		}

		public Builder LKLeepc(final int priority) {
			this.priority = priority;
			return this;
		}

		public xrpppes LKLeepc() {
			return new xrpppes(this);
		}
	}
}
