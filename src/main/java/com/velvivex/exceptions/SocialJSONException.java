/*
 * An unchecked exception that carries only a message, with a fixed serial version.
 */
package com.velvivex.exceptions;

/**
 * Thrown when a service reply is neither a JSON object nor a JSON array.
 */
public class SocialJSONException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SocialJSONException(String message) {
		super(message);
	}
}
