/*
 * Writes the launchers into the real user's application and Desktop folders, not the temporary
 * folder. It then checks the .desktop contents and the icons, and that removing by name deletes
 * all three entries again.
 */
package de.welnerex.veloport.core.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxLauncherInstallerTest {

    @Test
    void createsAndRemovesTheLaunchers(@TempDir Path tmp) throws Exception {
        // The Desktop folder comes from the HOME variable, the applications folder from the
        // user.home property, and both are created before installing.
        Path home = Path.of(System.getenv("HOME"));
        Path applications = Path.of(System.getProperty("user.home"), ".local", "share", "applications");
        Path desktop = home.resolve("Desktop");
        Files.createDirectories(applications);
        Files.createDirectories(desktop);
        // Neither file has to exist, since only their paths are written into the entries.
        Path jar = tmp.resolve("vp-starter.jar");
        Path java = tmp.resolve("jre/bin/java");

        new LinuxLauncherInstaller(jar, java).installLauncher("velo.port Test", null, true);
        new LinuxLauncherInstaller(jar, java).installConfigLauncher();

        String entry = Files.readString(applications.resolve("velo.port Test.desktop"));
        assertTrue(entry.contains("Exec=\"" + java + "\" -jar \"" + jar + "\""), entry);
        assertTrue(Files.isExecutable(desktop.resolve("velo.port Test.desktop")));
        assertTrue(Files.readString(applications.resolve("velo.port Configuration.desktop")).contains("--configure"));
        // The icons are expected beside the jar, in its parent folder tmp.
        assertTrue(Files.exists(tmp.resolve("icon.png")) && Files.exists(tmp.resolve("config-icon.png")));

        // Removal is given only launcher names, so the no-argument constructor is enough.
        LauncherInstaller remover = new LinuxLauncherInstaller();
        remover.removeLauncher("velo.port Test");
        remover.removeConfigLauncher();
        assertFalse(Files.exists(applications.resolve("velo.port Test.desktop")));
        assertFalse(Files.exists(desktop.resolve("velo.port Test.desktop")));
        assertFalse(Files.exists(applications.resolve("velo.port Configuration.desktop")));
    }
}
