package solritec.core;

import java.awt.Color;
import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import solritec.core.BarrowsConfig.LootEntry;

/** Builds ground-item price labels and tile markers for the map overlay. */
final class MapOverlays
{
	static final Color okColor = new Color(48, 236, 118);
	static final Color badColor = new Color(248, 75, 75);

	private MapOverlays()
	{
	}

	static Map<Point, String> pkpLabels(RaidBot.Snapshot state, BarrowsConfig config)
	{
		Map<Point, Long> values = new LinkedHashMap<>();
		Map<Point, String> labels = new LinkedHashMap<>();
		if (config == null || !config.active || config.paused
			|| state == null || !state.logged || !state.inGame || state.bank
			|| state.dead)
		{
			return labels;
		}
		for (LootEntry item : state.groundItems)
		{
			if (config.isLootTarget(state, item) && item.quantity > 0 && item.unitValue > 0)
			{
				values.merge(new Point(item.tile), (long) item.quantity * item.unitValue,
					Long::sum);
			}
		}
		values.forEach((location, value) -> labels.put(location,
			"~" + String.format(Locale.ROOT, "%,d", value) + " PKP"));
		return labels;
	}

	static Map<Point, Boolean> spawnMarkers(RaidBot.Snapshot state, BarrowsConfig config, long now)
	{
		Map<Point, Boolean> markers = new LinkedHashMap<>();
		if (config == null || !config.active || state == null || !state.logged
			|| !state.inGame || state.bank || state.dead)
		{
			return markers;
		}
		config.tileCooldowns.forEach((tile, until) ->
		{
			if (until > now)
			{
				markers.put(new Point(tile), false);
			}
		});
		for (LootEntry item : state.groundItems)
		{
			if (config.isLootTarget(state, item))
			{
				markers.put(new Point(item.tile), true);
			}
		}
		return markers;
	}
}
