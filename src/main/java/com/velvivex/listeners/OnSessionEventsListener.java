/*
 * Reports whether a session could be restored or not, with no payload.
 */
package com.velvivex.listeners;

public interface OnSessionEventsListener extends OnSocialEventsListener {
	public void onSessionRestored();

	public void onSessionNotRestored();
}
