/*
 * Stand-in for Google Play services sign-in, which google-api-client-android's
 * GoogleAccountCredential calls; not a rebuild of the service.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}
