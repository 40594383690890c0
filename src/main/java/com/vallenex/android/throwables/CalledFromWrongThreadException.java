package com.vallenex.android.throwables;

/**
 * Thrown when a method is called on a thread it must not be called on.
 *
 */
public class CalledFromWrongThreadException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a checked exception, so every caller must catch or declare it.
	 */
	public CalledFromWrongThreadException(String message) {
		super(message);
	}
}
