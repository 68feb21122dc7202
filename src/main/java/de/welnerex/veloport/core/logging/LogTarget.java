package de.welnerex.veloport.core.logging;

/**
 * A target for the velo.port {@link Logger}.
 *
 */
public interface LogTarget {
    /**
     * Write a log message.
     * @param level the logging level, e.g. {@link Logger#ERROR},
     * {@link Logger#INFO} or {@link Logger#DEBUG}.
     * @param message the log message. Must not be {@code null}.
     */
    void write(int level, String message);
}
