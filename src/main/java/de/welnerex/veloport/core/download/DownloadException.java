/*
 * Unchecked exception that the downloaders throw when fetching a file fails.
 */
package de.welnerex.veloport.core.download;

public class DownloadException extends RuntimeException {

	public DownloadException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
