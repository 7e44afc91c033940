// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.ui;

import java.awt.image.BufferedImage;

public final class NavigationButton {
	private final String tooltip;
	private final BufferedImage icon;
	private final int priority;
	private final boolean tab;
	private final PluginPanel panel;
	/**
	 * The stub has no onClick or popup, which RuneLite's button carries.
	 */
	private Runnable onSelect;

	private NavigationButton(final Builder builder) {
		this.tooltip = builder.tooltip;
		this.icon = builder.icon;
		this.priority = builder.priority;
		this.tab = builder.tab;
		this.panel = builder.panel;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getTooltip() {
		return tooltip;
	}

	public BufferedImage getIcon() {
		return icon;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isTab() {
		return tab;
	}

	public PluginPanel getPanel() {
		return panel;
	}

	/** Set by the toolbar that shows the button; running it shows the button's panel. */
	public Runnable getOnSelect() {
		return onSelect;
	}

	public void setOnSelect(final Runnable onSelect) {
		this.onSelect = onSelect;
	}

	public static final class Builder {
		private String tooltip = "";
		private BufferedImage icon;
		private int priority;
		private boolean tab = true;
		private PluginPanel panel;

		public Builder tooltip(final String value) {
			tooltip = value;
			return this;
		}

		public Builder icon(final BufferedImage value) {
			icon = value;
			return this;
		}

		public Builder priority(final int value) {
			priority = value;
			return this;
		}

		public Builder tab(final boolean value) {
			tab = value;
			return this;
		}

		public Builder panel(final PluginPanel value) {
			panel = value;
			return this;
		}

		public NavigationButton build() {
			return new NavigationButton(this);
		}
	}
}
