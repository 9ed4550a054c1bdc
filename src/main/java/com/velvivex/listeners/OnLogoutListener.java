/*
 * Receives a logout's outcome: success, or failure with a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.exceptions.SocialError;

public interface OnLogoutListener extends OnSocialEventsListener {
	public void onLogoutSuccess();

	public void onLogoutFail(SocialError error);
}
