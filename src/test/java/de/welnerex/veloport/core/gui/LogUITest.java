/*
 * Builds LogUI frames and checks them through their Swing content. It checks which log levels
 * reach the text pane and in what colour, and whether a closed frame's bounds come back in the
 * next frame through the user settings file.
 */
package de.welnerex.veloport.core.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welnerex.veloport.TestSupport;
import de.welnerex.veloport.core.Settings;
import de.welnerex.veloport.core.logging.Logger;
import de.welnerex.veloport.core.util.AppIcons;

import java.awt.Color;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.Test;

class LogUITest {

    @Test
    void showsErrorsInRedAndNoMessagesAboveItsLevel() throws Exception {
        LogUI ui = new LogUI(Logger.INFO, "log", true, AppIcons.Type.LOGGING);
        // At level INFO the DEBUG message must be dropped, while ERROR and INFO are shown.
        Logger.log(Logger.ERROR, "broken");
        Logger.log(Logger.DEBUG, "detail");
        Logger.log(Logger.INFO, "done");
        ui.dispose();

        JTextPane pane = TestSupport.find(ui.getContentPane(), JTextPane.class, p -> true);
        String text = pane.getDocument().getText(0, pane.getDocument().getLength());
        // White space is collapsed because the HTML document's text holds line breaks and spaces
        // between the messages.
        assertEquals("broken done", text.replaceAll("\\s+", " ").strip());
        HTMLDocument doc = (HTMLDocument) pane.getDocument();
        // Offsets found in the extracted text serve as document positions, which holds because
        // getText started at offset 0.
        assertEquals(Color.RED, doc.getForeground(doc.getCharacterElement(text.indexOf("broken")).getAttributes()));
        assertNotEquals(Color.RED, doc.getForeground(doc.getCharacterElement(text.indexOf("done")).getAttributes()));
    }

    @Test
    void remembersItsBoundsInTheUserSettings() throws Exception {
        LogUI ui = new LogUI(Logger.INFO, "log", false, AppIcons.Type.LOGGING);
        ui.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        ui.setBounds(10, 20, 300, 200);
        ui.close();
        // This is the path UserSettings builds outside Windows for app name velo.port-starter and
        // name ui, so the check assumes a non-Windows run.
        assertTrue(Files.exists(Path.of(System.getProperty("user.home"), ".config", "velo.port-starter", "ui.properties")));

        // Reloading reads the stored values from disk before the second frame is built, and that
        // frame is expected to take its bounds from them.
        Settings.ui.load();
        LogUI again = new LogUI(Logger.INFO, "log", false, AppIcons.Type.LOGGING);
        again.dispose();
        assertEquals(new Rectangle(10, 20, 300, 200), again.getBounds());
    }
}
