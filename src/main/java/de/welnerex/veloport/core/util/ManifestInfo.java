package de.welnerex.veloport.core.util;

import de.pelbeza.core.util.Strings;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * velo.port manifest.

 */
public class ManifestInfo {
    /**
     * The URL where to find the original velo.port installer.
     */
    public final URL srcURL;

    /**
     * The Java Runtime Environment version used by velo.port.
     */
    public final String jreVersion;

    /**
     * The name of the velo.port instance.
     */
    public final String vpName;

    /**
     * The directory relative to the installation directory of the starter
     * where velo.port is installed.
     */
    public final String vpDir;

    /**
     * Constructor.
     * @param srcURL manifest property.
     * @param jreVersion manifest property.
     * @param vpName manifest property.
     * @param vpDir manifest property.
     * @throws IllegalArgumentException if {@code jreVersion} is {@code null} or blank.
     * @throws URISyntaxException if the {@code srcURL} value has a wrong syntax. 
     * @throws MalformedURLException if the {@code srcURL} value is an unknown protocol.
     */
    public ManifestInfo(String srcURL, String jreVersion, String vpName, String vpDir) throws URISyntaxException, MalformedURLException {
        // Only jreVersion is required; the other three fields stay null when the manifest lacks
        // their lines.
        if (Strings.isNullOrBlank(jreVersion)) {
            throw new IllegalArgumentException("jreVersion is null or empty");
        }

        // Parsing through URI first reports bad syntax as URISyntaxException; toURL then reports a
        // scheme without a protocol handler as MalformedURLException.
        this.srcURL = srcURL != null ? new URI(srcURL).toURL() : null;
        this.jreVersion = jreVersion;
        this.vpName = vpName;
        this.vpDir = vpDir;
    }
}
