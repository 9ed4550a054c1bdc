/*
 * Receives the outcome of fetching the home line: a SocialObject, or a SocialError.
 */
package com.velvivex.listeners;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

public interface OnHomeLineListener extends OnSocialEventsListener {
	public void onGetHomeLineSuccess(SocialObject line);

	public void onGetHomeLineFail(SocialError error);
}
