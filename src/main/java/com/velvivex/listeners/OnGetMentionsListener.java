/*
 * Receives the outcome of fetching mentions: a SocialObject, or a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnGetMentionsListener extends OnSocialEventsListener {
	public void onGetMentionsSuccess(SocialObject mentions);

	public void onGetMenitonsFail(SocialError error);
}
