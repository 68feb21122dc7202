package de.welnerex.veloport.core.download;

import java.nio.file.Path;

public interface Downloader {

	/**
	 * Returns true if fileName exists relative to the source root.
	 */
	boolean checkExistence(String fileName);

	/**
	 * Downloads a file.
	 * @param src
	 *            Source file, relative to the source root
	 * @param dst
	 *            Destination file
	 * @throws DownloadException
	 */
	void download(String src, Path dst) throws DownloadException;

}
