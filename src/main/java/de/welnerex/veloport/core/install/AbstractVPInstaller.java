package de.welnerex.veloport.core.install;

import de.pelbeza.core.csv.CsvInputStreamReader;
import de.pelbeza.core.util.FileNames;
import de.pelbeza.core.util.Strings;
import de.welnerex.veloport.core.download.Downloader;
import de.welnerex.veloport.core.gui.LogUI;
import de.welnerex.veloport.core.gui.LogUICloseListener;
import de.welnerex.veloport.core.i18n.Messages;
import de.welnerex.veloport.core.logging.Logger;
import de.welnerex.veloport.core.util.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for installing a VP version into a folder.
 */
public abstract class AbstractVPInstaller {

    /**
     * Download extension for files until the final name is determined and the file is renamed.
     */
    private static final String DOWNLOADED_EXTENSION = ".vpd";

    /**
     * Extension to be added to an installed file in order to rename it before installing the newer version.
     */
    private static final String RENAMED_ORG_EXTENSION = ".vpo";

    /**
     * File info
     */
    private static class FileInfo {

        /**
         * Path to the file relative to the source dir.
         */
        public final String srcPath;

        /**
         * SHA-256 checksum for the file.
         */
        public final String chkSum;

        /**
         * Last modified timestamp for the file.
         */
        public final Instant timestamp;

        /**
         * Constructor
         * @param srcPath path to the file relative to the source dir.
         * @param chkSum SHA-256 checksum for the file.
         * @param timestamp last modified timestamp for the file.
         */
        private FileInfo(String srcPath, String chkSum, Instant timestamp) {
            this.srcPath = srcPath;
            this.chkSum = chkSum;
            this.timestamp = timestamp;
        }

        /**
         * Equality ignores chkSum. Files with the same path and timestamp count as the same file,
         * and Differences uses this to skip unchanged files.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FileInfo o) {
                return srcPath.equals(o.srcPath) && timestamp.equals(o.timestamp);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares.
            return Objects.hash(srcPath, timestamp);
        }
    }

    /**
     * Files to be updated and files to be deleted as result of a differences list comparison.
     */
    private static class Differences {

        /**
         * File to be added or updated.
         * Files that have the same last modified timestamp can be assumed to be identical and therefore need not be updated.
         */
        private final List<FileInfo> updates;

        /**
         * File to be deleted.
         */
        private final List<FileInfo> deletes = new ArrayList<>();

        /**
         * Constructor
         * @param orgFiles the file list before the update. Can be null, if no installation has taken place before.
         * @param newFiles the file list after the update.
         */
        public Differences(List<FileInfo> orgFiles, List<FileInfo> newFiles) {
            // Without an old manifest every new file is an update and nothing is deleted.
            if (orgFiles == null) {
                this.updates = newFiles;
            } else {
                this.updates = new ArrayList<>();
                // This is a merge of two lists, and both must be sorted by srcPath, as
                // getFileListFromManifest returns them. Example: old [a, b] and new [b, c], with
                // b's timestamp changed, give deletes [a] and updates [b, c].
                for (int o = 0, n = 0; o < orgFiles.size() || n < newFiles.size(); ) {
                    FileInfo orgFile = o < orgFiles.size() ? orgFiles.get(o) : null;
                    FileInfo newFile = n < newFiles.size() ? newFiles.get(n) : null;
                    // Either the old path sorts first or the new list is used up, so the file is
                    // gone from the new version.
                    if (newFile == null || orgFile != null && orgFile.srcPath.compareTo(newFile.srcPath) < 0) {
                        deletes.add(orgFile);
                        o++;
                    } else if (orgFile == null || newFile.srcPath.compareTo(orgFile.srcPath) < 0) {
                        updates.add(newFile);
                        n++;
                    } else {
                        // The same path appears in both lists, and the file is updated only if its
                        // timestamp differs.
                        if (!newFile.equals(orgFile)) {
                            updates.add(newFile);
                        }
                        o++;
                        n++;
                    }
                }
            }
        }

        /**
         * @return the files to be added or updated.
         */
        public List<FileInfo> getUpdates() {
            // These are read-only views over the same lists. start also reads the fields directly.
            return Collections.unmodifiableList(updates);
        }

        /**
         * @return the files to be deleted.
         */
        public List<FileInfo> getDeletes() {
            return Collections.unmodifiableList(deletes);
        }
    }

    /**
     * Abort flag for the thread used to run the installer.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);

    /**
     * Platform specific downloader.
     */
    private final Downloader downloader;

    /**
     * Target directory to install into.
     */
    private final String targetDir;

    /**
     * UI for querying the user. Can be null.
     */
    private final LogUI logUI;

    /**
     * JRE version used when installing the current VP version.
     */
    private String orgJREVersion;

    /**
     * JRE version used for running the JAR file afterward.
     */
    private String newJREVersion;

    /**
     * Name of the previously installed VP
     */
    private String orgVPName;

    /**
     * Name of the VP version to be installed
     */
    private String newVPName;

    /**
     * Indicates if the JRE has been installed or updated while reading the downloaded manifest.
     */
    private boolean updated;

    /**
     * Constructor
     * @param downloader the downloader to be used.
     * @param targetDir the directory to download into.
     * @param logUI the UI used to querying the user.
     */
    protected AbstractVPInstaller(Downloader downloader, String targetDir, LogUI logUI) {
        // logUI may be null. start then runs without a cancel listener and without toggling the
        // close button.
        Objects.requireNonNull(downloader, "downloader must not be null.");
        if (Strings.isNullOrBlank(targetDir)) {
            throw new IllegalArgumentException("targetDir must not be null or blank.");
        }
        this.downloader = downloader;
        this.targetDir = targetDir;
        this.logUI = logUI;
    }

    /**
     * Checks if a file is available at the source location.
     *
     * @param fileName the name of the file.
     * @return true, if the file is available at source location.
     */
    public boolean checkExistence(String fileName) {

        return downloader.checkExistence(fileName);
    }

    /**
     * Downloads & installs the new version if necessary.
     * <ul>
     *     <li>Download the manifest for the new VP-Version</li>
     *     <li>If VP version does not exist locally, install it
     *     <li>If it does exist, check which files have changed and install those changes only</li>
     * </ul>
     *
     * @return true, if the installation has been completed successfully and false, if it has been aborted manually.
     * @throws Exception if any error occurs.
     */
    public boolean start() throws Exception {

        // Reset so that a cancel from an earlier run does not stop this one.
        canceled.set(false);

        // Create a close listener for the Log UI but don't add it yet.
        LogUICloseListener closeListener = logUI != null ?
                new LogUICloseListener(logUI.getTitle(), () -> canceled.set(true)) : null;

        Path targetPath = Path.of(targetDir);
        // downloadManifest installs the JRE as soon as the new manifest names one. This happens
        // before the cancel listener is attached.
        try {

            // Get the file list of the update from the source archive.
            List<FileInfo> files = downloadManifest();

            // Add the close listener. Will be removed again in the finally clause.
            if (logUI != null) logUI.addActionListener(closeListener);

            // Abort if there is nothing to do.
            Differences diff = getDiff(files);
            // Nothing has changed, so only the downloaded manifest copy with .vpd is left to
            // remove. The result tells whether updated was set while the JRE was installed.
            if (diff.updates.isEmpty() && diff.deletes.isEmpty()) {
                deleteFiles(targetPath, DOWNLOADED_EXTENSION);// Manifest has been downloaded before.
                return updated; // updated is set by installJRE
            }

            // Start installation
            Logger.log(Logger.DEBUG, Messages.get("log.installInto", targetPath));
            Logger.log(Logger.INFO, Messages.get("log.updatingVP"));

            // Download all new or updated files from the archive and verify their checksums.
            for (FileInfo file : diff.getUpdates()) {
                // Each file is downloaded beside its target with .vpd appended, e.g. lib/a.jar
                // goes to lib/a.jar.vpd. Installed files stay untouched until every download has
                // been checked.
                Path path = Path.of(targetDir, file.srcPath + DOWNLOADED_EXTENSION);
                Logger.log(Logger.INFO, Messages.get("log.installingFile", file.srcPath));
                downloader.download(file.srcPath, path);
                // Any exception from the download or the check reaches the catch below. That catch
                // deletes all .vpd files and rethrows.
                Security.verifyCheckSum(path, Security.SHA_256, file.chkSum);
                // Cancel is checked only after each file, so a download already running finishes
                // first.
                if (canceled.get()) {
                    cleanup(targetPath);
                    return false;
                }
            }
            // From here on, files are swapped in place. Closing is disabled so the swap cannot be
            // interrupted, and the finally block enables it again.
            enableClose(false);

            // Rename all downloaded files to their original name and delete the old ones.
            Logger.log(Logger.INFO, Messages.get("log.finishInstallation"));
            // Files are renamed first and the manifest last. Renaming the manifest marks the
            // install as finished, so a failure before that keeps the old manifest.
            renameDownloadedFiles(diff.updates);
            renameManifest();
            // Old copies kept as .vpo and files dropped from the version are removed last.
            // Failures here only leave files behind.
            try {
                deleteWastedFiles(diff.getDeletes());
                deleteFiles(targetPath, RENAMED_ORG_EXTENSION);
            } catch (Exception e) {
                // Errors during deletion of old files don't do any harm.
                // Therefore no error handling is necessary. Just print the message for the developer.
                e.printStackTrace(System.err);
            }
            // This is also reached when a cancel was requested after the last download was
            // checked.
            return true;

        } catch (Exception e) {
            Logger.log(Logger.ERROR, Messages.get("log.errorOccurred"));
            // Restores the names read from the old manifest and removes every .vpd file under the
            // target folder.
            cleanup(targetPath);
            throw e;
        } finally {
            // Runs on every exit, including the early returns, so the listener is never left
            // attached.
            if (logUI != null) logUI.removeActionListener(closeListener);
            enableClose(true);
        }
    }

    /**
     * Called if downloading or installing the VP version is not possible or has been aborted manually.
     *
     * @param targetPath path to the folder the VP version has to be installed to.
     */
    private void cleanup(Path targetPath) {
        // The getters return the old manifest's values again. If those are null, the getters read
        // the installed manifest anew.
        newJREVersion = orgJREVersion;
        newVPName = orgVPName;
        deleteFiles(targetPath, DOWNLOADED_EXTENSION);
    }

    /**
     * @return the JRE version required when running the jar, null, if any error occurs.
     */
    public String getJREVersion() {
        // The value is cached after the first successful read. A missing manifest or failed read
        // leaves it null, so later calls try again.
        if (newJREVersion == null) {
            try {
                newJREVersion = readJREFromManifest();
            } catch (IOException ignore) {
            }
        }
        return newJREVersion;
    }

    /**
     * @return the name of the VP, null, if any error occurs.
     */
    public String getLauncherName() {
        // Cached like the JRE version. Null leads to a new read on the next call.
        if (newVPName == null) {
            try {
                newVPName = readVPNameFromManifest();
            } catch (IOException ignore) {
            }
        }
        return newVPName;
    }

    /**
     * @return the name of the manifest file.
     */
    protected abstract String getManifestFileName();

    /**
     * Enables / disabled the close button of the Log UI, if available
     *
     * @param enable if true, the button will be enabled.
     */
    private void enableClose(boolean enable) {
        if (logUI != null) logUI.setCloseEnabled(enable);
    }

    /**
     * Reads the VP name from a previously installed local manifest file.
     *
     * @return the VP name or null, if no installed version is available (and therefore nothing has to be updated).
     */
    private String readVPNameFromManifest() throws IOException {

        return readInfoFromManifest("#vp-name=");
    }

    /**
     * Reads the JRE version from a previously installed local manifest file.
     *
     * @return the JRE version or null, if no installed version is available (and therefore nothing has to be updated).
     */
    private String readJREFromManifest() throws IOException {

        return readInfoFromManifest("#jre=");
    }

    /**
     * Reads the value of the line starting with the given prefix from a previously installed local manifest file.
     *
     * @return the value or null, if no installed version is available or the prefix is not found.
     */
    private String readInfoFromManifest(String prefix) throws
                                                      IOException {
        // Reads the installed manifest, not the .vpd copy. The first matching line wins, and only
        // its first CSV field is used, so a value containing a comma must be quoted.
        Path manifestPath = Path.of(targetDir, getManifestFileName());
        if (!Files.exists(manifestPath)) return null;
        try (FileInputStream in = new FileInputStream(manifestPath.toFile());
             CsvInputStreamReader reader = new CsvInputStreamReader(in, StandardCharsets.UTF_8)) {
            while (reader.ready()) {
                List<String> line = reader.readLine();
                // Empty lines are skipped because getFirst would throw on an empty list.
                if (line.isEmpty()) continue;
                if (line.getFirst().startsWith(prefix)) {
                    return line.getFirst().substring(prefix.length()).trim();
                }
            }
        }
        return null;
    }

    /**
     * Downloads and parses the manifest.
     *
     * @return A list of all files, the artifact consists of.
     * @throws IOException        if any error occurs.
     */
    private List<FileInfo> downloadManifest() throws IOException, URISyntaxException {

        Logger.log(Logger.DEBUG, Messages.get("log.downloadManifest"));
        // The manifest is saved under a .vpd name, so the installed manifest stays unchanged until
        // renameManifest.
        Path targetPath = Path.of(targetDir, getManifestFileName() + DOWNLOADED_EXTENSION);
        downloader.download(getManifestFileName(), targetPath);
        // true: the new manifest's "#jre=" line installs the JRE while it is being parsed.
        return getFileListFromManifest(targetPath, true);
    }

    /**
     * Gets the list / content of the manifest file.
     *
     * @param manifestPath path to the manifest file.
     * @return the file list.
     * @throws IOException        if the manifest cannot be downloaded or read.
     */
    private List<FileInfo> getFileListFromManifest(Path manifestPath, boolean installJRE)
            throws IOException, URISyntaxException {

        ArrayList<FileInfo> files = new ArrayList<>();
        // Empty lines are counted too, so the number in an error message is the line number in the
        // file.
        int lineCounter = 0;

        try (FileInputStream in = new FileInputStream(manifestPath.toFile());
             CsvInputStreamReader reader = new CsvInputStreamReader(in, StandardCharsets.UTF_8)) {
            while (reader.ready()) {
                List<String> line = reader.readLine();
                lineCounter++;
                if (line.isEmpty()) continue;
                // Header lines hold one trimmed value after the '='. Example: "#jre= 25" gives
                // "25".
                if (line.getFirst().startsWith("#jre=")) {
                    // installJRE is true only for the downloaded manifest. For the installed one
                    // the values are only recorded.
                    if (installJRE) {
                        newJREVersion = line.getFirst().substring("#jre=".length()).trim();
                        // The JRE is installed as soon as this line is read, before any later file
                        // line has been checked.
                        installJRE(manifestPath.getParent());
                    } else {
                        orgJREVersion = line.getFirst().substring("#jre=".length()).trim();
                    }
                } else if (line.getFirst().startsWith("#vp-name=")) {
                    if (installJRE) {
                        newVPName = line.getFirst().substring("#vp-name=".length()).trim();
                    } else {
                        orgVPName = line.getFirst().substring("#vp-name=".length()).trim();
                    }
                } else if (line.getFirst().startsWith("#vp-name=") ||
                        line.getFirst().startsWith("#vp-dir=") ||
                        line.getFirst().startsWith("#src-url=")) {
                    // skip
                } else if (line.size() < 3 || !isInsideTargetDir(line.get(0))) {
                    // A file line needs a path, a checksum and a timestamp, and any further fields
                    // are ignored. The path must resolve inside the target folder, e.g. "../x" is
                    // rejected.
                    throw new RuntimeException(Messages.get("error.invalidManifestLine", lineCounter));
                } else {
                    // Instant.parse throws DateTimeParseException for any timestamp it cannot
                    // read. That stops the install just like an invalid line.
                    FileInfo fileInfo = new FileInfo(line.get(0), line.get(1), Instant.parse(line.get(2)));
                    files.add(fileInfo);
                }
            }
        }
        // Sorted by path for the merge in Differences, so the order of lines in the manifest does
        // not matter.
        files.sort(Comparator.comparing(f -> f.srcPath));
        return files;
    }

    /**
     * Checks if a path relative to the target dir resolves to a location inside the target dir.
     *
     * @param srcPath the path relative to the target dir.
     * @return true, if the resolved path is located inside the target dir.
     */
    private boolean isInsideTargetDir(String srcPath) {
        // Both paths are made absolute and normalized, so "a/../../x" cannot pass. Path.startsWith
        // compares whole name parts, so "target2" is not inside "target". The folder itself, given
        // as "" or ".", is rejected.
        Path base = Path.of(targetDir).toAbsolutePath().normalize();
        Path resolved = Path.of(targetDir, srcPath).toAbsolutePath().normalize();
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    /**
     * Installs the JRE with the version read from the manifest.
     *
     * @param starterTargetPath the path to the folder cleaned up if the JRE download is quit.
     */
    private void installJRE(Path starterTargetPath) throws IOException, URISyntaxException {

        // updated becomes true only when JREInstaller.start returns true. The callback runs
        // cleanup with the folder of the downloaded manifest.
        if (JREInstaller.start(newJREVersion, logUI, () -> cleanup(starterTargetPath))) {
            updated = true;
        }
    }

    /**
     * Compares the downloaded manifest with the existing and returns the differences.
     *
     * @param files the list of files contained in the artifact.
     * @return the differences list.
     * @throws IOException if any error occurs.
     */
    private Differences getDiff(List<FileInfo> files) throws IOException, URISyntaxException {

        Logger.log(Logger.DEBUG, Messages.get("log.buildDifferenceList"));
        Path targetPath = Path.of(targetDir, getManifestFileName());
        // Without an installed manifest this is a fresh install and every file is an update.
        // Reading the installed manifest also sets orgJREVersion and orgVPName.
        List<FileInfo> orgFiles = targetPath.toFile().exists() ? getFileListFromManifest(targetPath, false) : null;
        return new Differences(orgFiles, files);
    }

    /**
     * Renames all files contained in the updates list to their original name.
     *
     * @param files the files to be updated.
     * @throws IOException if any error occurs.
     */
    private void renameDownloadedFiles(List<FileInfo> files) throws IOException {

        try {
            for (FileInfo file : files) {
                // For each file the old copy is kept as .vpo before the .vpd copy takes its name.
                renameFile(file.srcPath);
            }
        } catch (IOException e) {
            // Undo all filename changes, if any error occurs
            File[] renamed = files.stream().map(f -> new File(targetDir, f.srcPath + RENAMED_ORG_EXTENSION))
                    .filter(File::exists).toArray(File[]::new);
            if (renamed.length == 0) throw e; // Nothing to undo.
            for (File renamedFile : renamed) {
                // Strips only ".vpo", e.g. lib/a.jar.vpo becomes lib/a.jar.
                Path orgPath = Path.of(FileNames.getNameWithoutLastExtension(renamedFile.getAbsolutePath()));
                // Undo failures are swallowed so that the original error is the one rethrown.
                try {
                    Files.move(renamedFile.toPath(), orgPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignore) {
                }
            }
            throw e;
        }
    }

    /**
     * Renames the manifest in order to indicate the install process has been finished successfully.
     *
     * @throws IOException if any error occurs.
     */
    private void renameManifest() throws IOException {

        renameFile(getManifestFileName());
    }

    /**
     * Renames a file from an old to a new version.
     * @param file the file to be renamed. The old file's name is the same, the new file's name has the {@link #DOWNLOADED_EXTENSION} at the end.
     * @throws IOException if any error occurs.
     */
    private void renameFile(String file) throws IOException {
        Path orgPath = Path.of(targetDir, file);
        Path renPath = Path.of(targetDir, file + RENAMED_ORG_EXTENSION);
        // A file that is new in this version has no old copy to keep.
        if (Files.exists(orgPath)) {
            // REPLACE_EXISTING lets a .vpo left over from an earlier run be overwritten.
            Files.move(orgPath, renPath, StandardCopyOption.REPLACE_EXISTING);
        }
        Path newPath = Path.of(targetDir, file + DOWNLOADED_EXTENSION);
        Files.move(newPath, orgPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes files that have been removed from the archive.
     *
     * @param files the files to delete.
     */
    private void deleteWastedFiles(List<FileInfo> files) {
        if (!files.isEmpty()) {
            Logger.log(Logger.INFO, Messages.get("log.deletingFiles"));
        }
        for (FileInfo file : files) {
            // Delete failures are ignored and the file simply stays.
            Path.of(targetDir, file.srcPath).toFile().delete();
        }
    }

    /**
     * Deletes all files with the given extension in the given directory. Recursively.
     */
    private void deleteFiles(Path dir, String extension) {
        // Folders are always listed so the search can descend into them, but they are never
        // deleted. listFiles returns null for a missing or unreadable folder, which ends the
        // search quietly.
        File[] files = dir.toFile().listFiles(f -> f.isDirectory() || f.getName().endsWith(extension));
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file.toPath(), extension);
            } else {
                // Delete failures are ignored.
                file.delete();
            }
        }
    }
}
