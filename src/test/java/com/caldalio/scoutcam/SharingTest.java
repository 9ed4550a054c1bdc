/*
 * Drives the sharing screen end to end against a local SocialServer that is started fresh before
 * each test. Each test files a clip row through Host, opens SharingActivity with that row's id and
 * presses a share button. It then checks what the server recorded, the toasts and dialogs shown,
 * and the intents the activity started. Screens that the activity starts for a result, such as the
 * account picker and the Twitter sign-in, never run on their own, so the test hands their results
 * back with receiveResult. The helpers keep the order the activity needs: the clip row exists
 * before open, and the account exists before the picker's result arrives.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.caldalio.scoutcam.activity.FbLoginActivity;
import com.caldalio.scoutcam.activity.SharingActivity;
import com.caldalio.scoutcam.activity.VideoSaverActivity;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.social.TwitterLoginWebActivity;
import com.caldalio.scoutcam.utils.FileManager;

import host.HostTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import socialserver.SocialServer;

/**
 * A clip's YouTube link by email, SMS and YouTube, on Facebook and on Twitter.
 */
@RunWith(HostTestRunner.class)
public class SharingTest {

	/**
	 * The link stored on clips that count as already uploaded; the posts, tweets and SMS checks
	 * expect exactly this text.
	 */
	private static final String LINK = "http://www.youtube.com/watch?v=yt42";
	/**
	 * Reassigned in facebookPostRefusedTellsTheUser, so every assertion reads whichever server was
	 * started last.
	 */
	private SocialServer server;

	@Before
	public void startServer() throws Exception {
		server = SocialServer.start();
		Host.startDevice();
	}

	@Test
	public void youtubeUploadsOnceThenEmailAndSmsCarryTheLink() {
		int id = Host.recordClip(2500);
		ActivityController<VideoSaverActivity> saver = Robolectric.buildActivity(VideoSaverActivity.class,
				new Intent().putExtra("video_info_id", id)).setup();
		((EditText) saver.get().findViewById(R.id.video_saver_title_input)).setText("Cup final");
		// The title is typed before the pause. The test later expects the converted file to be
		// named after it, as "Cup final.avi".
		saver.pause();

		SharingActivity sharing = open(id);
		shareToYoutube(sharing);
		// Waits until the latest toast matches upload_success, because the upload finishes in the
		// background rather than within the click.
		Host.idleUntil("the upload", () -> sharing.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(1, server.videos().size());
		SocialServer.Upload video = server.videos().values().iterator().next();
		File converted = new File(FileManager.getTempDir(), "Cup final.avi");
		// Every byte of the converted file must reach the server; the check compares the file's
		// length with the number of bytes received.
		assertEquals(converted.length(), video.bytes.size());
		assertEquals("player@example.com", video.account);
		String link = "http://www.youtube.com/watch?v=" + video.id;
		// The row's youtube_url must hold the link built from the id the server gave the upload,
		// which is what the later shares read.
		assertEquals(link, Host.row(id).getAsString("youtube_url"));

		sharing.findViewById(R.id.share_mail_button).performClick();
		// The mail button starts a chooser, so the mail intent itself is the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(sharing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(sharing.getString(R.string.share_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));
		sharing.findViewById(R.id.share_sms_button).performClick();
		Intent sms = shadowOf(sharing).getNextStartedActivity();
		assertEquals(Uri.parse("sms:"), sms.getData());
		// The SMS body is share_sms_text formatted with the same link, sent to the bare "sms:"
		// address.
		assertEquals(sharing.getString(R.string.share_sms_text, link), sms.getStringExtra("sms_body"));
		assertEquals(1, server.videos().size());
	}

	@Test
	public void refusedUploadHidesTheDialogAndTellsTheUser() throws Exception {
		File video = new File(FileManager.getTempDir(), "match.avi");
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		ContentValues values = new ContentValues();
		values.put("title", String.join("", Collections.nCopies(101, "a")));
		values.put("file_path", FileManager.getVideoDir().getAbsolutePath());
		values.put("edited_path", video.getAbsolutePath());
		shareToYoutube(open(Host.insertVideo(values)));
		// Any toast ends the wait; its exact text is checked on the next line.
		Host.idleUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Something went wrong, try again later", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(server.videos().isEmpty());
	}

	@Test
	public void smsWithoutAnSmsAppToasts() {
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no activity resolves, so the SMS button has to catch it and toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		SharingActivity sharing = open(clip(LINK));
		sharing.findViewById(R.id.share_sms_button).performClick();
		assertEquals("No SMS app is installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledAccountPickUploadsNothing() {
		SharingActivity sharing = open(clip(null));
		sharing.findViewById(R.id.share_youtube_button).performClick();
		Intent picker = shadowOf(sharing).getNextStartedActivityForResult().intent;
		shadowOf(sharing).receiveResult(picker, Activity.RESULT_CANCELED, null);
		// Gives any stray background work a chance to run before the test checks that no upload
		// arrived and that no dialog was ever created.
		Host.idle(300);
		assertTrue(server.videos().isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void facebookSignsInAfterACancelThenPostsTheLinkOnce() {
		SharingActivity sharing = open(clip(LINK));
		sharing.findViewById(R.id.share_fb_button).performClick();
		ShadowDialog.getLatestDialog().cancel();
		Host.idle(0);
		sharing.findViewById(R.id.share_fb_button).performClick();
		Host.followSignIn(Host.webViewOf(ShadowDialog.getLatestDialog()));
		Host.idleUntil("the post", () -> ShadowToast.getLatestToast() != null);
		// Extra idling after the first toast gives a duplicate post time to reach the server
		// before the test counts exactly one wall post.
		Host.idle(500);
		assertEquals(sharing.getString(R.string.post_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.wallPosts().size());
		// The caption is share_facebook_caption formatted with the clip's title, "Derby" from
		// clip(), and the link.
		assertEquals(sharing.getString(R.string.share_facebook_caption, "Derby", LINK), server.wallPosts().get(0).message);
	}

	@Test
	public void facebookPostRefusedTellsTheUser() throws Exception {
		int id = clip(LINK);
		open(id).findViewById(R.id.share_fb_button).performClick();
		Host.followSignIn(Host.webViewOf(ShadowDialog.getLatestDialog()));
		Host.idleUntil("the first post", () -> ShadowToast.getLatestToast() != null);
		server = SocialServer.start();
		// Clears the first post's toast so that the wait below can only see a toast from the
		// second share.
		ShadowToast.reset();

		SharingActivity sharing = open(id);
		sharing.findViewById(R.id.share_fb_button).performClick();
		Host.idleUntil("the post", () -> ShadowToast.getLatestToast() != null);
		assertEquals(sharing.getString(R.string.post_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(server.wallPosts().isEmpty());
	}

	@Test
	public void twitterSignsInThenTweetsTheLinkAndLaterUsesTheSavedToken() {
		int id = clip(LINK);
		SharingActivity sharing = open(id);
		sharing.findViewById(R.id.share_tweet_button).performClick();
		Intent login = shadowOf(sharing).getNextStartedActivityForResult().intent;
		assertEquals(TwitterLoginWebActivity.class.getName(), login.getComponent().getClassName());

		ActivityController<TwitterLoginWebActivity> signIn = Robolectric.buildActivity(TwitterLoginWebActivity.class, login).setup();
		// The sign-in page is the first child of the content view; the test reads its loaded URL
		// from this WebView's shadow.
		WebView page = (WebView) ((ViewGroup) signIn.get().findViewById(android.R.id.content)).getChildAt(0);
		Host.idleUntil("the sign-in page", () -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://api.twitter.com/oauth/authorize"));
		Host.followSignIn(page);
		Host.idleUntil("the sign-in", () -> signIn.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());
		// Forwards the sign-in activity's own result intent, so sharing receives exactly what the
		// login screen returned.
		shadowOf(sharing).receiveResult(login, Activity.RESULT_OK, shadowOf(signIn.get()).getResultIntent());
		Host.idleUntil("the tweet", () -> !server.tweets().isEmpty());
		// The tweet text is just the stored link, posted as the server's signed-in user.
		assertEquals(LINK, server.tweets().get(0).text);
		assertEquals(SocialServer.SIGNED_IN_USER, server.tweets().get(0).user.screenName);
		assertNotNull(ShadowDialog.getLatestDialog());

		String nextLink = LINK + "b";
		ContentValues link = new ContentValues();
		link.put("youtube_url", nextLink);
		// Changes the stored link before the second tweet. The tweet must then carry nextLink,
		// which proves the link is read from the row again and not cached.
		RuntimeEnvironment.getApplication().getContentResolver().update(DbContentDescriptor.getTableURI("video_info"),
				link, "_id=?", new String[] { "" + id });
		sharing.findViewById(R.id.share_tweet_button).performClick();
		login = shadowOf(sharing).getNextStartedActivityForResult().intent;
		TwitterLoginWebActivity saved = Robolectric.buildActivity(TwitterLoginWebActivity.class, login).setup().get();
		// With a saved token, the login activity finishes during setup without showing a page.
		assertTrue(saved.isFinishing());
		shadowOf(sharing).receiveResult(login, Activity.RESULT_OK, shadowOf(saved).getResultIntent());
		Host.idleUntil("the second tweet", () -> server.tweets().size() == 2);
		assertEquals(nextLink, server.tweets().get(1).text);
	}

	@Test
	public void cancelledTwitterSignInToastsLoginError() {
		SharingActivity sharing = open(clip(LINK));
		sharing.findViewById(R.id.share_tweet_button).performClick();
		Intent login = shadowOf(sharing).getNextStartedActivityForResult().intent;
		shadowOf(sharing).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertEquals(sharing.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		assertTrue(server.tweets().isEmpty());
	}

	@Test
	public void facebookLoginScreenShowsInTheRecordPanel() {
		FbLoginActivity login = Robolectric.buildActivity(FbLoginActivity.class).setup().get();
		assertNotNull(login.findViewById(R.id.record_group));
		assertEquals(1, ((ViewGroup) login.findViewById(R.id.root)).getChildCount());
	}

	/** A filed clip, with the link an earlier share stored, or none. */
	private static int clip(String youtubeUrl) {
		File folder = new File(FileManager.getVideoDir(), "Video 003");
		folder.mkdirs();
		ContentValues values = new ContentValues();
		values.put("title", "Derby");
		values.put("file_path", folder.getAbsolutePath());
		values.put("fps", 10);
		values.put("youtube_url", youtubeUrl);
		return Host.insertVideo(values);
	}

	/** The YouTube button, then the user's Google account from the picker. */
	private static void shareToYoutube(SharingActivity sharing) {
		// The account is added before the click so that the name in the picker's result matches an
		// account the AccountManager knows.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
		sharing.findViewById(R.id.share_youtube_button).performClick();
		Intent picker = shadowOf(sharing).getNextStartedActivityForResult().intent;
		shadowOf(sharing).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
	}

	private static SharingActivity open(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharingActivity.class);
		intent.putExtra(SharingActivity.EXTRA_VIDEO_ID, id);
		// setup creates, starts and resumes the activity, so its buttons can be clicked right
		// away.
		return Robolectric.buildActivity(SharingActivity.class, intent).setup().get();
	}
}
