/*
 * Installs and removes freedesktop .desktop launchers for the app on Linux. An install first
 * copies two bundled PNG icons next to the JAR. It then writes one launcher into
 * ~/.local/share/applications and an executable copy into the user's desktop folder. The config
 * launcher goes only to the applications folder. The desktop folder is looked up from the XDG
 * user-dirs file on every call, and both install methods need the jar and java paths from the
 * two-argument constructor.
 */
package de.welnerex.veloport.core.install;

import de.welnerex.veloport.core.i18n.Messages;
import de.welnerex.veloport.core.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * This class installs the launchers for the *nix platform.
 */
public class LinuxLauncherInstaller implements LauncherInstaller {
    /**
     * Its parent directory receives the copied icons and is written as the launcher's Path=
     * working directory.
     */
    private final Path jarPath;
    private final Path javaPath;



    /**
     * Constructor for a dummy installer.
     */
    public LinuxLauncherInstaller() {
        // With both paths null, only the remove methods work; both install methods throw
        // IllegalStateException.
        this.jarPath = null;
        this.javaPath = null;
    }



    /**
     * Constructor for the Linux launcher installer.
     * @param jarPath the path to the jar file
     * @param javaPath the path to the java executable
     */
    public LinuxLauncherInstaller(Path jarPath, Path javaPath) {
        this.jarPath = jarPath;
        this.javaPath = javaPath;
    }



    @Override
    public void installLauncher(String launcherName, Path manifestPath, boolean force) throws LauncherInstallerException {
        // Rejects an installer built with the no-argument constructor before any file is written.
        if (jarPath == null || javaPath == null) {
            throw new IllegalStateException("This operation cannot be performed in the current state.");
        }

        try {
            // Icons are copied before the launchers are written, so the Icon= entries point at
            // files that already exist.
            createLinuxIcon(false);
            createLinuxIcon(true);

            // The first call writes the applications-menu entry; the second writes the desktop
            // copy, which is also made executable.
            createLauncher(false, false, launcherName, manifestPath);
            createLauncher(true, false, launcherName, manifestPath);
        } catch (Exception ex) {
            // Any exception, including runtime ones, is wrapped with a localized message and keeps
            // the original as its cause.
            throw new LauncherInstallerException(Messages.get("error.installingLauncher", ex.getLocalizedMessage()), ex);
        }
    }



    @Override
    public void installConfigLauncher() throws LauncherInstallerException {
        if (jarPath == null || javaPath == null) {
            throw new IllegalStateException("This operation cannot be performed in the current state.");
        }

        try {
            createLauncher(false, true, null, null);
        } catch (Exception ex) {
            throw new LauncherInstallerException(Messages.get("error.installingLauncher", ex.getLocalizedMessage()), ex);
        }
    }



    @Override
    public void removeLauncher(String launcherName) throws LauncherInstallerException {
        try {
            Files.deleteIfExists(Path.of(getDesktopDirectory(), launcherName + ".desktop"));
            // Deletes both copies that installLauncher writes; deleteIfExists treats a missing
            // file as success.
            Files.deleteIfExists(Path.of(System.getProperty("user.home"),".local", "share", "applications", launcherName + ".desktop"));
        } catch (IOException ex) {
            throw new LauncherInstallerException(Messages.get("error.removeLauncher", ex.getLocalizedMessage()), ex);
        }
    }



    @Override
    public void removeConfigLauncher() throws LauncherInstallerException {
        try {
            // Only the applications copy is deleted because the config launcher is never put on
            // the desktop. The file name comes from the current message text, so it must resolve
            // to the same text as when the launcher was created.
            Files.deleteIfExists(Path.of(System.getProperty("user.home"),".local", "share", "applications", Messages.get("velo.port.launcher.config") + ".desktop"));
        } catch (IOException ex) {
            throw new LauncherInstallerException(Messages.get("error.removeLauncher", ex.getLocalizedMessage()), ex);
        }
    }



    private void createLauncher(boolean desktop, boolean config, String launcherName, Path manifestPath) throws IOException {
        String name = config ? Messages.get("velo.port.launcher.config") : launcherName;
        // Desktop launchers go to the XDG desktop folder, menu launchers to the per-user
        // applications folder.
        Path targetPath = desktop ? Path.of(getDesktopDirectory())
                : Path.of(System.getProperty("user.home"), ".local", "share", "applications");

        // The desktop flag doubles as the executable flag, so only the desktop copy gets the
        // execute bit.
        createLauncher(targetPath.toString(), name, config, manifestPath, desktop);
    }



    /**
     * Ermittelt den tatsächlichen Speicherort des Linux-Desktops, das sich je nach Distribution unterscheiden kann ...<br>
     * ... und ob der Benutzer den Speicherort des Desktops vielleicht verändert hat.
     * @return der Pfad zum Desktop
     */
    private String getDesktopDirectory() throws IOException {
        //Pfad zum Home des Users
        String home = System.getenv("HOME");

        //Voreinstellung: Desktop im Homeverzeichnis
        String voreinstellung = home + "/Desktop";

        //Pfad zur Konfigurationsdatei
        File xdgFile = new File(home + "/.config/user-dirs.dirs");
        // Without the user-dirs file, the default HOME/Desktop is returned.
        if (xdgFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(xdgFile))) {
                String str;
                while ((str = br.readLine()) != null) {
                    if (str.startsWith("XDG_DESKTOP_DIR")) {
                        int start = str.indexOf("\"") + 1;
                        int end = str.lastIndexOf("\"");
                        // The first XDG_DESKTOP_DIR line wins and the text between its first and
                        // last double quote is taken. For example, with HOME=/home/u,
                        // XDG_DESKTOP_DIR="$HOME/Schreibtisch" yields /home/u/Schreibtisch.
                        return str.substring(start, end).replace("$HOME", home);
                    }
                }
            }
        }
        //falls nicht in der Konfigurationsdatei gefunden, wird der Default zurückgegeben
        return voreinstellung;
    }



    private void createLauncher(String targetDir, String name, boolean config, Path manifestPath, boolean executable) throws IOException {
        assert jarPath != null;

        // The manifest path is wrapped in double quotes so that spaces survive in the Exec line;
        // without a manifest the argument is empty.
        String manPath = manifestPath != null ? String.format("\"%s\"", manifestPath) : "";

        // %%F becomes %F, the desktop-entry code for the files passed to the launcher. A manifest
        // launcher gets Exec="java" -jar "app.jar" "m.json" %F, and the config launcher gets
        // --configure in place of the manifest.
        String content = """
            [Desktop Entry]
            Type=Application
            Name=%s
            Comment=%s
            Exec="%s" -jar "%s" %s %%F
            Icon=%s
            Path=%s
            Terminal=false
            Categories=Utility;
            """.formatted(name,
                    Messages.get("velo.port.launcher.description"),
                    javaPath,
                    jarPath,
                    config ? " --configure" : manPath,
                    Path.of(jarPath.getParent().toString(), config ? "config-icon.png" : "icon.png"),
                    jarPath.getParent());

        Path target = Path.of(targetDir, name + ".desktop");
        File file = target.toFile();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }

        if (executable) {
            // Desktop copies are marked executable; menu entries are left as written.
            file.setExecutable(true);
        }
    }



    private void createLinuxIcon(boolean config) throws IOException {
        assert jarPath != null;

        Logger.log(Logger.DEBUG, Messages.get("log.createIcon"));

        String iconName = config ? "config-icon.png" : "icon.png";
        // The same file name is used in the Icon= line that createLauncher writes.
        Path iconPath = Path.of(jarPath.getParent().toString(), iconName);

        String resName = config ? "/de/welnerex/veloport/core/icons/vp_config_icon_256.png" : "/de/welnerex/veloport/core/icons/vp_icon_256.png";
        try (InputStream in = getClass().getResourceAsStream(resName)) {
            if (in == null) {
                throw new IOException("Resource \"" + resName + "\" not found in JAR");
            } else {
                // REPLACE_EXISTING lets a repeated install overwrite icons left by an earlier one.
                Files.copy(in, iconPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
