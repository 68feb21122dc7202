package de.pelbeza.core.util;

import java.io.File;

/**
 * File name helpers.
 */
public final class FileNames {

	private FileNames() {
	}

	/**
	 * Removes the last extension from a file name or path, e.g. {@code /a/b.jar.vpo} becomes {@code /a/b.jar}.
	 * The folder part of a path is kept; a name without extension comes back unchanged.
	 * @param name the file name or path.
	 * @return the name without its last extension.
	 */
	public static String getNameWithoutLastExtension(String name) {
		int dot = name.lastIndexOf('.');
		// A dot at the start of the name or inside a folder part is not an extension. With '/' as
		// separator, "/a/.profile" and "a.b/c" come back unchanged.
		if (dot <= name.lastIndexOf(File.separatorChar) + 1) {
			return name;
		}
		return name.substring(0, dot);
	}
}
