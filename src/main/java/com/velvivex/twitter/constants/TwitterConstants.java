/*
 * Keeps the session key names in one array, so the saving and restoring sides use identical
 * strings.
 */
package com.velvivex.twitter.constants;

public class TwitterConstants {
	/**
	 * Keys of the session TwitterManager.getSessionParameters saves and restoreSession reads.
	 */
	public static final String[] sessionKeys = { "api_key", "api_secret", "token_rawresponce",
			"token_secret", "token_token" };
}
