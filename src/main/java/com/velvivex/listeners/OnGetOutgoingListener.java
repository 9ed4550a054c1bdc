/*
 * Receives the outcome of fetching outgoing items: a SocialObject, or a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnGetOutgoingListener extends OnSocialEventsListener {
	public void onGetOutgoingSuccess(SocialObject outgoing);

	public void onGetOutgoingFail(SocialError error);
}
