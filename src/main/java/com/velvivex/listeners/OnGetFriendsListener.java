/*
 * Receives the outcome of fetching friends: them as one SocialObject, or a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnGetFriendsListener extends OnSocialEventsListener {
	public void onGetFriendsSuccess(SocialObject friends);

	public void onGetFriendsError(SocialError error);
}
