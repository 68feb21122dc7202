package de.pelbeza.swing.dialogs;

/**
 * Interface for objects that support the handling of data.
 * @param <Data>
 *            Type of the data
 */
public interface DataSupport<Data> {

	/**
	 * Returns the data.
	 * @return Data held by this object
	 */
	Data getData();
}
