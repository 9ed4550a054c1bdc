/*
 * Stand-in for Google Play services sign-in, which google-api-client-android's
 * GoogleAccountCredential calls; not a rebuild of the service.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

/**
 * Hands out a token for a Google account that is on the device.
 */
public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static final String TOKEN_PREFIX = "stand-in-token.";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				// The scope is ignored, and no OAuth token is fetched.
				return TOKEN_PREFIX + accountName;
			}
		}
		throw new GoogleAuthException("BadUsername");
	}

	/**
	 * This is empty here, while Play services removes the token from its cache.
	 */
	public static void invalidateToken(Context context, String token) {
	}
}
