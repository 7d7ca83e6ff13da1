package me.wellevex.pebblepluspro.model;

import java.io.Serializable;

/**
 * The app server's answer: a code (0 is success) and a message.
 */
public class Result implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String message;

	public Result(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return String.format("Result{code=%d, message=%s}", code, message);
	}
}
