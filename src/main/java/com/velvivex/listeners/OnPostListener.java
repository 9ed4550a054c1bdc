/*
 * Receives a post's outcome: success, or failure with a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.exceptions.SocialError;

public interface OnPostListener extends OnSocialEventsListener {
	public void onPostSuccess();

	public void onPostFail(SocialError error);
}
