/*
 * Receives the outcome of showing a direct message: the message as a SocialObject, or a
 * SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnShowDirectMessageListener extends OnSocialEventsListener {
	public void onShowDirectMessageSuccess(SocialObject message);

	public void onShowDirectMessageFail(SocialError error);
}
