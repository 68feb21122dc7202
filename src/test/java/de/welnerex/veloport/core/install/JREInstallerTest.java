package de.welnerex.veloport.core.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import de.welnerex.veloport.TestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class JREInstallerTest {

    @Test
    void refusesAnArchiveEntryOutsideTheTarget() throws Exception {
        byte[] archive = TestSupport.tarGz("../evil.txt", 0644, "evil");
        HttpServer server = TestSupport.serve(path -> archive);
        System.setProperty("velo.port.temurin.url", TestSupport.url(server));
        Path evil = Path.of(JREInstaller.getInstallDir("91")).resolveSibling("evil.txt");
        Files.deleteIfExists(evil);
        try {
            assertThrows(IOException.class, () -> JREInstaller.start("91", null, null));
            assertFalse(Files.exists(evil));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void downloadFailureThrows() throws Exception {
        HttpServer server = TestSupport.serve(path -> null);
        System.setProperty("velo.port.temurin.url", TestSupport.url(server));
        try {
            assertThrows(IOException.class, () -> JREInstaller.start("93", null, null));
        } finally {
            server.stop(0);
        }
    }
}
