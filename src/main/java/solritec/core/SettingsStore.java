package solritec.core;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** Loads and saves the operator's settings as properties files. */
final class SettingsStore
{

	static Path configPath()
	{
		return ThievingAgent.scriptDirectory().resolve("profile-settings").resolve("roat-cox.properties");
	}

	static RaidBot.RaidConfig loadCoxConfig()
	{
		Properties p = new Properties();
		try (Reader reader = Files.newBufferedReader(configPath(), StandardCharsets.UTF_8))
		{
			p.load(reader);
		}
		catch (IOException ignored)
		{}
		RaidBot.RaidConfig c = new RaidBot.RaidConfig(intProperty(p, "limit", 0), intProperty(p,
				"eatPercent", 65), intProperty(p, "prayerAt", 20), Boolean
						.parseBoolean(p.getProperty("repeat", "true")));
		c.kitName = p.getProperty("customKit", "CoX").trim();
		c.boltTarget = Math.max(1, Math.min(100000, intProperty(p, "boltReserve",
				1000)));
		c.showGuide = Boolean.parseBoolean(p.getProperty("showGuide", "true"));
		for (RaidBot.CombatStyle style : RaidBot.CombatStyle.values())
		{
			List<Integer> ids = new ArrayList<>();
			for (String text : p.getProperty("gear." + style, "").split(","))
			{
				try
				{
					int id = Integer.parseInt(text.trim());
					if (id >= 0 && !ids.contains(id))
					{
						ids.add(id);
					}
				}
				catch (NumberFormatException ignored)
				{}
			}
			if (!ids.isEmpty())
			{
				c.switches.put(style, ids);
			}
		}
		return c;
	}

	static int intProperty(Properties p, String key, int fb)
	{
		try
		{
			return Integer.parseInt(p.getProperty(key, ""));
		}
		catch (NumberFormatException e)
		{
			return fb;
		}
	}

	static void saveCoxConfig(RaidBot.RaidConfig c) throws IOException
	{
		Properties p = new Properties();
		p.setProperty("customKit", c.kitName);
		p.setProperty("limit", Integer.toString(c.maxRaids));
		p.setProperty("eatPercent", Integer.toString(c.healPercent));
		p.setProperty("prayerAt", Integer.toString(c.prayerFloor));
		p.setProperty("repeat", Boolean.toString(c.repeat));
		p.setProperty("showGuide", Boolean.toString(c.showGuide));
		p.setProperty("boltReserve", Integer.toString(c.boltTarget));
		for (RaidBot.CombatStyle style : c.switches.keySet())
		{
			p.setProperty("gear." + style, c.switches.get(style).toString()
					.replaceAll("[\\[\\] ]", ""));
		}
		Path target = configPath();
		Files.createDirectories(target.getParent());
		Path tmp = Files.createTempFile(target.getParent(), "roat-cox-", ".tmp");
		try
		{
			try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8))
			{
				p.store(writer, "RoatPkz Normal Chambers of Xeric");
			}
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			Files.deleteIfExists(tmp);
		}
	}

	static Path looterSettingsPath()
	{
		return configPath().resolveSibling("roat-looter.properties");
	}

	static Path vipLooterSettingsPath()
	{
		return configPath().resolveSibling("roat-vip-looter.properties");
	}

	static BarrowsConfig.LooterConfig loadVipLooterSettings()
	{
		Properties p = new Properties();
		try (Reader reader = Files.newBufferedReader(vipLooterSettingsPath(),
				StandardCharsets.UTF_8))
		{
			p.load(reader);
		}
		catch (IOException ignored)
		{}
		return new BarrowsConfig.LooterConfig(intProperty(p, "bankAtPkp", 1000),
				true, Boolean.parseBoolean(p.getProperty("roamWilderness", "false")),
				intProperty(p, "standX", 3091), intProperty(p, "standY", 3524),
				Arrays.asList(p.getProperty("excludedLoot", "").split(",")),
				deathRepliesOrDefault(
						p),
				ItemPrices.parseIdList(p.getProperty("ignoredLoot", "")),
				Boolean.parseBoolean(p.getProperty("respondToCompetitors", "false")),
				intProperty(p, "rivalMaxCombat", 35));
	}
	static String deathRepliesOrDefault(Properties p)
	{
		String value = p.getProperty("deathReplies", "gf, good fight, gg");
		try
		{
			DeathReplies.parseReplies(value);
			return value;
		}
		catch (IllegalArgumentException ignored)
		{
			return "";
		}
	}

	static BarrowsConfig.LooterConfig loadLooterSettings()
	{
		Properties p = new Properties();
		try (Reader reader = Files.newBufferedReader(looterSettingsPath(), StandardCharsets.UTF_8))
		{
			p.load(reader);
		}
		catch (IOException ignored)
		{}
		return new BarrowsConfig.LooterConfig(intProperty(p, "bankAtPkp", 1000));
	}

	static void saveLooterSettings(BarrowsConfig.LooterConfig c) throws IOException
	{
		Properties p = new Properties();
		p.setProperty("bankAtPkp", Integer.toString(c.valueGoal));
		p.setProperty("roamWilderness", Boolean.toString(c.roamWilderness));
		if (c.vip)
		{
			p.setProperty("respondToCompetitors", Boolean.toString(c.autoRecover));
			p.setProperty("rivalMaxCombat", Integer.toString(c.searchRange));
			p.setProperty("standX", Integer.toString(c.anchorX));
			p.setProperty("standY", Integer.toString(c.anchorY));
			p.setProperty("excludedLoot", String.join(",", c.categories));
			p.setProperty("deathReplies", String.join(", ", c.replies));
			p.setProperty("ignoredLoot", c.protectedIds.toString().replaceAll("[\\[\\] ]",
					""));
		}
		Path target = c.vip ? vipLooterSettingsPath() : looterSettingsPath();
		Files.createDirectories(target.getParent());
		Path tmp = Files.createTempFile(target.getParent(), "roat-loot-", ".tmp");
		try
		{
			try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8))
			{
				p.store(writer, "RoatPkz Wilderness Looter");
			}
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			Files.deleteIfExists(tmp);
		}
	}

	private SettingsStore()
	{}
}
