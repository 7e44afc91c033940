/*
 * Holds the CoX difficulty, loadout name and boost choice that the panel edits and Properties
 * stores, and publishes an immutable Preset when a run starts. applyPreset resolves the named
 * saved loadout on the client thread and loads item definitions on the game thread. It then builds
 * the loadout and checks the boost choice before replacing the preset. snapshotLoadout and
 * verifyLoadout compare the saved loadout with a copy taken earlier, so edits made during a
 * session stop the run.
 */
package solritec.core;

import static solritec.core.LoadoutBuilder.buildLoadout;
import static solritec.core.LoadoutResolver.findLoadout;
import static solritec.core.SlayerTasks.normalize;
import static solritec.core.ThievingAgent.clientLoader;
import static solritec.core.ThievingAgent.invokeGetter;
import static solritec.core.ThievingAgent.runOnClient;
import static solritec.core.ThievingAgent.running;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import solritec.core.BoostPolicy.BoostMode;
import solritec.core.CombatKitChecker.LoadoutItem;
import solritec.core.LoadoutResolver.SavedLoadout;
import solritec.core.RaidRules.AfflictionTier;
import solritec.core.ThievingAgent.RunStopException;

/** CoX difficulty, loadout and boost settings, and the preset applied at Play. */
final class CoxSettings
{
	/**
	 * These editable values are saved to and loaded from Properties. The published preset is
	 * separate and changes only through setDifficulty or applyPreset.
	 */
	static AfflictionTier difficulty = AfflictionTier.NORMAL;
	static String loadoutName = "";
	static BoostMode hybridBoost = BoostMode.AUTO;
	/**
	 * Volatile so any thread calling current sees the latest Preset. Preset is immutable, so
	 * every change builds a new instance instead of editing fields.
	 */
	private static volatile Preset preset = new Preset(AfflictionTier.NORMAL, "CoX Budget Recovery III");
	/**
	 * Null until snapshotLoadout runs, and reset to null by every applyPreset. verifyLoadout fails
	 * while it is null.
	 */
	private static SavedLoadout savedSnapshot;

	/** Immutable difficulty, loadout name and boost of a run. */
	static final class Preset
	{
		final AfflictionTier difficulty;
		final String loadoutName;
		final BoostMode boost;

		Preset(AfflictionTier difficulty, String loadoutName)
		{
			this(difficulty, loadoutName, BoostMode.AUTO);
		}

		Preset(AfflictionTier difficulty, String loadoutName, BoostMode boost)
		{
			// requireNonNull throws NullPointerException for any missing value, so every Preset
			// has all three values.
			this.difficulty = Objects.requireNonNull(difficulty);
			this.loadoutName = Objects.requireNonNull(loadoutName);
			this.boost = Objects.requireNonNull(boost);
		}
	}

	static Preset current()
	{
		return preset;
	}

	static boolean isBusy()
	{
		// Busy while a task runs or a CoX launch is in progress. The controls consult this before
		// accepting edits.
		return running || CoxRoutine.isLaunching();
	}

	static JPanel buildPanel()
	{
		JPanel panel = ControlPanel.createColumn();
		panel.add(ControlPanel.createMutedLabel("Raid difficulty"));

		JComboBox<AfflictionTier> difficultyBox = new JComboBox<>(AfflictionTier.values());
		difficultyBox.setName("cox.difficulty");
		difficultyBox.setSelectedItem(difficulty);
		difficultyBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		difficultyBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
		// The enabled state is set only when the panel is built. While busy, the listener below
		// also reverts any change.
		difficultyBox.setEnabled(!isBusy());
		// While busy, a changed selection is put back to the stored difficulty, so the stored
		// value does not change during a run.
		difficultyBox.addActionListener(event -> {
			if (!isBusy())
			{
				difficulty = (AfflictionTier) difficultyBox.getSelectedItem();
			}
			else if (difficultyBox.getSelectedItem() != difficulty)
			{
				difficultyBox.setSelectedItem(difficulty);
			}
		});
		panel.add(difficultyBox);
		panel.add(Box.createVerticalStrut(7));

		panel.add(ControlPanel.createMutedLabel("Saved CoX loadout"));
		// The setters are passed together with the busy check, so these controls write loadoutName
		// and hybridBoost directly.
		LoadoutPanel loadoutPanel = new LoadoutPanel(loadoutName, value -> loadoutName = value, CoxSettings::isBusy);
		loadoutPanel.loadoutBox.setName("cox.loadout");
		panel.add(loadoutPanel);

		panel.add(ControlPanel.createMutedLabel("Offensive boosts"));
		JComboBox<BoostMode> boostBox = BoostPolicy.modeCombo(
				hybridBoost, value -> hybridBoost = value, CoxSettings::isBusy);
		boostBox.setName("cox.hybridBoost");
		panel.add(boostBox);
		panel.add(ControlPanel.createWrappedText(
				"Heart is optional. Potions uses carried magic / ranging doses and any melee boost when needed. Missing optional doses do not reload the kit. Your current Magic must still meet the selected spell's requirement.",
				4));
		panel.add(ControlPanel.createWrappedText(
				"Choose this account's saved hybrid preset, or use the native selection at Play. Gear is read from "
						+ "that preset. The same difficulty and loadout are used for repeat raids. The server checks "
						+ "the raid-count requirement.",
				5));

		return panel;
	}

	static void load(Properties properties)
	{
		try
		{
			// A stored name that matches no tier falls back to NORMAL, and so does a missing key.
			difficulty = AfflictionTier.valueOf(properties.getProperty("cox.difficulty", "NORMAL"));
		}
		catch (IllegalArgumentException ignored)
		{
			difficulty = AfflictionTier.NORMAL;
		}
		// The saved name is trimmed, and a missing key gives an empty name.
		loadoutName = properties.getProperty("cox.loadout", "").trim();
		hybridBoost = BoostPolicy.parseMode(properties.getProperty("cox.hybridBoost", "AUTO"));
	}

	static void save(Properties properties)
	{
		properties.setProperty("cox.difficulty", difficulty.name());
		properties.setProperty("cox.loadout", loadoutName);
		properties.setProperty("cox.hybridBoost", hybridBoost.name());
	}

	/** Resolves the named saved loadout for CoX. */
	static SavedLoadout loadBundle(Object savedLoadouts, String targetName) throws Exception
	{
		return LoadoutResolver.resolveLoadout(savedLoadouts, targetName, "CoX");
	}

	static void setDifficulty(AfflictionTier selected)
	{
		// Replaces the whole preset and keeps its loadout and boost, so readers of the volatile
		// field never see a half-updated value.
		preset = new Preset(selected, preset.loadoutName, preset.boost);
	}

	/** Loads the named loadout, checks the boost choice and makes it the current preset. */
	static void applyPreset(String targetLoadout, AfflictionTier selectedDifficulty) throws Exception
	{
		SavedLoadout[] selected = new SavedLoadout[1];
		// The saved loadouts are read through the client's launcher on the client thread. The
		// one-element array carries the resolved loadout out of the lambda.
		runOnClient(() -> {
			Object k = invokeGetter(Class.forName("rs.gui.Launcher", false, clientLoader)
					.getMethod("n").invoke(null), "k");
			selected[0] = loadBundle(invokeGetter(k, "f"), targetLoadout);
		});
		Map<Integer, LoadoutItem> itemDefinitions = new HashMap<>();
		// Definitions are loaded on the game thread, once for each distinct id among slot items
		// and equipment.
		GameThreadDispatcher.runOnGameThread(() -> {
			Set<Integer> ids = new HashSet<>(selected[0].slotItemIds.values());
			ids.addAll(selected[0].equipmentIds.values());
			for (int itemId : ids)
			{
				itemDefinitions.put(itemId, SpawnActions.loadNativeItem(itemId));
			}
		});
		buildLoadout(selected[0].equipmentIds, selected[0].slotItemIds, itemDefinitions);
		// With HEART chosen, at least one item in the loadout's quantity map must have a
		// normalized name of "enchanted heart". Otherwise the call throws and no preset is
		// published.
		if (hybridBoost == BoostMode.HEART && selected[0].itemQuantities.keySet().stream()
				.noneMatch(id -> normalize(itemDefinitions.get(id).name).equals("enchanted heart")))
		{
			throw new RunStopException("Choose Potions, Automatic or No offensive boost, or save an Enchanted heart in the selected CoX loadout.");
		}
		CoxRecoveryKit.setItemDefinitions(itemDefinitions);
		// The new preset takes the difficulty passed in, the resolved display name and the current
		// boost choice. Clearing the snapshot means snapshotLoadout must run again before
		// verifyLoadout can pass.
		preset = new Preset(selectedDifficulty, selected[0].displayName, hybridBoost);
		savedSnapshot = null;
	}

	/** Remembers the current state of the preset's saved loadout. */
	static void snapshotLoadout() throws Exception
	{
		savedSnapshot = fetchSnapshot();
	}

	/** Fails when the saved loadout no longer matches the remembered snapshot. */
	static void verifyLoadout() throws Exception
	{
		SavedLoadout current = fetchSnapshot();
		// Fails when no snapshot exists, or when the name, equipment, slot items or quantities
		// differ.
		if (savedSnapshot == null || !sameSnapshot(savedSnapshot, current))
		{
			throw new RunStopException("The saved CoX loadout changed during this "
					+ "session. Stop and press Play again to use the new setup.");
		}
	}

	private static SavedLoadout fetchSnapshot() throws Exception
	{
		SavedLoadout[] current = new SavedLoadout[1];
		// Looks the loadout up by the published preset's name, not the panel's loadoutName, so
		// panel edits during a session do not change what is compared.
		runOnClient(() -> current[0] = findLoadout(invokeGetter(invokeGetter(Class.forName("rs.gui.Launcher", false, clientLoader)
				.getMethod("n").invoke(null), "k"), "f"), preset.loadoutName));
		return current[0];
	}

	static boolean sameSnapshot(SavedLoadout expected, SavedLoadout actual)
	{
		// Each part is compared with equals, so the maps must match entry for entry, including
		// quantities.
		return expected.displayName.equals(actual.displayName)
				&& expected.equipmentIds.equals(actual.equipmentIds)
				&& expected.slotItemIds.equals(actual.slotItemIds)
				&& expected.itemQuantities.equals(actual.itemQuantities);
	}

	private CoxSettings()
	{
	}
}
