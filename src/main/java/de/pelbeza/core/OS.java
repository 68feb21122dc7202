package de.pelbeza.core;

import java.util.Locale;

/**
 * Tells which operating system the program runs on, from the {@code os.name} property.
 */
public final class OS {

	private OS() {
	}

	/**
	 * @return true, if the program runs on Windows.
	 */
	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	/**
	 * @return true, if the program runs on macOS.
	 */
	public static boolean isMac() {
		return osName().startsWith("mac");
	}

	/**
	 * Lower-cased with Locale.ROOT so the prefix checks do not depend on the default locale. A
	 * missing property gives "", which matches neither prefix.
	 */
	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}
}
