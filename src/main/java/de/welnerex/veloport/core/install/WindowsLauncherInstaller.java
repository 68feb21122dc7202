/*
 * Manages Windows shortcuts (.lnk files) for the application on the desktop and in the user's
 * Start Menu Programs folder. Installing copies icon resources into the jar's directory, then
 * builds a PowerShell script per shortcut and runs it through powershell.exe. Removing only
 * deletes the shortcut files, so it works with the no-argument constructor. With that constructor
 * both paths stay null and the install methods throw IllegalStateException.
 */
package de.welnerex.veloport.core.install;

import com.sun.jna.platform.win32.KnownFolders;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import de.pelbeza.core.util.Strings;
import de.welnerex.veloport.core.i18n.Messages;
import de.welnerex.veloport.core.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * This class installs the launchers for the Windows platform.
 */
public class WindowsLauncherInstaller implements LauncherInstaller {

    /**
     * The jar's parent directory receives the icon files and becomes the shortcut's working
     * directory; null when the instance is built for removal only.
     */
    private final Path jarPath;
    private final Path javaPath;

    /**
     * This constructor does not perform any useful action and can only be used
     * for removing launchers.
     */
    public WindowsLauncherInstaller() {
        jarPath = null;
        javaPath = null;
    }

    /**
     * Constructor for the Windows launcher installer.
     * @param jarPath the path to the jar file
     * @param javaPath the path to the java executable
     */
    public WindowsLauncherInstaller(Path jarPath, Path javaPath) {
        this.jarPath = jarPath;
        this.javaPath = javaPath;
    }

    @Override
    public void installLauncher(String launcherName, Path manifestPath, boolean force) throws LauncherInstallerException {
        // Precondition: only an instance made with the two-argument constructor can install.
        if (jarPath == null || javaPath == null)
            throw new IllegalStateException("This operation cannot be performed in the current state.");
        try {
            // Icons are written first because the shortcuts point at these files through
            // IconLocation.
            createWindowsIcon(false);
            createWindowsIcon(true);
            // The desktop shortcut comes before the Start Menu one; if the second fails, the first
            // stays in place and the error is wrapped in LauncherInstallerException.
            createLauncher(true, false, launcherName, manifestPath);
            createLauncher(false, false, launcherName, manifestPath);
        } catch (Exception e) {
            throw new LauncherInstallerException(Messages.get("error.installingLauncher", e.getLocalizedMessage()), e);
        }
    }

    @Override
    public void installConfigLauncher() throws LauncherInstallerException {
        if (jarPath == null || javaPath == null)
            throw new IllegalStateException("This operation cannot be performed in the current state.");
        try {
            // The configuration shortcut goes only to the Start Menu, takes its name from the
            // message bundle, and has no manifest argument.
            createLauncher(false, true, null, null);
        } catch (Exception e) {
            throw new LauncherInstallerException(Messages.get("error.installingLauncher", e.getLocalizedMessage()), e);
        }
    }

    @Override
    public void removeLauncher(String launcherName) throws LauncherInstallerException {
        try {
            // deleteIfExists makes a missing shortcut a no-op; the name and folders must match
            // those createLauncher used.
            Files.deleteIfExists(Path.of(getDesktopDir(), launcherName + ".lnk"));
            Files.deleteIfExists(Path.of(System.getProperty("user.home"),
                    "AppData", "Roaming", "Microsoft",
                    "Windows", "Start Menu", "Programs",
                    launcherName + ".lnk"));
        } catch (IOException e) {
            throw new LauncherInstallerException(Messages.get("error.removeLauncher", e.getLocalizedMessage()), e);
        }
    }

    @Override
    public void removeConfigLauncher() throws LauncherInstallerException {
        try {
            Files.deleteIfExists(Path.of(System.getProperty("user.home"),
                    "AppData", "Roaming", "Microsoft",
                    "Windows", "Start Menu", "Programs",
                    Messages.get("velo.port.launcher.config") + ".lnk"));
        } catch (IOException e) {
            throw new LauncherInstallerException(Messages.get("error.removeLauncher", e.getLocalizedMessage()), e);
        }
    }

    private void createLauncher(boolean desktop, boolean config, String launcherName, Path manifestPath) throws IOException {
        String name = config ? Messages.get("velo.port.launcher.config") : launcherName;
        String targetDir = desktop ? getDesktopDir() : Path.of(System.getProperty("user.home"),
                "AppData", "Roaming", "Microsoft",
                "Windows", "Start Menu", "Programs"
        ).toString();

        createLauncher(targetDir, name, config, manifestPath);
    }

    private String getDesktopDir() {
        PointerByReference ref = new PointerByReference();
        // On success the shell allocates the path string, which is copied into a Java String and
        // then freed with CoTaskMemFree; on failure the code falls back to user.home plus Desktop.
        WinNT.HRESULT res = Shell32.INSTANCE.SHGetKnownFolderPath(KnownFolders.FOLDERID_Desktop, 0, null, ref);
        if (!WinError.S_OK.equals(res)) {
            Logger.log(Logger.ERROR, Messages.get("log.errorWindowsAPICall", res));
            return Path.of(System.getProperty("user.home"), "Desktop").toString();
        }
        String dir = ref.getValue().getWideString(0);
        Ole32.INSTANCE.CoTaskMemFree(ref.getValue());
        return dir;
    }

    // Escapes a value for use inside a single-quoted PowerShell string
    private static String escapePs(String value) {
        // In a single-quoted PowerShell string a doubled quote is a literal quote, e.g. it's
        // becomes it''s, so values cannot end the string early.
        return value.replace("'", "''");
    }

    private void createLauncher(String targetDir, String name, boolean config, Path manifestPath) throws IOException {
        assert jarPath != null; // for compiler warning
        assert javaPath != null; // for compiler warning

        // Shortcuts support environment variables, so the user profile path is
        // replaced with %USERPROFILE%.
        String home = System.getenv("USERPROFILE");

        String jarPathString = jarPath.toString();
        String javaPathString = javaPath.toString();
        if (!Strings.isNullOrEmpty(home)) {
            jarPathString = jarPathString.replace(home, "%USERPROFILE%");
            javaPathString = javaPathString.replace(home, "%USERPROFILE%");
        }

        // The manifest path is wrapped in backslash-escaped quotes, like the jar path in the
        // Arguments template; without a manifest the extra argument is empty.
        String manPath = manifestPath != null ? String.format("\\\"%s\\\"", manifestPath) : "";

        // The arguments fill, in order: shortcut file, java target, jar path, extra argument
        // (--configure or the manifest), icon path and working directory. The working directory is
        // the jar path up to its last backslash; without a backslash, lastIndexOf returns -1 and
        // substring throws.
        String psCommand = """
                $WshShell = New-Object -ComObject WScript.Shell;
                $Shortcut = $WshShell.CreateShortcut('%s');
                $Shortcut.TargetPath = '%s';
                $Shortcut.Arguments = '-jar \\"%s\\" %s';
                $Shortcut.IconLocation = '%s';
                $Shortcut.WorkingDirectory = '%s';
                $Shortcut.Save()
                """.formatted(escapePs(Path.of(targetDir, name + ".lnk").toString()),
                escapePs(javaPathString),
                escapePs(jarPathString),
                config ? "--configure" : escapePs(manPath),
                escapePs(Path.of(jarPath.getParent().toString(), config ? "config-icon.ico" : "icon.ico").toString()),
                escapePs(jarPathString.substring(0, jarPathString.lastIndexOf('\\'))));

        ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-Command", psCommand);
        Process process = pb.start();

        // PowerShell logs its error messages to its error output
        String errorOutput = new String(process.getErrorStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        // Standard error is read to its end before waitFor, so PowerShell cannot block on a full
        // pipe. Error output is only logged; the exit code alone decides failure.
        if (!errorOutput.isBlank())
            Logger.log(Logger.ERROR, errorOutput);

        int exit = 0;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is turned into an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        System.out.println("PowerShell exit code: " + exit);
        // A nonzero exit code becomes an IOException, which the public methods wrap in
        // LauncherInstallerException.
        if (exit != 0)
            throw new IOException("PowerShell exit code: " + exit);
    }

    private void createWindowsIcon(boolean config) throws IOException {
        assert jarPath != null; // for compiler warning

        Logger.log(Logger.DEBUG, Messages.get("log.createIcon"));
        String iconName = config ? "config-icon.ico" : "icon.ico";
        // This is the same path that createLauncher writes into IconLocation; an existing icon is
        // overwritten.
        Path iconPath = Path.of(jarPath.getParent().toString(), iconName);
        String resName = config
                ? "/de/welnerex/veloport/core/icons/vp_config_icon.ico"
                : "/de/welnerex/veloport/core/icons/vp_icon.ico";
        try (InputStream in = getClass().getResourceAsStream(resName)) {
            // getResourceAsStream returns null for a missing resource, so that case is turned into
            // an explicit IOException.
            if (in == null) throw new IOException("Resource \"" + resName + "\" not found in JAR");
            Files.copy(in, iconPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

}
