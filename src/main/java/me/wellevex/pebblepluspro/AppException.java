package me.wellevex.pebblepluspro;

/**
 * Thrown when the app's server can't be reached or its answer can't be read.
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppException(Throwable cause) {
		super(cause);
	}
}
