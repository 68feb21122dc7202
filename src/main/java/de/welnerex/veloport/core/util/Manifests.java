/*
 * Reads a manifest file with a CSV reader and collects four "#key=" lines, matched by prefix, into
 * a ManifestInfo. Any failure becomes a ManifestException carrying a localized "corrupted
 * installation" message.
 */
package de.welnerex.veloport.core.util;

import de.pelbeza.core.csv.CsvInputStreamReader;
import de.welnerex.veloport.core.i18n.Messages;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * Utilities for velo.port's manifest files.
 */
public final class Manifests {
    public static final String  SRC_URL_PREFIX = "#src-url=",
                                JRE_PREFIX = "#jre=",
                                VP_NAME_PREFIX = "#vp-name=",
                                VP_DIR_PREFIX = "#vp-dir=";
    
    /**
     * Opens the manifest file, reads the manifest information and closes the 
     * file afterward.
     * @param path the manifest file.
     * @throws ManifestException if an error occured.
     */
    public static ManifestInfo getManifestInfo(Path path) throws ManifestException {
        // Both resources are closed before any catch block below runs.
        try (FileInputStream in = new FileInputStream(path.toFile()); CsvInputStreamReader reader = new CsvInputStreamReader(in, StandardCharsets.UTF_8)) {
            String  jre = null, 
                    vpDir = null, 
                    vpName = null, 
                    srcURL = null;
            
            while (reader.ready()) {
                List<String> line = reader.readLine();
                // A blank line gives an empty list and is skipped.
                if (line.isEmpty()) {
                    continue;
                }

                // Only the first field of a line is tested. A later line with the same prefix
                // overwrites the earlier value, and lines with no known prefix are ignored. For
                // example, "#jre= 21 " yields "21".
                if (line.getFirst().startsWith(JRE_PREFIX)) {
                    jre = line.getFirst().substring(JRE_PREFIX.length()).trim();
                } else if (line.getFirst().startsWith(SRC_URL_PREFIX)) {
                    srcURL = line.getFirst().substring(SRC_URL_PREFIX.length()).trim();
                } else if (line.getFirst().startsWith(VP_NAME_PREFIX)) {
                    vpName = line.getFirst().substring(VP_NAME_PREFIX.length()).trim();
                } else if (line.getFirst().startsWith(VP_DIR_PREFIX)) {
                    vpDir = line.getFirst().substring(VP_DIR_PREFIX.length()).trim();
                }
            }

            // Keys that were not found stay null. A missing or blank jre makes the constructor
            // throw IllegalArgumentException, which is caught below.
            return new ManifestInfo(srcURL, jre, vpName, vpDir);
            
        } catch(IllegalArgumentException e) {
            throw new ManifestException(Messages.get("error.corruptedInstallation", Messages.get("error.noJreVersion", path)), e);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay before the general
            // IOException catch.
            throw new ManifestException(Messages.get("error.corruptedInstallation", Messages.get("error.noManifest", path)), e);
        } catch (MalformedURLException | URISyntaxException e) {
            // Raised when the "#src-url=" value cannot be parsed as a URI or URL.
            throw new ManifestException(Messages.get("error.corruptedInstallation", Messages.get("error.invalidURL", path)), e);
        } catch (IOException e) {
            throw new ManifestException(Messages.get("error.corruptedInstallation", Messages.get("error.readManifest", path)), e);
        }
    }
}
