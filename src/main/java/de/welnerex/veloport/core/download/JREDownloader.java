/*
 * Contract for fetching a runtime of the given version, returned as a file.
 */
package de.welnerex.veloport.core.download;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

public interface JREDownloader {

	File download(String version) throws IOException, URISyntaxException;
}
