/*
 * Tests the social library's Twitter and Facebook managers, created straight from SocialFactory,
 * and TwitterHelper, against a local SocialServer that is started before each test. A plain
 * activity hosts the library's dialogs. Each test builds a manager from a parameter table,
 * registers a SocialEvents recorder, makes a call, and compares the recorded callback names and
 * arguments with what the server stored. Most assertions follow a call with no waiting, so these
 * tests expect the library's callbacks to arrive before the call returns. Sessions outlive the
 * manager that made them, so a new manager from the same parameters can restore a session or see
 * that it was logged out.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;

import com.caldalio.scoutcam.social.TwitterHelper;
import com.velvivex.DefaultSocialSessionStore;
import com.velvivex.SocialFactory;
import com.velvivex.SocialManager;
import com.velvivex.SocialObject;
import com.velvivex.exceptions.IllegalSocialParamException;
import com.velvivex.facebook.FacebookManager;
import com.velvivex.twitter.constants.TwitterErrorConstants;

import host.HostTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import socialserver.SocialServer;

/**
 * The social library's Twitter and Facebook managers, and TwitterHelper, against
 * the stand-in servers.
 */
@RunWith(HostTestRunner.class)
public class SocialLibraryTest {

	private SocialServer server;
	private Activity activity;

	@Before
	public void startServer() throws Exception {
		server = SocialServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void twitterSignsInPostsAndKeepsItsSession() throws Exception {
		SocialManager twitter = twitter();
		SocialEvents events = signIn(twitter);
		assertTrue(events.names().contains("onLoginDialogOpen"));

		// Records the callback count before the post, so the sublist below shows that this post
		// produced exactly one callback, onPostSuccess.
		int before = events.names().size();
		twitter.post(text("Great save by the keeper"));
		assertEquals(Arrays.asList("onPostSuccess"), events.names().subList(before, events.names().size()));
		assertEquals("Great save by the keeper", server.tweets().get(0).text);
		twitter.post(text("Great save by the keeper"));
		// Posting the same text a second time must fail with the server's duplicate-status
		// description.
		assertEquals("Status is a duplicate.", events.error("onPostFail"));

		File photo = new File(activity.getCacheDir(), "frame.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Seven bytes are written. The server must record media of length 7, so the whole file
			// given as imageUrl is uploaded.
			out.write(new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 });
		}
		SocialObject withMedia = text("Frame of the match");
		withMedia.putFieldValue("imageUrl", photo.getAbsolutePath());
		twitter.post(withMedia);
		assertEquals("onPostSuccess", last(events));
		assertEquals(7, server.tweets().get(1).media.length);

		// A second manager built from the same parameters finds the session the first one saved.
		SocialManager restored = twitter();
		SocialEvents restoredEvents = SocialEvents.register(restored, activity);
		assertTrue(restored.restoreSession());
		assertEquals("onSessionRestored", last(restoredEvents));
		restored.post(text("From a restored session"));
		assertEquals("onPostSuccess", last(restoredEvents));

		restored.logout();
		assertEquals("onLogoutSuccess", last(restoredEvents));
		twitter.post(text("After the logout"));
		// After the logout through the restored manager, the first manager's copy of the session
		// must be refused by the server, and a third manager must find nothing to restore.
		assertEquals("Could not authenticate you.", events.error("onPostFail"));
		SocialManager signedOut = twitter();
		SocialEvents signedOutEvents = SocialEvents.register(signedOut, activity);
		assertFalse(signedOut.restoreSession());
		assertEquals("onSessionNotRestored", last(signedOutEvents));
		signedOut.post(text("Not signed in"));
		assertEquals("onNotLogged", last(signedOutEvents));
	}

	@Test
	public void twitterWrongPinFailsTheLogin() {
		SocialManager twitter = twitter();
		SocialEvents events = SocialEvents.register(twitter, activity);
		twitter.login();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.twitter_pin)).setText("0000");
		dialog.findViewById(R.id.twitter_OK).performClick();
		assertEquals("can't login", events.error("onLoginFail"));
		assertFalse(twitter.isLogged());
	}

	@Test
	public void twitterDirectMessages() {
		SocialManager twitter = twitter();
		SocialEvents events = signIn(twitter);
		// coach and SKLZ follow scout, so scout may message both; keeper is never made a follower
		// and is refused.
		server.follow("coach", "scout");
		server.follow("SKLZ", "scout");

		SocialObject byName = new SocialObject();
		byName.putFieldValue("screen_name", "coach");
		byName.putFieldValue("text", "See the second half");
		twitter.directMessage(byName);
		SocialObject sent = events.last("onDirectMessageSuccess");
		assertEquals("See the second half", sent.getFieldValueString("text"));
		SocialObject byId = new SocialObject();
		byId.putFieldValue("uid", "2");
		byId.putFieldValue("text", "Thanks for the ball");
		twitter.directMessage(byId);
		// uid "2" must reach SKLZ, so a message can be addressed by id as well as by screen name.
		assertEquals("SKLZ", server.messages().get(1).recipient.screenName);

		SocialObject toStranger = new SocialObject();
		toStranger.putFieldValue("screen_name", "keeper");
		toStranger.putFieldValue("text", "Hello");
		twitter.directMessage(toStranger);
		assertEquals("You cannot send messages to users who are not following you.",
				events.error("onDirectMessageFail"));
		twitter.directMessage(new SocialObject());
		// An empty SocialObject has neither text nor a recipient, so it fails before anything is
		// sent.
		assertEquals("Text, screen_name or UID is missing or not conteins value.", events.error("onDirectMessageFail"));

		String incoming = Long.toString(server.message("coach", "scout", "Nice goal").id);
		twitter.directMessagesHistoryIn(new SocialObject());
		assertEquals("Nice goal", events.<SocialObject>last("onGetHistorySuccess").getFieldValueBundle("0").getString("text"));
		twitter.directMessagesHistoryOut(new SocialObject());
		Bundle out = events.<SocialObject>last("onGetHistorySuccess").getFieldsValues();
		// The outgoing history holds the two sent messages, with "Thanks for the ball" at key "0"
		// as the later of the two.
		assertEquals(2, out.size());
		assertEquals("Thanks for the ball", out.getBundle("0").getString("text"));

		twitter.showDirectMessage(incoming);
		assertEquals("Nice goal", events.<SocialObject>last("onShowDirectMessageSuccess").getFieldValueString("text"));
		twitter.deleteMessage(incoming);
		assertEquals("onDeleteMessageSuccess", last(events));
		// The server held three messages: two sent and one incoming. Deleting the incoming one
		// leaves 2, and showing or deleting it again reports that it is gone.
		assertEquals(2, server.messages().size());
		twitter.showDirectMessage(incoming);
		assertEquals("No direct message with that ID found.", events.error("onShowDirectMessageFail"));
		twitter.deleteMessage(incoming);
		assertEquals("No direct message with that ID found.", events.error("onDeleteMessageError"));
		twitter.deleteMessage(null);
		// A null id is refused with "invalid ID".
		assertEquals("invalid ID", events.error("onDeleteMessageError"));
	}

	@Test
	public void twitterTimelinesFriendsAndUsers() {
		SocialManager twitter = twitter();
		SocialEvents events = signIn(twitter);
		// scout follows coach and keeper, coach follows scout, and SKLZ only asks to follow scout.
		server.follow("scout", "coach");
		server.follow("coach", "scout");
		server.follow("scout", "keeper");
		server.askToFollow("SKLZ", "scout");
		server.tweet("coach", "Training at six, @scout");
		server.tweet("SKLZ", "New ball out");
		server.tweet("scout", "Ready");

		twitter.showHomeLine(null);
		Bundle home = events.<SocialObject>last("onGetHomeLineSuccess").getFieldsValues();
		// The home line has 2 entries, scout's and coach's, because scout does not follow SKLZ;
		// key "0" holds scout's "Ready".
		assertEquals(2, home.size());
		assertEquals("Ready", home.getBundle("0").getString("text"));
		SocialObject sklz = new SocialObject();
		sklz.putFieldValue("screen_name", "SKLZ");
		twitter.showUserLine(sklz);
		// A user line is reported through onGetHomeLineSuccess, the same callback as the home
		// line.
		assertEquals("New ball out", events.<SocialObject>last("onGetHomeLineSuccess").getFieldValueBundle("0").getString("text"));
		twitter.showMentions(null);
		assertEquals("Training at six, @scout", events.<SocialObject>last("onGetMentionsSuccess").getFieldValueBundle("0").getString("text"));

		twitter.showFriends(null);
		// Friends and followers both start with coach's id; loadUserData below shows that coach's
		// id is "3".
		assertEquals("3", events.<SocialObject>last("onGetFriendsSuccess").getFieldValueBundle("ids").getString("0"));
		twitter.showFollowers(null);
		assertEquals("3", events.<SocialObject>last("onGetFollowersSuccess").getFieldValueBundle("ids").getString("0"));
		twitter.showFriendshipsOutgoing(null);
		assertEquals("4", events.<SocialObject>last("onGetOutgoingSuccess").getFieldValueBundle("ids").getString("0"));
		twitter.showFriendshipsIncoming(null);
		assertEquals("2", events.<SocialObject>last("onGetIncomingSuccess").getFieldValueBundle("ids").getString("0"));

		twitter.loadUserData("coach");
		assertEquals("3", events.<SocialObject>last("onLoadUserDataComplete").getFieldValueString("id"));
		twitter.loadUserData("nobody");
		assertEquals("Not found", events.error("onLoadUserDataFail"));
	}

	@Test
	public void twitterRejectsMissingParams() {
		try {
			// An empty table fails on both keys at once; a table with only api_key names the
			// missing secret.
			SocialFactory.getInstance().getSocial(SocialFactory.SOCIAL_TWITTER, new Hashtable<String, String>());
			fail();
		} catch (IllegalSocialParamException e) {
			assertEquals("You not set api_key and api_secret.", e.getMessage());
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("api_key", "key");
		try {
			SocialFactory.getInstance().getSocial(SocialFactory.SOCIAL_TWITTER, params);
			fail();
		} catch (IllegalSocialParamException e) {
			assertEquals("api_secret is missing", e.getMessage());
		}
		// An unknown social type returns null instead of throwing.
		assertNull(SocialFactory.getInstance().getSocial(7, params));
	}

	@Test
	public void facebookSignsInPostsLikesAndSignsOut() throws Exception {
		FacebookManager facebook = facebook();
		SocialEvents events = SocialEvents.register(facebook, activity);
		// Permissions are set before login, because they must appear in the sign-in URL's scope
		// parameter.
		facebook.setPermissions(new String[] { "publish_stream" });
		facebook.login();
		assertEquals("onLoginDialogOpen", last(events));
		WebView page = Host.webViewOf(ShadowDialog.getLatestDialog());
		assertEquals("publish_stream", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("scope"));
		Host.followSignIn(page);
		assertEquals("onLoginSuccess", last(events));
		assertTrue(facebook.isLogged());

		SocialObject post = new SocialObject();
		post.putFieldValue("message", "My clip: http://www.youtube.com/watch?v=x");
		facebook.post(post);
		assertEquals("onPostSuccess", last(events));
		assertEquals("My clip: http://www.youtube.com/watch?v=x", server.wallPosts().get(0).message);
		// The anonymous subclass puts an empty message in its initializer, and the post must fail
		// with the server's missing-message error.
		facebook.post(new SocialObject() {
			{
				putFieldValue("message", "");
			}
		});
		assertEquals("(#100) Missing message or attachment", events.error("onPostFail"));

		FacebookManager restored = facebook();
		SocialEvents restoredEvents = SocialEvents.register(restored, activity);
		assertTrue(restored.restoreSession());
		restored.like("132279126867549_421094107986048");
		// The like must be recorded on the server against FACEBOOK_USER, made through the restored
		// session.
		assertTrue(server.liked(SocialServer.FACEBOOK_USER, "132279126867549_421094107986048"));

		restored.logout();
		assertEquals("onLogoutSuccess", last(restoredEvents));
		assertFalse(restored.isLogged());
		FacebookManager signedOut = facebook();
		SocialEvents signedOutEvents = SocialEvents.register(signedOut, activity);
		assertFalse(signedOut.restoreSession());
		assertEquals("onSessionNotRestored", last(signedOutEvents));
	}

	@Test
	public void facebookCancelsFailsAndRefusesCallsItDoesNotOffer() {
		FacebookManager facebook = facebook();
		SocialEvents events = SocialEvents.register(facebook, activity);
		facebook.login();
		// Host.idle(0) lets the dialog's cancel callback run before the recorded callbacks are
		// checked.
		ShadowDialog.getLatestDialog().cancel();
		Host.idle(0);
		assertEquals("onLoginDialogCancel", last(events));
		assertFalse(facebook.isLogged());
		facebook.post(text("Not signed in"));
		assertEquals("onNotLogged", last(events));

		facebook.directMessage(new SocialObject());
		facebook.deleteMessage("1");
		facebook.showDirectMessage("1");
		facebook.directMessagesHistoryIn(null);
		facebook.showHomeLine(null);
		facebook.showMentions(null);
		facebook.showFriends(null);
		facebook.showFollowers(null);
		facebook.showFriendshipsIncoming(null);
		facebook.showFriendshipsOutgoing(null);
		facebook.loadUserData("me");
		// These names must match the library's callback method names exactly, because last looks
		// each one up by string. Every one must carry the same description.
		for (String fail : new String[] { "onDirectMessageFail", "onDeleteMessageError", "onShowDirectMessageFail",
				"onGetHistoryFail", "onGetHomeLineFail", "onGetMenitonsFail", "onGetFriendsError", "onGetFollowersError",
				"onGetIncomingFail", "onGetOutgoingFail", "onLoadUserDataFail" }) {
			assertEquals("Facebook does not offer this call.", events.error(fail));
		}
	}

	@Test
	public void twitterHelperSignsInThenFollowsAndTweets() throws Exception {
		TwitterHelper helper = new TwitterHelper(activity, "scoutcam://twitter");
		// Without a token, running a command opens the browser sign-in first. Host.browse follows
		// that page and returns the URL it redirects to.
		helper.executeCommand(() -> helper.follow("SKLZ"));
		Intent browser = Host.awaitStartedActivity(activity);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String callback = Host.browse(browser.getData().toString());
		assertTrue(callback, callback.startsWith("scoutcam://twitter?"));

		helper.handleOAuthCallback(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
		// Waits until the access token lands in the twitter_oauth preferences; updateCommand then
		// runs the follow that was held back.
		Host.idleUntil("the access token", () -> activity.getSharedPreferences("twitter_oauth", 0)
				.getString("oauth_token", null) != null);
		helper.updateCommand();
		Host.idleUntil("the follow", () -> server.follows("scout", "SKLZ"));
		Host.idleUntil("the toast", () -> "created friendship".equals(ShadowToast.getTextOfLatestToast()));

		helper.updateStatus("Follow us");
		Host.idleUntil("the tweet", () -> !server.tweets().isEmpty());
		assertEquals("Follow us", server.tweets().get(0).text);

		// A restart of the app loses the client; the saved sign-in serves the next command.
		Field client = TwitterHelper.class.getDeclaredField("twitter");
		client.setAccessible(true);
		// set(null, null) clears a static field. The new helper must then use the token saved in
		// preferences, and the null check at the end proves that no second browser sign-in
		// started.
		client.set(null, null);
		TwitterHelper restarted = new TwitterHelper(activity, "scoutcam://twitter");
		restarted.executeCommand(() -> restarted.updateStatus("Back again"));
		Host.idleUntil("the second tweet", () -> server.tweets().size() == 2);
		assertEquals("Back again", server.tweets().get(1).text);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sessionStoreKeepsNullsAndNumbers() {
		DefaultSocialSessionStore store = new DefaultSocialSessionStore();
		store.setContextPreferences(activity.getSharedPreferences("store", 0));
		Bundle session = new Bundle();
		session.putString("token", null);
		session.putLong("expires", 3600L);
		// A null string is kept as null, and the long comes back as the string "3600".
		assertTrue(store.save(session));
		Bundle loaded = store.load(new String[] { "token", "expires" });
		assertNull(loaded.getString("token"));
		assertEquals("3600", loaded.getString("expires"));
	}

	@Test
	public void errorRepliesAreNotValid() {
		// A reply holding an errors array is not valid, and neither is an empty object; a reply
		// with an id is valid.
		assertFalse(new SocialObject("{\"errors\":[{\"code\":34}]}").isValid(TwitterErrorConstants.ERRORS_ARRAY));
		assertTrue(new SocialObject("{\"id\":7}").isValid(TwitterErrorConstants.ERRORS_ARRAY));
		assertFalse(new SocialObject().isValid(TwitterErrorConstants.ERRORS_ARRAY));
	}

	/**
	 * Each call builds a new manager; the session it may restore is whatever the previous manager
	 * stored.
	 */
	private SocialManager twitter() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("api_key", "YOUR_CONSUMER_KEY");
		params.put("api_secret", "YOUR_CONSUMER_SECRET");
		return SocialFactory.getInstance().getSocial(SocialFactory.SOCIAL_TWITTER, params);
	}

	private FacebookManager facebook() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("APP_ID", "YOUR_FACEBOOK_APP_ID");
		return (FacebookManager) SocialFactory.getInstance().getSocial(SocialFactory.SOCIAL_FACEBOOK, params);
	}

	/** Signs in as a user does: the PIN page in the dialog, read and typed in. */
	private SocialEvents signIn(SocialManager twitter) {
		SocialEvents events = SocialEvents.register(twitter, activity);
		twitter.login();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = (WebView) dialog.findViewById(R.id.twitter_web_view);
		// Fetches the sign-in page that the dialog loaded and takes the digits inside the
		// oauth_pin element as the PIN; the test fails if none are found.
		Matcher pin = Pattern.compile("oauth_pin\">(\\d+)<").matcher(Host.browse(shadowOf(page).getLastLoadedUrl()));
		assertTrue(pin.find());
		((EditText) dialog.findViewById(R.id.twitter_pin)).setText(pin.group(1));
		dialog.findViewById(R.id.twitter_OK).performClick();
		assertEquals("onLoginSuccess", last(events));
		return events;
	}

	private static SocialObject text(String text) {
		SocialObject post = new SocialObject();
		post.putFieldValue("text", text);
		return post;
	}

	private static String last(SocialEvents events) {
		// Returns the name of the most recent callback; this throws IndexOutOfBoundsException if
		// none has been recorded.
		return events.names().get(events.names().size() - 1);
	}
}
