package solritec.core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class LoadoutPanel extends JPanel
{
	interface LoadoutReader { LoadoutResolver.LoadoutNames read() throws Exception; }

	private static final long serialVersionUID = 1L;
	static final String DEFAULT_LABEL = "Use selected loadout at Play";

	final JComboBox<String> loadoutBox = new JComboBox<>();
	final JButton refreshButton = ControlPanel.createButton("Refresh");
	final JTextArea statusArea = ControlPanel.createWrappedText("", 3);

	private final LoadoutReader loadoutSource;
	private final Consumer<String> onChange;
	private final BooleanSupplier isLocked;
	private boolean updating;
	private String value;

	LoadoutPanel(String initial, Consumer<String> consumer, BooleanSupplier supplier)
	{
		this(initial, consumer, supplier, LoadoutResolver::listLoadouts);
	}

	LoadoutPanel(String initial, Consumer<String> onChange, BooleanSupplier isLocked,
		LoadoutReader loadoutSource)
	{
		super(new BorderLayout(6, 5));
		setOpaque(false);
		setAlignmentX(LEFT_ALIGNMENT);
		value = initial == null ? "" : initial.trim();
		this.onChange = onChange;
		this.isLocked = isLocked;
		this.loadoutSource = loadoutSource;

		loadoutBox.setName("reavers.loadout");
		loadoutBox.setEditable(true);
		loadoutBox.setMaximumRowCount(10);
		loadoutBox.setPrototypeDisplayValue(DEFAULT_LABEL);
		loadoutBox.setToolTipText("Choose a saved SpawnPK preset or type its exact name. "
			+ "This choice is fixed when the task starts; stop before changing it.");
		refreshButton.setPreferredSize(new Dimension(85, 32));
		JPanel controls = new JPanel(new BorderLayout(6, 0));
		controls.setOpaque(false);
		controls.add(loadoutBox, BorderLayout.CENTER);
		controls.add(refreshButton, BorderLayout.EAST);
		add(controls, BorderLayout.NORTH);
		add(statusArea, BorderLayout.CENTER);

		final JTextField editor = (JTextField) loadoutBox.getEditor().getEditorComponent();
		editor.getDocument().addDocumentListener(new DocumentListener()
		{
			private void syncFromEditor()
			{
				applyLoadout(editor.getText());
			}

			public void insertUpdate(DocumentEvent event) { syncFromEditor(); }
			public void removeUpdate(DocumentEvent event) { syncFromEditor(); }
			public void changedUpdate(DocumentEvent event) { syncFromEditor(); }
		});
		loadoutBox.addActionListener(event ->
			applyLoadout(String.valueOf(loadoutBox.getEditor().getItem())));
		refreshButton.addActionListener(event -> refreshLoadouts());

		refreshLoadouts();
		boolean enabled = !isLocked.getAsBoolean();
		loadoutBox.setEnabled(enabled);
		refreshButton.setEnabled(enabled);
		setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
	}

	private void applyLoadout(String text)
	{
		if (updating || isLocked.getAsBoolean()) return;
		value = DEFAULT_LABEL.equals(text) ? "" : text.trim();
		onChange.accept(value);
	}

	void refreshLoadouts()
	{
		updating = true;
		try
		{
			loadoutBox.removeAllItems();
			loadoutBox.addItem(DEFAULT_LABEL);
			try
			{
				LoadoutResolver.LoadoutNames loaded = loadoutSource.read();
				for (String name : loaded.names) loadoutBox.addItem(name);
				boolean available = value.isEmpty() || loaded.names.stream().anyMatch(value::equalsIgnoreCase);
				String status = available
					? loaded.names.size() + " saved loadouts. The preset's own gear and levels are used."
					: "'" + value + "' is not available as a unique saved preset; check its name before Play.";
				if (!loaded.duplicateNames.isEmpty()) status += " Duplicate names omitted: "
					+ String.join(", ", loaded.duplicateNames) + ". Rename those presets first.";
				statusArea.setText(status);
			}
			catch (Exception e)
			{
				statusArea.setText("Saved presets are unavailable here. Type the exact loadout name, "
					+ "or use the selection at Play. Refresh after the game loads.");
			}

			if (!value.isEmpty())
			{
				String selected = value;
				for (int index = 1; index < loadoutBox.getItemCount(); index++)
				{
					if (value.equalsIgnoreCase(loadoutBox.getItemAt(index)))
					{
						selected = loadoutBox.getItemAt(index);
						break;
					}
				}
				loadoutBox.setSelectedItem(selected);
			}
			else loadoutBox.setSelectedItem(DEFAULT_LABEL);
		}
		finally
		{
			updating = false;
		}
	}
}
