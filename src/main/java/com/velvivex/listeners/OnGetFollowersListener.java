/*
 * Receives the outcome of fetching followers: them as one SocialObject, or a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnGetFollowersListener extends OnSocialEventsListener {
	public void onGetFollowersSuccess(SocialObject followers);

	public void onGetFollowersError(SocialError error);
}
