package de.pelbeza.swing.util;

import de.pelbeza.core.util.UserSettings;

import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * Settings of a user interface: the bounds of its frames, each under a name.
 */
public class UISettings extends UserSettings {

	/**
	 * @see UserSettings#UserSettings(String, String, String, boolean)
	 */
	public UISettings(String appName, String version, String name, boolean createFolder) {
		super(appName, version, name, createFolder);
	}

	/**
	 * Restores the bounds of a frame, if they have been stored under the name.
	 * @param name the name the bounds are stored under.
	 * @param frame the frame.
	 */
	public void apply(String name, JFrame frame) {
		// -1 stands for a missing or unreadable size. Bounds are restored only when both width and
		// height are positive, so a stored zero size leaves the frame as it is.
		int width = read(name + ".width", -1);
		int height = read(name + ".height", -1);
		if (width > 0 && height > 0) {
			// When a size is stored but the position is not, the position falls back to 0,0.
			frame.setBounds(read(name + ".x", 0), read(name + ".y", 0), width, height);
		}
	}

	/**
	 * Stores the bounds of a frame under the name.
	 * @param name the name to store the bounds under.
	 * @param frame the frame.
	 */
	public void write(String name, JFrame frame) {
		Rectangle bounds = frame.getBounds();
		// This only updates the properties in memory. Nothing reaches the file until save() is
		// called.
		properties.setProperty(name + ".x", String.valueOf(bounds.x));
		properties.setProperty(name + ".y", String.valueOf(bounds.y));
		properties.setProperty(name + ".width", String.valueOf(bounds.width));
		properties.setProperty(name + ".height", String.valueOf(bounds.height));
	}
}
