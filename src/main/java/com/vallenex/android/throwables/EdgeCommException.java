package com.vallenex.android.throwables;

import java.net.URI;

/**
 * Exception thrown for a general error. It can either contain a {@link EdgeCommError} or
 * a status code.
 *
 */
public class EdgeCommException extends Exception {

	/** Generated serial ID. */
	private static final long serialVersionUID = 1L;

    /**
     * Shared fallback returned by getError when no back-end error was attached.
     */
    private static final EdgeCommError DEFAULT = new EdgeCommError(-1, "");

    private URI uri = null;

    /** An error object, received from the back end. */
	private EdgeCommError error;
	
	/** Status code, -1 if not set. */
	private int code = -1;

	/**
	 * Exception with a plain text message.
	 *
	 * @param message message
	 */
	public EdgeCommException(String message) {
		super(message);
	}

    public EdgeCommException(String message, URI uri) {
        this(message);
        this.uri = uri;
    }

	/**
	 * Exception that can be created from a child exception.
	 *
	 * @param exception an exception that threw this exception
	 */
	public EdgeCommException(Exception exception) {
		super(exception);
	}

	/**
	 * Exception that can be created from an error received from back end.
	 *
	 * @param error the error received from back end
	 */
	public EdgeCommException(EdgeCommError error) {
		// String.valueOf keeps a null error from failing here; the message becomes "null".
		super(String.valueOf(error));
		this.error = error;
	}

	/**
	 * Sets an {@link EdgeCommError} to the exception.
	 *
	 * @param error the error to set.
	 */
	public void setError(EdgeCommError error) {
		this.error = error;
	}

	/**
	 * Gets the {@link EdgeCommError} that generated this exception. If there was no error,
	 * a default error with code -1 is returned; use {@link #getResponseCode()} to determine the cause.
	 *
	 * @return {@link EdgeCommError}
	 */
	public EdgeCommError getError() {
	    // Never returns null, so callers can read the code without a check; -1 means no back-end
	    // error.
	    return error != null ? error : DEFAULT;
	}

	/**
	 * Status-code form; error stays unset, so getError returns the default.
	 */
	public EdgeCommException(int code){
		super("Code: " + code);
		this.code = code;
	}

	public int getResponseCode(){
		return code;
	}
	
	/**
	 * @return URI that threw this exception or NULL
	 */
	public URI getUri()
	{
	    return this.uri;
	}
}
