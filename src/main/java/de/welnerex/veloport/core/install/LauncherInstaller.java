package de.welnerex.veloport.core.install;

import java.nio.file.Path;

/**
 * Provides functionality for installing / making the VP version startable by double-click (or by entering its name / path
 * in a command line).
 */
public interface LauncherInstaller {

    /**
     * Creates a desktop shortcut or command line helper script for starting a VP of a given version.
     *
     * @param launcherName    name of the launcher, the VP's name
     * @param manifestPath    path to a manifest handed to the VP on start, can be null
     * @param overwrite       if true, an existing launcher can be overwritten.
     */
    void installLauncher(String launcherName, Path manifestPath, boolean overwrite) throws LauncherInstallerException;

    /**
     * Creates a desktop shortcut and a command line script for starting configuration manager.
     */
    void installConfigLauncher() throws LauncherInstallerException;

    /**
     * Deletes an existing desktop shortcut or command line helper script for starting a VP of a given version.
     *
     * @param launcherName name of the launcher to delete.
     */
    void removeLauncher(String launcherName) throws LauncherInstallerException;

    /**
     * Removes the launcher for configuration manager
     */
    void removeConfigLauncher() throws LauncherInstallerException;
}
