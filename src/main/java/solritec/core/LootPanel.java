package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

import solritec.core.BarrowsConfig.LooterConfig;
import solritec.core.ItemPrices.ItemPrice;

/** Loot and Ignore item board for the bot's PKP loot filter. */
final class LootPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	final DefaultListModel<ItemPrice> lootModel = new DefaultListModel<>();
	final DefaultListModel<ItemPrice> ignoreModel = new DefaultListModel<>();
	final JList<ItemPrice> lootList = new JList<>(lootModel);
	final JList<ItemPrice> ignoreList = new JList<>(ignoreModel);
	final JLabel lootCountLabel = new JLabel();
	final JLabel ignoreCountLabel = new JLabel();
	final JTextField searchField = new JTextField();
	final JTextArea hintArea = ControlPanel.createWrappedText(
		"Waiting for the client's PKP price table. Saved choices are retained.", 2);
	final Set<Integer> ignoredIds = new LinkedHashSet<>();
	final Set<String> pendingNames;
	final Supplier<List<ItemPrice>> itemSupplier;
	final Timer refreshTimer;

	List<ItemPrice> items = Collections.emptyList();
	String searchText = "";

	LootPanel(LooterConfig config, Supplier<List<ItemPrice>> itemSupplier)
	{
		super(new BorderLayout(0, 10));
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		ignoredIds.addAll(config.protectedIds);
		pendingNames = new LinkedHashSet<>(config.categories);
		this.itemSupplier = itemSupplier;

		JPanel searchRow = new JPanel(new BorderLayout(8, 5));
		searchRow.setOpaque(false);
		JLabel searchLabel = new JLabel("Search items");
		searchLabel.setForeground(ControlPanel.textColor);
		searchRow.add(searchLabel, BorderLayout.WEST);
		searchRow.add(searchField, BorderLayout.CENTER);
		add(searchRow, BorderLayout.NORTH);

		JPanel center = new JPanel(new GridBagLayout());
		center.setOpaque(false);
		GridBagConstraints g = new GridBagConstraints();
		g.gridy = 0;
		g.weighty = 1.0d;
		g.fill = GridBagConstraints.BOTH;

		g.gridx = 0;
		g.weightx = 0.5d;
		center.add(buildListPanel(lootCountLabel, lootList), g);

		JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 10));
		buttons.setOpaque(false);
		JButton ignore = ControlPanel.createButton("Ignore →");
		JButton loot = ControlPanel.createButton("← Loot");
		ignore.setPreferredSize(new Dimension(96, 38));
		loot.setPreferredSize(new Dimension(96, 38));
		ignore.addActionListener(e -> moveSelected(lootList, true));
		loot.addActionListener(e -> moveSelected(ignoreList, false));
		buttons.add(ignore);
		buttons.add(loot);
		JPanel centerButtons = new JPanel(new GridBagLayout());
		centerButtons.setOpaque(false);
		centerButtons.add(buttons);
		g.gridx = 1;
		g.weightx = 0.0d;
		g.insets = new Insets(0, 8, 0, 8);
		center.add(centerButtons, g);

		g.gridx = 2;
		g.weightx = 0.5d;
		g.insets = new Insets(0, 0, 0, 0);
		center.add(buildListPanel(ignoreCountLabel, ignoreList), g);
		add(center, BorderLayout.CENTER);
		add(hintArea, BorderLayout.SOUTH);

		searchField.setToolTipText("Press Enter to search. Typing alone does not reload the item lists.");
		searchField.addActionListener(e ->
		{
			searchText = searchField.getText().trim().toLowerCase(Locale.ROOT);
			rebuildLists();
		});
		MouseAdapter doubleClick = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					moveSelected((JList<ItemPrice>) e.getSource(),
						e.getSource() == lootList);
				}
			}
		};
		lootList.addMouseListener(doubleClick);
		ignoreList.addMouseListener(doubleClick);
		refreshTimer = new Timer(400, e -> refresh());
		rebuildLists();
		refresh();
	}

	JPanel buildListPanel(final JLabel heading, final JList<ItemPrice> list)
	{
		JPanel panel = new JPanel(new BorderLayout(0, 7));
		panel.setOpaque(false);
		heading.setForeground(ControlPanel.textColor);
		panel.add(heading, BorderLayout.NORTH);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setFixedCellHeight(25);
		list.setBackground(ControlPanel.cardColor);
		list.setForeground(ControlPanel.textColor);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value,
				int index, boolean selected, boolean focused)
			{
				JLabel label = (JLabel) super.getListCellRendererComponent(
					list, value, index, selected, focused);
				label.setToolTipText(String.valueOf(value));
				return label;
			}
		});
		JScrollPane scroll = ControlPanel.wrapInScrollPane(list);
		scroll.setViewportView(list);
		scroll.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setPreferredSize(new Dimension(250, 280));
		scroll.setMinimumSize(new Dimension(180, 150));
		panel.add(scroll, BorderLayout.CENTER);
		return panel;
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		refreshTimer.start();
	}

	@Override
	public void removeNotify()
	{
		refreshTimer.stop();
		super.removeNotify();
	}

	void refresh()
	{
		List<ItemPrice> current = itemSupplier.get();
		if (current == null || current.isEmpty())
		{
			return;
		}
		if (current.equals(items))
		{
			return;
		}
		items = current;
		if (!pendingNames.isEmpty())
		{
			for (ItemPrice item : items)
			{
				String key = ItemCategories.categorize(item.name);
				if (pendingNames.contains(key))
				{
					ignoredIds.add(item.id);
				}
			}
			pendingNames.clear();
		}
		rebuildLists();
	}

	void rebuildLists()
	{
		List<ItemPrice> lootItems = new ArrayList<>();
		List<ItemPrice> ignoreItems = new ArrayList<>();
		int lootCount = 0;
		int ignoreCount = 0;
		for (ItemPrice item : items)
		{
			boolean ignored = ignoredIds.contains(item.id);
			if (ignored)
				ignoreCount++;
			else
				lootCount++;
			if (!searchText.isEmpty()
				&& !item.name.toLowerCase(Locale.ROOT).contains(searchText)
				&& !Integer.toString(item.id).contains(searchText))
			{
				continue;
			}
			(ignored ? ignoreItems : lootItems).add(item);
		}
		lootModel.clear();
		ignoreModel.clear();
		lootModel.addAll(lootItems);
		ignoreModel.addAll(ignoreItems);
		lootCountLabel.setText("Loot (" + lootCount + ")");
		ignoreCountLabel.setText("Ignore (" + ignoreCount + ")");
		if (!items.isEmpty())
		{
			hintArea.setText(items.size() + " PKP-priced items. Press Enter to search. "
				+ "Select multiple items or double-click to move them. "
				+ "Everything starts in Loot; only items in Ignore are skipped.");
		}
	}

	void moveSelected(JList<ItemPrice> list, boolean ignore)
	{
		for (ItemPrice item : list.getSelectedValuesList())
		{
			if (ignore)
				ignoredIds.add(item.id);
			else
				ignoredIds.remove(item.id);
		}
		rebuildLists();
	}

	Set<Integer> copyIgnoredIds()
	{
		return ItemPrices.filterValidIds(ignoredIds);
	}

}
