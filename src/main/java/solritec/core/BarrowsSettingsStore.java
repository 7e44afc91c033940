/*
 * Reads and writes the Barrows options as a UTF-8 properties file in the script directory's
 * profile-settings folder. loadSettings builds a BarrowsSettings from the file and uses a default
 * for any key that is absent or does not parse. saveSettings writes the same six keys to a
 * temporary file and then moves it over the target.
 */
package solritec.core;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/** Persists the small Barrows configuration in the shared profile-settings directory. */
final class BarrowsSettingsStore {

	private BarrowsSettingsStore() {}

	static Path settingsPath() {
		return ThievingAgent.scriptDirectory().resolve("profile-settings").resolve("rxps-barrows.properties");
	}

	static BarrowsAgent.BarrowsSettings loadSettings() {
		Properties properties = new Properties();
		// A missing or unreadable file is ignored, so every key below takes its default.
		try (Reader reader = Files.newBufferedReader(settingsPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException ignored) {
		}
		// The 12 and 4 arguments are fixed here and are never stored; saveSettings writes only the
		// other six values.
		return new BarrowsAgent.BarrowsSettings(properties.getProperty("food", "Monkfish"),
				12, 4,
				getIntProperty(properties, "limit", 0),
				getIntProperty(properties, "eatPercent", 65),
				getIntProperty(properties, "prayerAt", 25),
				Boolean.parseBoolean(properties.getProperty("useLoadout", "true")),
				properties.getProperty("loadout", "Barrows"));
	}

	static int getIntProperty(Properties properties, String name, int fallback) {
		try {
			// An absent key gives the empty string, which fails to parse, so a missing value and a
			// malformed value both return fallback; a limit of "abc" gives 0.
			return Integer.parseInt(properties.getProperty(name, ""));
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	static void saveSettings(BarrowsAgent.BarrowsSettings settings) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("food", settings.foodName);
		properties.setProperty("limit", Integer.toString(settings.maxChests));
		properties.setProperty("eatPercent", Integer.toString(settings.eatPercent));
		properties.setProperty("prayerAt", Integer.toString(settings.prayerPercent));
		properties.setProperty("useLoadout", Boolean.toString(settings.useLoadout));
		properties.setProperty("loadout", settings.loadoutName);
		Path output = settingsPath();
		Files.createDirectories(output.getParent());
		// The temporary file is created in the target's own directory, so the move below stays
		// inside one directory.
		Path temp = Files.createTempFile(output.getParent(), "rxps-barrows-", ".tmp");
		try {
			try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
				properties.store(writer, "RXPS Barrows");
			}
			Files.move(temp, output, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temporary path no longer exists and this does nothing;
			// after a failed write or move it removes the partial file.
			Files.deleteIfExists(temp);
		}
	}
}
