/*
 * Runs the installer end to end in a separate JVM whose home is a temporary folder, with its
 * combined output captured in a log file there. One test serves a fake JRE archive from a local
 * HTTP server and installs from a folder source. It then checks the download path, installed
 * files, desktop entry and the arguments the starter was started with. The other test checks how
 * bad arguments are reported.
 */
package de.welnerex.veloport.installer;

import static de.welnerex.veloport.TestSupport.manifest;
import static de.welnerex.veloport.TestSupport.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.welnerex.veloport.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as a user does, in its own process.
 */
class InstallerTest {

    /**
     * JUnit gives each test a fresh folder, so both tests can use "home" without clashing.
     */
    @TempDir
    Path tmp;

    @Test
    void installsFromFolderSourceWithDownloadedJreAndStartsTheStarter() throws Exception {
        Path home = tmp.resolve("home");
        Files.createDirectories(home.resolve(".local/share/applications"));
        Files.createDirectories(home.resolve("Desktop"));
        Path src = tmp.resolve("src/vp-starter");
        // The "#jre=92" line is what puts 92 into the download path asserted below.
        manifest(src, "#jre=92\n", "#vp-name=velo.port Test\n", put(src, "vp-starter.jar", "jar", "2026-12-01T10:00:00Z"),
                put(src, "lib/a.txt", "a", "2026-12-01T10:00:00Z"));
        // the "JRE" holds a java that records how it was started
        byte[] jre = TestSupport.tarGz("jdk-92-jre/bin/java", 0755, "#!/bin/sh\necho \"$@\" > started.txt\n");
        List<String> asked = new ArrayList<>();
        // Records each requested path and answers every request with the same archive.
        HttpServer server = TestSupport.serve(path -> {
            asked.add(path);
            return jre;
        });
        try {
            Process installer = run(home, List.of("-Dvelo.port.temurin.url=" + TestSupport.url(server)),
                    "--fs-source=" + src.getParent(), "--auto-start", "--starter-args", "a", "b");
            assertEquals(0, installer.exitValue(), output(home));
        } finally {
            server.stop(0);
        }

        // Only the first request is checked, and either CPU architecture is accepted.
        assertTrue(asked.getFirst().matches("/v3/binary/latest/92/ga/linux/(x64|aarch64)/jre/hotspot/normal/eclipse"),
                asked.toString());
        Path starter = home.resolve(".cache/velo.port/app/starter");
        assertEquals("jar", Files.readString(starter.resolve("vp-starter.jar")));
        assertTrue(Files.exists(home.resolve(".local/share/applications/velo.port Test.desktop")));
        Path started = starter.resolve("started.txt");
        // The starter may still be running after the installer ends, so this polls for up to 100 ×
        // 100 ms = 10 s.
        for (int i = 0; i < 100 && !Files.exists(started); i++) {
            Thread.sleep(100);
        }
        // The fake java echoes its arguments, so the extra starter arguments must follow the jar
        // path.
        assertEquals("-jar " + starter.resolve("vp-starter.jar") + " a b\n", Files.readString(started));
        // Compared as an exact list, so any extra or missing file fails the test.
        assertEquals(List.of("config-icon.png", "icon.png", "lib/a.txt", "started.txt", "velo.port.starter.manifest",
                "vp-starter.jar"), TestSupport.files(starter));
    }

    @Test
    void unknownArgumentEndsWithExitCode1AndBadLogLevelIsReported() throws Exception {
        Path home = tmp.resolve("home");
        Files.createDirectories(home);
        Process installer = run(home, List.of(), "--log-level=x", "--bogus");
        String output = output(home);
        assertEquals(1, installer.exitValue(), output);
        // Both messages must appear, so the bad log level does not stop parsing before "--bogus"
        // is reached.
        assertTrue(output.contains("NumberFormatException") && output.contains("Unknown argument: --bogus"), output);
    }

    private static Process run(Path home, List<String> options, String... args) throws Exception {
        // Uses the test's own JVM and class path, with user.home and HOME both pointed at the
        // temporary home.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home));
        command.addAll(options);
        command.add(Installer.class.getName());
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(home.toFile(), "installer.log"));
        pb.environment().put("HOME", home.toString());
        Process process = pb.start();
        // Fails after 60 s, before exitValue could be called on a process that is still running.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "installer did not end");
        return process;
    }

    private static String output(Path home) throws Exception {
        return Files.readString(home.resolve("installer.log"));
    }
}
