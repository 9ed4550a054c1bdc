/*
 * Shared constants for recognising error replies, kept as one array.
 */
package com.velvivex.twitter.constants;

public class TwitterErrorConstants {
	/**
	 * Top-level reply keys that mark a Twitter error.
	 */
	public static final String[] ERRORS_ARRAY = { "error", "errors" };
}
