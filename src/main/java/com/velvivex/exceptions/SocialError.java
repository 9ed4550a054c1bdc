/*
 * An immutable value of type, description and code; the two-argument constructor passes 0 as the
 * code. Only the description has a getter.
 */
package com.velvivex.exceptions;

/**
 * Error reported to the social listeners. The type is one of the SocialManager.ERROR_* codes; the
 * code is the one the service sent, or 0 when it sent none.
 */
public class SocialError {
	private int type;
	private String description;
	private int code;

	public SocialError(int type, String description) {
		this(type, description, 0);
	}

	public SocialError(int type, String description, int code) {
		this.type = type;
		this.description = description;
		this.code = code;
	}

	public String getDescription() {
		return description;
	}
}
