package de.welnerex.veloport.core.install;

import static de.welnerex.veloport.TestSupport.files;
import static de.welnerex.veloport.TestSupport.manifest;
import static de.welnerex.veloport.TestSupport.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.welnerex.veloport.TestSupport;
import de.welnerex.veloport.core.download.FSDownloader;
import de.welnerex.veloport.core.download.HTTPSDownloader;
import de.welnerex.veloport.core.util.InvalidCheckSumException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StarterInstallerTest {

    /**
     * T1 marks the first version of the files and T2 the second.
     */
    private static final String T1 = "2026-12-01T10:00:00Z";
    private static final String T2 = "2026-12-02T10:00:00Z";

    @TempDir
    Path tmp;

    @Test
    void wrongChecksumEndsInErrorAndLeavesNoDownloadedFile() throws Exception {
        Path src = tmp.resolve("src");
        manifest(src, put(src, "vp-starter.jar", "jar", T1));
        // The manifest still holds the checksum of "jar", so this content fails the check.
        Files.writeString(src.resolve("vp-starter.jar"), "tampered");
        Path target = tmp.resolve("target");

        assertThrows(InvalidCheckSumException.class,
                () -> new StarterInstaller(new FSDownloader(src), target.toString(), null).start());
        // Not even a partial download may be left behind.
        assertEquals(List.of(), files(target));
    }

    @Test
    void updateFetchesChangedAndNewFilesAndDeletesRemovedOnes() throws Exception {
        Path src = tmp.resolve("src");
        Path target = tmp.resolve("target");
        // b's line is reused so its checksum and timestamp match the installed file on the update.
        String b = put(src, "b.txt", "b1", T1);
        manifest(src, put(src, "a.txt", "a1", T1), b, put(src, "c.txt", "c1", T1));
        assertTrue(new StarterInstaller(new FSDownloader(src), target.toString(), null).start());

        // a changed, b unchanged (a fetch would fail its checksum), c removed, d added
        Files.writeString(src.resolve("b.txt"), "not fetched");
        Files.delete(src.resolve("c.txt"));
        manifest(src, put(src, "a.txt", "a2", T2), b, put(src, "d.txt", "d2", T2));
        assertTrue(new StarterInstaller(new FSDownloader(src), target.toString(), null).start());

        // The manifest is copied into the target. c.txt is gone because it was left out of the new
        // manifest.
        assertEquals(List.of("a.txt", "b.txt", "d.txt", "velo.port.starter.manifest"), files(target));
        assertEquals("a2", Files.readString(target.resolve("a.txt")));
        // b1 shows b.txt was not fetched again.
        assertEquals("b1", Files.readString(target.resolve("b.txt")));
        assertEquals("d2", Files.readString(target.resolve("d.txt")));
    }

    @Test
    void failedRenameRestoresTheInstalledFilesInSubfolders() throws Exception {
        Path src = tmp.resolve("src");
        Path target = tmp.resolve("target");
        manifest(src, put(src, "lib/a.txt", "a1", T1));
        assertTrue(new StarterInstaller(new FSDownloader(src), target.toString(), null).start());

        // z.txt is listed twice: its second rename finds no downloaded file
        String z = put(src, "z.txt", "z2", T2);
        manifest(src, put(src, "lib/a.txt", "a2", T2), z, z);
        assertThrows(IOException.class, () -> new StarterInstaller(new FSDownloader(src), target.toString(), null).start());
        // The installed version inside the subfolder survives the failed update.
        assertEquals("a1", Files.readString(target.resolve("lib/a.txt")));
    }

    @Test
    void installsFromHttpSource() throws Exception {
        // The folder name matches the URL path /vp-starter, so requests map straight onto tmp.
        Path src = tmp.resolve("vp-starter");
        manifest(src, put(src, "vp-starter.jar", "jar", T1));
        HttpServer server = TestSupport.serve(path -> {
            try {
                // The leading slash is dropped so the path resolves under tmp.
                Path file = tmp.resolve(path.substring(1));
                return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            } catch (Exception e) {
                return null;
            }
        });
        try {
            HTTPSDownloader downloader = new HTTPSDownloader(TestSupport.url(server) + "/vp-starter");
            // A 404 must count as missing.
            assertFalse(downloader.checkExistence("missing"));
            Path target = tmp.resolve("target");
            AbstractVPInstaller installer = new StarterInstaller(downloader, target.toString(), null);
            assertTrue(installer.checkExistence("velo.port.starter.manifest"));
            assertTrue(installer.start());
            assertEquals("jar", Files.readString(target.resolve("vp-starter.jar")));
        } finally {
            server.stop(0);
        }
    }
}
