package de.pelbeza.core.validation;

/**
 * Thrown when a value does not pass a validation; its message tells why.
 */
public class ValidatorException extends Exception {

	/**
	 * This is a checked exception, so callers of a validation must handle or declare it.
	 */
	public ValidatorException(String message) {
		super(message);
	}
}
