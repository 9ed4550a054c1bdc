/*
 * Receives the outcome of loading user data: the data as a SocialObject, or a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnLoadUserDataListener extends OnSocialEventsListener {
	public void onLoadUserDataComplete(SocialObject userData);

	public void onLoadUserDataFail(SocialError error);
}
