package de.pelbeza.core.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

/**
 * Deletes files, and folders with all their content.
 */
public class FileDelete {

	/**
	 * Called when a delete fails.
	 */
	@FunctionalInterface
	public interface ErrorHandler {

		/**
		 * @param error the error.
		 * @param description a readable description of the error.
		 * @param file the file that could not be deleted.
		 * @return whether to go on or to stop.
		 */
		DeleteErrorAction onError(FileError error, String description, File file);
	}

	private final Function<File, DeleteProgressContinuation> progress;
	private final ErrorHandler error;

	/**
	 * @param progress called with each file before it is deleted. Can be null.
	 * @param error called on each error.
	 */
	public FileDelete(Function<File, DeleteProgressContinuation> progress, ErrorHandler error) {
		this.progress = progress;
		this.error = error;
	}

	/**
	 * Deletes a file or folder.
	 * @param path the file or folder.
	 * @param recursive if true, a folder is deleted with all its content.
	 */
	public void start(String path, boolean recursive) {
		start(List.of(path), recursive);
	}

	/**
	 * Deletes files or folders, until an error is answered with {@link DeleteErrorAction#ABORT}.
	 * @param paths the files or folders.
	 * @param recursive if true, a folder is deleted with all its content.
	 */
	public void start(List<String> paths, boolean recursive) {
		// Paths are handled in list order. An ABORT answer leaves the remaining paths untouched.
		for (String path : paths) {
			Path p = Path.of(path);
			// NOFOLLOW_LINKS makes a dangling symbolic link count as existing, so the link itself
			// gets deleted.
			if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
				if (error.onError(FileError.FILE_NOT_EXIST, "File does not exist: " + p, p.toFile()) == DeleteErrorAction.ABORT) {
					return;
				}
			} else if (!delete(p, recursive)) {
				return;
			}
		}
	}

	/**
	 * @return false, if deleting has to stop.
	 */
	private boolean delete(Path path, boolean recursive) {
		try {
			// Links are not followed, so a link to a folder is deleted as a link and never
			// descended into.
			if (recursive && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
				// Children are deleted first because Files.delete fails on a folder that is not
				// empty. If a failed child is answered with IGNORE, deleting the folder is still
				// tried; that fails and is reported again.
				try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
					for (Path child : children) {
						if (!delete(child, true)) {
							return false;
						}
					}
				}
			}
			if (progress != null) {
				progress.apply(path.toFile());
			}
			Files.delete(path);
			return true;
		} catch (IOException e) {
			String description = String.format("Cannot delete %s (%s).", path, e.getClass().getSimpleName());
			// Any answer but ABORT lets deleting go on, including null.
			return error.onError(FileError.DELETE_FAILED, description, path.toFile()) != DeleteErrorAction.ABORT;
		}
	}
}
