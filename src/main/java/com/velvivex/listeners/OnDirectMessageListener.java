/*
 * Receives a direct-message call's outcome: the message as a SocialObject, or a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnDirectMessageListener extends OnSocialEventsListener {
	public void onDirectMessageSuccess(SocialObject message);

	public void onDirectMessageFail(SocialError error);
}
