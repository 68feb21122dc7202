package de.welnerex.veloport.core.gui;

import de.welnerex.veloport.core.Settings;
import de.welnerex.veloport.core.i18n.Messages;
import de.welnerex.veloport.core.logging.LogTarget;
import de.welnerex.veloport.core.logging.Logger;
import de.welnerex.veloport.core.util.AppIcons;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Display log messages in a simple Swing GUI.
 */
public class LogUI extends JFrame {

    public static final String CLOSE_ACTION = "LogUI.close";
    private final AtomicBoolean isInClosing = new AtomicBoolean(false);
    private final boolean skipSettings;
    private final PaneLogTarget logTarget;
    private JTextPane logTextPane;
    private JButton copyButton;
    private JButton closeButton;

    /**
     * @param logLevel      highest log level to display
     * @param title         window title
     * @param skipSettings  don't read or write ui settings
     */
    public LogUI(int logLevel, String title, boolean skipSettings, AppIcons.Type iconType) {
        super(title);
        this.skipSettings = skipSettings;

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        initUI();
        setSize(800, 600);
        setIconImages(AppIcons.getApplicationIcons(iconType));

        if (skipSettings) {
            setLocationRelativeTo(null);
        } else {
            Settings.ui.apply("LogUI", this);
        }

        logTarget = new PaneLogTarget(logLevel, logTextPane);
        Logger.addTarget(logTarget);
    }

    public void setCloseButtonText(String closeButtonText) {
        closeButton.setText(closeButtonText);
    }

    public boolean isCloseEnabled() {
        return closeButton.isEnabled();
    }

    public void setCloseEnabled(boolean enable) {
        closeButton.setEnabled(enable);
    }

    public void close() {
        if (!isCloseEnabled()) return;
        isInClosing.set(true);
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    public void addActionListener(ActionListener l) {
        closeButton.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        closeButton.removeActionListener(l);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            if (!isInClosing.get()) {
                SwingUtilities.invokeLater(() -> closeButton.doClick());
                return;
            }
            Logger.removeTarget(logTarget);
            if (!skipSettings) {
                Settings.ui.write("LogUI", this);
                Settings.save();
            }
        }
        super.processWindowEvent(e);
    }

    private void initUI() {
        logTextPane = new JTextPane();
        logTextPane.setEditable(false);
        logTextPane.setContentType("text/html");
        logTextPane.addCaretListener(e -> copyButton.setEnabled(e.getDot() != e.getMark()));

        String css = "body { font-family: Monospace; font-size: 12pt; }";
        ((HTMLDocument) logTextPane.getDocument()).getStyleSheet().addRule(css);

        JScrollPane scrollPane = new JScrollPane(logTextPane);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(createButonPanel(), BorderLayout.SOUTH);
    }

    private JComponent createButonPanel() {
        JButton scrollToEndButton = new JButton(Messages.get("ui.log.button.scrollToEnd"));
        scrollToEndButton.addActionListener(
                e -> logTextPane.setCaretPosition(logTextPane.getDocument().getLength()));

        copyButton = new JButton(Messages.get("ui.log.button.copy"));
        copyButton.addActionListener(e -> logTextPane.copy());

        closeButton = new JButton(Messages.get("ui.log.button.close"));
        closeButton.setActionCommand(CLOSE_ACTION);

        JPanel panel = new JPanel(null);
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

        layoutHorizontally(layout, scrollToEndButton, copyButton, closeButton);

        return panel;
    }

    private void layoutHorizontally(GroupLayout layout, AbstractButton... buttons) {
        // @formatter:off
        GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();
        horizontalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
        for (AbstractButton button : buttons) {
            horizontalGroup.addComponent(button);
        }
        horizontalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);

        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
        GroupLayout.ParallelGroup parallelGroup = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        for (AbstractButton button : buttons) {
            parallelGroup.addComponent(button);
        }
        verticalGroup.addGroup(parallelGroup);

        layout.setHorizontalGroup(horizontalGroup);
        layout.setVerticalGroup(verticalGroup);
        layout.linkSize(SwingConstants.HORIZONTAL, buttons);
        // @formatter:on
    }

    private static class PaneLogTarget implements LogTarget {

        private final int logLevel;
        private final JTextPane logTextPane;

        public PaneLogTarget(int logLevel, JTextPane logTextPane) {
            this.logLevel = logLevel;
            this.logTextPane = logTextPane;
        }

        @Override
        public void write(int level, String message) {
            if (level > logLevel) return;

            message = message.replace("\n", "<br>");
            if (level == 1) {
                message = String.format("<span style='color:red;'>%s</span>", message);
            }
            HTMLEditorKit kit = (HTMLEditorKit) logTextPane.getEditorKit();
            HTMLDocument doc = (HTMLDocument) logTextPane.getDocument();
            try {
                boolean scrollToEnd = logTextPane.getCaretPosition() == logTextPane.getDocument().getLength();
                kit.insertHTML(doc, doc.getLength(), message + "<br>", 0, 0, null);
                if (scrollToEnd) {
                    logTextPane.setCaretPosition(logTextPane.getDocument().getLength());
                }
            } catch (Exception e) {
            }
        }
    }
}
