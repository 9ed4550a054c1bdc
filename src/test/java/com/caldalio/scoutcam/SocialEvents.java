/*
 * Records every callback the social library makes to a listener, in the order it makes them. A
 * dynamic proxy implements all the listener interfaces at once and routes each call to invoke.
 * invoke appends the method name and the first argument to two lists at the same index. register
 * builds the recorder, hands its proxy to registerListenerForAllEvents, and returns the recorder
 * so tests can read it through names, last and error. Every access is synchronized, so the two
 * lists stay in step even when callbacks and reads run on different threads.
 */
package com.caldalio.scoutcam;

import android.app.Activity;

import com.velvivex.SocialManager;
import com.velvivex.exceptions.SocialError;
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

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * One listener for every social event, registered as an app registers it; it keeps each callback
 * in order with its argument.
 */
final class SocialEvents implements InvocationHandler {

	/**
	 * The proxy implements every interface listed here. The cast to OnSocialEventsListener in
	 * register works only because that interface is in this array; without it the cast throws
	 * ClassCastException.
	 */
	private static final Class<?>[] LISTENERS = { OnLoginListener.class, OnLogoutListener.class,
			OnPostListener.class, OnSessionEventsListener.class, OnLoadUserDataListener.class,
			OnDirectMessageListener.class, OnGetHistoryListener.class, OnDeleteMessageListener.class,
			OnShowDirectMessageListener.class, OnHomeLineListener.class, OnGetMentionsListener.class,
			OnGetFriendsListener.class, OnGetFollowersListener.class, OnGetIncomingListener.class,
			OnGetOutgoingListener.class, OnSocialServiceListener.class };

	/**
	 * Returned when the library calls getContext on the listener.
	 */
	private final Activity activity;
	/**
	 * Parallel to arguments: entry i of arguments belongs to the callback named at entry i here.
	 */
	private final List<String> names = new ArrayList<String>();
	private final List<Object> arguments = new ArrayList<Object>();

	private SocialEvents(Activity activity) {
		this.activity = activity;
	}

	static SocialEvents register(SocialManager manager, Activity activity) {
		SocialEvents events = new SocialEvents(activity);
		manager.registerListenerForAllEvents((OnSocialEventsListener) Proxy.newProxyInstance(
				SocialEvents.class.getClassLoader(), LISTENERS, events));
		return events;
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "getContext":
			return activity;
		// The Object methods get identity semantics, so the proxy behaves sensibly when the
		// library keeps it in collections or compares it.
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "toString":
			return "SocialEvents";
		default:
			names.add(method.getName());
			// Callbacks with no parameters pass null args, so null is recorded for them. Only the
			// first argument of any callback is kept.
			arguments.add(args == null ? null : args[0]);
			return null;
		}
	}

	synchronized List<String> names() {
		// Returns a copy, so the caller's list does not shift while more callbacks arrive.
		return new ArrayList<String>(names);
	}

	/** The argument of the last callback of that name; fails when there was none. */
	@SuppressWarnings("unchecked")
	synchronized <T> T last(String name) {
		// lastIndexOf picks the most recent call. For example, after onPostFail, onPostSuccess and
		// onPostFail, last("onPostFail") returns the argument at index 2.
		int index = names.lastIndexOf(name);
		if (index < 0) {
			throw new AssertionError("no " + name + " in " + names);
		}
		return (T) arguments.get(index);
	}

	String error(String name) {
		// Casts the recorded argument to SocialError and reads its description; a callback that
		// carried some other type fails with ClassCastException.
		return this.<SocialError>last(name).getDescription();
	}
}
