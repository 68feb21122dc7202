/*
 * Checks FileDelete on real files in a JUnit temporary folder. A recursive delete must report each
 * child before its folder, and each file while it still exists. A missing or undeletable path must
 * reach the error handler, where ABORT ends the whole list and IGNORE lets it go on.
 */
package de.pelbeza.core.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDeleteTest {

    @TempDir
    Path tmp;

    @Test
    void deletesAFolderWithItsContentReportingEachFileFirst() throws Exception {
        Path dir = tmp.resolve("dir");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/b.txt"), "b");
        List<String> reported = new ArrayList<>();

        new FileDelete(f -> {
            // The progress function runs before Files.delete, so every file it is given must still
            // be on disk.
            assertTrue(f.exists());
            reported.add(f.getName());
            return DeleteProgressContinuation.CONTINUE;
        }, (e, d, f) -> DeleteErrorAction.ABORT).start(dir.toString(), true);

        // A folder's children are deleted depth first, so b.txt comes before sub, and sub before
        // dir.
        assertEquals(List.of("b.txt", "sub", "dir"), reported);
        assertFalse(Files.exists(dir));
    }

    @Test
    void reportsErrorsAndStopsOnAbortOnly() throws Exception {
        Path full = tmp.resolve("full");
        Files.createDirectories(full);
        Files.writeString(full.resolve("a.txt"), "a");
        String missing = tmp.resolve("missing").toString();
        List<FileError> errors = new ArrayList<>();
        List<File> failed = new ArrayList<>();

        // not recursive: a folder with content cannot be deleted
        new FileDelete(null, (e, d, f) -> {
            errors.add(e);
            failed.add(f);
            return DeleteErrorAction.ABORT;
        }).start(List.of(full.toString(), missing), false);
        // Files.delete throws on the non-empty folder, and ABORT ends start before the missing
        // path is checked, so no FILE_NOT_EXIST is recorded.
        assertEquals(List.of(FileError.DELETE_FAILED), errors);
        assertEquals(full.toFile(), failed.getFirst());

        new FileDelete(null, (e, d, f) -> {
            errors.add(e);
            return DeleteErrorAction.IGNORE;
        }).start(List.of(missing, full.toString()), true);
        // errors still holds the first run's entry. With IGNORE the missing path is passed over,
        // and full is then deleted together with a.txt.
        assertEquals(List.of(FileError.DELETE_FAILED, FileError.FILE_NOT_EXIST), errors);
        assertFalse(Files.exists(full));
    }
}
