/*
 * Copies files from a local source root directory to destination paths, resolving each name
 * against that root.
 */
package de.welnerex.veloport.core.download;

import de.pelbeza.core.util.Strings;
import de.welnerex.veloport.core.i18n.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FSDownloader implements Downloader {
	private final Path srcRoot;

	public FSDownloader(Path srcRoot) {
		this.srcRoot = srcRoot;
	}

	@Override
	public boolean checkExistence(String fileName) {
		return Files.exists(srcRoot.resolve(fileName));
	}

	@Override
	public void download(String src, Path dst) throws DownloadException {
		if (Strings.isNullOrBlank(src)) {
			throw new IllegalArgumentException("src must not be null or blank.");
		}
		if (Strings.isNullOrBlank(dst.toString())) {
			throw new IllegalArgumentException("dst must not be null or blank.");
		}
		try {
			Files.createDirectories(dst.getParent());
			Files.copy(srcRoot.resolve(src), dst, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new DownloadException(Messages.get("error.downloadingFile", e.getLocalizedMessage()), e);
		}
	}

}
