/*
 * Holds the user and UI settings stores as shared static objects, which are loaded once when the
 * class is first initialized; save writes both back.
 */
package de.welnerex.veloport.core;

import de.pelbeza.core.util.UserSettings;
import de.pelbeza.swing.util.UISettings;
import de.welnerex.veloport.core.i18n.Messages;

import java.io.IOException;

/**
 * User and UI settings of the application.
 */
public final class Settings {

	/**
	 * User settings.
	 */
	public static final UserSettings user = new UserSettings("velo.port-starter", "0", "user", true);

	/**
	 * UI settings.
	 */
	public static final UISettings ui = new UISettings("velo.port-starter", "0", "ui", true);

	static {
		// Each store is loaded in its own try block, so a failed read of the user store still lets
		// the UI store load; errors are only printed to standard error.
		try {
			user.load();
		} catch (IOException e) {
			System.err.println(Messages.get("error.reading.settings", "user", e.getLocalizedMessage()));
		}
		try {
			ui.load();
		} catch (IOException e) {
			System.err.println(Messages.get("error.reading.settings", "ui", e.getLocalizedMessage()));
		}
	}

	/**
	 * Writes both stores independently and prints each IOException instead of throwing it, so
	 * callers never see a save failure.
	 */
	public static void save() {
		try {
			user.save();
		} catch (IOException e) {
			System.err.println(Messages.get("error.writing.settings", "user", e.getLocalizedMessage()));
		}
		try {
			ui.save();
		} catch (IOException e) {
			System.err.println(Messages.get("error.writing.settings", "ui", e.getLocalizedMessage()));
		}
	}
}
