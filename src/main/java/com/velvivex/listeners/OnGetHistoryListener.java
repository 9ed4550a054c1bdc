/*
 * Receives the outcome of fetching history: it as a SocialObject, or a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnGetHistoryListener extends OnSocialEventsListener {
	public void onGetHistorySuccess(SocialObject history);

	public void onGetHistoryFail(SocialError error);
}
