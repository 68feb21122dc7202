/*
 * Command-line entry point that installs, repairs, updates or uninstalls the velo.port starter
 * under the user's cache directory, then optionally launches it. main parses the flags first,
 * picks a download source, and exits unless that source exposes a starter manifest. It then either
 * uninstalls or removes any previous starter and runs the installer while a log window shows
 * progress. Afterwards it creates platform launchers and starts the starter jar with the installed
 * Java. The private helpers share the log window as the owner of their dialogs, and several of
 * them end the process through System.exit.
 */
package de.welnerex.veloport.installer;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;

import de.pelbeza.core.OS;
import de.pelbeza.core.files.DeleteErrorAction;
import de.pelbeza.core.files.DeleteProgressContinuation;
import de.pelbeza.core.files.FileDelete;
import de.pelbeza.core.files.FileError;
import de.welnerex.veloport.core.Settings;
import de.welnerex.veloport.core.SingleInstanceManager;
import de.welnerex.veloport.core.download.FSDownloader;
import de.welnerex.veloport.core.download.HTTPSDownloader;
import de.welnerex.veloport.core.gui.LogUI;
import de.welnerex.veloport.core.install.AbstractVPInstaller;
import de.welnerex.veloport.core.install.JREInstaller;
import de.welnerex.veloport.core.install.LauncherInstaller;
import de.welnerex.veloport.core.install.LauncherInstallerException;
import de.welnerex.veloport.core.install.LinuxLauncherInstaller;
import de.welnerex.veloport.core.install.MacLauncherInstaller;
import de.welnerex.veloport.core.install.StarterInstaller;
import de.welnerex.veloport.core.install.WindowsLauncherInstaller;
import de.welnerex.veloport.core.logging.ConsoleLogTarget;
import de.welnerex.veloport.core.logging.Logger;
import de.welnerex.veloport.core.util.AppIcons;
import de.welnerex.veloport.installer.i18n.Messages;

import java.awt.Taskbar;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class Installer {
    public static final String APP_VERSION = "2.2.0";
    public static final String APP_NAME = "velo.port Installer";

    /**
     * Flags ending in '=' are matched by prefix and their value is the rest of the argument. The
     * others must match exactly.
     */
    private static final String UNINSTALL_ARG = "--uninstall";
    private static final String AUTO_START_ARG = "--auto-start";
    private static final String FILE_SOURCE_ARG = "--fs-source=";
    private static final String HTTP_SOURCE_ARG = "--http-source=";
    private static final String LOG_LEVEL_ARG = "--log-level=";
    private static final String STARTER_ARGS_ARG = "--starter-args";

    public static void main(String[] args) {

        System.out.println(Messages.get("about.versionInfo", APP_NAME, APP_VERSION));

        // setup UI and look and feel
        if (OS.isMac()) {
            var appIcons = AppIcons.getApplicationIcons(AppIcons.Type.INSTALLER);
            Taskbar.getTaskbar().setIconImage(appIcons.getLast());
            FlatMacLightLaf.setup();
        } else {
            FlatIntelliJLaf.setup();
        }

        // default variables
        boolean uninstall = false;
        boolean autoStart = false;
        // The install location is fixed here, before parsing, because the source flags build
        // installers that capture it; no flag changes it.
        String targetDir = Path.of(System.getProperty("user.home"), ".cache/velo.port/app/starter").toString();
        // Used only if --log-level is absent or cannot be parsed, and it only sets the console
        // target; the window uses INFO.
        int logLevel = Logger.DEBUG;
        List<String> starterArgs = null;
        AbstractVPInstaller starterInstaller = null;
        // Created before parsing because the installers built from --fs-source and --http-source
        // write to it. Closing stays disabled until the real install runs.
        LogUI ui = new LogUI(Logger.INFO, Messages.get("ui.log.title"), true, AppIcons.Type.INSTALLER);
        ui.setCloseEnabled(false);
        ui.setCloseButtonText(Messages.get("ui.log.cancelInstallation"));

        // parse command line arguments
        for (String arg : args) {
            // Once --starter-args has been seen, every later argument is forwarded unparsed to the
            // started starter, even ones that look like installer flags.
            if (starterArgs != null) {
                starterArgs.add(arg);

            } else if (arg.equals(STARTER_ARGS_ARG)) {
                starterArgs = new ArrayList<>();

            } else if (arg.equals(AUTO_START_ARG)) {
                autoStart = true;

            } else if (arg.equals(UNINSTALL_ARG)) {
                uninstall = true;

            } else if (arg.startsWith(FILE_SOURCE_ARG)) {
                // The directory given after --fs-source gets "vp-starter" appended. If several
                // source flags appear, the last one replaces earlier ones.
                starterInstaller = new StarterInstaller(new FSDownloader(
                        Path.of(arg.substring(FILE_SOURCE_ARG.length()), "vp-starter")), targetDir, ui);
            } else if (arg.startsWith(HTTP_SOURCE_ARG)) {
                String url = arg.substring(HTTP_SOURCE_ARG.length());
                // A URL the user rejects ends the process with exit code 2 before anything is
                // installed.
                if (isUntrustedURL(url)) {
                    System.exit(2);
                }
                starterInstaller = new StarterInstaller(
                        new HTTPSDownloader(url + "/vp-starter"), targetDir, ui);

            } else if (arg.startsWith(LOG_LEVEL_ARG)) {
                try {
                    // parseUnsignedInt rejects a sign, so "--log-level=-1" prints a stack trace
                    // and keeps the default level instead of stopping.
                    logLevel = Integer.parseUnsignedInt(arg.substring(LOG_LEVEL_ARG.length()));
                } catch (NumberFormatException e) {
                    e.printStackTrace(System.err);
                }

            } else {
                System.err.println(Messages.get("error.unknownArgument", arg));
                System.exit(1);
            }
        }

        // Without an explicit source, the built-in HTTPS hosts are tried.
        if (starterInstaller == null) {
            starterInstaller = getInstaller(targetDir, ui);
        }

        // The manifest check decides whether the source can be used at all. When no source has it,
        // the program exits with code 1 before the window is shown or logging is set up.
        if (!starterInstaller.checkExistence("velo.port.starter.manifest")) {
            // no sources available: show error message
            JOptionPane.showMessageDialog(ui, Messages.get("error.noSourcesAvailable"), APP_NAME,
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // setup logging
        Logger.addTarget(new ConsoleLogTarget(logLevel));

        // show UI
        ui.setVisible(true);

        // Falls back to the localized default name when the installer reports none.
        String launcherName = starterInstaller.getLauncherName() != null ? starterInstaller.getLauncherName()
                : Messages.get("velo.port.launcher.name");

        // The --uninstall flag skips the prompt. Otherwise the prompt appears only when a starter
        // manifest is already installed; choosing Cancel there exits inside checkUninstall.
        if (uninstall || checkUninstall(targetDir, ui)) {
            // uninstall already installed program
            uninstall(launcherName, ui);
            System.exit(0);
        }

        // hide cache dir in windows
        hideCacheDir();

        // Any failure while removing the old starter or installing is logged, and the code goes
        // on. The later file-existence check then decides whether the starter can be launched.
        try {
            // when update: remove previous installation
            removePrevInstallation(targetDir, launcherName, ui);

            // install or update
            ui.setCloseEnabled(true);
            // Closing is enabled only while start() runs, so the button labelled as cancelling the
            // installation works just during the actual installation.
            starterInstaller.start();
        } catch (Exception e) {
            Logger.log(Logger.ERROR, e.getLocalizedMessage());
            e.printStackTrace(System.err);
        }

        // The launcher name is read again below, after the install has run, so a name available
        // only then is used for the launchers.
        ui.setCloseEnabled(false);
        // installation complete

        if (starterInstaller.getJREVersion() != null) {
            // The jar is expected directly in targetDir, and the Java executable is resolved from
            // the JRE version the installer reports.
            Path starterJarPath = Path.of(targetDir, "vp-starter.jar");
            Path javaPath = JREInstaller.getJavaExecutablePath(starterInstaller.getJREVersion());

            // install and start
            try {
                launcherName = starterInstaller.getLauncherName() != null ? starterInstaller.getLauncherName()
                        : Messages.get("velo.port.launcher.name");
                installLaunchers(starterJarPath, javaPath, launcherName);

            } catch (Exception e) {
                Logger.log(Logger.ERROR, e.getLocalizedMessage());
                e.printStackTrace(System.err);
            }

            // Launching is offered only if both files exist. Otherwise control falls through to
            // the finished state, so the user can read the log.
            if (Files.exists(starterJarPath) && Files.exists(javaPath)) {
                try {
                    if (shouldStart(autoStart, ui)) {
                        // The command is built as the Java executable, -jar, the jar path, and
                        // then any forwarded --starter-args values in their given order.
                        ArrayList<String> command = new ArrayList<>() {
                            {
                                add(javaPath.toString());
                                add("-jar");
                                add(starterJarPath.toString());
                            }
                        };
                        if (starterArgs != null) {
                            command.addAll(starterArgs);
                        }
                        ProcessBuilder pb = new ProcessBuilder(command);
                        // The working directory is the jar's folder, which is targetDir.
                        pb.directory(starterJarPath.getParent().toFile());
                        pb.start();
                    }
                    // Exits both after launching and after the user declines. Only an exception
                    // here reaches the finished state below.
                    System.exit(0);

                } catch (Exception e) {
                    Logger.log(Logger.ERROR, e.getLocalizedMessage());
                    e.printStackTrace(System.err);
                }
            }
        }

        // The close button now only closes the window, because installation is over; its label
        // comes from the core message bundle.
        Logger.log(Logger.INFO, Messages.get("log.finished"));
        ui.setCloseButtonText(de.welnerex.veloport.core.i18n.Messages.get("ui.log.button.close"));
        ui.addActionListener((e) -> {
            ui.close();
        });
        ui.setCloseEnabled(true);
    }

    /**
     * Returns false without a prompt for URLs with the fixed built-in prefix. Any other URL is
     * used only if the user answers Yes; No or closing the dialog count as untrusted.
     */
    private static boolean isUntrustedURL(String url) {
        if (url.startsWith("https://www.starter-host.example/start/")) {
            return false;
        }

        return JOptionPane.showConfirmDialog(null, Messages.get("ui.queryURL", url), APP_NAME,
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION;
    }

    /**
     * Returns true for uninstall and false for repair, and it asks only when a manifest exists in
     * the target directory.
     */
    private static boolean checkUninstall(String targetDir, LogUI ui) {
        if (!Files.exists(Path.of(targetDir, "velo.port.starter.manifest"))) {
            return false;
        }

        String[] buttons = { Messages.get("ui.message.button.uninstall"), Messages.get("ui.message.button.repair"),
                Messages.get("ui.message.button.cancel") };
        // The option index follows the button order: 0 uninstall, 1 repair (the default), 2
        // cancel. Closing the dialog returns -1.
        int res = JOptionPane.showOptionDialog(ui, Messages.get("query.uninstall"), APP_NAME,
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, // no custom Icon
                buttons, buttons[1] // default button title
        );
        // uninstall selected
        if (res == 0) {
            return true;
        }
        // repair selected
        if (res == 1) {
            return false;
        }
        // cancel install
        System.exit(0);
        // Needed only to satisfy the compiler, because the process has already exited for cancel
        // or a closed dialog.
        return false;
    }

    /**
     * The --auto-start flag skips the question. Otherwise only an explicit Yes starts the starter.
     */
    private static boolean shouldStart(boolean autostart, Window ui) {
        if (autostart) {
            return true;
        }

        int result = JOptionPane.showConfirmDialog(ui, Messages.get("ui.finishedQuery"), APP_NAME,
                JOptionPane.YES_NO_OPTION);
        return result == JOptionPane.YES_OPTION;
    }

    private static void hideCacheDir() {
        // windows only
        if (!OS.isWindows()) {
            return;
        }
        // The directory is created first so the attribute can be set even on a fresh install. The
        // DOS attribute view is used only on Windows, and a failure only leaves the folder
        // visible.
        Path path = Path.of(System.getProperty("user.home"), ".cache");
        try {
            Files.createDirectories(path);
            Files.setAttribute(path, "dos:hidden", true);
        } catch (IOException e) {
            // we can ignore this
        }
    }

    private static void uninstall(String launcherName, LogUI ui) {
        if (instancesRunning(ui)) {
            return;
        }

        // Uninstall deletes the whole velo.port cache folder, which is the parent of the starter
        // folder used for installing, so the app directory goes as well.
        String targetDir = Path.of(System.getProperty("user.home"), ".cache/velo.port").toString();
        removeInstallation(targetDir, Messages.get("log.deleteVPInst"), launcherName, ui);
        removeUserSettings(ui);
    }

    private static void removeUserSettings(LogUI ui) {
        String[] buttons = { Messages.get("ui.message.button.removeSettings"),
                Messages.get("ui.message.button.keepSettings") };
        // Index 0 is removing settings. Keep settings or closing the dialog (-1) both leave the
        // settings in place.
        int res = JOptionPane.showOptionDialog(ui, Messages.get("query.removeSettings"), APP_NAME,
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, // no custom Icon
                buttons, // the titles of buttons
                buttons[0]); // default button title
        // delete local settings on first button
        if (res != 0) {
            return;
        }

        Logger.log(Logger.DEBUG, Messages.get("log.deleteSettings"));
        // Both settings folders sit under the platform config root: AppData/Roaming on Windows and
        // .config elsewhere.
        Path[] settingPaths = new Path[] { getLocalSettingsPath().resolve("velo.port"),
                getLocalSettingsPath().resolve("velo.port-starter") };

        ArrayList<String> dirs = new ArrayList<>();
        for (Path path : settingPaths) {
            if (Files.exists(path)) {
                dirs.add(path.toString());
            }
        }

        // Returns if neither folder exists, so the delete is not started with an empty list.
        if (dirs.isEmpty()) {
            return;
        }

        // Every file is allowed to continue. An error other than a missing file shows a dialog
        // naming both folders, but the delete always goes on.
        FileDelete del = new FileDelete((p) -> DeleteProgressContinuation.CONTINUE, (e, d, f) -> {
            if (e != FileError.FILE_NOT_EXIST) {
                JOptionPane.showMessageDialog(ui,
                        Messages.get("error.deleteSettingsError", d, settingPaths[0], settingPaths[1]), APP_NAME,
                        JOptionPane.ERROR_MESSAGE);
            }
            // always ignore on err
            return DeleteErrorAction.IGNORE;
        });

        del.start(dirs, true);
    }

    private static Path getLocalSettingsPath() {
        if (OS.isWindows()) {
            return Path.of(System.getProperty("user.home"), "AppData", "Roaming");
        }

        return Path.of(System.getProperty("user.home"), ".config");
    }

    private static boolean instancesRunning(LogUI ui) {
        // check whether velo.port is still running
        SingleInstanceManager mngr = new SingleInstanceManager(Settings.user.read("starter.port", 43917));
        if (mngr.vpAlreadyStarted()) {
            JOptionPane.showMessageDialog(ui, Messages.get("error.mustCloseAllRunningVP"), APP_NAME,
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }
        return false;
    }

    /**
     * Removes a previous installation of the starter, if any.
     * @param targetDir starter installation directory.
     * @param launcherName velo.port launcher name.
     * @param ui the user interface.
     */
    private static void removePrevInstallation(String targetDir, String launcherName, LogUI ui)
            throws LauncherInstallerException {
        // Without a manifest the directory is treated as having no earlier starter, and nothing is
        // deleted.
        if (!Files.exists(Path.of(targetDir, "velo.port.starter.manifest"))) {
            return;
        }
        removeInstallation(targetDir, Messages.get("log.deletePrevStarter"), launcherName, ui);
    }

    private static void removeInstallation(String targetDir, String logMessage, String launcherName, LogUI ui) {
        // A missing directory means there is nothing to remove, so even the launchers stay as they
        // are.
        if (!Files.exists(Path.of(targetDir))) {
            return;
        }

        Logger.log(Logger.INFO, logMessage);

        // Launchers are removed before the files are deleted. An exception thrown here stops the
        // method before any file deletion.
        removeLaunchers(launcherName);

        // Each file is logged at debug level. The first error shows its absolute path and aborts
        // the whole delete.
        FileDelete del = new FileDelete((p) -> {
            Logger.log(Logger.DEBUG, Messages.get("log.deleteFile"), p.getPath());
            return DeleteProgressContinuation.CONTINUE;
        }, (e, d, f) -> {
            JOptionPane.showMessageDialog(ui, Messages.get("error.deletePrevInstError", f.getAbsolutePath()), APP_NAME,
                    JOptionPane.ERROR_MESSAGE);
            // abort on every error
            return DeleteErrorAction.ABORT;
        });
        del.start(targetDir, true);
    }

    /**
     * Installs the launchers for the starter and the config program.
     * @param starterJarPath path to the starter vp-starter.jar.
     * @param javaPath path to the Java executable.
     * @param starterName name of the starter launcher.
     * @throws LauncherInstallerException if installing the launchers failed. 
     */
    private static void installLaunchers(Path starterJarPath, Path javaPath, String starterName)
            throws LauncherInstallerException {
        Logger.log(Logger.INFO, Messages.get("log.creatingLaunchers"));

        // The installer is chosen by the current OS and gets the jar and Java paths the launchers
        // point at. The starter launcher is installed first, then the config launcher.
        LauncherInstaller installer = createLauncherInstaller(starterJarPath, javaPath);
        installer.installLauncher(starterName, null, true);
        installer.installConfigLauncher();
    }

    /**
     * Removes the launchers for the starter and the config program.
     * @param starterName name of the starter launcher.
     * @throws LauncherInstallerException if removing the launchers failed.
     */
    private static void removeLaunchers(String starterName) throws LauncherInstallerException {
        // Removing needs only the launcher names, so both paths are passed as null.
        LauncherInstaller installer = createLauncherInstaller(null, null);
        installer.removeLauncher(starterName);
        installer.removeConfigLauncher();
    }

    /**
     * Windows and macOS get their own installer class, and every other OS uses the Linux one.
     */
    private static LauncherInstaller createLauncherInstaller(Path starterJarPath, Path javaPath) {
        if (OS.isWindows()) {
            return new WindowsLauncherInstaller(starterJarPath, javaPath);

        } else if (OS.isMac()) {
            return new MacLauncherInstaller(starterJarPath, javaPath);
        }

        return new LinuxLauncherInstaller(starterJarPath, javaPath);
    }

    /**
     * Tries the built-in hosts in the listed order and stops at the first whose manifest exists.
     * If none has it, the last host's installer is returned anyway, and the manifest check in main
     * then exits.
     */
    private static AbstractVPInstaller getInstaller(String dstDir, LogUI ui) {
        String[] urls = new String[] { "https://www.starter-host.example/start/25/vp-starter",
                "https://www.mirror-host.example/start/25/vp-starter" };
        AbstractVPInstaller installer = null;

        for (String url : urls) {
            installer = new StarterInstaller(new HTTPSDownloader(url), dstDir, ui);
            if (installer.checkExistence("velo.port.starter.manifest")) {
                break;
            }
        }

        return installer;
    }
}
