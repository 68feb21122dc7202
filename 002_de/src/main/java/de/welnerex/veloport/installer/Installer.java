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

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class Installer {
    // ########### settings ###########
    public static final String APP_VERSION = "1.0.0";
    public static final String APP_NAME = "velo.port Installer";
    // ########### settings ###########
    private static final String  UNINSTALL_ARG = "--uninstall",
                                 AUTO_START_ARG = "--auto-start",
                                 FILE_SOURCE_ARG = "--fs-source=",
                                 HTTP_SOURCE_ARG = "--http-source=",
                                 LOG_LEVEL_ARG = "--log-level=";
    
    
    public static void main(String[] args) {
        System.out.println(Messages.get("about.versionInfo", APP_NAME, APP_VERSION));

        if (OS.isMac()) {
            List<Image> appIcons = AppIcons.getApplicationIcons(AppIcons.Type.INSTALLER);
            Taskbar.getTaskbar().setIconImage(appIcons.getLast());
            FlatMacLightLaf.setup();
        } else {
            FlatIntelliJLaf.setup();
        }
        
        boolean uninstall = false, autoStart = false;
        String targetDir = Path.of(System.getProperty("user.home"), ".cache/velo.port/app/starter").toString();
        int logLevel = Logger.DEBUG;

        AbstractVPInstaller starterInstaller = null;

        // ***** LogUI *****
        LogUI ui = new LogUI(Logger.INFO, Messages.get("ui.log.title"), true);
        ui.setCloseEnabled(false);
        ui.setCloseButtonText(Messages.get("ui.log.cancelInstallation"));

        // ***** commandline arguments *****
        for (String arg:args) {
            if (arg.equals(AUTO_START_ARG)) {
                // automatically start velo.port after finishing the installation process.
                autoStart = true;
            } else if (arg.equals(UNINSTALL_ARG)) {
                uninstall = true;
            } else if (arg.startsWith(FILE_SOURCE_ARG)) {
                starterInstaller = new StarterInstaller(
                        new FSDownloader(Path.of(arg.substring(FILE_SOURCE_ARG.length()), "vp-starter")), 
                        targetDir, ui);
            } else if (arg.startsWith(HTTP_SOURCE_ARG)) {
                starterInstaller = new StarterInstaller(
                        new HTTPSDownloader(arg.substring(HTTP_SOURCE_ARG.length()) + "/vp-starter"), 
                        targetDir, ui);
            } else if (arg.startsWith(LOG_LEVEL_ARG)) {
                try {
                    logLevel = Integer.parseUnsignedInt(arg.substring(LOG_LEVEL_ARG.length()));
                } catch (NumberFormatException e) {
                    e.printStackTrace(System.err);
                }
            } else {
                System.err.println(Messages.get("error.unknownArgument", arg));
                System.exit(1);
            }
        }

        Logger.addTarget(new ConsoleLogTarget(logLevel));
        ui.setVisible(true);

        // use default source
        if (starterInstaller == null) {
            starterInstaller = new StarterInstaller(new HTTPSDownloader("https://www.product-site.example/start/25/vp-starter"), targetDir, ui);
        }

        // name of the launcher and the config program.
        String launcherName = starterInstaller.getLauncherName()!= null ? starterInstaller.getLauncherName() : Messages.get("velo.port.launcher.name");

        // ***** uninstall *****
        if (uninstall || checkUninstall(targetDir, ui)) {
            uninstall(launcherName, ui);
            ui.setCloseEnabled(true);
            ui.close();
        }

        hideCacheDir();

        // ***** delete installation files of previous versions *****
        try {
            removePrevInstallation(targetDir, launcherName, ui);
            ui.setCloseEnabled(true);
            starterInstaller.start();
        } catch (Exception e) {
            Logger.log(Logger.ERROR, e.getLocalizedMessage());
            e.printStackTrace(System.err);
        }

        // ***** install launchers *****
        ui.setCloseEnabled(false);
        if (starterInstaller.getJREVersion() != null) {
            Path starterJarPath = Path.of(targetDir, "vp-starter.jar");
            Path javaPath = JREInstaller.getJavaExecutablePath(starterInstaller.getJREVersion());
            try {
                launcherName = starterInstaller.getLauncherName() !=null ? starterInstaller.getLauncherName() : Messages.get("velo.port.launcher.name");
                installLaunchers(starterJarPath, javaPath, launcherName);
            } catch (Exception e) {
                Logger.log(Logger.ERROR, e.getLocalizedMessage());
                e.printStackTrace(System.err);
            }
            
            // ***** autostart starter *****
            if (Files.exists(starterJarPath) && Files.exists(javaPath)) {
                try {
                    if (shouldStart(autoStart, ui)) {
                        ProcessBuilder pb = new ProcessBuilder(javaPath.toString(), "-jar", starterJarPath.toString());
                        pb.directory(starterJarPath.getParent().toFile());
                        pb.start();
                    }
                    System.exit(0);
                } catch (Exception e) {
                    Logger.log(Logger.ERROR, e.getLocalizedMessage());
                    e.printStackTrace(System.err);
                }
            }
        }

        Logger.log(Logger.INFO, Messages.get("log.finished"));
        ui.setCloseButtonText(de.welnerex.veloport.core.i18n.Messages.get("ui.log.button.close"));
        ui.addActionListener((e) -> ui.close());
        ui.setCloseEnabled(true);
    }
    
    
    private static boolean checkUninstall(String targetDir, LogUI ui) {
        if (!Files.exists(Path.of(targetDir, "velo.port.starter.manifest"))) {
            return false;
        }

        String[] buttons = {Messages.get("ui.message.button.uninstall"), Messages.get("ui.message.button.repair"), Messages.get("ui.message.button.cancel")};
        int res = JOptionPane.showOptionDialog(ui, 
                                               Messages.get("query.uninstall"), APP_NAME, 
                                               JOptionPane.DEFAULT_OPTION, 
                                               JOptionPane.INFORMATION_MESSAGE,
                                               null, 
                                               buttons, 
                                               buttons[1]);

        if (res == JOptionPane.YES_OPTION) {
            return true;
        }

        if (res == JOptionPane.NO_OPTION) {
            return false;
        }
        
        System.exit(0);
        
        return false;
    }

    private static boolean shouldStart(boolean autostart, Window ui) {
        if (autostart) {
            return true;
        }

        int result = JOptionPane.showConfirmDialog(ui, Messages.get("ui.finishedQuery"), APP_NAME, JOptionPane.YES_NO_OPTION);
        return result == JOptionPane.YES_OPTION;
    }
    



    private static void hideCacheDir() {
        if (!OS.isWindows()) {
            return;
        }

        Path path = Path.of(System.getProperty("user.home"), ".cache");
        try {
            Files.createDirectories(path);
            Files.setAttribute(path, "dos:hidden", true);
        } catch (IOException ignored) {
        }
    }
    

    private static void uninstall(String launcherName, LogUI ui) {
        if (instancesRunning(ui)) {
            return;
        }

        String targetDir = Path.of(System.getProperty("user.home"), ".cache/velo.port").toString();
        removeInstallation(targetDir, Messages.get("log.deleteVPInst"), launcherName, ui);
        removeUserSettings(ui);
    }

    private static void removeUserSettings(LogUI ui) {
        String[] buttons = {Messages.get("ui.message.button.removeSettings"), Messages.get("ui.message.button.keepSettings")};
        int res = JOptionPane.showOptionDialog(ui,
                                               Messages.get("query.removeSettings"), APP_NAME,
                                               JOptionPane.DEFAULT_OPTION,
                                               JOptionPane.INFORMATION_MESSAGE,
                                               null,
                                               buttons,
                                               buttons[0]);
        
        if (res != JOptionPane.YES_OPTION) {
            return;
        }
        
        Logger.log(Logger.DEBUG, Messages.get("log.deleteSettings"));
        
        Path[] settingPaths = new Path[]{getLocalSettingsPath().resolve("velo.port"), getLocalSettingsPath().resolve("velo.port-starter")};
        ArrayList<String> dirs = new ArrayList<>();
        for (Path path:settingPaths) {
            if (Files.exists(path)) {
                dirs.add(path.toString());
            }
        }

        if (dirs.isEmpty()) {
            return;
        }
        
        FileDelete del = 
                new FileDelete((p) -> {return DeleteProgressContinuation.CONTINUE;},
                               (e,d,f) -> {
                                    if (e != FileError.FILE_NOT_EXIST) {
                                        JOptionPane.showMessageDialog(ui,
                                                                      Messages.get("error.deleteSettingsError", d, settingPaths[0], settingPaths[1]),
                                                                      APP_NAME,
                                                                      JOptionPane.ERROR_MESSAGE);
                                    }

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
        SingleInstanceManager mngr = new SingleInstanceManager(Settings.user.read("starter.port", 43917));
        if (mngr.vpAlreadyStarted()) {
            JOptionPane.showMessageDialog(ui,
                                          Messages.get("error.mustCloseAllRunningVP"),
                                          APP_NAME,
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
    private static void removePrevInstallation(String targetDir, String launcherName, LogUI ui) throws LauncherInstallerException {
        // the manifest normally indicates a previous installation of the starter.
        if (!Files.exists(Path.of(targetDir, "velo.port.starter.manifest"))) {
            return;
        }
        
        removeInstallation(targetDir, Messages.get("log.deletePrevStarter"), launcherName, ui);
    }
    
    private static void removeInstallation(String targetDir, String logMessage, String launcherName, LogUI ui) {
        if (!Files.exists(Path.of(targetDir))) {
            return;
        }

        Logger.log(Logger.INFO, logMessage);
        removeLaunchers(launcherName);
        
        FileDelete del = 
                new FileDelete((p) -> {
                                    Logger.log(Logger.DEBUG, Messages.get("log.deleteFile"), p.getPath());
                                    return DeleteProgressContinuation.CONTINUE;
                               },
                               (e, d, f) -> {
                                    JOptionPane.showMessageDialog(ui,
                                                                  Messages.get("error.deletePrevInstError", f.getAbsolutePath()),
                                                                  APP_NAME,
                                                                  JOptionPane.ERROR_MESSAGE);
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
    private static void installLaunchers(Path starterJarPath, Path javaPath, String starterName) throws LauncherInstallerException {
        Logger.log(Logger.INFO, Messages.get("log.creatingLaunchers"));
        LauncherInstaller installer = creteLauncher(starterJarPath, javaPath);
        installer.installLauncher(starterName, null, true);
        installer.installConfigLauncher();
    }

    /**
     * Removes the launchers for the starter and the config program.
     * @param starterName name of the starter launcher.
     * @throws LauncherInstallerException if removing the launchers failed.
     */
    private static void removeLaunchers(String starterName) throws LauncherInstallerException {
        LauncherInstaller installer = creteLauncher(null, null);
        installer.removeLauncher(starterName);
        installer.removeConfigLauncher();
    }
    
    
    private static LauncherInstaller creteLauncher(Path starterJarPath, Path javaPath) {
        if (OS.isWindows()) {
            return new WindowsLauncherInstaller(starterJarPath, javaPath);
        }

        if (OS.isMac()) {
            return new MacLauncherInstaller(starterJarPath, javaPath);
        }

        return new LinuxLauncherInstaller(starterJarPath, javaPath);
    }
}
