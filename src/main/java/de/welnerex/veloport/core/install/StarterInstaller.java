/*
 * Reuses AbstractVPInstaller with the given downloader, target directory and log view, overriding
 * only the manifest file name.
 */
package de.welnerex.veloport.core.install;

import de.welnerex.veloport.core.download.Downloader;
import de.welnerex.veloport.core.gui.LogUI;

public class StarterInstaller extends AbstractVPInstaller {

    public StarterInstaller(Downloader downloader, String targetDir, LogUI logUI) {
        super(downloader, targetDir, logUI);
    }

    @Override
    protected String getManifestFileName() {
        return "velo.port.starter.manifest";
    }
}
