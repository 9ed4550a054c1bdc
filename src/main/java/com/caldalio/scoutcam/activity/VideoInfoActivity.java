/*
 * Shows an info screen whose buttons toggle a scrollable how-to-use text, open email composers for
 * sharing and feedback, open the Facebook and Twitter pages in a viewer, and open the app's store
 * listing. onCreate builds a FacebookManager through SocialFactory, registers this activity plus
 * session and login listeners, and then restores the session. A restored session or a successful
 * login calls like with a fixed id on a new thread. A result from the Twitter login request
 * follows the account through AsyncTwitter behind a progress dialog, and the listener callbacks
 * hop to the UI thread. The shared mProgress dialog is created in onResume and dismissed and
 * nulled in onPause.
 */
package com.caldalio.scoutcam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.social.TwitterUtils;
import com.caldalio.scoutcam.utils.Constants;
import com.velvivex.SocialFactory;
import com.velvivex.exceptions.SocialError;
import com.velvivex.facebook.FacebookManager;
import com.velvivex.listeners.OnLoginListener;
import com.velvivex.listeners.OnSessionEventsListener;
import com.velvivex.listeners.OnSocialServiceListener;

import java.io.IOException;
import java.util.Hashtable;

import twitter4j.AsyncTwitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.User;

public class VideoInfoActivity extends BaseActivity implements View.OnClickListener, OnSocialServiceListener {
	private static final String TAG = VideoInfoActivity.class.getSimpleName();

	private static final String FEEDBACK_EMAIL = "feedback@mail.example";
	private static final String SCOUT_CAM_EMAIL = "info@mail.example";

	/**
	 * MIME type of an email message, set on every send intent that sendEmail builds.
	 */
	private static final String MESSAGE_TYPE = "message/rfc822";
	/**
	 * The screen name, appended to the profile link and passed to createFriendship.
	 */
	private static final String SKLZ_TWITTER_NAME = "SKLZ";
	public static final String FACEBOOK_LIKE_LINK = "https://www.facebook.com/SKLZ";

	/**
	 * Request code that onActivityResult must match before it follows the account on Twitter.
	 */
	private static final int REQUEST_TWITTER_LOGIN = 1;

	private FacebookManager mFacebook;
	/**
	 * Null between onPause and the next onResume, unless onActivityResult recreates it in between.
	 */
	private ProgressDialog mProgress;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);

		initViews();
		addViewListeners();
		selectTab(R.id.info);

		// The app id goes in under the APP_ID key when SocialFactory builds the Facebook object,
		// and the result is cast to FacebookManager.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("APP_ID", Constants.FACEBOOK_APP_ID);
		mFacebook = (FacebookManager) SocialFactory.getInstance().getSocial(SocialFactory.SOCIAL_FACEBOOK, params);
		mFacebook.registerServiceListener(this);

		mFacebook.registerSessionListener(new OnSessionEventsListener() {
			@Override public void onSessionRestored() {
				Log.e(TAG, "FB: onSessionRestored");
				// The like call runs on a new thread instead of the UI thread; an IOException from
				// it is only printed, and the user sees nothing.
				new Thread() {
					public void run() {
						super.run();
						try {
							mFacebook.like("132279126867549_421094107986048");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}

			@Override public void onSessionNotRestored() {
				Log.e(TAG, "FB: onSessionNotRestored");

			}
		});

		mFacebook.registerLoginListener(new OnLoginListener() {

			@Override public void onLoginSuccess() {
				Log.e(TAG, "FB Login success: ");
				// Same call as in onSessionRestored, so a fresh login and a restored session end
				// the same way.
				new Thread() {
					public void run() {
						super.run();
						try {
							mFacebook.like("132279126867549_421094107986048");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();

			}

			@Override public void onNotLogged() {
			}

			@Override public void onLoginFail(SocialError error) {
				Log.e(TAG, "FB Login ERROR: " + error.getDescription());

			}

			@Override public void onLoginDialogOpen() {
			}

			@Override public void onLoginDialogCancel() {
			}
		});
		// Called only after all listeners are registered, so the session callbacks above can
		// receive its outcome.
		mFacebook.restoreSession();
	}

	@Override protected void onResume() {
		super.onResume();
		if (mProgress == null) {
			mProgress = new ProgressDialog(this);
		}
	}

	@Override protected void onPause() {
		super.onPause();
		// mProgress is non-null here because onResume creates it whenever it is null. Nulling it
		// lets the follow callbacks skip a dialog that belongs to a paused screen.
		mProgress.dismiss();
		mProgress = null;
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.info_how_to_use_button:
				showOrHideHowToUseText(true);
				break;
			case R.id.info_spread_the_word_button:
				// An empty recipient array leaves the To field blank, so the user chooses who gets
				// the shared text.
				sendEmail(new String[]{}, getString(R.string.spread_the_world_title), getString(R.string.spread_the_world_body));
				break;
			case R.id.info_like_in_fb_button:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(FACEBOOK_LIKE_LINK));
				startActivity(intent);
				break;
			case R.id.info_follow_twitter_button:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://twitter.com/" + SKLZ_TWITTER_NAME));
				startActivity(intent);
				break;
			case R.id.info_feedback_button:
				// Empty subject and body are still put as extras, because sendEmail skips only
				// null values.
				sendEmail(new String[]{ FEEDBACK_EMAIL }, "", "");
				break;
			case R.id.info_google_play_button:
				rateUs();
				break;
			case R.id.info_howtouse_close_button:
				showOrHideHowToUseText(false);
				break;
		}
	}

	/**
	 * Tries the market scheme first; if no activity handles that URI, the
	 * ActivityNotFoundException falls back to the web listing for the same package name.
	 */
	private void rateUs() {
		String appId = getApplicationContext().getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
		}
	}

	private void initViews() {
		TextView howtouseText = (TextView) findViewById(R.id.info_howtouse_text);
		howtouseText.setMovementMethod(ScrollingMovementMethod.getInstance());
		// The how-to-use string resource is parsed as HTML, and the scrolling movement method lets
		// the TextView scroll its own long text.
		howtouseText.setText(Html.fromHtml(getString(R.string.how_to_use_string)));
	}

	private void addViewListeners() {
		findViewById(R.id.info_how_to_use_button).setOnClickListener(this);
		findViewById(R.id.info_spread_the_word_button).setOnClickListener(this);
		findViewById(R.id.info_like_in_fb_button).setOnClickListener(this);
		findViewById(R.id.info_follow_twitter_button).setOnClickListener(this);
		findViewById(R.id.info_feedback_button).setOnClickListener(this);
		findViewById(R.id.info_google_play_button).setOnClickListener(this);
		findViewById(R.id.info_howtouse_close_button).setOnClickListener(this);
	}

	/**
	 * Each null argument leaves its extra out. The body goes through Html.fromHtml, so it may
	 * carry HTML markup, and the chooser titled by choose_email_client lets the user pick the app.
	 */
	private void sendEmail(String[] emails, String subj, String text) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		if (emails != null)
			emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
		if (subj != null)
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
		if (text != null)
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
		emailIntent.setType(MESSAGE_TYPE);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
	}

	private void showOrHideHowToUseText(boolean showText) {
		// The two panels are always set to opposite visibility, so exactly one of them shows.
		findViewById(R.id.info_buttons_layout).setVisibility(showText ? View.GONE : View.VISIBLE);
		findViewById(R.id.info_howtouse_text_layout).setVisibility(showText ? View.VISIBLE : View.GONE);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or failed results are ignored, whatever the request code.
		if (resultCode != Activity.RESULT_OK) return;
		if (requestCode == REQUEST_TWITTER_LOGIN) {
			// onActivityResult runs before onResume, so after a pause mProgress is null and a new
			// dialog is made here.
			if (mProgress == null) {
				mProgress = new ProgressDialog(this);
				mProgress.show();
			}
			mProgress.setMessage(getString(R.string.twitter_folow_please_wait));
			// The dialog is not cancelable. Only the follow callbacks below dismiss it, unless onPause
			// already did.
			mProgress.setCancelable(false);
			mProgress.show();

			// AsyncTwitter delivers its callbacks off the UI thread, which is why both handlers
			// below post through runOnUiThread.
			AsyncTwitter twitter = TwitterUtils.getTwitter(data);
			twitter.addListener(new TwitterAdapter() {
				@Override public void createdFriendship(User user) {
					super.createdFriendship(user);
					runOnUiThread(new Runnable() {
						@Override public void run() {
							Toast.makeText(VideoInfoActivity.this, R.string.twitter_follow_ok, Toast.LENGTH_SHORT).show();
							if (mProgress != null) mProgress.dismiss();
						}
					});
				}

				@Override public void onException(TwitterException te, TwitterMethod method) {
					super.onException(te, method);
					runOnUiThread(new Runnable() {
						@Override public void run() {
							if (mProgress != null) mProgress.dismiss();
							Toast.makeText(VideoInfoActivity.this, R.string.twitter_follow_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
			twitter.createFriendship(SKLZ_TWITTER_NAME);
		}
	}

	/**
	 * Part of OnSocialServiceListener; hands the social library this activity as its context.
	 */
	@Override public Activity getContext() {
		return this;
	}

	@Override public void showToast(String text) {
		// Only logs; the text argument is never shown.
		Log.e(TAG, "TOAST!");
	}
}
