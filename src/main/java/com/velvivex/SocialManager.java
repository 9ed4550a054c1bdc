/*
 * Abstract base for a social-network client: the constructor runs init and then the subclass's
 * acceptParams, so subclasses receive an empty listener registry, a DefaultSocialSessionStore and
 * saving turned on before they read their parameters. Each register method hands its listener to
 * the one shared SocialListenersManager. Subclasses supply login, posting, messaging and timeline
 * requests, plus processResult for activity results. saveSessionIfNeeded joins
 * getSessionParameters to the session store, and the default store reads SharedPreferences through
 * the context held by listenersManager.
 */
package com.velvivex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.velvivex.listeners.OnDeleteMessageListener;
import com.velvivex.listeners.OnDirectMessageListener;
import com.velvivex.listeners.OnGetFollowersListener;
import com.velvivex.listeners.OnGetFriendsListener;
import com.velvivex.listeners.OnGetHistoryListener;
import com.velvivex.listeners.OnGetIncomingListener;
import com.velvivex.listeners.OnGetMentionsListener;
import com.velvivex.listeners.OnGetOutgoingListener;
import com.velvivex.listeners.OnHomeLineListener;
import com.velvivex.listeners.OnLoadUserDataListener;
import com.velvivex.listeners.OnLoginListener;
import com.velvivex.listeners.OnLogoutListener;
import com.velvivex.listeners.OnPostListener;
import com.velvivex.listeners.OnSessionEventsListener;
import com.velvivex.listeners.OnShowDirectMessageListener;
import com.velvivex.listeners.OnSocialEventsListener;
import com.velvivex.listeners.OnSocialServiceListener;
import com.velvivex.listeners.SocialListenersManager;

import java.util.Hashtable;

/**
 * Base class of the social engine.
 */
public abstract class SocialManager {

	/**
	 * Error codes 101 to 119 each belong to one operation, and ERROR_API is 100.
	 */
	public static final int ERROR_LOGIN = 101;
	public static final int ERROR_LOGOUT = 102;
	public static final int ERROR_POST = 103;
	public static final int ERROR_INVALID_ACCESS_TOKEN = 104;	
	public static final int ERROR_GET_USER_DATA = 105;
	public static final int ERROR_IS_NOT_LOGGED = 106;	
	public static final int ERROR_INTERNET_CONNECTION_PROBLEM = 107;
	public static final int ERROR_LOAD_USER_DATA = 108;	
	public static final int ERROR_POST_TO = 109;
	public static final int ERROR_DIRECT_MESSAGE = 110;
	public static final int ERROR_GET_HISTORY = 111;
	public static final int ERROR_DELETE_DIRECT_MESSAGE = 112;
	public static final int ERROR_SHOW_DIRECT_MESSAGE = 113;
	public static final int ERROR_USER_LINE = 114;
	public static final int ERROR_MENTIONS = 115;
	public static final int ERROR_FRIENDS = 116;
	public static final int ERROR_FOLLOWERS = 117;
	public static final int ERROR_FRIENDSHIPS_INCOMING = 118;
	public static final int ERROR_FRIENDSHIPS_OUTGOING = 119;
	public static final int ERROR_API = 100;
	
	/**
	 * Has the same value, 107, as ERROR_INTERNET_CONNECTION_PROBLEM, so either constant matches
	 * that code.
	 */
	public static final int INTERNET_CONNECTION_PROBLEM = 107;	
	
	protected SocialListenersManager listenersManager;
	
	protected SocialSessionStoreStrategy sessionStore;
	
	protected boolean saveSession;
	
	/**
	 * init must come first because acceptParams may use the fields it sets. Subclass field
	 * initializers run only after this constructor returns, so they can overwrite anything
	 * acceptParams assigned to those fields.
	 */
	public SocialManager(Hashtable<String, String> params) {
		init();
		acceptParams(params);
	}
	
	/**
	 * Because this is public, a second call replaces listenersManager with a new one, which drops
	 * every registered listener, and it also resets the store to the default and saving to true.
	 */
	public void init() {
		listenersManager = new SocialListenersManager();
		sessionStore = new DefaultSocialSessionStore();
		saveSession = true;
	}
	
	/**
	 * Passes a null data array to the two-argument overload.
	 */
	public void loadUserData (String userId) {
		loadUserData(userId, null);
	}
	
	/**
	 * Every typed register method below passes its listener to listenersManager.add. Only
	 * registerListenerForAllEvents uses addListenerForAllEvents.
	 */
	public void registerLoginListener (OnLoginListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerLogoutListener (OnLogoutListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerPostListener (OnPostListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerSessionListener(OnSessionEventsListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerUserDataListener(OnLoadUserDataListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerServiceListener(OnSocialServiceListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerDeleteMessageListener(OnDeleteMessageListener listener) {
		listenersManager.add(listener);
	}
	
	public void regiesterGetHistoryListener(OnGetHistoryListener listener) {
		listenersManager.add(listener);
	}
	
	public void reqisterDirectMessageListener(OnDirectMessageListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerListenerForAllEvents(OnSocialEventsListener listener) {
		listenersManager.addListenerForAllEvents(listener);
	}
	
	public void registerShowDirectMessageListener(OnShowDirectMessageListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerHomeLineListener(OnHomeLineListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerMentionsListener(OnGetMentionsListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerGetFriendsListener(OnGetFriendsListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerGetFollowersListener(OnGetFollowersListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerGetIncomingListener(OnGetIncomingListener listener) {
		listenersManager.add(listener);
	}
	
	public void registerGetOutgoingListener(OnGetOutgoingListener listener) {
		listenersManager.add(listener);
	}
	
	public boolean isSessionSavingEnabled() {
		return saveSession;
	}
	
	/**
	 * With false, saveSessionIfNeeded does nothing, so no session parameters reach the store.
	 */
	public void enableSessionSaving(boolean val) {
		saveSession = val;
	}
		
	public SocialSessionStoreStrategy getSessionStore() {
		return sessionStore;
	}

	public void setSessionStore(SocialSessionStoreStrategy sessionStore) {
		// Passing null is allowed, because initSessionStore puts a default store in its place at
		// the next save.
		this.sessionStore = sessionStore;
	}
	
	/**
	 * Makes sure a session store exists; the default store is given the context preferences.
	 */
	protected void initSessionStore() {
		if (sessionStore == null)
			sessionStore = new DefaultSocialSessionStore();
		// Only the default store gets preferences. A custom strategy must get its storage on its
		// own. Since this runs at every save, the default store's preferences come from the
		// current context each time.
		if (sessionStore instanceof DefaultSocialSessionStore) {
			DefaultSocialSessionStore fstore = (DefaultSocialSessionStore)sessionStore;
			fstore.setContextPreferences(getContextPrefs());
		}
	}
	
	public abstract boolean isLogged();
	public abstract boolean restoreSession();	
	protected abstract void acceptParams(Hashtable<String, String> params);	
		
	public abstract void login();
	public abstract void logout();
	
	public abstract void post(SocialObject post);
	public abstract void loadUserData(String socialName, String[] data);
	
	public abstract void directMessage(SocialObject dMessage);
	public abstract void deleteMessage(String id);
	public abstract void directMessagesHistoryOut(SocialObject request);
	public abstract void directMessagesHistoryIn(SocialObject request);
	public abstract void showDirectMessage(String id);
	
	public abstract void showUserLine(SocialObject request);
	public abstract void showHomeLine(SocialObject request);
	public abstract void showMentions(SocialObject request);
	public abstract void showFriends(SocialObject request);
	public abstract void showFollowers(SocialObject request);
	public abstract void showFriendshipsIncoming(SocialObject request);
	public abstract void showFriendshipsOutgoing(SocialObject request);
	
	/**
	 * Takes the requestCode, resultCode and Intent of an activity result.
	 */
	public abstract void processResult(int requestCode, int resultCode, Intent data);	
	
	protected void saveSessionIfNeeded() {
		if (saveSession) {
			// Must run before save so that a null store is replaced and a default store has
			// preferences.
			initSessionStore();
			sessionStore.save(getSessionParameters());
		}
	}
	
	protected SharedPreferences getContextPrefs() {
		// Uses the application context's private preferences file "oso". It throws
		// NullPointerException if listenersManager returns no context.
		return listenersManager.getContext().getApplicationContext().getSharedPreferences("oso", Activity.MODE_PRIVATE);
	}
	
	/**
	 * Provides the Bundle that saveSessionIfNeeded passes to sessionStore.save.
	 */
	public abstract Bundle getSessionParameters();
}
