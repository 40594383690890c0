package com.vallenex.android.throwables;

/**
 * Thrown when a screen type is not known.
 *
 */
public class UnknownScreenTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownScreenTypeException(String type) {
		// A null type yields the message "Unknown screen type: null".
		super("Unknown screen type: " + type);
	}
}
