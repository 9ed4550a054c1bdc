/*
 * Holds the Twitter REST endpoints as shared TwitterMethod constants, each pairing a URL with the
 * HTTP verb that TwitterManager uses to build and sign an OAuthRequest. TwitterMethod has setters,
 * so changing one of these shared instances changes it for every later request that reads it.
 */
package com.velvivex.twitter;

import org.scribe.model.Verb;

/*
 * All twitter api urls.
 */
public class TwitterApiUrls {
	// session urls
	public static final TwitterMethod END_SESSION = TwitterMethod.create("https://api.twitter.com/1/account/end_session.json",Verb.POST);
	
	// posts urls
	public static final TwitterMethod UPDATE = TwitterMethod.create("https://api.twitter.com/1/statuses/update.json",Verb.POST);
	/**
	 * Media posts go to the upload host, not api.twitter.com, and postWithMedia sends them as a
	 * multipart body.
	 */
	public static final TwitterMethod UPDATE_WITH_MEDIA= TwitterMethod.create("https://upload.twitter.com/1/statuses/update_with_media.json",Verb.POST);
	// user urls
	public static final TwitterMethod USER_SHOW= TwitterMethod.create("https://api.twitter.com/1/users/show.json",Verb.GET);
	
	// messages urls
	public static final TwitterMethod DIRECT_MESSAGE= TwitterMethod.create("https://api.twitter.com/1/direct_messages/new.json",Verb.POST);
	/**
	 * Incoming and sent message history both go through doDirectMessagesHistory, which differs
	 * only in which of these two constants it is given.
	 */
	public static final TwitterMethod DIRECT_MESSAGES_IN= TwitterMethod.create("https://api.twitter.com/1/direct_messages.json",Verb.GET);
	public static final TwitterMethod DIRECT_MESSAGES_OUT= TwitterMethod.create("https://api.twitter.com/1/direct_messages/sent.json",Verb.GET);
	/**
	 * The %s is replaced with the message id by String.format in doMessageOperation, so this URL
	 * must keep exactly one %s.
	 */
	public static final TwitterMethod DIRECT_MESSAGES_DELETE= TwitterMethod.create("https://api.twitter.com/1/direct_messages/destroy/%s.json",Verb.POST);
	/**
	 * Filled the same way as DIRECT_MESSAGES_DELETE: a message id of 42 gives
	 * .../direct_messages/show/42.json.
	 */
	public static final TwitterMethod DIRECT_MESSAGE_SHOW= TwitterMethod.create("https://api.twitter.com/1/direct_messages/show/%s.json",Verb.GET);
	
	// tweets urls
	public static final TwitterMethod STATUSES_HOME_LINE= TwitterMethod.create("https://api.twitter.com/1/statuses/home_timeline.json",Verb.GET);
	public static final TwitterMethod STATUSES_USER_LINE= TwitterMethod.create("https://api.twitter.com/1/statuses/user_timeline.json",Verb.GET);
	public static final TwitterMethod STATUSES_MENTIONS= TwitterMethod.create("https://api.twitter.com/1/statuses/mentions.json",Verb.GET);
	
	// friendship urls
	public static final TwitterMethod FRIENDS= TwitterMethod.create("https://api.twitter.com/1/friends/ids.json",Verb.GET);
	public static final TwitterMethod FOLLOWERS= TwitterMethod.create("https://api.twitter.com/1/followers/ids.json",Verb.GET);
	public static final TwitterMethod FRIENDS_INCOMING= TwitterMethod.create("https://api.twitter.com/1/friendships/incoming.json",Verb.GET);
	public static final TwitterMethod FRIENDS_OUTGOING= TwitterMethod.create("https://api.twitter.com/1/friendships/outgoing.json",Verb.GET);
	

}
