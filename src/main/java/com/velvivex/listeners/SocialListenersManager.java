/*
 * Keeps one list of callback objects per kind of social event and passes each event on to them.
 * Callers register listeners one interface at a time through the add overloads, or all at once
 * through addListenerForAllEvents, which puts an object into every list whose interface it
 * implements. Each event method walks the matching list in registration order and calls the
 * same-named callback on every entry, passing the error or result object unchanged. One service
 * listener is held apart from the lists, and getContext and showToast delegate to it, so it must
 * be set before either is called.
 */
package com.velvivex.listeners;

import android.app.Activity;

import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;

import java.util.ArrayList;

/**
 * <p>This class use for manages all events, listeners and sessions.</p>
 */
public class SocialListenersManager {
	
	/**
	 * Each list keeps insertion order and allows duplicates, so a listener added twice gets every
	 * event twice until it is removed twice.
	 */
	private ArrayList<OnLoginListener> loginListeners = new ArrayList<OnLoginListener>();
	private ArrayList<OnLogoutListener> logoutListeners = new ArrayList<OnLogoutListener>();
	private ArrayList<OnPostListener> postListeners = new ArrayList<OnPostListener>();
	private ArrayList<OnPostToListener> postsToListeners = new ArrayList<OnPostToListener>();
	private ArrayList<OnSessionEventsListener> sessionListeners = new ArrayList<OnSessionEventsListener>();
	private ArrayList<OnLoadUserDataListener> userDataListeners = new ArrayList<OnLoadUserDataListener>();
	private ArrayList<OnDirectMessageListener> directMessagesListeners = new ArrayList<OnDirectMessageListener>();
	private ArrayList<OnGetHistoryListener> historyListeners = new ArrayList<OnGetHistoryListener>();
	private ArrayList<OnDeleteMessageListener> deleteMessageListeners = new ArrayList<OnDeleteMessageListener>(); 
	/**
	 * A single slot rather than a list: a later add, or a bulk registration of another service
	 * object, replaces the previous one, and it stays null until one is registered.
	 */
	private OnSocialServiceListener socialServiceListener;
	private ArrayList<OnShowDirectMessageListener> showDirectMessageListener = new ArrayList<OnShowDirectMessageListener>();
	private ArrayList<OnHomeLineListener> homeLineListener = new ArrayList<OnHomeLineListener>();
	private ArrayList<OnGetMentionsListener> mentionsListener = new ArrayList<OnGetMentionsListener>();
	private ArrayList<OnGetFriendsListener> getFriendsListener = new ArrayList<OnGetFriendsListener>();
	private ArrayList<OnGetFollowersListener> getFollowersListeners = new ArrayList<OnGetFollowersListener>();
	private ArrayList<OnGetIncomingListener> getIncomingListener = new ArrayList<OnGetIncomingListener>();
	private ArrayList<OnGetOutgoingListener> getOutgoingListener = new ArrayList<OnGetOutgoingListener>();
	
	/**
	 * Files any event listener by its runtime type; a null argument fails every instanceof test
	 * and is ignored, as is an object implementing none of the listed interfaces.
	 */
	public void addListenerForAllEvents(OnSocialEventsListener listener) {
		// The checks are independent ifs, not else-ifs, so one object can join several lists; for
		// example an activity implementing OnLoginListener and OnPostListener lands in both
		// loginListeners and postListeners and later receives both onLoginSuccess and
		// onPostSuccess.
		if (listener instanceof OnLoginListener)
			loginListeners.add((OnLoginListener) listener);
		if (listener instanceof OnLogoutListener)
			logoutListeners.add((OnLogoutListener) listener);
		if (listener instanceof OnPostListener)
			postListeners.add((OnPostListener) listener);
		if (listener instanceof OnPostToListener)
			postsToListeners.add((OnPostToListener) listener);
		// Assigns instead of appending, replacing any service registered earlier.
		if (listener instanceof OnSocialServiceListener)
			socialServiceListener = (OnSocialServiceListener) listener;
		if (listener instanceof OnSessionEventsListener)
			sessionListeners.add((OnSessionEventsListener) listener);
		if (listener instanceof OnLoadUserDataListener)
			userDataListeners.add((OnLoadUserDataListener) listener);
		if (listener instanceof OnDirectMessageListener)
			directMessagesListeners.add((OnDirectMessageListener) listener);
		if (listener instanceof OnGetHistoryListener)
			historyListeners.add((OnGetHistoryListener) listener);
		if (listener instanceof OnDeleteMessageListener)
			deleteMessageListeners.add((OnDeleteMessageListener) listener);
		if (listener instanceof OnShowDirectMessageListener)
			showDirectMessageListener.add((OnShowDirectMessageListener)listener);
		if (listener instanceof OnHomeLineListener)
			homeLineListener.add((OnHomeLineListener)listener);
		if (listener instanceof OnGetMentionsListener)
			mentionsListener.add((OnGetMentionsListener)listener);
		if (listener instanceof OnGetFriendsListener)
			getFriendsListener.add((OnGetFriendsListener)listener);
		if (listener instanceof OnGetFollowersListener)
			getFollowersListeners.add((OnGetFollowersListener)listener);
		if (listener instanceof OnGetIncomingListener)
			getIncomingListener.add((OnGetIncomingListener)listener);
		if (listener instanceof OnGetOutgoingListener)
			getOutgoingListener.add((OnGetOutgoingListener)listener);
	}
	
	/**
	 * The typed add overloads append with no null or duplicate check; a null entry would make the
	 * matching dispatch loop throw NullPointerException when it reaches that entry.
	 */
	public void add(OnLoginListener login) {
		loginListeners.add(login);
	}
	
	public void add(OnLogoutListener logout) {
		logoutListeners.add(logout);
	}

	public void add(OnPostListener post) {
		postListeners.add(post);
	}
	
	public void add(OnPostToListener post) {
		postsToListeners.add(post);
	}

	/**
	 * Overwrites the current service rather than appending.
	 */
	public void add(OnSocialServiceListener service) {
		socialServiceListener = service;
	}
	
	public void add(OnSessionEventsListener session) {
		sessionListeners.add(session);
	}
	
	public void add(OnLoadUserDataListener userData) {
		userDataListeners.add(userData);
	}

	public void add(OnDirectMessageListener directMessage) {
		directMessagesListeners.add(directMessage);
	}
	
	public void add(OnGetHistoryListener history) {
		historyListeners.add(history);
	}

	public void add(OnDeleteMessageListener deleteListener) {
		deleteMessageListeners.add(deleteListener);
	}

	public void add(OnShowDirectMessageListener showListener) {
		showDirectMessageListener.add(showListener);
	}

	public void add(OnHomeLineListener listener) {
		homeLineListener.add(listener);
	}

	public void add(OnGetMentionsListener listener) {
		mentionsListener.add(listener);	
	}

	public void add(OnGetFriendsListener listener) {
		getFriendsListener.add(listener);
	}

	public void add(OnGetFollowersListener listener) {
		getFollowersListeners.add(listener);
	 }

	public void add(OnGetIncomingListener listener) {
		getIncomingListener.add(listener);
	}

	public void add(OnGetOutgoingListener listener) {
		getOutgoingListener.add(listener);
	}
	
	/**
	 * ArrayList.remove(Object) drops only the first equal entry and does nothing if the listener
	 * is absent, so a listener registered twice needs two removals.
	 */
	public void remove(OnLoginListener login) {
		loginListeners.remove(login);
	}
	
	public void remove(OnLogoutListener logout) {
		logoutListeners.remove(logout);
	}

	public void remove(OnPostListener post) {
		postListeners.remove(post);
	}
	
	public void remove(OnPostToListener post) {
		postsToListeners.remove(post);
	}

	/**
	 * Clears the slot without comparing the argument to the stored service, so getContext and
	 * showToast need a new add before their next use.
	 */
	public void remove(OnSocialServiceListener service) {
		socialServiceListener = null;
	}
	
	public void remove(OnSessionEventsListener session) {
		sessionListeners.remove(session);
	}

	public void remove(OnLoadUserDataListener userData) {
		userDataListeners.remove(userData);
	}
	
	public void remove(OnDirectMessageListener directMessage) {
		directMessagesListeners.remove(directMessage);
	}
	
	public void remove(OnGetHistoryListener history) {
		historyListeners.remove(history);
	}

	public void remove(OnDeleteMessageListener deleteListener) {
		deleteMessageListeners.remove(deleteListener);
	}

	public void remove(OnShowDirectMessageListener showListener) {
		showDirectMessageListener.remove(showListener);
	}

	public void remove(OnHomeLineListener listener) {
		homeLineListener.remove(listener);
	}

	public void remove(OnGetMentionsListener listener) {
		mentionsListener.remove(listener);	
	}

	public void remove(OnGetFriendsListener listener) {
		getFriendsListener.remove(listener);
	}

	public void remove(OnGetFollowersListener listener) {
		getFollowersListeners.remove(listener);
	 }

	public void remove(OnGetIncomingListener listener) {
		getIncomingListener.remove(listener);
	}

	public void remove(OnGetOutgoingListener listener) {
		getOutgoingListener.remove(listener);
	}
	
	/**
	 * Each dispatch method iterates its list directly. A callback that adds or removes a listener
	 * of the same kind during the loop makes the iterator throw ConcurrentModificationException,
	 * and an exception from any callback stops delivery to the listeners after it.
	 */
	public void onLoginSuccess() {
		for (OnLoginListener it : loginListeners)
			it.onLoginSuccess();
	}
	
	public void onLoginDialogOpen() {
		for (OnLoginListener it : loginListeners)
			it.onLoginDialogOpen();
	}
	
	public void onLoginDialogCancel() {
		for (OnLoginListener it : loginListeners)
			it.onLoginDialogCancel();
	}

	/**
	 * The same error instance is passed to every login listener; if no listener is registered, the
	 * failure reaches no one.
	 */
	public void onLoginFail(SocialError error) {
		for (OnLoginListener it : loginListeners)
			it.onLoginFail(error);
	}
	
	/**
	 * Uses loginListeners, the same list as the four login callbacks above, so this event has no
	 * separate registration.
	 */
	public void onNotLogged() {
		for (OnLoginListener it : loginListeners) {
			it.onNotLogged();
		}
	}

	public void onLogoutSuccess() {
		for (OnLogoutListener it : logoutListeners)
			it.onLogoutSuccess();
	}

	public void onLogoutFail(SocialError error) {
		for (OnLogoutListener it : logoutListeners)
			it.onLogoutFail(error);
	}
	
	/**
	 * Delegates to the registered service; with the slot empty this throws NullPointerException,
	 * so a service listener must be added first.
	 */
	public Activity getContext() {
		return socialServiceListener.getContext();
	}

	/**
	 * Depends on the service slot in the same way as getContext and throws NullPointerException
	 * while no service is registered.
	 */
	public void showToast(String text) {
		socialServiceListener.showToast(text);
	}
	
	/**
	 * Session outcomes go only to sessionListeners, which addListenerForAllEvents fills with
	 * objects implementing OnSessionEventsListener.
	 */
	public void onSessionRestored() {
		for (OnSessionEventsListener it : sessionListeners)
			it.onSessionRestored();
	}

	public void onSessionNotRestored() {
		for (OnSessionEventsListener it : sessionListeners)
			it.onSessionNotRestored();
	}

	/**
	 * User-data results reach every registered listener, including ones waiting on a different
	 * request, because the lists hold no per-request state.
	 */
	public void onLoadUserDataFail(SocialError error) {
		for (OnLoadUserDataListener it : userDataListeners) {
			it.onLoadUserDataFail(error);
		}
	}
	
	public void onLoadUserDataComplete(SocialObject userData) {
		for (OnLoadUserDataListener it : userDataListeners) {
			it.onLoadUserDataComplete(userData);
		}
	}
	
	/**
	 * Posting has two independent channels: onPostSuccess and onPostFail reach postListeners,
	 * while onPostToSuccess and onPostToFail reach postsToListeners, so a caller must register the
	 * interface that matches the call it waits on.
	 */
	public void onPostSuccess() {
		for (OnPostListener it : postListeners) {
			it.onPostSuccess();
		}
	}

	public void onPostFail(SocialError error) {
		for (OnPostListener it : postListeners) {
			it.onPostFail(error);
		}
	}
	
	public void onPostToSuccess() {
		for (OnPostToListener it : postsToListeners) {
			it.onPostToSuccess();
		}
	}

	public void onPostToFail(SocialError error){
		for (OnPostToListener it : postsToListeners) {
			it.onPostToFail(error);
		}
	}

	/**
	 * Result objects for direct messages, history, home line and the other fetches are forwarded
	 * as given, with no copying or null check here.
	 */
	public void onDirectMessageFail(SocialError error) {
		for (OnDirectMessageListener it : directMessagesListeners) {
			it.onDirectMessageFail(error);
		}
	}

	public void onDirectMessageSuccess(SocialObject so) {
		for (OnDirectMessageListener it : directMessagesListeners) {
			it.onDirectMessageSuccess(so);
		}
	}

	public void onGetHistoryFail(SocialError error) {
		for (OnGetHistoryListener it : historyListeners) {
			it.onGetHistoryFail(error);
		}
	}

	public void onGetHistorySuccess(SocialObject so) {
		for (OnGetHistoryListener it : historyListeners) {
			it.onGetHistorySuccess(so);
		}
	}

	public void onDeleteMessageError(SocialError error) {
		for (OnDeleteMessageListener it : deleteMessageListeners) {
			it.onDeleteMessageError(error);
		}
	}

	public void onDeleteMessageSuccess() {
		for (OnDeleteMessageListener it : deleteMessageListeners) {
			it.onDeleteMessageSuccess();
		}
	}

	public void onShowDirectMessageFail(SocialError error) {
		for (OnShowDirectMessageListener it : showDirectMessageListener) {
			it.onShowDirectMessageFail(error);
		}
	}

	public void onShowDirectMessageSuccess(SocialObject so) {
		for (OnShowDirectMessageListener it : showDirectMessageListener) {
			it.onShowDirectMessageSuccess(so);
		}
	}

	public void onGetHomeLineFail(SocialError error) {
		for (OnHomeLineListener it : homeLineListener) {
			it.onGetHomeLineFail(error);
		}
	}

	public void onGetHomeLineSuccess(SocialObject so) {
		for (OnHomeLineListener it : homeLineListener) {
			it.onGetHomeLineSuccess(so);
		}
	}

	public void onGetMentionsFail(SocialError error) {
		for (OnGetMentionsListener it : mentionsListener) {
			it.onGetMenitonsFail(error);
		}
	}

	public void onGetMentionsSuccess(SocialObject object) {
		for (OnGetMentionsListener it : mentionsListener) {
			it.onGetMentionsSuccess(object);
		}
	}

	/**
	 * Calls the listener's onGetFriendsError, so this manager method ending in Fail maps to an
	 * interface method ending in Error, and the two must be kept in step when either changes.
	 */
	public void onGetFriendsFail(SocialError error) {
		for (OnGetFriendsListener it : getFriendsListener) {
			it.onGetFriendsError(error);
		}
	}

	public void onGetFriendsSuccess(SocialObject so) {
		for (OnGetFriendsListener it : getFriendsListener) {
			it.onGetFriendsSuccess(so);
		}		
	}

	/**
	 * Maps Fail to Error in the same way, through onGetFollowersError.
	 */
	public void onGetFollowersFail(SocialError error) {
		for (OnGetFollowersListener it : getFollowersListeners) {
			it.onGetFollowersError(error);
		}	
	}

	public void onGetFollowersSuccess(SocialObject object) {
		for (OnGetFollowersListener it : getFollowersListeners) {
			it.onGetFollowersSuccess(object);
		}
	}

	/**
	 * Incoming and outgoing results use separate lists, so a listener that implements only
	 * OnGetIncomingListener never sees the outgoing events.
	 */
	public void onGetIncomingFail(SocialError error) {
		for (OnGetIncomingListener it : getIncomingListener) {
			it.onGetIncomingFail(error);
		}
	}

	public void onGetIncomingSuccess(SocialObject object) {
		for (OnGetIncomingListener it : getIncomingListener) {
			it.onGetIncomingSuccess(object);
		}
	}

	public void onGetOutgoingFail(SocialError error) {
		for (OnGetOutgoingListener it : getOutgoingListener) {
			it.onGetOutgoingFail(error);
		}
	}

	/**
	 * Like every dispatch method here it returns nothing, so callers cannot learn how many
	 * listeners were notified or whether any was registered.
	 */
	public void onGetOutgoingSuccess(SocialObject object) {
		for (OnGetOutgoingListener it : getOutgoingListener) {
			it.onGetOutgoingSuccess(object);
		}
	}
}
