/*
 * Receives login progress: success, the login dialog opening or being cancelled, failure with a
 * SocialError, and the not-logged case.
 */
package com.velvivex.listeners;

import com.velvivex.exceptions.SocialError;

public interface OnLoginListener extends OnSocialEventsListener {
	public void onLoginSuccess();

	public void onLoginDialogOpen();

	public void onLoginDialogCancel();

	public void onLoginFail(SocialError error);

	public void onNotLogged();
}
