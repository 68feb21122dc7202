package de.pelbeza.swing.dialogs;

/**
 * Interface for windows that can be closed with the escape key.
 */
public interface EscapableWindow {

	/**
	 * Returns true if the escape key was pressed.
	 * @return true or false, depending on whether the escape key has been pressed
	 */
	boolean isEscaped();

	/**
	 * Close the window supported by this object.
	 * @param escaped
	 *            true, if the escape key was pressed
	 */
	void closeWindow(boolean escaped);
}
