/*
 * Unlike the callback-only listeners, this one is asked for things: the current Activity and
 * showing a toast's text.
 */
package com.velvivex.listeners;

import android.app.Activity;

/**
 * Gives the social managers the screen they work in and a way to tell the user something.
 */
public interface OnSocialServiceListener extends OnSocialEventsListener {
	public Activity getContext();

	public void showToast(String text);
}
