package de.pelbeza.core.util;

import de.pelbeza.core.OS;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings of a user, kept as a properties file in the user's settings folder:
 * {@code AppData/Roaming/<appName>/<name>.properties} on Windows, {@code ~/.config/<appName>/<name>.properties} elsewhere.
 */
public class UserSettings {

	/**
	 * The settings read by {@link #load()} and written by {@link #save()}.
	 */
	protected final Properties properties = new Properties();

	private final String appName;
	private final String version;
	private final String name;
	private final boolean createFolder;

	/**
	 * @param appName name of the folder that holds the settings file.
	 * @param version version of the settings, written at the top of the file.
	 * @param name name of the settings file, without its extension.
	 * @param createFolder if true, {@link #save()} creates the folder when it is missing.
	 */
	public UserSettings(String appName, String version, String name, boolean createFolder) {
		this.appName = appName;
		this.version = version;
		this.name = name;
		this.createFolder = createFolder;
	}

	/**
	 * Reads the settings file. A missing file loads as empty settings.
	 * @throws IOException if the file cannot be read.
	 */
	public void load() throws IOException {
		// The settings are cleared first so a reload never keeps keys that have gone from the
		// file. A missing file therefore leaves them empty.
		properties.clear();
		Path path = getPath();
		if (!Files.exists(path)) {
			return;
		}
		// load and save both use UTF-8. Changing the charset on only one side would garble
		// non-ASCII values.
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
	}

	/**
	 * Writes the settings file.
	 * @throws IOException if the file cannot be written.
	 */
	public void save() throws IOException {
		Path path = getPath();
		// Without createFolder, a missing folder makes newBufferedWriter throw.
		if (createFolder) {
			Files.createDirectories(path.getParent());
		}
		try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
			// Properties writes this text as a comment line, followed by a date comment; load
			// skips both.
			properties.store(writer, appName + " " + name + " settings, version " + version);
		}
	}

	/**
	 * @param key the key of the setting.
	 * @param defaultValue the value returned if the setting is missing or not a number.
	 * @return the setting's value.
	 */
	public int read(String key, int defaultValue) {
		try {
			// A missing key becomes "" and falls back to the default like any non-number. Blanks
			// are trimmed, so " 12 " reads as 12.
			return Integer.parseInt(properties.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private Path getPath() {
		Path base = OS.isWindows() ? Path.of(System.getProperty("user.home"), "AppData", "Roaming")
				: Path.of(System.getProperty("user.home"), ".config");
		// Example: appName "app" and name "ui" give <home>/.config/app/ui.properties outside
		// Windows.
		return base.resolve(appName).resolve(name + ".properties");
	}
}
