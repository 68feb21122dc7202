/*
 * Drives JREInstaller.start against tar.gz archives served by a loopback HTTP server. The server
 * is reached through the URL property that HTTPSTemurinDownloader reads on each download. The
 * cases cover an entry that leads out of the install folder, a download that fails, and a cancel
 * given through the log window's close button while unpacking. Each case stops its server in
 * finally.
 */
package de.welnerex.veloport.core.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import de.welnerex.veloport.TestSupport;
import de.welnerex.veloport.core.gui.LogUI;
import de.welnerex.veloport.core.logging.LogTarget;
import de.welnerex.veloport.core.logging.Logger;
import de.welnerex.veloport.core.util.AppIcons;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JREInstallerTest {

    @Test
    void refusesAnArchiveEntryOutsideTheTarget() throws Exception {
        // The entry name leads one level up, so unpacking it as given would write evil.txt beside
        // the install folder. The mode 0644 is octal.
        byte[] archive = TestSupport.tarGz("../evil.txt", 0644, "evil");
        HttpServer server = TestSupport.serve(path -> archive);
        System.setProperty("velo.port.temurin.url", TestSupport.url(server));
        // This is where that entry would land. A leftover from an earlier run is deleted first, so
        // the later check means something.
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
        // Null makes the server answer 404 for every path, which URL.openStream reports as an
        // IOException. The downloader deletes its temporary file and rethrows that exception.
        HttpServer server = TestSupport.serve(path -> null);
        System.setProperty("velo.port.temurin.url", TestSupport.url(server));
        try {
            assertThrows(IOException.class, () -> JREInstaller.start("93", null, null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void canceledWhileUnpackingReportsNoJreInstalled() throws Exception {
        byte[] archive = TestSupport.tarGz("jdk-94-jre/bin/java", 0755, "java");
        HttpServer server = TestSupport.serve(path -> archive);
        System.setProperty("velo.port.temurin.url", TestSupport.url(server));
        LogUI ui = new LogUI(Logger.INFO, "log", true, AppIcons.Type.INSTALLER);
        ui.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The button is found by the text the frame itself reports for it, not by a literal.
        JButton close = TestSupport.find(ui.getContentPane(), JButton.class, b -> b.getText().equals(ui.getCloseButtonText()));
        // while the first entry is unpacked, the user clicks the close button and answers Yes
        LogTarget user = (level, message) -> {
            // Each message starting this way triggers a click. The confirmation is answered from a
            // separate thread, because this one is held in invokeAndWait until the click handler
            // returns.
            if (message.startsWith("Installing jdk-94-jre")) {
                new Thread(JREInstallerTest::answerYes).start();
                // the click runs on the event thread, as a user's does; unpacking waits until it is answered
                try {
                    SwingUtilities.invokeAndWait(close::doClick);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        Logger.addTarget(user);
        try {
            // Cancelling must make start return false and leave no java executable behind.
            assertFalse(JREInstaller.start("94", ui, null));
            assertFalse(Files.exists(JREInstaller.getJavaExecutablePath("94")));
        } finally {
            // The target is removed so that log messages from later tests do not click again.
            Logger.removeTarget(user);
            server.stop(0);
        }
    }

    private static void answerYes() {
        // Polls up to 200 times at 50 ms, about ten seconds, for a visible dialog that holds a
        // JOptionPane.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog d && d.isVisible() ? TestSupport.find(d.getContentPane(), JOptionPane.class, p -> true) : null;
                if (pane != null) {
                    // Setting the pane's value on the event thread answers a dialog built by
                    // JOptionPane with Yes and closes it. Only the first dialog found is answered.
                    SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
                    return;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait. If no dialog is found in time, the method simply
                // returns.
                return;
            }
        }
    }
}
