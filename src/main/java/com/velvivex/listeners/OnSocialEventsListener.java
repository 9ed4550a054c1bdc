package com.velvivex.listeners;

/**
 * Common type of the social listeners; one object implementing several of them can be registered
 * for all its events at once.
 */
public interface OnSocialEventsListener {
}
