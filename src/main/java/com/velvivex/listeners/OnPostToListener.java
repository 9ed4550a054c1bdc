/*
 * Receives a post-to call's outcome: success, or failure with a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.exceptions.SocialError;

public interface OnPostToListener extends OnSocialEventsListener {
	public void onPostToSuccess();

	public void onPostToFail(SocialError error);
}
