package de.pelbeza.core.files;

/**
 * What {@link FileDelete} does after an error.
 */
public enum DeleteErrorAction {
	/** Go on with the next file. */
	IGNORE,
	/** Stop deleting. */
	ABORT
}
