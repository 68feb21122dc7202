package de.welnerex.veloport.core.download;

import de.pelbeza.core.OS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads Eclipse Temurin's JRE for this OS and architecture from the Adoptium API.
 * The system property {@value #URL_PROPERTY} can name another location of the API.
 */
public class HTTPSTemurinDownloader implements JREDownloader {

	/**
	 * System property that overrides the base URL of the Adoptium API.
	 */
	public static final String URL_PROPERTY = "velo.port.temurin.url";

	private static final String DEFAULT_URL = "https://api.adoptium.net";

	/**
	 * Downloads the latest JRE of the given feature version into a temporary file,
	 * a .zip on Windows, a .tar.gz elsewhere.
	 * @param version the JRE's feature version, e.g. 25.
	 * @return the downloaded archive.
	 * @throws IOException if the download fails.
	 * @throws URISyntaxException if the download location contains syntax errors.
	 */
	@Override
	public File download(String version) throws IOException, URISyntaxException {
		String os = OS.isWindows() ? "windows" : OS.isMac() ? "mac" : "linux";
		// Every architecture other than aarch64 or arm64 is requested as x64.
		String arch = System.getProperty("os.arch").matches("aarch64|arm64") ? "aarch64" : "x64";
		// Example: version 25 on Linux x64 gives
		// <base>/v3/binary/latest/25/ga/linux/x64/jre/hotspot/normal/eclipse.
		String url = String.format("%s/v3/binary/latest/%s/ga/%s/%s/jre/hotspot/normal/eclipse",
				System.getProperty(URL_PROPERTY, DEFAULT_URL), version, os, arch);

		// The suffix must match the archive type served for this OS: zip on Windows, tar.gz
		// elsewhere.
		File file = File.createTempFile("temurin-jre-", OS.isWindows() ? ".zip" : ".tar.gz");
		try (InputStream in = new URI(url).toURL().openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | URISyntaxException e) {
			// A partly written temp file is removed before the error is rethrown. On success the
			// caller owns the file.
			file.delete();
			throw e;
		}
		return file;
	}
}
