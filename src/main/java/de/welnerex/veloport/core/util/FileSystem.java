/*
 * Picks the Java launcher name for the current OS: javaw.exe on Windows, java otherwise.
 */
package de.welnerex.veloport.core.util;

import de.pelbeza.core.OS;

public final class FileSystem {
    public static String getExecutableJavaName() {
        if (OS.isWindows()) {
            return "javaw.exe";
        }
        return "java";
    }
}
