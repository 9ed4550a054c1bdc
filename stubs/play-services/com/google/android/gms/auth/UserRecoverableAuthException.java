/*
 * Stand-in for Google Play services sign-in, which google-api-client-android's
 * GoogleAccountCredential calls; not a rebuild of the service.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Carries the screen that lets the user grant access.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
	private static final long serialVersionUID = 1L;
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
