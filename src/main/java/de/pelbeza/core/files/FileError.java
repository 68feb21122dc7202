package de.pelbeza.core.files;

/**
 * Errors reported by {@link FileDelete}.
 */
public enum FileError {
	/** The file or folder to delete does not exist. */
	FILE_NOT_EXIST,
	/** The file or folder could not be deleted. */
	DELETE_FAILED
}
