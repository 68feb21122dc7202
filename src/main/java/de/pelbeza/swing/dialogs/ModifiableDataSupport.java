package de.pelbeza.swing.dialogs;

import java.util.function.Consumer;

/**
 * Interface for objects that support the handling of modifiable data.
 * @param <Data>
 *            Type of the data
 */
public interface ModifiableDataSupport<Data> extends DataSupport<Data> {

	/**
	 * Applies the modified data to the data object.
	 * @return true, if the data has been applied successfully.
	 */
	boolean applyChangedData();

	/**
	 * Sets a consumer which must be executed within {@link #applyChangedData()}.
	 * @param dataConsumer
	 *            Data consumer to use
	 */
	void setDataConsumer(Consumer<Data> dataConsumer);

	/**
	 * Returns true if any of the fields has been modified.
	 * @return true, if any of the fields has been modified
	 */
	boolean isDataModified();

	/**
	 * Sets whether the data model has been modified.
	 * @param modified
	 *            True, if data has been changed
	 */
	void setDataModified(boolean modified);

}
