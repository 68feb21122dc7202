package de.welnerex.veloport.core.util;

/**
 * Will be thrown in case of an error during getting the manifest information.
 */
public class ManifestException extends RuntimeException {
    /**
     * The message is already localized by Manifests; cause keeps the underlying failure.
     */
    public ManifestException(String message, Throwable cause) {
        super(message, cause);
    }
}
