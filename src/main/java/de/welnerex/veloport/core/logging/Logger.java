/*
 * Sends each message to every target registered in one static set shared by the whole process.
 * Each target decides for itself which levels it prints.
 */
package de.welnerex.veloport.core.logging;

import java.util.HashSet;
import java.util.Set;

public final class Logger {
    /** Log level for error messages. */
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;
    /**
     * A HashSet keeps one entry per target, so adding the same target twice returns false. The
     * order in which targets are written to is unspecified.
     */
    private static final Set<LogTarget> targets = new HashSet<>();
    
    public static boolean addTarget(LogTarget target) {
        return targets.add(target);
    }

    public static boolean removeTarget(LogTarget target) {
        return targets.remove(target);
    }

    public static void log(int level, String message) {
        for (LogTarget target:targets) {
            target.write(level, message);
        }
    }

    /**
     * The message is a String.format pattern, so log(INFO, "%d files", 3) writes "3 files". A call
     * with no args uses the overload above and is not formatted.
     */
    public static void log(int level, String message, Object... args) {
        log(level, String.format(message, args));
    }
}
