package de.welnerex.veloport.core.install;

import de.pelbeza.core.OS;
import de.welnerex.veloport.core.download.HTTPSTemurinDownloader;
import de.welnerex.veloport.core.gui.LogUI;
import de.welnerex.veloport.core.gui.LogUICloseListener;
import de.welnerex.veloport.core.i18n.Messages;
import de.welnerex.veloport.core.logging.Logger;
import de.welnerex.veloport.core.util.FileSystem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Installer for the Java Runtime environment.
 */
public final class JREInstaller {

    /**
     * Flag indicating the install process has been canceled manually.
     */
    private static final AtomicBoolean canceled = new AtomicBoolean(false);

    /**
     * Installs the JRE, if it is not installed yet.
     *
     * @param jreVersion the JRE version to be installed.
     * @param logUI      where messages are written to.
     * @param cleanup    Runnable that is run (if non-null) when the Log UI is quit while the JRE is downloaded.
     * @return true, if a JRE has been installed.
     * @throws IOException        if any error occurs.
     * @throws URISyntaxException if the download location contains syntax errors.
     */
    public static boolean start(String jreVersion, LogUI logUI, Runnable cleanup) throws IOException, URISyntaxException {

        canceled.set(false);

        // Don't download JRE if the correct version has been installed already.
        if (Files.exists(getJavaExecutablePath(jreVersion))) {
            return false;
        }

        Logger.log(2, Messages.get("log.downloadingJRE", jreVersion));

        class QuitListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (cleanup != null) cleanup.run();
                logUI.close();
            }
        }
        QuitListener quitListener = new QuitListener();
        logUI.addActionListener(quitListener);
        HTTPSTemurinDownloader downloader = new HTTPSTemurinDownloader();
        File file = downloader.download(jreVersion);
        String name = file.getName().toLowerCase();
        logUI.removeActionListener(quitListener);

        LogUICloseListener closeListener = new LogUICloseListener(logUI.getTitle(), () -> canceled.set(true));
        logUI.addActionListener(closeListener);
        try {
            Logger.log(2, Messages.get("log.installingJRE"));
            if (name.endsWith(".zip")) {
                unzip(file, getInstallDir(jreVersion));
            } else {
                untarGz(file, getInstallDir(jreVersion));
            }
        } finally {
            file.delete();
            logUI.removeActionListener(closeListener);
            if (canceled.get()) {
                cleanup(new File(getInstallDir(jreVersion)));
                logUI.close();
            }
        }
        return true;
    }

    /**
     * Returns the path where the JRE shall be installed.
     *
     * @return the path where the JRE shall be installed.
     */
    public static String getInstallDir(String jreVersion) {
        return Path.of(System.getProperty("user.home"), String.format(".cache/velo.port/jre/%s", jreVersion)).toString();
    }

    /**
     * @return path to the java executable used to run the JAR for the given version.
     */
    public static Path getJavaExecutablePath(String jreVersion) {
        File[] dirs = new File(getInstallDir(jreVersion)).listFiles(File::isDirectory);
        String dir = dirs == null || dirs.length == 0 ? "" : dirs[0].getName();
        if (OS.isMac()) {
            return Path.of(getInstallDir(jreVersion), dir, "Contents", "Home", "bin", FileSystem.getExecutableJavaName());
        } else {
            return Path.of(getInstallDir(jreVersion), dir, "bin", FileSystem.getExecutableJavaName());
        }
    }

    private static void cleanup(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                cleanup(file);
            } else {
                file.delete();
            }
        }
    }

    private static void unzip(File zipFile, String targetDir) throws IOException {

        Path rootPath = Path.of(targetDir).normalize();
        try (FileInputStream in = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            int counter = 0;
            while (!canceled.get() && (entry = zis.getNextEntry()) != null) {
                Logger.log(2, Messages.get("log.installingFile", entry.getName()));
                counter++;
                Path targetPath = Path.of(targetDir, entry.getName()).normalize();
                // Skip entries that would be extracted outside the target dir.
                if (!targetPath.startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(targetPath);
                } else {
                    Files.createDirectories(targetPath.getParent());
                    Files.copy(zis, targetPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
            if (counter == 0) {
                Logger.log(1, Messages.get("log.cannotReadJREArchive"));
            }
        }
    }

    private static void untarGz(File file, String targetDir) throws IOException {

        Path rootPath = Path.of(targetDir).normalize();
        try (FileInputStream fi = new FileInputStream(file);
             BufferedInputStream bi = new BufferedInputStream(fi);
             GzipCompressorInputStream gzi = new GzipCompressorInputStream(bi);
             TarArchiveInputStream tai = new TarArchiveInputStream(gzi)) {
            TarArchiveEntry entry;
            int counter = 0;
            while (!canceled.get() && (entry = tai.getNextEntry()) != null) {
                Logger.log(2, Messages.get("log.installingFile", entry.getName()));
                counter++;
                Path targetPath = Path.of(targetDir, entry.getName()).normalize();
                // Skip entries that would be extracted outside the target dir.
                if (!targetPath.startsWith(rootPath)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(targetPath);
                } else {
                    Files.createDirectories(targetPath.getParent());
                    try (OutputStream out = Files.newOutputStream(targetPath)) {
                        tai.transferTo(out);
                    }
                    if (!OS.isWindows()) {
                        Files.setPosixFilePermissions(targetPath, modeToPermissions(entry.getMode()));
                    }
                }
            }
            if (counter == 0) {
                Logger.log(1, Messages.get("log.cannotReadJREArchive"));
            }
        }
    }

    private static Set<PosixFilePermission> modeToPermissions(int mode) {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        if ((mode & 0400) != 0) perms.add(PosixFilePermission.OWNER_READ);
        if ((mode & 0200) != 0) perms.add(PosixFilePermission.OWNER_WRITE);
        if ((mode & 0100) != 0) perms.add(PosixFilePermission.OWNER_EXECUTE);
        if ((mode & 0040) != 0) perms.add(PosixFilePermission.GROUP_READ);
        if ((mode & 0020) != 0) perms.add(PosixFilePermission.GROUP_WRITE);
        if ((mode & 0010) != 0) perms.add(PosixFilePermission.GROUP_EXECUTE);
        if ((mode & 0004) != 0) perms.add(PosixFilePermission.OTHERS_READ);
        if ((mode & 0002) != 0) perms.add(PosixFilePermission.OTHERS_WRITE);
        if ((mode & 0001) != 0) perms.add(PosixFilePermission.OTHERS_EXECUTE);
        return perms;
    }
}
