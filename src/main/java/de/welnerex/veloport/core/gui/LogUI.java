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
 * Frame that shows log entries.
 * <p>
 * The frame listens to the {@link Logger} as an {@link LogTarget}.
 */
public class LogUI extends JFrame {

	/**
	 * Action command to notify listeners of the {@link #closeButton}.
	 */
	public static final String CLOSE_ACTION = "LogUI.close";

	/**
	 * Only close() sets this flag. It tells processWindowEvent that a closing event came from
	 * close() and not from the user.
	 */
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
		// Once a closing event gets through processWindowEvent to the superclass, EXIT_ON_CLOSE
		// ends the JVM.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		initUI();
		// This is a default size. Stored bounds applied below replace it, but only when a positive
		// size was saved.
		setSize(800, 600);
		setIconImages(AppIcons.getApplicationIcons(iconType));
		// Without settings the frame is centred on the screen.
		if (skipSettings) {
			setLocationRelativeTo(null);
		} else {
			Settings.ui.apply("LogUI", this);
		}
		// initUI must run before this so logTextPane exists. The target is registered last, so log
		// output arrives only once the frame is built.
		this.logTarget = new PaneLogTarget(logLevel, logTextPane);
		Logger.addTarget(logTarget);
	}

	/**
	 * Returns the close button text.
	 * @return Close button text
	 */
	public String getCloseButtonText() {
		return closeButton.getText();
	}

	/**
	 * Sets the close button text.
	 * @param text
	 *            Close button text
	 */
	public void setCloseButtonText(String text) {
		closeButton.setText(text);
	}

	/**
	 * Queries the close button enabled state.
	 * @return {@code true} if the close button may be clicked
	 */
	public boolean isCloseEnabled() {
		return closeButton.isEnabled();
	}

	/**
	 * Allows (default) or disables using the close button of this log frame to close it.
	 * @param enable
	 *            {@code true} to allow using the close button or {@code false} to disable
	 *            using the close button
	 */
	public void setCloseEnabled(boolean enable) {
		closeButton.setEnabled(enable);
	}

	/**
	 * Forces a close on this component, e.g. to let the JVM terminate.
	 */
	public void close() {
		// A disabled close button blocks this forced close as well.
		if (!isCloseEnabled()) {
			return;
		}
		// The flag is set before dispatching so processWindowEvent lets this closing event through
		// instead of turning it into a button click.
		isInClosing.set(true);
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Method to add action listeners.
	 * @param l
	 *            Action listener to add
	 */
	public void addActionListener(ActionListener l) {
		closeButton.addActionListener(l);
	}

	/**
	 * Method to remove an action listener.
	 * @param l
	 *            Action listener to remove
	 */
	public void removeActionListener(ActionListener l) {
		closeButton.removeActionListener(l);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// A close by the user becomes a click on the close button, so the action listeners decide
		// what happens. invokeLater runs that click after the current event. While the button is
		// disabled the click does nothing and the window stays open.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (!isInClosing.get()) {
				SwingUtilities.invokeLater(() -> closeButton.doClick());
				return;
			}
			// Only closes coming from close() reach this point. The log target is removed and the
			// bounds are saved before the superclass handles the event and EXIT_ON_CLOSE ends the
			// JVM.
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
		// Copy is enabled only while text is selected. copyButton is read only when the caret
		// moves, which is after createButtonPanel has set it.
		logTextPane.addCaretListener(e -> copyButton.setEnabled(e.getDot() != e.getMark()));
		String css = "body { font-family: Monospace; font-size: 12pt; }";
		((HTMLDocument) logTextPane.getDocument()).getStyleSheet().addRule(css);
		JScrollPane scrollPane = new JScrollPane(logTextPane);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	}

	private JComponent createButtonPanel() {
		final JButton scrollToEndButton = new JButton(Messages.get("ui.log.button.scrollToEnd"));
		scrollToEndButton.addActionListener(e -> logTextPane.setCaretPosition(logTextPane.getDocument().getLength()));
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
		GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();
		// Stretchable gaps at both ends keep the buttons centred in the panel.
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
		// All buttons get the width of the widest one.
		layout.linkSize(SwingConstants.HORIZONTAL, buttons);
	}

	private static class PaneLogTarget implements LogTarget {

		private final int logLevel;
		private final JTextPane logTextPane;

		public PaneLogTarget(int logLevel, final JTextPane logTextPane) {
			this.logLevel = logLevel;
			this.logTextPane = logTextPane;
		}

		@Override
		public void write(int level, String message) {
			// Levels above logLevel are dropped.
			if (level > logLevel) {
				return;
			}
			// The ampersand is escaped first so the entities added next are not escaped twice. The
			// text is inserted as HTML, so unescaped text would be parsed as markup.
			message = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
			if (level == Logger.ERROR) {
				message = String.format("<span style='color:red;'>%s</span>", message);
			}
			HTMLEditorKit kit = (HTMLEditorKit) logTextPane.getEditorKit();
			HTMLDocument doc = (HTMLDocument) logTextPane.getDocument();
			try {
				// The pane auto-scrolls only when the caret already sits at the end, so a user
				// reading further up is not moved.
				boolean scrollToEnd = logTextPane.getCaretPosition() == logTextPane.getDocument().getLength();
				kit.insertHTML(doc, doc.getLength(), message + "<br>", 0, 0, null);
				if (scrollToEnd) {
					logTextPane.setCaretPosition(logTextPane.getDocument().getLength());
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
