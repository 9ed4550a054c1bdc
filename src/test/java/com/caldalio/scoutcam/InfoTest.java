/*
 * Checks the info screen's buttons through the intents they start, and the how-to panel through
 * view visibility. It also checks that the rate button falls back to the web store page when only
 * a browser can handle it. The like tests share a local SocialServer started before each test. A
 * session saved by an earlier sign-in should make the screen like the page on that server by
 * itself, and with no saved session nothing is liked.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldalio.scoutcam.activity.VideoInfoActivity;
import com.velvivex.SocialFactory;
import com.velvivex.facebook.FacebookManager;

import host.HostTestRunner;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import socialserver.SocialServer;

/**
 * The info screen's panel, emails, pages, rating and the like of a restored Facebook
 * session.
 */
@RunWith(HostTestRunner.class)
public class InfoTest {

	private static final String PAGE = "132279126867549_421094107986048";
	/**
	 * A new server is started before each test, so likes never carry over between tests.
	 */
	private SocialServer server;

	@Before
	public void startServer() throws Exception {
		server = SocialServer.start();
	}

	@Test
	public void buttonsStartTheirIntentsAndThePanelToggles() {
		VideoInfoActivity info = Robolectric.buildActivity(VideoInfoActivity.class).setup().get();
		// The info tab of the bottom radio group is checked while this screen is shown.
		assertTrue(((RadioButton) info.findViewById(R.id.info)).isChecked());

		click(info, R.id.info_how_to_use_button);
		// Opening the panel hides the button layout, and closing it restores the layout.
		assertEquals(View.GONE, info.findViewById(R.id.info_buttons_layout).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_howtouse_text_layout).getVisibility());
		assertTrue(((TextView) info.findViewById(R.id.info_howtouse_text)).getText().toString().contains("Record a clip"));
		click(info, R.id.info_howtouse_close_button);
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_buttons_layout).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.info_howtouse_text_layout).getVisibility());

		click(info, R.id.info_spread_the_word_button);
		// Mail buttons go through a chooser; chosen checks both levels and returns the inner send
		// intent.
		Intent mail = chosen(info);
		assertEquals(info.getString(R.string.spread_the_world_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("message/rfc822", mail.getType());
		click(info, R.id.info_feedback_button);
		assertArrayEquals(new String[] { "feedback@mail.example" }, chosen(info).getStringArrayExtra(Intent.EXTRA_EMAIL));

		click(info, R.id.info_like_in_fb_button);
		// getNextStartedActivity removes each intent it returns, so every assertion reads the
		// intent from the click just before it.
		assertEquals(Uri.parse("https://www.facebook.com/SKLZ"), shadowOf(info).getNextStartedActivity().getData());
		click(info, R.id.info_follow_twitter_button);
		assertEquals(Uri.parse("https://twitter.com/SKLZ"), shadowOf(info).getNextStartedActivity().getData());
		click(info, R.id.info_google_play_button);
		assertEquals(Uri.parse("market://details?id=com.caldalio.scoutcam"), shadowOf(info).getNextStartedActivity().getData());
	}

	@Test
	public void rateOpensTheWebPageWithoutAStore() {
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.caldalio.scoutcam");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		// With checkActivities on, starting an intent that nothing resolves fails; only the web
		// store address has a handler, and the assertion below expects the screen to use it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		VideoInfoActivity info = Robolectric.buildActivity(VideoInfoActivity.class).setup().get();
		click(info, R.id.info_google_play_button);
		assertEquals(web, shadowOf(info).getNextStartedActivity().getData());
	}

	@Test
	public void savedFacebookSessionLikesThePage() {
		signInToFacebook();
		Robolectric.buildActivity(VideoInfoActivity.class).setup();
		// The like arrives at the server from outside the test thread, so the test waits in real
		// time instead of asserting at once.
		Host.idleUntil("the like", () -> server.liked(SocialServer.FACEBOOK_USER, PAGE));
	}

	@Test
	public void withoutASessionNothingIsLiked() {
		Robolectric.buildActivity(VideoInfoActivity.class).setup();
		// Gives a like 300 ms to arrive before asserting that none did.
		Host.idle(300);
		assertFalse(server.liked(SocialServer.FACEBOOK_USER, PAGE));
	}

	/** An earlier sign-in, as the sharing screen makes one, which saves the session. */
	private static void signInToFacebook() {
		// Signs in through a throwaway activity: login shows a dialog with a WebView, and
		// following its page over real HTTP completes the sign-in and saves the session that later
		// info screens find.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("APP_ID", "YOUR_FACEBOOK_APP_ID");
		FacebookManager facebook = (FacebookManager) SocialFactory.getInstance().getSocial(1, params);
		SocialEvents.register(facebook, activity);
		facebook.login();
		Host.followSignIn(Host.webViewOf(ShadowDialog.getLatestDialog()));
		assertTrue(facebook.isLogged());
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Fails unless the started intent is a chooser wrapping a send intent.
	 */
	private static Intent chosen(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent chosen = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		return chosen;
	}
}
