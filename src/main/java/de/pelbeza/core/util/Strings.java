package de.pelbeza.core.util;

/**
 * String helpers.
 */
public final class Strings {

	private Strings() {
	}

	/**
	 * @param s the string to check.
	 * @return true, if {@code s} is null or holds white space only.
	 */
	public static boolean isNullOrBlank(String s) {
		// isBlank counts only Character.isWhitespace characters, so a string of no-break spaces is
		// not blank.
		return s == null || s.isBlank();
	}

	/**
	 * @param s the string to check.
	 * @return true, if {@code s} is null or has no characters.
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
