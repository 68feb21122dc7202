/*
 * Action listener that asks for a yes/no confirmation and, on yes, writes an error entry to the
 * log and runs the cancel callback.
 */
package de.welnerex.veloport.core.gui;

import de.welnerex.veloport.core.i18n.Messages;
import de.welnerex.veloport.core.logging.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.FocusManager;
import javax.swing.JOptionPane;

public class LogUICloseListener implements ActionListener {

	private final String messageTitle;
	private final Runnable cancel;

	public LogUICloseListener(String messageTitle, Runnable cancel) {
		this.messageTitle = messageTitle;
		this.cancel = cancel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The dialog is parented to the focused window; if none has focus, JOptionPane uses its
		// default frame.
		int res = JOptionPane.showConfirmDialog(FocusManager.getCurrentManager().getFocusedWindow(),
						Messages.get("query.cancelInstallation"),
						messageTitle,
						JOptionPane.YES_NO_OPTION);
		// Choosing no or dismissing the dialog does nothing.
		if (res == JOptionPane.YES_OPTION) {
			Logger.log(Logger.ERROR, Messages.get("log.installationCanceled"));
			cancel.run();
		}
	}

}
