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
 * Utility class for installing a JRE on the client.
 */
public final class JREInstaller {

    /**
     * Flag indicating the install process has been canceled manually.
     */
    private static final AtomicBoolean canceled = new AtomicBoolean(false);

    /**
     * Downloads a JRE of the given version and unpacks zip and .tgz achive into
     * {@code ~/.cache/velo.port/jre/<version>}. This operation is blocking.
     *
     * @param jreVersion desired JRE version.
     * @return whether the JRE was installed. This method returns false if the
     *         desired JRE version is already installed at its desired location
     *         or the installation has been canceled.
     * @throws IOException        if an I/O error occurs.
     */
    public static boolean start(String jreVersion, LogUI logUI, Runnable cleanup) throws IOException, URISyntaxException {
        // The cancel flag is static and shared by all calls, so it is cleared here; otherwise a
        // cancel from an earlier install would abort this one before the first entry.
        canceled.set(false);

        // Only install JRE if not already present
        if (Files.exists(getJavaExecutablePath(jreVersion))) return false;

        // Download
        Logger.log(Logger.INFO, Messages.get("log.downloadingJRE", jreVersion));
        // The quit handler only covers the download. It is removed in finally, before the close
        // listener for the install phase is added, so only one of the two is ever registered.
        ActionListener quitListener = null;
        if (logUI != null) {
            // Quitting while downloading runs the cleanup and closes the UI
            quitListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (cleanup != null) cleanup.run();
                    if (logUI != null) logUI.close();
                }
            };
            logUI.addActionListener(quitListener);
        }
        HTTPSTemurinDownloader downloader = new HTTPSTemurinDownloader();
        File file;
        try {
            file = downloader.download(jreVersion);
        } finally {
            if (logUI != null) logUI.removeActionListener(quitListener);
        }

        // Install
        String n = file.getName().toLowerCase();

        LogUICloseListener closeListener = null;
        if (logUI != null) {
            // Closing while installing cancels the installation
            closeListener = new LogUICloseListener(logUI.getTitle(), () -> canceled.set(true));
            logUI.addActionListener(closeListener);
        }

        try {
            Logger.log(Logger.INFO, Messages.get("log.installingJRE"));
            // The archive type comes only from the file name. Anything not ending in ".zip" is
            // read as a gzip tar.
            if (n.endsWith(".zip"))
                unzip(file, getInstallDir(jreVersion));
            else
                untarGz(file, getInstallDir(jreVersion));
        } finally {
            file.delete();
            if (logUI != null) logUI.removeActionListener(closeListener);
            // The flag is only set by the close listener, which exists only during unpacking, so a
            // cancel always removes the whole version directory. The archive was already deleted
            // above.
            if (canceled.get()) {
                // Remove all remains because we canceled in middle
                cleanup(new File(getInstallDir(jreVersion)));
                // Canceled, so we close the log UI
                if (logUI != null) logUI.close();
            }
        }
        // Returns false when canceled, after cleanup has run. An archive with no entries only logs
        // an error and still returns true.
        return !canceled.get();
    }

    /**
     * @param jreVersion JRE version.
     * @return the directory where the JRE would be installed (as a string).
     */
    public static String getInstallDir(String jreVersion) {
        // For example, version "21" with home /home/u gives /home/u/.cache/velo.port/jre/21.
        return Path.of(System.getProperty("user.home"), String.format(".cache/velo.port/jre/%s", jreVersion)).toString();
    }

    /**
     * Attempts to find the path to the java executable of the installed JRE.
     *
     * @param jreVersion The JRE version.
     * @return The path to the java executable. If the correct path cannot be
     * determined, then the desired path is returned.
     */
    public static Path getJavaExecutablePath(String jreVersion) {
        // Temurin unpacks into a subdir of the destination -- find it
        File[] dirs = new File(JREInstaller.getInstallDir(jreVersion)).listFiles(File::isDirectory);
        // Only the first directory that listFiles returns is used. With no subdirectory, the name
        // is empty and the path points at bin directly under the install dir, so a missing JRE
        // still yields a path that does not exist.
        String dir = dirs == null || dirs.length == 0 ? "" : dirs[0].getName();

        if (OS.isMac())
            return Path.of(JREInstaller.getInstallDir(jreVersion), dir, "Contents", "Home", "bin", FileSystem.getExecutableJavaName());
        else
            return Path.of(JREInstaller.getInstallDir(jreVersion), dir, "bin", FileSystem.getExecutableJavaName());
    }

    /**
     * Depth-first: files are deleted before their directory. Delete failures are ignored, so a
     * directory that still holds anything stays in place.
     */
    private static void cleanup(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory())
                cleanup(file);
            else
                file.delete();
        }
        dir.delete();
    }

    private static void unzip(File zipFile, String targetDir) throws IOException {
        try (FileInputStream in = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            int counter = 0;

            // Cancellation is checked before each entry, so an entry that is already being copied
            // is always finished first.
            while (!canceled.get() && (entry = zis.getNextEntry()) != null) {
                Logger.log(Logger.INFO, Messages.get("log.installingFile", entry.getName()));
                counter++;

                Path targetPath = resolveEntryPath(targetDir, entry.getName());

                if (entry.isDirectory()) {
                    Files.createDirectories(targetPath);
                } else {
                    // Ensure parent directories exist
                    Files.createDirectories(targetPath.getParent());

                    // Copy data
                    Files.copy(zis, targetPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }

            if (counter == 0)
                Logger.log(Logger.ERROR, Messages.get("log.cannotReadJREArchive"));
        }
    }

    private static void untarGz(File file, String targetDir) throws IOException {
        try (FileInputStream fi = new FileInputStream(file);
             BufferedInputStream bi = new BufferedInputStream(fi);
             GzipCompressorInputStream gzi = new GzipCompressorInputStream(bi);
             TarArchiveInputStream tai = new TarArchiveInputStream(gzi)) {
            TarArchiveEntry entry;
            int counter = 0;

            while (!canceled.get() && (entry = tai.getNextEntry()) != null) {
                Logger.log(Logger.INFO, Messages.get("log.installingFile", entry.getName()));
                counter++;

                Path targetPath = resolveEntryPath(targetDir, entry.getName());

                if (entry.isDirectory()) {
                    // Create directory
                    Files.createDirectories(targetPath);
                    continue;
                }

                // Ensure parent directories exist
                Files.createDirectories(targetPath.getParent());

                // Copy data
                try (OutputStream out = Files.newOutputStream(targetPath)) {
                    // The tar stream ends at the boundary of the current entry, so only this
                    // file's data is written.
                    tai.transferTo(out);
                }

                // Set permissions
                if (!OS.isWindows())
                    Files.setPosixFilePermissions(targetPath, modeToPermissions(entry.getMode()));
            }

            if (counter == 0)
                Logger.log(Logger.ERROR, Messages.get("log.cannotReadJREArchive"));
        }
    }

    /**
     * Rejects entries whose normalized path leaves the target dir. For example, with target
     * /home/u/.cache/velo.port/jre/17, the entry "../18/bin/java" becomes .../jre/18/bin/java,
     * which is not under the base, so an IOException is thrown. Path.startsWith compares whole
     * name elements, so a sibling dir "17x" does not match "17".
     */
    private static Path resolveEntryPath(String targetDir, String entryName) throws IOException {
        Path base = Path.of(targetDir).toAbsolutePath().normalize();
        Path targetPath = Path.of(targetDir, entryName).normalize();
        if (!targetPath.toAbsolutePath().normalize().startsWith(base))
            throw new IOException("Archive entry is outside the target directory: " + entryName);
        return targetPath;
    }

    /**
     * Convert the file mode to Unix permissions.
     *
     * @param mode the file mode.
     * @return the Unix file permissions.
     */
    private static Set<PosixFilePermission> modeToPermissions(int mode) {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);

        // Masks are octal. For example, mode 0755 gives owner rwx, group r-x and others r-x. Bits
        // above 0777, such as setuid or file type, are ignored.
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
