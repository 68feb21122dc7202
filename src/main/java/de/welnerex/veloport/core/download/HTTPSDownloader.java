/*
 * Fetches files from a URL made by joining the source root and the file name with a slash, and
 * streams them to local paths.
 */
package de.welnerex.veloport.core.download;

import de.pelbeza.core.util.Strings;
import de.welnerex.veloport.core.i18n.Messages;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class HTTPSDownloader implements Downloader {

	private final String srcRoot;

	public HTTPSDownloader(String srcRoot) {
		this.srcRoot = srcRoot;
	}

	@Override
	public boolean checkExistence(String fileName) {
		try (InputStream ins = new URI(srcRoot + "/" + fileName).toURL().openStream()) {
			return true;
		} catch (Exception e) {
			// ignore
		}
		return false;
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
			try (InputStream ins = new URI(srcRoot + "/" + src).toURL().openStream()) {
				Files.copy(ins, dst, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			throw new DownloadException(Messages.get("error.downloadingFile", e.getLocalizedMessage()), e);
		}
	}

}
