/*
 * Installs and removes launchers on macOS as app bundles under ~/Applications. An install builds
 * NAME.app with Contents/Info.plist, a bash start script in Contents/MacOS and an .icns icon in
 * Contents/Resources. It then asks Finder, through osascript, to put an alias to that bundle on
 * the desktop; the config launcher gets a bundle only. Removal deletes the desktop alias and then
 * the bundle tree through FileDelete, turning a reported deletion error into a
 * LauncherInstallerException. The install methods need the jar and java paths from the
 * two-argument constructor.
 */
package de.welnerex.veloport.core.install;

import de.pelbeza.core.files.DeleteErrorAction;
import de.pelbeza.core.files.FileDelete;
import de.welnerex.veloport.core.i18n.Messages;
import de.welnerex.veloport.core.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * This class installs the launchers for the Mac platform.
 */
public class MacLauncherInstaller implements LauncherInstaller {
    private final Path jarPath;
    private final Path javaPath;



    /**
     * Constructor for a dummy installer.
     */
    public MacLauncherInstaller() {
        // With both paths null, only the remove methods work; both install methods throw
        // IllegalStateException.
        this.jarPath = null;
        this.javaPath = null;
    }



    /**
     * Constructor for the Mac launcher installer.
     * @param jarPath the path to the jar file
     * @param javaPath the path to the java executable
     */
    public MacLauncherInstaller(Path jarPath, Path javaPath) {
        this.jarPath = jarPath;
        this.javaPath = javaPath;
    }



    @Override
    public void installLauncher(String launcherName, Path manifestPath, boolean force) throws LauncherInstallerException {
        if (jarPath == null || javaPath == null) {
            throw new IllegalStateException("This operation cannot be performed in the current state.");
        }

        try {
            // The bundle must exist before the alias is made, because Finder creates the alias
            // pointing at it.
            createAppBundle(false, launcherName, manifestPath);
            // force decides whether an existing desktop alias is replaced or left in place.
            createAppBundleAlias(launcherName, force);
        } catch (Exception ex) {
            throw new LauncherInstallerException(Messages.get("error.installingLauncher", ex.getLocalizedMessage()), ex);
        }
    }



    @Override
    public void installConfigLauncher() throws LauncherInstallerException {
        if (jarPath == null || javaPath == null) {
            throw new IllegalStateException("This operation cannot be performed in the current state.");
        }

        try {
            createAppBundle(true, null, null);
        } catch (Exception ex) {
            throw new LauncherInstallerException(Messages.get("error.installingLauncher", ex.getLocalizedMessage()), ex);
        }
    }



    @Override
    public void removeLauncher(String launcherName) throws LauncherInstallerException {
        try {
            // The desktop alias is a file named after the launcher, with no .app suffix, as
            // createAppBundleAlias creates it.
            Files.deleteIfExists(Path.of(System.getProperty("user.home"), "Desktop", launcherName));
        } catch (IOException ex) {
            throw new LauncherInstallerException(Messages.get("error.removeLauncher", ex.getLocalizedMessage()), ex);
        }

        // Runs only if the alias deletion did not throw.
        removeAppBundle(launcherName);
    }



    @Override
    public void removeConfigLauncher() throws LauncherInstallerException {
        removeAppBundle(Messages.get("velo.port.launcher.config"));
    }



    private void removeAppBundle(String launcherName) throws LauncherInstallerException {
        // A lambda cannot assign a local variable, so the error callback stores its exception in
        // this holder object.
        class ErrorInfo {
            LauncherInstallerException ex;
        }

        ErrorInfo errorInfo = new ErrorInfo();
        Path loc = Path.of(System.getProperty("user.home"), "Applications", launcherName + ".app");
        FileDelete delete = new FileDelete(null, (f, d, x) -> {
            // The callback's second argument becomes the message of the exception. ABORT is
            // returned so deletion stops at the first reported error.
            errorInfo.ex = new LauncherInstallerException(d, null);
            return DeleteErrorAction.ABORT;
        });
        delete.start(loc.toString(), true);

        // Rethrows after start returns, so a failure during deletion surfaces as a checked
        // LauncherInstallerException.
        if (errorInfo.ex != null) {
            throw errorInfo.ex;
        }
    }



    private void createAppBundle(boolean config, String launcherName, Path manifestPath) throws IOException {
        String name = config ? Messages.get("velo.port.launcher.config") : launcherName;
        // For example, the launcher name "Tour" gives ~/Applications/Tour.app, the same path
        // removeAppBundle deletes.
        String targetDir = Path.of(System.getProperty("user.home"), "Applications", name + ".app").toString();
        Path contentsPath = Path.of(targetDir, "Contents");
        Path macOSPath = Path.of(targetDir, "Contents", "MacOS");
        Path resPath = Path.of(targetDir, "Contents", "Resources");

        // createDirectories also creates the parent folders, so the bundle and Contents folders
        // exist before Info.plist is written.
        Files.createDirectories(macOSPath);
        Files.createDirectories(resPath);

        createMacInfoPList(name, contentsPath.toString(), config);
        createMacStartScript(macOSPath.toString(), config, manifestPath);
        createMacIcon(resPath.toString(), config);
    }



    private void createMacIcon(String targetDir, boolean config) throws IOException {
        Logger.log(Logger.DEBUG, Messages.get("log.createIcon"));

        // The file name without .icns must match the CFBundleIconFile value written in the plist.
        String iconName = config ? "config-icon.icns" : "icon.icns";
        Path iconPath = Path.of(targetDir, iconName);
        String resName = config ? "/de/welnerex/veloport/core/icons/vp_config_icon.icns" : "/de/welnerex/veloport/core/icons/vp_icon.icns";

        try (InputStream in = getClass().getResourceAsStream(resName)) {
            if (in == null) {
                throw new IOException("Resource \"" + resName + "\" not found in JAR");
            } else {
                Files.copy(in, iconPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }



    private static void createMacInfoPList(String appName, String targetDir, boolean config) throws IOException {
        Logger.log(Logger.DEBUG, Messages.get("log.createMacInfoPList"));

        String content = """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0">
                <dict>
                    <key>CFBundleName</key>
                    <string>%s</string>
                    <key>CFBundleExecutable</key>
                    <string>start</string>
                    <key>CFBundleIconFile</key>
                    <string>%s</string>
                </dict>
            </plist>
            """.formatted(appName, config ? "config-icon" : "icon");
        Path path = Path.of(targetDir, "Info.plist");
        Files.writeString(path, content, StandardCharsets.UTF_8);
    }



    private void createMacStartScript(String targetDir, boolean config, Path manifestPath) throws IOException {
        // Each path is single-quoted so spaces and shell characters reach java as one argument.
        // "$@" forwards any arguments given to the app.
        String manPath = manifestPath != null ? shQuote(manifestPath) : "";

        String content = """
            #!/bin/bash
            %s -jar %s %s "$@"
            """.formatted(shQuote(javaPath), shQuote(jarPath), config ? "--configure" : manPath);
        Path path = Path.of(targetDir, "start");
        Files.writeString(path, content, StandardCharsets.UTF_8);

        // Pass the path as a separate argument so that no shell interprets it
        Runtime.getRuntime().exec(new String[] {"chmod", "+x", path.toString()});
    }



    private void createAppBundleAlias(String launcherName, boolean force) throws IOException {
        Logger.log(Logger.DEBUG, Messages.get("log.createMacAlias"));

        Path target = Path.of(System.getProperty("user.home"), "Applications", launcherName + ".app");
        Path desktop = Path.of(System.getProperty("user.home"), "Desktop");
        String cmd = """
                tell application "Finder"
                    set targetFile to POSIX file "%s"
                    set desktopFolder to POSIX file "%s"
                    set newAlias to make alias file to targetFile at desktopFolder
                    set name of newAlias to "%s"
                end tell
                """.formatted(asQuote(target), asQuote(desktop), asQuote(launcherName));

        // Create alias only if it is forced or doesn't exist
        Path aliasPath = Path.of(desktop.toString(), launcherName);
        // An existing alias is kept unless force is set; otherwise it is deleted first so Finder
        // can create a fresh one under the same name.
        if (force || !Files.exists(aliasPath)) {
            Files.deleteIfExists(aliasPath);

            // The "-" argument makes osascript read the script from standard input.
            ProcessBuilder pb = new ProcessBuilder("osascript", "-");
            Process process = pb.start();

            // Send the script to osascript for execution
            try (OutputStream writer = process.getOutputStream()) {
                // Closing the stream in try-with-resources ends the input, which lets osascript
                // run the script.
                writer.write(cmd.getBytes());
            }

            // Get errors (if any)
            String errorOutput = new String(process.getErrorStream().readAllBytes());
            if (!errorOutput.isBlank()) {
                Logger.log(Logger.ERROR, errorOutput);
            }

            // Get the exit code (optional)
            int exit = 0;
            try {
                exit = process.waitFor();
            } catch (InterruptedException ex) {
                // Nothing to do - ignore
            }
            // The exit code is only printed, so a failed alias creation does not throw.
            System.out.println("osascript exit code: " + exit);
        }
    }



    /**
     * Quotes a value as a single-quoted bash word.
     */
    private static String shQuote(Object value) {
        // Each quote is closed, escaped and reopened. For example, a'b becomes 'a'\''b', which
        // bash reads back as a'b.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }



    /**
     * Escapes a value for use inside a double-quoted AppleScript string.
     */
    private static String asQuote(Object value) {
        // Backslashes are escaped first so that the backslashes added for quotes are not doubled;
        // for example, a"b becomes a\"b.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
