package de.pelbeza.core.files;

/**
 * What {@link FileDelete} does after it has reported its progress.
 */
public enum DeleteProgressContinuation {
	/**
	 * This is the only value. FileDelete never looks at what the progress function returns.
	 */
	CONTINUE
}
