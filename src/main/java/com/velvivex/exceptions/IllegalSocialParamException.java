/*
 * An unchecked argument error that carries only a message; FacebookManager throws it when its
 * parameters lack APP_ID.
 */
package com.velvivex.exceptions;

/**
 * Thrown when a manager is given parameters it cannot work with.
 */
public class IllegalSocialParamException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public IllegalSocialParamException(String message) {
		super(message);
	}
}
