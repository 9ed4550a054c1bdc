/*
 * Receives a message deletion's outcome: success, or failure with a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.exceptions.SocialError;

public interface OnDeleteMessageListener extends OnSocialEventsListener {
	public void onDeleteMessageSuccess();

	public void onDeleteMessageError(SocialError error);
}
