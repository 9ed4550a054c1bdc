/*
 * Receives the outcome of fetching incoming items: a SocialObject, or a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnGetIncomingListener extends OnSocialEventsListener {
	public void onGetIncomingSuccess(SocialObject incoming);

	public void onGetIncomingFail(SocialError error);
}
