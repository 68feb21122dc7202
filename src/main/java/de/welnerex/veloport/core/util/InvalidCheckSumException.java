package de.welnerex.veloport.core.util;

import java.nio.file.Path;

/**
 * Will be thrown if a file's checksum differs from the expected one.
 */
public class InvalidCheckSumException extends Exception {
    /**
     * The message names only the path, not the expected or actual sum.
     */
    public InvalidCheckSumException(Path path) {
        super("Invalid checksum of file " + path);
    }
}
